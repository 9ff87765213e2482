/*
 * Registers an account in three steps. First an image captcha is fetched with SelreRenConfig.uuid,
 * then an SMS code is requested with the phone, the uuid and the typed captcha, and finally
 * registration is sent with the phone, password and SMS code. The SMS button's text doubles as its
 * lock: requestVerification returns unless the text is the idle label, and MyHandler counts down
 * from 60 once a second while the text reads "N秒后重试". Registration with code 0 finishes the
 * activity and returns to the screen that opened it; every failure shows a toast.
 */
package com.selreren.ws;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.selreren.ws.utils.HttpUtil;
import com.selreren.ws.utils.SelreRenConfig;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

//注册页面
public class SelreRenRegisterActivity extends Activity implements View.OnClickListener {

    private Button btnRegister;

    private EditText etMobile;

    private EditText etCaptcha;

    private EditText etPwd;

    private EditText etVerificationCode;

    private TextView tvVerificationCode;

    private ImageView ivCaptcha;

    /**
     * Created after initView, so the first requestCaptcha runs before it exists; the handler is
     * only needed once the SMS button is tapped.
     */
    private MyHandler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ma_chat_register);
        initView();
        handler = new MyHandler(this);
    }

    //初始化
    private void initView() {
        btnRegister = findViewById(R.id.btn_register);
        etMobile = findViewById(R.id.et_mobile);
        etPwd = findViewById(R.id.et_pwd);
        etVerificationCode = findViewById(R.id.et_verification_code);
        tvVerificationCode = findViewById(R.id.tv_verification_code);
        etCaptcha = findViewById(R.id.et_captcha);
        ivCaptcha = findViewById(R.id.iv_captcha);
        ivCaptcha.setOnClickListener(this);
        tvVerificationCode.setOnClickListener(this);
        btnRegister.setOnClickListener(this);
        requestCaptcha();
    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id rather than by field identity.
        int id = v.getId();
        if (id == R.id.iv_captcha) {//验证码
            requestCaptcha();
        } else if (id == R.id.tv_verification_code) {//获取验证码

            requestVerification();
        } else if (id == R.id.btn_register) {
            register();
        }
    }

    //请求验证码
    private void requestCaptcha() {
        HttpUtil.HttpRequest<byte[]> task = HttpUtil.requestCaptcha(SelreRenConfig.uuid);
        HttpUtil.execute(task, new HttpUtil.ByteArrayCallback() {
            @Override
            public void onSuccess(byte[] result) {
                Bitmap bitmap = BitmapFactory.decodeByteArray(result, 0, result.length);
                ivCaptcha.setImageBitmap(bitmap);
            }

            @Override
            public void onFail(Exception e) {
                Toast.makeText(SelreRenRegisterActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    //请求短信验证码
    private void requestVerification() {
        // Only this exact label counts as idle; while the countdown text is shown, taps are
        // ignored.
        if (!"获取短信验证码".equals(tvVerificationCode.getText().toString().trim())){
           return;
        }
        String mobile = etMobile.getText().toString().trim();
        String code = etCaptcha.getText().toString().trim();
        if (TextUtils.isEmpty(mobile)) {
            Toast.makeText(this, "手机号不能为空", Toast.LENGTH_SHORT).show();
            return;
        }
        if (TextUtils.isEmpty(code)) {
            Toast.makeText(this, "图形验证码不能为空", Toast.LENGTH_SHORT).show();
            return;
        }
        //发起倒计时
        handler.sendEmptyMessage(MyHandler.START_COUNT_DOWN);
        // The countdown was queued before this request, so the button is locked even when the
        // request fails.
        HttpUtil.HttpRequest<String> task = HttpUtil.requestVerification(mobile, SelreRenConfig.uuid, code);
        HttpUtil.execute(task, new HttpUtil.StringCallback() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject json = new JSONObject(result);
                    if (json.optInt("code") == 0) {
                        Toast.makeText(SelreRenRegisterActivity.this, "短信验证码已发送", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(SelreRenRegisterActivity.this, "获取短信验证码失败", Toast.LENGTH_SHORT).show();
                        // The retry passes the label check only if the countdown has already
                        // restored the idle label; otherwise it returns at once.
                        requestVerification();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(SelreRenRegisterActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFail(Exception e) {
                Toast.makeText(SelreRenRegisterActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                requestVerification();
            }
        });
    }

    //注册
    private void register() {
        String mobile = etMobile.getText().toString().trim();
        String pwd = etPwd.getText().toString().trim();
        String code = etVerificationCode.getText().toString().trim();
        if (TextUtils.isEmpty(mobile)) {
            Toast.makeText(this, "手机号不能为空", Toast.LENGTH_SHORT).show();
            return;
        }
        if (TextUtils.isEmpty(pwd)) {
            Toast.makeText(this, "密码不能为空", Toast.LENGTH_SHORT).show();
            return;
        }

        if (TextUtils.isEmpty(code)) {
            Toast.makeText(this, "手机验证码不能为空", Toast.LENGTH_SHORT).show();
            return;
        }
        // Registration sends only the phone, password and SMS code, not the image captcha or the
        // uuid.
        HttpUtil.HttpRequest<String> task = HttpUtil.requestRegister(mobile, pwd, code);
        HttpUtil.execute(task, new HttpUtil.StringCallback() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject json = new JSONObject(result);
                    if (json.optInt("code") == 0) {
                        Toast.makeText(SelreRenRegisterActivity.this, "注册成功", Toast.LENGTH_SHORT).show();
                        // On code 0 this screen closes; any other code shows the server msg and
                        // keeps the entered values.
                        finish();
                    } else {
                        Toast.makeText(SelreRenRegisterActivity.this, json.optString("msg"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(SelreRenRegisterActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFail(Exception e) {
                Toast.makeText(SelreRenRegisterActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(handler!=null){
            // Drops pending countdown messages so that none run against this activity after it is
            // destroyed.
            handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Holds the activity only through a WeakReference, so pending delayed messages do not keep a
     * destroyed activity in memory.
     */
    static class MyHandler extends Handler {

        public static final int COUNT_DOWN = 100;
        public static final int START_COUNT_DOWN = 101;
        /**
         * count is shared by both message types; START_COUNT_DOWN resets it to 60 so a new
         * countdown never continues an old one.
         */
        public int count = 60;

        public WeakReference<SelreRenRegisterActivity> refer;

        public MyHandler(SelreRenRegisterActivity activity) {
            refer = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == COUNT_DOWN) {
                // Trace: START shows 60, and each COUNT_DOWN one second later decrements, so 59
                // down to 1 are shown; the 60th tick reaches 0, restores the idle label and
                // schedules nothing more.
                count--;
                SelreRenRegisterActivity activity = refer.get();
                // If the activity has been collected, no further message is posted and the chain
                // stops.
                if (activity == null) return;
                if (count <= 0) {
                    activity.tvVerificationCode.setText("获取短信验证码");
                } else {
                    activity.tvVerificationCode.setText(count + "秒后重试");
                    sendEmptyMessageDelayed(COUNT_DOWN, 1000L);
                }

            } else if (msg.what == START_COUNT_DOWN) {
                count = 60;
                SelreRenRegisterActivity activity = refer.get();
                if (activity == null) return;
                activity.tvVerificationCode.setText(count + "秒后重试");
                // Schedules the first tick one second after the label shows 60.
                sendEmptyMessageDelayed(COUNT_DOWN, 1000L);
            }
        }
    }
}
