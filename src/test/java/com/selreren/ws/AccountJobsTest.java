package com.selreren.ws;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.selreren.ws.utils.SelreRenConfig;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AccountJobsTest extends AppTestBase {

    private static final String MOBILE = "13800000001";

    private SelreRenLoginActivity launchLogin() {
        SelreRenLoginActivity login = Robolectric.buildActivity(SelreRenLoginActivity.class).setup().get();
        waitForCaptcha(login);
        return login;
    }

    private void waitForCaptcha(Activity screen) {
        ImageView captcha = screen.findViewById(R.id.iv_captcha);
        waitUntil(() -> captcha.getDrawable() != null);
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    private void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
    }

    private void waitForToast(String text) {
        waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private List<Intent> companionBroadcasts(String protocol) {
        return shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> protocol.equals(i.getStringExtra("protocol")))
                .filter(i -> "org.telegram.messenger".equals(i.getComponent().getPackageName()))
                .collect(Collectors.toList());
    }

    private void login(SelreRenLoginActivity screen, String mobile, String password) {
        type(screen, R.id.et_username, mobile);
        type(screen, R.id.et_pwd, password);
        type(screen, R.id.et_captcha, server.printedCode(SelreRenConfig.uuid));
        click(screen, R.id.btn_login);
    }

    @Test
    public void captchaShowsAndTapLoadsANewOne() {
        SelreRenLoginActivity login = launchLogin();
        ImageView captcha = login.findViewById(R.id.iv_captcha);
        Object first = captcha.getDrawable();
        click(login, R.id.iv_captcha);
        waitUntil(() -> captcha.getDrawable() != first);
        assertNotNull(server.printedCode(SelreRenConfig.uuid));
    }

    @Test
    public void registerSendsSmsCodeCountsDownAndRegisters() {
        click(launchLogin(), R.id.tv_register);
        SelreRenRegisterActivity register = startNext(SelreRenRegisterActivity.class);
        waitForCaptcha(register);
        type(register, R.id.et_mobile, MOBILE);
        type(register, R.id.et_captcha, server.printedCode(SelreRenConfig.uuid));
        click(register, R.id.tv_verification_code);
        shadowOf(Looper.getMainLooper()).idle();
        TextView countDown = register.findViewById(R.id.tv_verification_code);
        assertEquals("60秒后重试", countDown.getText().toString());
        waitForToast("短信验证码已发送");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals("获取短信验证码", countDown.getText().toString());

        type(register, R.id.et_pwd, "secret");
        // a wrong SMS code is refused by the server, and its message is shown
        type(register, R.id.et_verification_code, "x" + server.printedCode(MOBILE));
        click(register, R.id.btn_register);
        waitForToast("短信验证码错误");
        assertFalse(register.isFinishing());

        type(register, R.id.et_verification_code, server.printedCode(MOBILE));
        click(register, R.id.btn_register);
        waitForToast("注册成功");
        assertTrue(register.isFinishing());
    }

    @Test
    public void registerChecksItsFieldsAndTheCaptcha() {
        SelreRenRegisterActivity register = Robolectric.buildActivity(SelreRenRegisterActivity.class).setup().get();
        waitForCaptcha(register);
        click(register, R.id.btn_register);
        assertEquals("手机号不能为空", ShadowToast.getTextOfLatestToast());
        type(register, R.id.et_mobile, MOBILE);
        click(register, R.id.btn_register);
        assertEquals("密码不能为空", ShadowToast.getTextOfLatestToast());
        type(register, R.id.et_pwd, "secret");
        click(register, R.id.btn_register);
        assertEquals("手机验证码不能为空", ShadowToast.getTextOfLatestToast());
        click(register, R.id.tv_verification_code);
        assertEquals("图形验证码不能为空", ShadowToast.getTextOfLatestToast());

        type(register, R.id.et_captcha, "wrong");
        click(register, R.id.tv_verification_code);
        waitForToast("获取短信验证码失败");
        assertTrue(server.printedCode(MOBILE) == null);
    }

    @Test
    public void loginStoresTokenTellsCompanionReadsRightsAndOpensMain() {
        server.signUp(MOBILE, "secret");
        SelreRenLoginActivity login = launchLogin();
        login(login, MOBILE, "secret");
        waitUntil(() -> !companionBroadcasts("endTime").isEmpty());

        assertFalse(SelreRenConfig.token.isEmpty());
        assertEquals(SelreRenConfig.token, app.getSharedPreferences("SelreRenConfig", 0).getString("token", ""));
        assertEquals(SelreRenConfig.token, companionBroadcasts("tokenChange").get(0).getStringExtra("token"));
        assertFalse(companionBroadcasts("endTime").get(0).getBooleanExtra("supportMultiApp", true));
        assertFalse(SelreRenConfig.supportMultiApp);
        assertEquals(MainActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
        assertTrue(login.isFinishing());
    }

    @Test
    public void loginChecksItsFieldsAndShowsTheServersMessage() {
        server.signUp(MOBILE, "secret");
        SelreRenLoginActivity login = launchLogin();
        click(login, R.id.btn_login);
        assertEquals("手机号和密码不能为空", ShadowToast.getTextOfLatestToast());
        type(login, R.id.et_username, MOBILE);
        type(login, R.id.et_pwd, "secret");
        click(login, R.id.btn_login);
        assertEquals("请输入图形不能为空", ShadowToast.getTextOfLatestToast());

        type(login, R.id.et_captcha, "wrong");
        click(login, R.id.btn_login);
        waitForToast("图形验证码错误");

        click(login, R.id.iv_captcha);
        waitUntil(() -> server.printedCode(SelreRenConfig.uuid) != null);
        login(login, MOBILE, "wrong");
        waitForToast("手机号或密码错误");
        assertTrue(SelreRenConfig.token.isEmpty());
        assertTrue(nextStartedActivity() == null);
    }

    @Test
    public void rememberMeAndBackupServerAreSavedAndRestored() {
        SelreRenLoginActivity login = launchLogin();
        CheckBox remember = login.findViewById(R.id.tv_remember);
        assertTrue(remember.isChecked());
        remember.performClick();
        ((CheckBox) login.findViewById(R.id.ck_backup_server)).performClick();
        assertEquals(SelreRenConfig.BACKUP_SERVER_URL, SelreRenConfig.baseUrl);

        SelreRenConfig.loadConfig(app);
        assertFalse(SelreRenConfig.rememberUP);
        assertEquals(SelreRenConfig.BACKUP_SERVER_URL, SelreRenConfig.baseUrl);
        SelreRenLoginActivity again = Robolectric.buildActivity(SelreRenLoginActivity.class).setup().get();
        assertFalse(((CheckBox) again.findViewById(R.id.tv_remember)).isChecked());
        CheckBox backup = again.findViewById(R.id.ck_backup_server);
        assertTrue(backup.isChecked());
        backup.performClick();
        assertEquals(SelreRenConfig.DEFAULT_SERVER_URL, SelreRenConfig.baseUrl);
    }

    @Test
    public void storedTokenReadsRightsAndGoesStraightToMain() {
        long endTime = System.currentTimeMillis() + 86_400_000L;
        SelreRenConfig.setToken(server.signUp(MOBILE, "secret"));
        server.grantMultiApp(MOBILE, endTime);
        // it finishes in onCreate, so Android runs no further lifecycle step
        Robolectric.buildActivity(SelreRenLoginActivity.class).create();
        assertEquals(MainActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
        waitUntil(() -> SelreRenConfig.supportMultiApp);
        assertEquals(endTime, app.getSharedPreferences("SelreRenConfig", 0).getLong("multiwindowsEndtime", 0));
        assertEquals(endTime, companionBroadcasts("endTime").get(0).getLongExtra("endTime", 0));
    }

    @Test
    public void forgotPasswordOpensTheServersPage() {
        click(launchLogin(), R.id.tv_forget_pwd);
        SelreRenWebActivity web = startNext(SelreRenWebActivity.class);
        WebView page = (WebView) ((android.view.ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(server.url() + "/#/user/forget", shadowOf(page).getLastLoadedUrl());
    }
}
