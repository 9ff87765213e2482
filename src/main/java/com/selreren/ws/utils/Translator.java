/*
 * Singleton that sends text to the translation endpoint through HttpUtil and reports the result
 * through TranslateCallback. translate checks SelreRenConfig.token and then passes through
 * selrerenTranslate to javaTranslate. javaTranslate checks the token again, runs the request and
 * unpacks the JSON reply.
 */
package com.selreren.ws.utils;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Translator {
	private Translator() {
	}

	private static Translator instance;

	/**
	 * Creates the instance lazily and checks again inside the class lock, so two threads that both
	 * saw null don't each create one.
	 */
	public static Translator getInstance() {
		if (instance == null) {
			synchronized (Translator.class) {
				if (instance == null) {
					instance = new Translator();
				}
			}
		}
		return instance;
	}

	Map<String, String> results = new HashMap<String, String>();

	public void translate(CharSequence sl, String sourceLanguage,
			String targetLanguage, String id, TranslateCallback callback) {
		LogUtil.e("开始翻译：sl：" + sl);
		// An empty or null token fails at once, before any network call.
		if (TextUtils.isEmpty(SelreRenConfig.token)) {
			callback.onFail(new HttpUtil.InvalidTokenException("登录已失效"));
			return;
		}


		selrerenTranslate(sl, sourceLanguage, targetLanguage, id, callback);
	}
	
	public void javaTranslate(final String src, String sourceLanguage, String targetLanguage, final TranslateCallback callback) {
		if (TextUtils.isEmpty(SelreRenConfig.token)) {
			callback.onFail(new HttpUtil.InvalidTokenException("翻译猫登录失效"));
			return;
		}
		// 请求
		HttpUtil.execute(HttpUtil.requestTranslate(sourceLanguage, targetLanguage, src), new HttpUtil.AutoLoginCallback() {
			@Override
			public void onSuccess(String json) {
				try {
					JSONObject object = new JSONObject(json);
					int code = object.optInt("code");
					// On code 0, the "data" string is decoded with HttpUtil.decode and its
					// "translation" field is passed on. Code 10021 is reported as
					// InvalidTokenException, and any other code becomes an HttpException carrying
					// "msg".
					if (code == 0) {
						String data = object.optString("data");
						data = HttpUtil.decode(data);
						data = new JSONObject(data).optString("translation");

						// 成功
						callback.onSuccess(data, src);
					} else if (code == 10021) {
						callback.onFail(new HttpUtil.InvalidTokenException("翻译猫登录失效"));
					} else {
						String msg = object.optString("msg");
						callback.onFail(new HttpUtil.HttpException(msg));
					}
				} catch (JSONException e) {
					e.printStackTrace();
					// A malformed reply reaches the caller as the JSONException itself.
					callback.onFail(e);
				}
			}

			@Override
			public void onFail(Exception e) {
				callback.onFail(e);
			}
		});
	}

	
	private void selrerenTranslate(CharSequence sl, String sourceLanguage,
			String targetLanguage, String id, final TranslateCallback callback) {
		// Converts the CharSequence to a String.
		javaTranslate(sl.toString(), sourceLanguage, targetLanguage, callback);
	}

	/**
	 * onSuccess receives the translated text first, then the source text.
	 */
	public interface TranslateCallback {
		public void onSuccess(String dst, String sl);

		public void onFail(Exception e);
	}

}
