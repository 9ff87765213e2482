/*
 * Checks the server for a newer client build and offers to download it. As an AsyncTask, it may
 * show a progress dialog, then posts an encoded request to the version endpoint off the main
 * thread. Back on the main thread, it decodes the reply and takes the last array entry. If that
 * entry's version string differs from the installed versionName, it shows a dialog whose button
 * starts DownloadApkService with the entry's download URL.
 */
package com.selreren.ws.utils.update;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;

import com.selreren.ws.R;
import com.selreren.ws.utils.HttpUtil;
import com.selreren.ws.utils.SelreRenConfig;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckVersionInfoTask extends AsyncTask<Void, Void, String> {

	private static final String TAG = "CheckVersionInfoTask";

	private Context mContext;

	private int flag;
	private boolean mShowProgressDialog;

	private ProgressDialog dialog;

	/**
	 * With this constructor the caller chooses whether a progress dialog appears; the listener
	 * constructor leaves mShowProgressDialog false.
	 */
	public CheckVersionInfoTask(Context context, boolean showProgressDialog, int flag) {
		this.mContext = context;
		this.mShowProgressDialog = showProgressDialog;
		this.flag = flag;

	}

	private OnVersionInfoListener listener;

	public CheckVersionInfoTask(Context context, OnVersionInfoListener listener) {
		this.mContext = context;
		this.listener = listener;
	}

	@Override
	protected void onPreExecute() {
		if (mShowProgressDialog) {
			dialog = new ProgressDialog(mContext);
			dialog.setMessage(mContext.getString(R.string.app_name));
			dialog.show();
		}
	}

	@Override
	protected String doInBackground(Void... arg0) {
		// The endpoint is built from the configured base URL.
		String url = SelreRenConfig.baseUrl + "/renren-admin//api/client/version";
		JSONObject content = new JSONObject();
		JSONObject obj = new JSONObject();
		try {
			obj.put("type", "whatsapp-android");
			// The request body is {"content": <encoded {"type":"whatsapp-android"}>}. A
			// JSONException is only printed, so the request is still sent with whatever content
			// holds.
			content.put("content", HttpUtil.encode(obj.toString()));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return getVersionInfo(url, content.toString());

	}

	private String getVersionName() throws Exception {
		PackageManager packageManager = mContext.getPackageManager();
		PackageInfo packInfo = packageManager.getPackageInfo(mContext.getPackageName(), 0);
		return packInfo.versionName;
	}

	@Override
	protected void onPostExecute(final String result) {
		// The dialog is dismissed before parsing, so it never outlives the request.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		// A null result from a network failure skips parsing. Parse errors are swallowed, so the
		// user sees nothing in either case.
		if (!TextUtils.isEmpty(result)) {
			try {
				parseJson(result);
			} catch (Exception e) {
			}

		}
	}

	/**
	 * Synchronous POST, called from doInBackground. It returns the body lines joined without
	 * newlines, or null on any exception.
	 */
	public String getVersionInfo(String url, String content) {
		String result = null;
		HttpURLConnection connection = null;
		InputStream is = null;
		OutputStream os = null;
		BufferedReader br = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setRequestProperty("Content-Type", "application/json");
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);

			byte[] bytes = content.getBytes();
			os = connection.getOutputStream();
			os.write(bytes);
			os.flush();
			// Closing here ends the request body before the response is read; the second close in
			// finally is ignored.
			os.close();

			is = connection.getInputStream();
			br = new BufferedReader(new InputStreamReader(is));
			String decode = null;
			StringBuilder builder = new StringBuilder();
			while ((decode = br.readLine()) != null) {
				builder.append(decode);
			}
			result = builder.toString();
		} catch (Exception e) {
			Log.e(TAG, "http post error");
		} finally {
			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
				}
			}
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
				}
			}
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
			if (connection != null) {
				connection.disconnect();
			}
		}
		return result;
	}

	/** 逐段对比版本号 (缺少的段按 0 计), server 比 local 新时返回 false */
	public boolean matchesVersionCode(String[] server, String[] local) {
		// Starts true, so equal versions count as matching, and the loop stops at the first
		// segment that differs. For example, "1.10" against "1.9.3" hits 10 > 9 and returns false,
		// while "1.2" against "1.2.0" treats the missing segment as 0 and returns true. A
		// non-numeric segment makes parseInt throw.
		boolean result = true;
		int length = server.length > local.length ? server.length : local.length;
		for (int i = 0; i < length; i++) {
			Integer serverInt = i < server.length ? Integer.parseInt(server[i]) : 0;
			Integer localInt = i < local.length ? Integer.parseInt(local[i]) : 0;
			if (serverInt != null && localInt != null) {
				if (serverInt > localInt) {
					result = false;
					break;
				}
				if (serverInt < localInt) {
					break;
				}
			}
		}
		return result;
	}

	private void parseJson(String data) throws Exception {
		JSONObject jsonObject = new JSONObject(data);
		int code = jsonObject.optInt("code");
		// A non-zero code ends the check without any dialog.
		if (code != 0) {
			return;
		}

		data = jsonObject.optString("data");
		data = HttpUtil.decode(data);


		JSONArray jsonArray = new JSONArray(data);
		if (jsonArray.length() == 0) {
			return;
		}
		// The last element of the decoded array is taken as the newest version.
		JSONObject lastObject = jsonArray.optJSONObject(jsonArray.length() - 1);
		final String downloadUrl = lastObject.optString("downloadUrl");
		String versionString = lastObject.optString("version", "");
		String currentVersion = getVersionName();
		int currentVersionCode = getVersionCode(mContext);

		// Any difference triggers the dialog, whether older or newer. Plain string equality also
		// treats "1.2" and "1.2.0" as different.
		if (!versionString.equals(currentVersion)) {
			// closeMain is false, so the dialog gets a cancel button.
			showDialog("有新版本了", downloadUrl, false, 2);
		}
	}

	/**
	 * 返回当前程序版本名
	 */
	public static synchronized String getVersionName(Context context) {
		// Returns null if the package lookup fails.
		String versionName = null;
		try {
			// ---get the package info---
			PackageManager pm = context.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
			versionName = pi.versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return versionName;
	}

	/**
	 * 返回当前程序版本号
	 */
	public static synchronized int getVersionCode(Context context) {
		// Returns 0 if the package lookup fails.
		int versionCode = 0;
		try {
			// ---get the package info---
			PackageManager pm = context.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
			versionCode = pi.versionCode;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return versionCode;
	}

	public void showDialog(String content, final String downloadUrl, boolean closeMain, int flag) {

		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle("新版本做了以下改进:");
		// The message is rendered as HTML.
		builder.setMessage(Html.fromHtml(content)).setPositiveButton("更新",
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				goToDownloadApk(downloadUrl);
			}
		});
		// 不强制升级, 就添加取消Button
		if (!closeMain) {
			builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
				}
			});
		}
		builder.show();
	}

	private void goToDownloadApk(String downloadUrl) {
		// 开启服务来下载apk
		Intent intent = new Intent(mContext, DownloadApkService.class);
		intent.putExtra("apkUrl", downloadUrl);
		mContext.startService(intent);
	}

	public interface OnVersionInfoListener {
		void onVersionInfo(UpgradeBean bean);
	}

}
