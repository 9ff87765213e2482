/*
 * Sends requests to the app's server and hands results back through callbacks posted with
 * AndroidUtils.runOnUIThread. Factory methods build HttpRequest objects, execute copies them into
 * an HttpTask, and requestWithOkHttp turns that task into an asynchronous OkHttp call.
 * HttpTask.run is a second, blocking HttpURLConnection path that runs on a lazily created pool.
 * Both paths build results the same way: a ByteArrayCallback gets raw bytes, otherwise the body
 * becomes a String, passed through decode when decodeResponse is set. The OkHttpClient and the
 * executor are static and built once under the class lock.
 */
package com.selreren.ws.utils;

import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Base64;

import com.selreren.ws.SelreRenApp;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpUtil {

    private static DispatchQueue httpQueue = new DispatchQueue("httpQueue");
    /**
     * Built lazily in requestWithOkHttp; volatile so that other threads see the null written by
     * resetClient.
     */
    private static volatile OkHttpClient client;
    private static volatile ThreadPoolExecutor executor;

    /**
     * The next request builds a fresh client. Calls already on the old client keep running, and
     * cancelRunningTask can no longer reach them, so cancel first if both are needed.
     */
    public static void resetClient() {
        client = null;
    }

    /**
     * Cancels the current client's unanswered calls; OkHttp reports each one through onFailure,
     * which forwards to onFail.
     */
    public static void cancelRunningTask() {
        if (client != null) {
            client.dispatcher().cancelAll();
        }
    }

    /**
     * Always returns true; every outcome, failure included, arrives through the task's callback.
     */
    public static boolean execute(HttpTask task) {
        requestWithOkHttp(task);
        return true;
    }

    /**
     * Copies only url, method, a String body and decodeResponse. encodeRequest is forced false
     * because the factory methods already pass their payload through encode. A non-String body is
     * dropped, so the call becomes a GET or an empty-form POST, depending on the method.
     */
    public static <T, R> void execute(HttpRequest<T> request, HttpCallback<R> callback) {
        HttpTask<R> task = new HttpTask<>();
        task.uri = request.url;
        task.method = request.method;
        if (request.body instanceof String) {
            task.strRequestBody = (String) request.body;
        }
        task.encodeRequest = false;
        task.decodeResponse = request.decodeResponse;
        task.callback = callback;
        execute(task);
    }

    /**
     * Blocking path: the task runs on a pool of 8 core and 30 maximum threads with a 1000-slot
     * queue. When the queue is full, AbortPolicy throws, and the catch calls onFail directly on
     * the calling thread rather than through runOnUIThread, then returns false.
     */
    private static boolean requestWithUrlConnection(HttpTask httpTask) {
        boolean result = true;
        synchronized (HttpUtil.class) {
            // Checked inside the lock so that concurrent first calls create only one pool.
            if (executor == null) {
                executor = new ThreadPoolExecutor(
                        8,
                        30,
                        200,
                        TimeUnit.MILLISECONDS,
                        new ArrayBlockingQueue<Runnable>(1000),
                        Executors.defaultThreadFactory(),
                        new ThreadPoolExecutor.AbortPolicy());
            }
        }
        try {
            executor.execute(httpTask);
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
            httpTask.callback.onFail(e);
        }
        return result;
    }

    /**
     * SelreRenApp.appContext must be set before the first call, because it supplies the cache
     * directory.
     */
    private static void requestWithOkHttp(HttpTask httpTask) {
        synchronized (HttpUtil.class) {
            if (client == null) {
                OkHttpClient.Builder builder = new OkHttpClient.Builder();
                // Sets up a 10 MiB disk cache, a 5-second connect timeout, and OkHttp retries of
                // failed connections.
                builder.cache(new Cache(new File(SelreRenApp.appContext.getCacheDir(), "okhttpcache"), 10 * 1024 * 1024));
                builder.connectTimeout(5, TimeUnit.SECONDS);
                builder.retryOnConnectionFailure(true);
                client = builder.build();
            }
        }

        // FORCE_NETWORK makes each request ignore cached responses, even though the client has a
        // cache.
        Request.Builder requestBuilder = new Request.Builder()
                .header("Connection", "close")
                .header("Content-Type", "identity")
                .cacheControl(CacheControl.FORCE_NETWORK)
                .url(httpTask.uri);
        // A non-empty body always produces a POST whatever method says, and it goes through encode
        // first when encodeRequest is true. With no body, a POST sends an empty form and any other
        // method stays a GET, the builder default.
        if (!TextUtils.isEmpty(httpTask.strRequestBody)) {
            byte[] bytes = httpTask.encodeRequest ? encode(httpTask.strRequestBody).getBytes() : httpTask.strRequestBody.getBytes(Charset.defaultCharset());
            RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), bytes);
            requestBuilder.post(requestBody);
        } else if ("POST".equalsIgnoreCase(httpTask.method)) {
            RequestBody requestBody = new FormBody.Builder().build();
            requestBuilder.method("POST", requestBody);
        }

        Request request = requestBuilder.build();
        // enqueue returns at once and OkHttp calls back on its own thread, so results are
        // reposted; they are dropped if mainHandler is null.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                AndroidUtils.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        httpTask.callback.onFail(e);
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The status code is not checked, so any response that has a body, error pages
                // included, reaches onSuccess.
                ResponseBody body = response.body();
                if (body != null) {
                    byte[] bytes = body.bytes();
                    // body.bytes() reads the whole body, and decoding runs here on the OkHttp
                    // thread, so the main thread receives only the finished value.
                    Object tempResult = httpTask.callback instanceof ByteArrayCallback ? bytes : httpTask.decodeResponse ? HttpUtil.decode(new String(bytes)) : new String(bytes);
                    AndroidUtils.runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            httpTask.callback.onSuccess(tempResult);
                        }
                    });
                } else {
                    AndroidUtils.runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            httpTask.callback.onFail(new RuntimeException("服务器异常"));
                        }
                    });
                }
            }
        });

    }

    /**
     * Holds one request's settings and carries its own blocking send in run. By default it targets
     * /api.php with GET and has encodeRequest and decodeResponse set to true; the setters change
     * these before the task is handed to execute.
     */
    public static class HttpTask<T> implements Runnable {
        String uri = SelreRenConfig.baseUrl + "/api.php";
        private String method = "GET";
        private HttpCallback<T> callback;
        private T result;
        private String strRequestBody;
        private boolean encodeRequest = true;
        private boolean decodeResponse = true;
        private boolean googleTranslate = false;

        public void setUri(String uri) {
            this.uri = uri;
        }

        public void setMethod(String method) {
            this.method = method;
        }

        public void setCallback(HttpCallback<T> callback) {
            this.callback = callback;
        }

        public void setRequestBody(String strRequestBody) {
            this.strRequestBody = strRequestBody;
        }

        public boolean getEncodeRequest() {
            return encodeRequest;
        }

        public boolean isEncodeRequest() {
            return encodeRequest;
        }

        public void setEncodeRequest(boolean encodeRequest) {
            this.encodeRequest = encodeRequest;
        }

        public boolean isDecodeResponse() {
            return decodeResponse;
        }

        public void setDecodeResponse(boolean decodeResponse) {
            this.decodeResponse = decodeResponse;
        }

        public boolean isGoogleTranslate() {
            return googleTranslate;
        }

        public void setGoogleTranslate(boolean googleTranslate) {
            this.googleTranslate = googleTranslate;
        }

        /**
         * Opens the connection and writes the body whenever strRequestBody is non-null; an empty
         * string counts here, unlike in the OkHttp path. It then reads the whole response and
         * posts onSuccess or onFail through runOnUIThread.
         */
        @Override
        public void run() {
            SystemClock.elapsedRealtime();
            HttpURLConnection conn = null;
            InputStream inputStream = null;
            OutputStream outputStream = null;
            byte[] bytes;
            try {
                LogUtil.e("开始翻译");
                URI uri = new URI(this.uri);
                conn = (HttpURLConnection) uri.toURL().openConnection();
                conn.setRequestMethod(method);
                conn.setConnectTimeout(5000);
                conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/96.0.4664.45 Safari/537.36");
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setRequestProperty("Connection", "close");
                if (strRequestBody != null) {
                    bytes = encodeRequest ? encode(strRequestBody).getBytes() : strRequestBody.getBytes(Charset.defaultCharset());
                    outputStream = conn.getOutputStream();
                    outputStream.write(bytes);
                    outputStream.flush();
                    outputStream.close();
                }
                inputStream = conn.getInputStream();
                // Holds at most 8192 bytes; a longer body makes put throw BufferOverflowException,
                // which the catch turns into onFail.
                ByteBuffer readBuffer = ByteBuffer.allocate(8192);
                do {
                    int read = inputStream.read();
                    if (read == -1) {
                        break;
                    }
                    readBuffer.put((byte) read);
                } while (true);
                // position() is the byte count, and rewinding to 0 lets get copy exactly those
                // bytes. The rewind goes through Buffer so that it binds to Buffer.rewind() rather
                // than the ByteBuffer override added in Java 9.
                int readLen = readBuffer.position();
                ((Buffer) readBuffer).rewind();
                bytes = new byte[readLen];
                readBuffer.get(bytes, 0, readLen);
                // Uses the same result rule as onResponse. The cast to T below is unchecked, so a
                // callback whose type disagrees with this choice fails only when onSuccess runs.
                Object finalResult = callback instanceof ByteArrayCallback ? bytes : decodeResponse ? HttpUtil.decode(new String(bytes)) : new String(bytes);
                AndroidUtils.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onSuccess((T) finalResult);
                    }
                });
            } catch (final Exception e) {
                AndroidUtils.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFail(e);
                    }
                });
            } finally {
                // Runs on both success and failure; each close has its own try, so one failing
                // cleanup step does not skip the others.
                if (conn != null) {
                    try {
                        conn.disconnect();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        public static class Builder {

        }
    }

    /**
     * Base64-encodes the text, then applies authCode ENCODE with expiry 0, so the result never
     * expires: a 4-character salt followed by unpadded Base64.
     */
    public static String encode(String str) {
        str = Base64.encodeToString(str.getBytes(), Base64.NO_WRAP);
        return EncryptUtil.authCode(str, "ENCODE", "YOUR_AUTH_KEY", 0);
    }

    /**
     * The inverse of encode. authCode does not throw on rejected or expired input; it returns an
     * empty string, which is then passed to Base64.decode.
     */
    public static String decode(String str) {
        str = EncryptUtil.authCode(str, "DECODE", "YOUR_AUTH_KEY", 0);
        byte[] bytes = Base64.decode(str, Base64.NO_WRAP);
        return new String(bytes);
    }

    /**
     * Both send paths deliver results through runOnUIThread, except the pool-rejection onFail in
     * requestWithUrlConnection, which runs on the caller's thread.
     */
    public interface HttpCallback<T> {
        void onSuccess(final T t);

        void onFail(Exception e);
    }

    public interface StringCallback extends HttpCallback<String> {
        @Override
        void onSuccess(String s);

        @Override
        void onFail(Exception e);
    }

    /**
     * Marker type: when the callback is one of these, both send paths pass on the raw body bytes
     * and skip decoding.
     */
    public interface ByteArrayCallback extends HttpCallback<byte[]> {

    }

    /**
     * Left abstract because subclasses supply onFail; a subclass that overrides onSuccess replaces
     * this parsing unless it calls super.
     */
    public static abstract class AutoLoginCallback implements HttpUtil.StringCallback {
        @Override
        public void onSuccess(String s) {
            try {
                // 仅解析响应，不做进一步处理
                JSONObject jsonObject = new JSONObject(s);
                jsonObject.optInt("code");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * getMessage returns msg when it is non-empty, otherwise the standard message, which the
     * Throwable constructor derives from the cause. For example, new
     * HttpException("x").getMessage() returns "x".
     */
    public static class HttpException extends RuntimeException {
        public String msg;

        public HttpException(String msg) {
            this.msg = msg;
        }

        public HttpException(Throwable e) {
            super(e);
        }

        @Override
        public String getMessage() {
            if (TextUtils.isEmpty(msg)) {
                return super.getMessage();
            } else {
                return msg;
            }
        }
    }

    /**
     * Follows the same message rule as HttpException.
     */
    public static class InvalidTokenException extends RuntimeException {
        public String msg;

        public InvalidTokenException(String msg) {
            this.msg = msg;
        }

        public InvalidTokenException(Throwable e) {
            super(e);
        }

        @Override
        public String getMessage() {
            if (TextUtils.isEmpty(msg)) {
                return super.getMessage();
            } else {
                return msg;
            }
        }
    }

    /**
     * A plain holder that the factory methods fill and execute(request, callback) converts; only
     * the fields that method copies affect the request.
     */
    public static class HttpRequest<T> {
        String url = "";
        String method = "";
        Map<String, String> headers = new HashMap<>();
        T body;
        boolean encodeRequest = true;
        boolean decodeResponse = true;
    }

    /**
     * A POST with no body, so the OkHttp path sends an empty form. The token travels in the query
     * string, and the reply stays plain text.
     */
    public static HttpRequest userRight() {
        HttpRequest request = new HttpRequest();
        request.method = "POST";
        request.url = SelreRenConfig.baseUrl + "/renren-admin/api/userRight?token=" + SelreRenConfig.token;
        request.encodeRequest = false;
        request.decodeResponse = false;
        return request;
    }

    /**
     * A GET with no body; a ByteArrayCallback receives the response as raw bytes, any other
     * callback as a String.
     */
    public static HttpRequest requestCaptcha(String uuid) {
        HttpRequest request = new HttpRequest();
        request.method = "GET";
        request.url = SelreRenConfig.baseUrl + "/renren-admin/captcha?uuid=" + uuid;
        request.encodeRequest = false;
        request.decodeResponse = false;
        return request;
    }

    /**
     * The body is {"content": encode(inner JSON)}, and the reply is not decoded. A JSONException
     * is only printed, so the body may then lack the content field.
     */
    public static HttpRequest<String> requestVerification(String mobile, String uuid, String captcha) {
        HttpRequest<String> request = new HttpRequest<>();
        request.method = "POST";
        request.decodeResponse = false;
        request.url = SelreRenConfig.baseUrl + "/renren-admin/api/send";
        JSONObject jsonObject = new JSONObject();
        try {
            JSONObject tempJsonObject = new JSONObject();
            tempJsonObject.put("mobile", mobile);
            tempJsonObject.put("uuid", uuid);
            tempJsonObject.put("captcha", captcha);
            jsonObject.put("content", encode(tempJsonObject.toString()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        request.body = jsonObject.toString();
        return request;
    }

    /**
     * Uses the same envelope as requestVerification, carrying mobile, password and captcha.
     */
    public static HttpRequest<String> requestRegister(String mobile, String password, String captcha) {
        HttpRequest<String> request = new HttpRequest<>();
        request.method = "POST";
        request.decodeResponse = false;
        request.url = SelreRenConfig.baseUrl + "/renren-admin/api/register";
        JSONObject jsonObject = new JSONObject();
        try {
            JSONObject tempJsonObject = new JSONObject();
            tempJsonObject.put("mobile", mobile);
            tempJsonObject.put("password", password);
            tempJsonObject.put("captcha", captcha);
            jsonObject.put("content", encode(tempJsonObject.toString()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        request.body = jsonObject.toString();
        return request;
    }

    /**
     * Uses the same envelope, with uuid added to the login fields.
     */
    public static HttpRequest<String> requestLogin(String mobile, String password, String captcha, String uuid) {
        HttpRequest<String> request = new HttpRequest<>();
        request.method = "POST";
        request.decodeResponse = false;
        request.url = SelreRenConfig.baseUrl + "/renren-admin/api/login";
        JSONObject jsonObject = new JSONObject();
        try {
            JSONObject tempJsonObject = new JSONObject();
            tempJsonObject.put("mobile", mobile);
            tempJsonObject.put("password", password);
            tempJsonObject.put("captcha", captcha);
            tempJsonObject.put("uuid", uuid);
            jsonObject.put("content", encode(tempJsonObject.toString()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        request.body = jsonObject.toString();
        return request;
    }

    /**
     * Uses the same envelope for from, to and str, with the token in the query string as in
     * userRight.
     */
    public static HttpRequest<String> requestTranslate(String from, String to, String str) {
        HttpRequest<String> request = new HttpRequest<>();
        request.method = "POST";
        request.decodeResponse = false;
        String token = "?token=" + SelreRenConfig.token;
        request.url = SelreRenConfig.baseUrl + "/renren-admin/api/translate" + token;
        JSONObject jsonObject = new JSONObject();
        try {
            JSONObject tempJsonObject = new JSONObject();
            tempJsonObject.put("from", from);
            tempJsonObject.put("to", to);
            tempJsonObject.put("str", str);
            jsonObject.put("content", encode(tempJsonObject.toString()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        request.body = jsonObject.toString();
        return request;
    }

    /**
     * Builds {"type":"login","data":{...}} as plain text, without encode. data is attached before
     * it is filled, which works because the outer object holds that same JSONObject and serializes
     * it only in toString.
     */
    public static String getLoginRequest(String username, String password) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("type", "login");
            JSONObject dataJsonObject = new JSONObject();
            jsonObject.put("data", dataJsonObject);
            dataJsonObject.put("username", username);
            dataJsonObject.put("password", password);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }
}
