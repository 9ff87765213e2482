/*
 * Drives SelreRenService as the system would, feeding it accessibility events over fake host chat
 * screens from HostChatScreen, and inspects the overlay windows it adds. The overlays are a
 * floating button and a chat panel holding rvChat. Each event goes to onAccessibilityEvent and is
 * followed by idling the main looper, so added or removed windows can be seen at once. Tapping the
 * button opens the panel, which shows the host's messages with translations. Sending pastes text
 * into the host's input node and clicks its send node. Tests share the static SelreRenConfig
 * settings (token, host package, toggles, baseUrl), and connect must store a token before the
 * service is created and connected.
 */
package com.selreren.ws.service;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.selreren.ws.AppTestBase;
import com.selreren.ws.R;
import com.selreren.ws.SelreRenLoginActivity;
import com.selreren.ws.seacher.HelperFactory;
import com.selreren.ws.seacher.impl.InstagramHelper;
import com.selreren.ws.seacher.impl.LineHelper;
import com.selreren.ws.seacher.impl.WsHelper;
import com.selreren.ws.utils.SelreRenConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAccessibilityNodeInfo;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The accessibility service as the system starts it, over the hosts' chat screens. */
@Config(shadows = ConnectedServiceShadow.class)
public class ChatServiceTest extends AppTestBase {

    /**
     * The controller is kept so each test's service can be destroyed after it.
     */
    private ServiceController<SelreRenService> controller;
    private SelreRenService service;

    @Before
    public void connect() {
        // The token comes from a real sign-up on the test server, so translation requests are
        // accepted unless a test replaces it.
        SelreRenConfig.setToken(server.signUp("13800000009", "pw"));
        controller = Robolectric.buildService(SelreRenService.class).create();
        service = controller.get();
        // Robolectric never connects an accessibility service, and onServiceConnected is
        // protected, so it is called reflectively before the running switch is flipped.
        ReflectionHelpers.callInstanceMethod(service, "onServiceConnected");
        SelreRenConfig.toggleAsRunning();
    }

    @After
    public void destroy() {
        controller.destroy();
    }

    /**
     * The ids are passed in the order the HostChatScreen constructor reads them: title, status,
     * list, text, time, self mark, group mark, input, send, phone, video.
     */
    static HostChatScreen whatsapp() {
        return new HostChatScreen(HelperFactory.WHATSAPP_PACKAGE, "Alice", "online", WsHelper.TITLE_ID, WsHelper.STATUS_ID,
                WsHelper.LIST_ID, WsHelper.MSG_TEXT_ID, WsHelper.MSG_TIME_ID, WsHelper.SELF_MARK_ID, WsHelper.GROUP_MARK_ID,
                WsHelper.INPUT_ID, WsHelper.SEND_ID, WsHelper.PHONE_ID, WsHelper.VIDEO_ID);
    }

    private void open(HostChatScreen screen, String activityClass) {
        // The tree is installed before the event, so it is already in place when the event is
        // handled.
        shadowOf(service).setRootInActiveWindow(screen.root);
        // A window-state change naming the host's chat activity is what marks entering a chat. The
        // chat-leaving case sends a different class name.
        send(screen.event(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, activityClass, null));
    }

    /** The system hands the event to the service, and the windows it adds or removes settle. */
    private void send(AccessibilityEvent event) {
        service.onAccessibilityEvent(event);
        // Window adds and removes are posted to the main looper, and idling applies them before
        // overlays() is read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<View> overlays() {
        ShadowWindowManagerImpl windowManager = Shadow.extract(service.getSystemService(Context.WINDOW_SERVICE));
        // The list holds the views currently added through the service's window manager, and it is
        // empty when no overlay is shown.
        return windowManager.getViews();
    }

    private View fab() {
        // The button and the panel are told apart only by whether the view contains rvChat. A
        // missing one comes back as null, which tests assert on.
        return overlays().stream().filter(v -> v.findViewById(R.id.rvChat) == null).findFirst().orElse(null);
    }

    private View chat() {
        return overlays().stream().filter(v -> v.findViewById(R.id.rvChat) != null).findFirst().orElse(null);
    }

    /** The overlay's rows as "message|translation", with "|retry" where the retry icon shows. */
    private List<String> rows() {
        // Advancing 50 ms of main-looper time first lets delayed updates and list layout run, so
        // the rows read are current.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        RecyclerView list = chat().findViewById(R.id.rvChat);
        List<String> rows = new ArrayList<>();
        // Only attached child views are read, so a row counts once it has been laid out, not
        // merely once the adapter has it.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView translation = row.findViewById(R.id.tv_translate_msg);
            String shown = ((TextView) row.findViewById(R.id.tv_origin_msg)).getText() + "|"
                    + (translation.getVisibility() == View.VISIBLE ? translation.getText() : "");
            // isShown requires the view and all its ancestors to be visible. A hidden translation
            // shows as an empty part, as in "hello|".
            rows.add(row.findViewById(R.id.iv_refresh).isShown() ? shown + "|retry" : shown);
        }
        return rows;
    }

    private void waitForRows(String... expected) {
        try {
            waitUntil(() -> rows().equals(List.of(expected)));
        } catch (AssertionError timedOut) {
            // On timeout the equality is asserted once more, so the failure reports expected
            // against actual rows instead of a bare timeout.
            assertEquals(List.of(expected), rows());
        }
    }

    private static List<Integer> actions(AccessibilityNodeInfo node) {
        return ((ShadowAccessibilityNodeInfo) Shadow.extract(node)).getPerformedActions();
    }

    @Test
    public void fabShowsOnTheHostChatAndGoesWhenTheChatIsLeft() {
        HostChatScreen chat = whatsapp();
        open(chat, HelperFactory.WHATSAPP_CHAT_ACTIVITY);
        assertNotNull(fab());
        // Another activity of the same host package counts as leaving the chat.
        send(chat.event(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, "com.whatsapp.HomeActivity", null));
        assertNull(fab());

        open(chat, HelperFactory.WHATSAPP_CHAT_ACTIVITY);
        // The close-system-dialogs broadcast removes the button too.
        app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(fab());

        // once the chat was read, the one-second check removes the button when another app is in front
        open(chat, HelperFactory.WHATSAPP_CHAT_ACTIVITY);
        tap(fab());
        tap(chat().findViewById(R.id.ivBack));
        // Closing the panel with its back arrow brings the button back.
        assertNotNull(fab());
        // new String[11] fills every id slot with null, giving a bare screen of another package.
        HostChatScreen launcher = new HostChatScreen("com.android.launcher3", "", "", new String[11]);
        shadowOf(service).setRootInActiveWindow(launcher.root);
        // Only the active root changes and no event is sent, so the button goes only because of
        // the timed check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(fab());
    }

    @Test
    public void multiAppRulesDecideWhichHostShowsTheFab() {
        // With a different configured host, this host's chat gets no button.
        SelreRenConfig.setHostPackageName(HelperFactory.LINE_PACKAGE);
        open(whatsapp(), HelperFactory.WHATSAPP_CHAT_ACTIVITY);
        assertNull(fab());

        SelreRenConfig.setSupportMultiApp(true);
        // Multi-app support is on, but its end time lies a second in the past, so the host is
        // still refused.
        SelreRenConfig.setMultiWindowsEndTime(System.currentTimeMillis() - 1000);
        open(whatsapp(), HelperFactory.WHATSAPP_CHAT_ACTIVITY);
        assertNull(fab());

        // With the end time a minute ahead, the unconfigured host now shows the button.
        SelreRenConfig.setMultiWindowsEndTime(System.currentTimeMillis() + 60_000);
        open(whatsapp(), HelperFactory.WHATSAPP_CHAT_ACTIVITY);
        assertNotNull(fab());
    }

    @Test
    public void tappingTheFabShowsTheChatTranslatedAndRetriesAFailure() {
        HostChatScreen chat = whatsapp().message("hello friend", "10:00", false, false).message("good morning", "10:01", true, false);
        // Pointing at loopback port 1 makes every translation request fail, giving the failed text
        // with a retry icon on each row.
        SelreRenConfig.baseUrl = "http://127.0.0.1:1";
        open(chat, HelperFactory.WHATSAPP_CHAT_ACTIVITY);
        tap(fab());
        assertNull(fab());
        assertEquals("Alice", ((TextView) chat().findViewById(R.id.tvUserName)).getText().toString());
        assertEquals("online", ((TextView) chat().findViewById(R.id.tvStatue)).getText().toString());
        waitForRows("hello friend|翻译失败|retry", "good morning|翻译失败|retry");

        SelreRenConfig.baseUrl = server.url();
        RecyclerView list = chat().findViewById(R.id.rvChat);
        // Retrying row 0 only, after restoring the server, leaves row 1 failed, so retry works per
        // row.
        tap(list.getChildAt(0).findViewById(R.id.iv_refresh));
        waitForRows("hello friend|你好朋友", "good morning|翻译失败|retry");

        // own messages sit on their own row type, and the time shows
        assertEquals(1, list.getAdapter().getItemViewType(1));
        assertEquals("10:01", ((TextView) list.getChildAt(1).findViewById(R.id.tv_time)).getText().toString());
    }

    @Test
    public void sendTranslatesPastesIntoTheHostAndSends() {
        HostChatScreen chat = whatsapp().message("hello", "10:00", false, false);
        open(chat, HelperFactory.WHATSAPP_CHAT_ACTIVITY);
        tap(fab());
        ((EditText) chat().findViewById(R.id.etInputMsg)).setText("你好朋友");
        tap(chat().findViewById(R.id.ivSend));
        ClipboardManager clipboard = (ClipboardManager) service.getSystemService(Context.CLIPBOARD_SERVICE);
        // The host's send click is the last step, so waiting for it means the clipboard and the
        // paste are already done.
        waitUntil(() -> actions(chat.send).contains(AccessibilityNodeInfo.ACTION_CLICK));
        assertEquals("hello friend", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertTrue(actions(chat.input).contains(AccessibilityNodeInfo.ACTION_PASTE));

        // the host shows the sent message: the overlay pairs it with what was typed, untranslated again
        chat.message("hello friend", "10:02", true, false);
        // A content-changed event on the host list makes the panel read it again.
        send(chat.event(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED, "", chat.list));
        // The new own message shows the Chinese text typed earlier as its translation, without a
        // fresh translation request.
        waitForRows("hello|你好", "hello friend|你好朋友");

        // With this toggle flipped, the typed text goes to the clipboard untranslated.
        SelreRenConfig.toggleTransSend();
        ((EditText) chat().findViewById(R.id.etInputMsg)).setText("as typed");
        tap(chat().findViewById(R.id.ivSend));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        assertEquals("as typed", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // a paste that the host's input refuses is not sent
        ((ShadowAccessibilityNodeInfo) Shadow.extract(chat.input)).setOnPerformActionListener((action, args) -> action != AccessibilityNodeInfo.ACTION_PASTE);
        int clicks = actions(chat.send).size();
        ((EditText) chat().findViewById(R.id.etInputMsg)).setText("not pasted");
        tap(chat().findViewById(R.id.ivSend));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        // The click count is unchanged and the text stays in the box, so nothing was sent and
        // nothing was lost.
        assertEquals(clicks, actions(chat.send).size());
        assertEquals("not pasted", ((EditText) chat().findViewById(R.id.etInputMsg)).getText().toString());
    }

    @Test
    public void callAndVideoCollapseTheOverlayAndPressTheHostsButtons() {
        HostChatScreen chat = whatsapp();
        open(chat, HelperFactory.WHATSAPP_CHAT_ACTIVITY);
        tap(fab());
        tap(chat().findViewById(R.id.ivCallPhone));
        assertNull(chat());
        // Call collapses the panel back to the button before pressing the host's button.
        assertNotNull(fab());
        // The host's phone button is clicked only after a short delay, so time is advanced first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60));
        assertTrue(actions(chat.phone).contains(AccessibilityNodeInfo.ACTION_CLICK));

        tap(fab());
        tap(chat().findViewById(R.id.ivCallVideo));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60));
        assertTrue(actions(chat.video).contains(AccessibilityNodeInfo.ACTION_CLICK));
    }

    @Test
    public void hostListChangesRefreshTheOverlayAtMostTwicePerSecond() {
        HostChatScreen chat = whatsapp().message("hello", "10:00", false, false);
        open(chat, HelperFactory.WHATSAPP_CHAT_ACTIVITY);
        tap(fab());
        waitForRows("hello|你好");

        chat.message("thanks", "10:01", false, false);
        send(chat.event(AccessibilityEvent.TYPE_VIEW_SCROLLED, "", chat.list));
        waitForRows("hello|你好", "thanks|谢谢");
        chat.message("goodbye", "10:02", false, false);
        send(chat.event(AccessibilityEvent.TYPE_VIEW_SCROLLED, "", chat.list));
        // The second change is not shown 300 ms after its event, and it is shown by 500 ms, as the
        // refresh is spaced out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(2, chat().<RecyclerView>findViewById(R.id.rvChat).getAdapter().getItemCount());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        waitForRows("hello|你好", "thanks|谢谢", "goodbye|再见");
    }

    @Test
    public void groupChatsStayUntranslatedWhileThatSettingIsOff() {
        HostChatScreen chat = whatsapp().message("hello", "10:00", false, true);
        open(chat, HelperFactory.WHATSAPP_CHAT_ACTIVITY);
        tap(fab());
        // Each rows() call advances 50 ms, so ten checks watch half a second with the group row
        // still untranslated.
        for (int i = 0; i < 10; i++) {
            assertEquals(List.of("hello|"), rows());
        }
        SelreRenConfig.toggleTransGroupChat();
        // The group setting is read when the panel opens, so the panel is closed and reopened to
        // apply it.
        tap(chat().findViewById(R.id.ivBack));
        tap(fab());
        waitForRows("hello|你好");
    }

    @Test
    public void aMissingOrExpiredTokenClearsItAndOpensLogin() {
        String token = SelreRenConfig.token;
        // With an empty token, tapping the button goes straight to login instead of showing the
        // panel.
        SelreRenConfig.setToken("");
        HostChatScreen chat = whatsapp().message("hello", "10:00", false, false);
        open(chat, HelperFactory.WHATSAPP_CHAT_ACTIVITY);
        tap(fab());
        assertLoginOpened();

        SelreRenConfig.setToken(token);
        open(chat, HelperFactory.WHATSAPP_CHAT_ACTIVITY);
        tap(fab());
        waitForRows("hello|你好");
        // The server rejects this token on the next send, which empties the stored token.
        SelreRenConfig.setToken("expired");
        ((EditText) chat().findViewById(R.id.etInputMsg)).setText("thanks");
        tap(chat().findViewById(R.id.ivSend));
        waitUntil(() -> SelreRenConfig.token.isEmpty());
        assertLoginOpened();
    }

    private void assertLoginOpened() {
        // The token is stored as an empty string under the "SelreRenConfig" preferences, not
        // removed.
        assertEquals("", app.getSharedPreferences("SelreRenConfig", 0).getString("token", null));
        Intent login = nextStartedActivity();
        assertEquals(SelreRenLoginActivity.class.getName(), login.getComponent().getClassName());
        // Android requires FLAG_ACTIVITY_NEW_TASK when a service, rather than an activity, starts
        // an activity.
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // Opening login also removes every overlay, the button as well as the panel.
        assertEquals(List.of(), overlays());
    }

    @Test
    public void lineChatIsRead() {
        SelreRenConfig.setHostPackageName(HelperFactory.LINE_PACKAGE);
        HostChatScreen chat = new HostChatScreen(HelperFactory.LINE_PACKAGE, "Carol", "", LineHelper.TITLE_ID,
                LineHelper.STATUS_ID, LineHelper.LIST_ID, LineHelper.MSG_TEXT_ID, LineHelper.MSG_TIME_ID,
                LineHelper.SELF_MARK_ID, LineHelper.GROUP_MARK_ID, LineHelper.INPUT_ID, LineHelper.SEND_ID,
                LineHelper.PHONE_ID, LineHelper.VIDEO_ID).message("good night", "22:00", true, false);
        open(chat, HelperFactory.LINE_CHAT_ACTIVITY);
        tap(fab());
        assertEquals("Carol", ((TextView) chat().findViewById(R.id.tvUserName)).getText().toString());
        // An empty status hides the status view entirely.
        assertEquals(View.GONE, chat().findViewById(R.id.tvStatue).getVisibility());
        waitForRows("good night|好晚上");
        // View type 1 is the own-message row, matching the self mark given to this message.
        assertEquals(1, chat().<RecyclerView>findViewById(R.id.rvChat).getAdapter().getItemViewType(0));
    }

    @Test
    public void instagramShowsTheFabWhenItsComposerIsFocusedAndItsChatIsRead() {
        SelreRenConfig.setHostPackageName(HelperFactory.INSTAGRAM_PACKAGE);
        HostChatScreen chat = new HostChatScreen(HelperFactory.INSTAGRAM_PACKAGE, "dave", "Active now",
                InstagramHelper.TITLE_ID, InstagramHelper.STATUS_ID, InstagramHelper.LIST_ID, InstagramHelper.MSG_TEXT_ID,
                InstagramHelper.MSG_TIME_ID, InstagramHelper.SELF_MARK_ID, InstagramHelper.GROUP_MARK_ID,
                InstagramHelper.INPUT_ID, InstagramHelper.SEND_ID, InstagramHelper.PHONE_ID, InstagramHelper.VIDEO_ID)
                .message("see you tomorrow", "", false, false);
        shadowOf(service).setRootInActiveWindow(chat.root);
        // This host gets no window-state change. A focus event on its input node is enough to show
        // the button over the installed tree.
        send(chat.event(AccessibilityEvent.TYPE_VIEW_FOCUSED, "android.widget.EditText", chat.input));
        tap(fab());
        assertEquals("dave", ((TextView) chat().findViewById(R.id.tvUserName)).getText().toString());
        waitForRows("see you tomorrow|见你明天");
    }
}
