/*
 * Checks that EncryptUtil.authCode gives the text back only for its own key. It should give an
 * empty string for a wrong key, a changed character, a cut or spoiled string, or an expired one.
 * Also checks that HttpUtil.encode and decode round-trip a JSON body holding Chinese text.
 */
package com.selreren.ws.utils;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

/** The request encoding that the app and its server share. */
public class EncryptUtilTest {

    @Test
    public void encodedTextDecodesOnlyWithItsKeyUntamperedAndUnexpired() {
        String encoded = EncryptUtil.authCode("hello 你好", "ENCODE", "key", 0);
        assertNotEquals("hello 你好", encoded);
        assertEquals("hello 你好", EncryptUtil.authCode(encoded, "DECODE", "key", 0));
        assertEquals("", EncryptUtil.authCode(encoded, "DECODE", "other", 0));

        char[] tampered = encoded.toCharArray();
        // The character always changes, because an 'A' becomes 'B' and any other character becomes
        // 'A'.
        tampered[10] = tampered[10] == 'A' ? 'B' : 'A';
        assertEquals("", EncryptUtil.authCode(new String(tampered), "DECODE", "key", 0));
        // A cut-off string must give an empty string rather than throw.
        for (int length : new int[]{2, 8, 20, 40}) {
            assertEquals("", EncryptUtil.authCode(encoded.substring(0, length), "DECODE", "key", 0));
        }
        assertEquals("", EncryptUtil.authCode(encoded.substring(0, 4) + "!!!!", "DECODE", "key", 0));

        assertEquals("hi", EncryptUtil.authCode(EncryptUtil.authCode("hi", "ENCODE", "key", 60), "DECODE", "key", 0));
        // A negative expiry must decode as already expired.
        assertEquals("", EncryptUtil.authCode(EncryptUtil.authCode("hi", "ENCODE", "key", -60), "DECODE", "key", 0));

        String body = "{\"mobile\":\"13800000001\",\"str\":\"早上好\"}";
        assertEquals(body, HttpUtil.decode(HttpUtil.encode(body)));
    }
}
