/*
 * A reversible string cipher. authCode derives keys from MD5 digests of a secret and wraps the
 * plaintext with an expiry stamp and a checksum. It then XORs the result with an RC4-style
 * keystream and Base64-encodes it, and decoding undoes these steps and checks both. md5 and
 * toHexString give the lowercase hex digests every key step uses, and time and microtime give the
 * expiry clock and a per-call salt.
 */
package com.selreren.ws.utils;

import android.text.TextUtils;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Date;

public class EncryptUtil {

    private final static char[] hexDigits = {'0', '1', '2', '3', '4', '5',
            '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

    /**
     * @param string    待加密或解密的字符串
     * @param operation "ENCODE" 为加密，"DECODE" 或空为解密
     * @param key       加解密秘钥可不填
     * @param expiry    有效期（秒），0 为不过期
     * @return 加密结果；解密失败或已过期时返回空字符串
     */
    public static String authCode(String string, String operation, String key, int expiry) {
        operation = TextUtils.isEmpty(operation) ? "DECODE" : operation;
        // Any operation other than DECODE, not only ENCODE, takes the encrypt path. Cipher text
        // shorter than the 4-character salt prefix is rejected at once.
        if ("DECODE".equals(operation) && string.length() < 4) return "";
        key = key == null || TextUtils.isEmpty(key) ? "" : key;

        // md5 yields 32 hex characters, so the substrings below split it into two 16-character
        // halves; a null key and an empty key give the same result.
        key = md5(key);

        String keyA = md5(key.substring(0, 16));
        String keyB = md5(key.substring(16));
        String keyC;

        keyC = "DECODE".equals(operation) ? string.substring(0, 4) : md5(microtime());
        // Keeps the last four characters: the whole prefix when decoding, the tail of the
        // 32-character hash when encoding.
        keyC = keyC.substring(keyC.length() - 4, keyC.length() - 4 + 4);

        String cryptKey = keyA + md5(keyA + keyC);
        byte[] bytes;
        if ("DECODE".equals(operation)) {
            try {
                bytes = Base64.decode(string.substring(4), Base64.NO_WRAP);
            } catch (IllegalArgumentException e) {
                return "";
            }
        } else {
            // The stamp is the absolute expiry in epoch seconds, or 0 for never. It is left-padded
            // to 10 digits, so 12345 becomes 0000012345, and the plaintext becomes stamp(10) +
            // checksum(16) + text, which decode splits at 10 and 26.
            int times = expiry != 0 ? (int) (expiry + time()) : 0;
            String tempTimes = times + "";
            if (tempTimes.length() > 10) {
                string = tempTimes.substring(0, 10) + md5(string + keyB).substring(0, 16) + string;
            } else {
                // 时间戳左侧补零到 10 位
                int padding = 10 - tempTimes.length();
                for (int i = 0; i < padding; i++) {
                    tempTimes = "0" + tempTimes;
                }
                string = tempTimes + md5(string + keyB).substring(0, 16) + string;
            }
            bytes = string.getBytes();
        }
        int[] box = new int[256];
        for (int i = 0; i < box.length; i++) {
            box[i] = i;
        }
        char[] cryptKeyArray = new char[256];
        for (int i = 0; i < cryptKeyArray.length; i++) {
            cryptKeyArray[i] = cryptKey.charAt(i % cryptKey.length());
        }
        int j = 0;
        // RC4-style key scheduling. The same key and salt always give the same permutation, which
        // lets decode rebuild the keystream that encode used.
        for (int i = 0; i < 256; i++) {
            j = (j + box[i] + cryptKeyArray[i]) % 256;
            int tmp = box[i];
            box[i] = box[j];
            box[j] = tmp;
        }
        int a = 0;
        j = 0;
        int i1 = 0;
        // XORs the keystream into bytes in place; running it again from the same permutation
        // restores the input.
        for (int i = 0; i < bytes.length; i++) {
            a += 1;
            a %= 256;
            j = (j + box[a]) % 256;
            int tmp = box[a];
            box[a] = box[j];
            box[j] = tmp;
            i1 = (box[a] + box[j]) % 256;
            bytes[i] ^= box[i1];
        }
        if ("DECODE".equals(operation)) {
            try {
                String one = new String(Arrays.copyOfRange(bytes, 0, 10));
                String two = new String(Arrays.copyOfRange(bytes, 10, 26));
                String three = new String(Arrays.copyOfRange(bytes, 26, bytes.length));
                String tem1 = md5(three + keyB).substring(0, 16);
                // Accepts only a zero stamp or one still ahead of the local clock, together with a
                // checksum that matches the recovered text. A non-numeric stamp throws
                // NumberFormatException, a subclass of IllegalArgumentException, so it lands in
                // the catch.
                if ((Long.parseLong(one) == 0 || (Long.parseLong(one) - time() > 0)) && two.equals(tem1)) {
                    return three;
                } else {
                    return "";
                }
            } catch (IllegalArgumentException | ArrayIndexOutOfBoundsException e) {
                return "";
            }

        } else {
            // The salt prefix is sent in clear so that decode can derive the same cryptKey, and
            // '=' padding is stripped.
            return keyC + Base64.encodeToString(bytes, Base64.NO_WRAP).replaceAll("=", "");
        }
    }

    /**
     * 当前时间戳
     */
    private static long time() {
        return new Date().getTime() / 1000;
    }

    /**
     * For example, 1234 ms gives "0.234 1"; only its MD5 is used, as the per-call salt.
     */
    private static String microtime() {
        long currentTime = new Date().getTime();
        long second = currentTime / 1000;
        float microsecond = (currentTime - second * 1000) / 1000F;
        return microsecond + " " + second;
    }

    /**
     * Masking with 0x0f after the shift removes sign extension, so byte -1 becomes "ff".
     */
    public static String toHexString(byte[] b) {
        if (b == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(b.length * 2);
        for (byte i : b) {
            sb.append(hexDigits[(i >> 4) & 0x0f]);
            sb.append(hexDigits[i & 0x0f]);
        }
        return sb.toString();
    }

    /**
     * 计算 MD5 摘要，返回小写十六进制字符串
     */
    public static String md5(String src) {
        MessageDigest messageDigest;
        try {
            messageDigest = MessageDigest.getInstance("MD5");
            return toHexString(messageDigest.digest(src.getBytes("UTF-8")));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }
}
