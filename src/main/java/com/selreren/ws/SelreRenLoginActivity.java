/*
 * Login screen that skips its form when a token is already stored: it starts a rights check and
 * jumps to MainActivity. Otherwise the login button sends the phone, password and typed image
 * captcha together with SelreRenConfig.uuid, the same uuid used to fetch the captcha image on each
 * resume or tap. On code 0 the response data is decoded, the token is stored and broadcast, rights
 * are checked, the running flag is switched off and MainActivity replaces this screen. The two
 * check boxes write the remember flag and the server base URL straight to SelreRenConfig.
 */
package com.selreren.ws;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.selreren.ws.receiver.CatBroadcastReceiver;
import com.selreren.ws.utils.HttpUtil;
import com.selreren.ws.utils.SelreRenConfig;

import org.json.JSONException;
import org.json.JSONObject;

public class SelreRenLoginActivity extends Activity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    private Button btnLogin;

    private CheckBox tvRemember;

    private EditText etUsername;

    private EditText etPwd;

    private TextView tvLanguage;

    private TextView tvRegister;

    private TextView tvForgetPwd;

    /**
     * Its checked state mirrors whether baseUrl equals BACKUP_SERVER_URL; toggling it switches the
     * base URL.
     */
    private CheckBox ckBackUpServer;

    private ProgressDialog progressDialog;

    /**
     * The captcha typed here is only valid for the image fetched with SelreRenConfig.uuid, because
     * login sends that same uuid with the code.
     */
    private EditText etCaptcha;
    private ImageView ivCaptcha;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ma_chat_activity);
        initView();
    }

    private void initView() {
        // With a saved token the form is skipped: the rights check starts and the activity
        // finishes at once, so none of the view fields below are bound.
        if (!TextUtils.isEmpty(SelreRenConfig.token)) {
            checkUserRight();
            startMainActivity(); // 如果token不为空，则启动MainActivity
            return;
        }

        btnLogin = findViewById(R.id.btn_login);
        tvRemember = findViewById(R.id.tv_remember);
        etUsername = findViewById(R.id.et_username);
        etPwd = findViewById(R.id.et_pwd);
        tvLanguage = findViewById(R.id.tv_language);
        tvRegister = findViewById(R.id.tv_register);
        tvForgetPwd = findViewById(R.id.tv_forget_pwd);
        //备用网址
        ckBackUpServer = findViewById(R.id.ck_backup_server);
        etCaptcha = findViewById(R.id.et_captcha);
        ivCaptcha = findViewById(R.id.iv_captcha);
        // initData runs before the listeners are attached, so the setChecked calls in it do not
        // fire onCheckedChanged and do not write settings back.
        initData();
        btnLogin.setOnClickListener(this);
        tvRegister.setOnClickListener(this);
        tvForgetPwd.setOnClickListener(this);
        tvRemember.setOnCheckedChangeListener(this);
        ckBackUpServer.setOnCheckedChangeListener(this);
        ivCaptcha.setOnClickListener(this);
    }

    private void initData() {
        tvRemember.setChecked(SelreRenConfig.rememberUP);
        if (SelreRenConfig.rememberUP) {
            etUsername.setText(SelreRenConfig.username);
            etPwd.setText(SelreRenConfig.password);
        }
        // Example: if baseUrl equals BACKUP_SERVER_URL the box starts checked; any other value,
        // including DEFAULT_SERVER_URL, leaves it unchecked.
        ckBackUpServer.setChecked(SelreRenConfig.baseUrl.equals(SelreRenConfig.BACKUP_SERVER_URL));
    }

    @Override
    public void onClick(View v) {
        // Views are compared by identity, so only the fields bound in initView trigger actions.
        if (v == btnLogin) {// 登录
            loginJava();
        } else if (v == tvRegister) {//注册
            startActivity(new Intent(SelreRenLoginActivity.this, SelreRenRegisterActivity.class));
        } else if (v == tvForgetPwd) {//忘记密码
            // The forget-password page is built from the current base URL, so it follows the
            // backup-server choice.
            SelreRenWebActivity.startActivity(this, SelreRenConfig.baseUrl + "/#/user/forget");
        } else if (v == ivCaptcha) {//图形验证码
            requestCaptcha();
        }
    }

    /**
     * Sends a username and password as a JSON body built by HttpUtil.getLoginRequest, and passes
     * the raw response string to onLoginSuccess without the code check that loginJava makes.
     */
    private void login() {
        String username = etUsername.getText().toString().trim();
        String password = etPwd.getText().toString().trim();
        if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
            Toast.makeText(this, "用户名和密码不能为空", Toast.LENGTH_SHORT).show();
            return;
        }
        String requestJson = HttpUtil.getLoginRequest(username, password);
        HttpUtil.HttpTask<String> task = new HttpUtil.HttpTask<>();
        task.setMethod("POST");
        task.setRequestBody(requestJson);
        task.setCallback(new HttpUtil.HttpCallback<String>() {
            @Override
            public void onSuccess(String result) {
                onLoginSuccess(result);
            }

            @Override
            public void onFail(Exception e) {
                if (e instanceof HttpUtil.HttpException) {
                    Toast.makeText(SelreRenLoginActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                } else {
                    Toast.makeText(SelreRenLoginActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }
        });
        HttpUtil.execute(task);
    }

    /**
     * Each input is trimmed; if the phone, the password or the captcha is empty, a toast is shown
     * and no request is sent.
     */
    private void loginJava() {
        String mobile = etUsername.getText().toString().trim();
        String pwd = etPwd.getText().toString().trim();
        if (TextUtils.isEmpty(mobile) || TextUtils.isEmpty(pwd)) {
            Toast.makeText(this, "手机号和密码不能为空", Toast.LENGTH_SHORT).show();
            return;
        }
        String code = etCaptcha.getText().toString().trim();
        if (TextUtils.isEmpty(code)) {
            Toast.makeText(this, "请输入图形不能为空", Toast.LENGTH_SHORT).show();
            return;
        }
        HttpUtil.HttpRequest<String> task = HttpUtil.requestLogin(mobile, pwd, code, SelreRenConfig.uuid);
        HttpUtil.execute(task, new HttpUtil.StringCallback() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject json = new JSONObject(result);
                    // Code 0 means success, and the data field must go through HttpUtil.decode
                    // before onLoginSuccess parses it as JSON; any other code shows the server
                    // msg.
                    if(json.optInt("code")==0){
                        String decode = HttpUtil.decode(json.optString("data"));
                        onLoginSuccess(decode);
                    }else{
                        Toast.makeText(SelreRenLoginActivity.this, json.optString("msg"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(SelreRenLoginActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFail(Exception e) {
                Toast.makeText(SelreRenLoginActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * The steps run in order: credentials are saved if remember is checked, the token is stored
     * and broadcast, the rights check starts, the running flag is turned off, and MainActivity
     * replaces this screen.
     */
    private void onLoginSuccess(String result) {
        if (tvRemember.isChecked()) {
            String username = etUsername.getText().toString().trim();
            String password = etPwd.getText().toString().trim();
            SelreRenConfig.setUsername(username);
            SelreRenConfig.setPassword(password);
        }
        try {
            // A missing token key does not throw, because optString returns a default, and that
            // value is still stored and broadcast.
            String token = new JSONObject(result).optString("token");
            SelreRenConfig.setToken(token);
            // The broadcast carries SelreRenConfig.username, which holds the name just typed only
            // when remember is checked.
            CatBroadcastReceiver.sendTokenChangeBroadCast(this, SelreRenConfig.username, SelreRenConfig.token);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // checkUserRight is asynchronous; startMainActivity runs without waiting for its answer.
        checkUserRight();
        if (SelreRenConfig.onWork) {
            SelreRenConfig.toggleAsRunning();
        }
        startMainActivity();
    }

    /**
     * 检查权限
     */
    private void checkUserRight() {
        HttpUtil.HttpRequest<String> task = HttpUtil.userRight();
        HttpUtil.execute(task, new HttpUtil.StringCallback() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject json = new JSONObject(result);
                    if(json.optInt("code")==0){
                        String decode = HttpUtil.decode(json.optString("data"));
                        JSONObject info = new JSONObject(decode);
                        // Multi-app support is on only while the current time in milliseconds is
                        // before multiwindowsEndtime; for example, an end time of 5000 gives true
                        // at 4000 and false at 6000.
                        if(info.has("multiwindowsEndtime")){
                            long endTimes = info.optLong("multiwindowsEndtime");
                            //是否支持双开
                            boolean isSupported = System.currentTimeMillis() < endTimes;
                            SelreRenConfig.setSupportMultiApp(isSupported);
                            SelreRenConfig.setMultiWindowsEndTime(endTimes);
                            CatBroadcastReceiver.sendEndTimeBroadCast(SelreRenLoginActivity.this,SelreRenConfig.username,SelreRenConfig.supportMultiApp,endTimes);
                        }else{
                            CatBroadcastReceiver.sendEndTimeBroadCast(SelreRenLoginActivity.this,SelreRenConfig.username,false,0L);
                            SelreRenConfig.setSupportMultiApp(false);
                            SelreRenConfig.setMultiWindowsEndTime(0L);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(SelreRenLoginActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFail(Exception e) {
                Toast.makeText(SelreRenLoginActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();

            }
        });

    }

    //启动主页面
    private void startMainActivity() {
        // finish removes the login screen, so going back from MainActivity does not return here.
        Intent intent = new Intent(SelreRenLoginActivity.this, MainActivity.class);
        startActivity(intent);
        finish();
    }


    //请求验证码
    private void requestCaptcha() {
        HttpUtil.HttpRequest<byte[]> task = HttpUtil.requestCaptcha(SelreRenConfig.uuid);
        HttpUtil.execute(task, new HttpUtil.ByteArrayCallback() {
            @Override
            public void onSuccess(byte[] result) {
                // decodeByteArray returns null for bytes it cannot decode, and
                // setImageBitmap(null) then clears the image.
                Bitmap bitmap = BitmapFactory.decodeByteArray(result, 0, result.length);
                ivCaptcha.setImageBitmap(bitmap);
            }

            @Override
            public void onFail(Exception e) {
                Toast.makeText(SelreRenLoginActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (buttonView == tvRemember) {
            // Only the flag is saved here; the username and password are written in onLoginSuccess
            // after a successful login.
            SelreRenConfig.setRememberUP(isChecked);
        } else if (buttonView == ckBackUpServer) {
            SelreRenConfig.setBaseUrl(isChecked ? SelreRenConfig.BACKUP_SERVER_URL : SelreRenConfig.DEFAULT_SERVER_URL);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Fetching on every resume gives a fresh captcha image each time the screen comes back to
        // the front, for example after returning from registration or the forget-password page.
        requestCaptcha();
    }
}
