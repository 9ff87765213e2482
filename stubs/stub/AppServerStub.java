package stub;

import com.selreren.ws.utils.HttpUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

/**
 * STAND-IN for the app's own server (the paths under /renren-admin/ on SelreRenConfig.baseUrl), which
 * can't be had. It keeps accounts, captchas, SMS codes, tokens and rights in memory, translates word by
 * word from a small zh-CHS/en glossary, and answers the version check and the APK download. Bodies
 * travel in the app's own encoding (HttpUtil.encode/decode). Captcha and SMS codes are printed to the
 * log for whoever must type them; the SMS gateway is this log.
 * Run: see README (java args: port [version] [apk file]).
 */
public class AppServerStub {

    private static final String[][] GLOSSARY = {
            {"hello", "你好"}, {"good", "好"}, {"morning", "早上"}, {"night", "晚上"}, {"thanks", "谢谢"},
            {"yes", "是的"}, {"no", "不"}, {"i", "我"}, {"you", "你"}, {"we", "我们"}, {"he", "他"},
            {"she", "她"}, {"they", "他们"}, {"love", "爱"}, {"like", "喜欢"}, {"friend", "朋友"},
            {"today", "今天"}, {"tomorrow", "明天"}, {"yesterday", "昨天"}, {"time", "时间"}, {"how", "怎么样"},
            {"what", "什么"}, {"where", "哪里"}, {"when", "什么时候"}, {"eat", "吃"}, {"drink", "喝"},
            {"water", "水"}, {"tea", "茶"}, {"coffee", "咖啡"}, {"home", "家"}, {"work", "工作"},
            {"price", "价格"}, {"buy", "买"}, {"sell", "卖"}, {"money", "钱"}, {"phone", "电话"},
            {"call", "打电话"}, {"message", "消息"}, {"please", "请"}, {"sorry", "对不起"}, {"see", "见"},
            {"meet", "见面"}, {"now", "现在"}, {"later", "以后"}, {"ok", "好的"}, {"goodbye", "再见"},
            {"china", "中国"}, {"name", "名字"}, {"my", "我的"}, {"your", "你的"}, {"very", "很"},
    };

    private final HttpServer server;
    private final String version;
    private final File apk;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, String> captchas = new ConcurrentHashMap<>();
    private final Map<String, String> smsCodes = new ConcurrentHashMap<>();
    private final Map<String, String> passwords = new ConcurrentHashMap<>();
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final Map<String, Long> multiAppEndTimes = new ConcurrentHashMap<>();

    /**
     * @param port    0 takes a free one
     * @param version the newest version the version check names, or null for none
     * @param apk     the file that version downloads as (answered 404 while it doesn't exist)
     */
    public AppServerStub(int port, String version, File apk) throws IOException {
        this.version = version;
        this.apk = apk;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/renren-admin/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("app server stub at " + url());
    }

    public static void main(String[] args) throws IOException {
        new AppServerStub(Integer.parseInt(args[0]), args.length > 1 ? args[1] : null,
                args.length > 2 ? new File(args[2]) : null);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Multi-app use is a paid right: nobody has it unless a test's own call grants it. */
    public void grantMultiApp(String mobile, long endTime) {
        multiAppEndTimes.put(mobile, endTime);
    }

    /** The code the log printed last for this uuid (captcha) or mobile (SMS), for a test that must type it. */
    public String printedCode(String key) {
        return captchas.containsKey(key) ? captchas.get(key) : smsCodes.get(key);
    }

    /** An account as registration makes it, logged in: returns its token. */
    public String signUp(String mobile, String password) {
        passwords.put(mobile, password);
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, mobile);
        return token;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath().replaceAll("/+", "/");
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            if (path.startsWith("/renren-admin/download/")) {
                download(exchange, path.substring("/renren-admin/download/".length()));
                return;
            }
            if (path.equals("/renren-admin/captcha")) {
                send(exchange, 200, "image/png", captcha(query.get("uuid")));
                return;
            }
            String raw = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JSONObject request = raw.isEmpty() ? new JSONObject()
                    : new JSONObject(HttpUtil.decode(new JSONObject(raw).optString("content")));
            JSONObject answer;
            switch (path) {
                case "/renren-admin/api/send": answer = sendSms(request); break;
                case "/renren-admin/api/register": answer = register(request); break;
                case "/renren-admin/api/login": answer = login(request); break;
                case "/renren-admin/api/userRight": answer = userRight(query.get("token")); break;
                case "/renren-admin/api/translate": answer = translate(query.get("token"), request); break;
                case "/renren-admin/api/client/version": answer = version(); break;
                default:
                    send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                    return;
            }
            send(exchange, 200, "application/json;charset=UTF-8", answer.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private byte[] captcha(String uuid) throws IOException {
        String code = digits(4);
        captchas.put(uuid, code);
        System.out.println("captcha for " + uuid + ": " + code);
        BufferedImage image = new BufferedImage(120, 40, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 120, 40);
        g.setColor(new Color(0x1565C0));
        g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 28));
        g.drawString(code, 22, 30);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    /** A captcha counts for one check, right or wrong. */
    private boolean captchaMatches(String uuid, String code) {
        String expected = uuid == null ? null : captchas.remove(uuid);
        return expected != null && expected.equalsIgnoreCase(code);
    }

    private JSONObject sendSms(JSONObject request) throws Exception {
        String mobile = request.optString("mobile");
        if (!captchaMatches(request.optString("uuid"), request.optString("captcha"))) {
            return fail(1, "图形验证码错误");
        }
        String code = digits(6);
        smsCodes.put(mobile, code);
        System.out.println("SMS code for " + mobile + ": " + code);
        return ok(null);
    }

    private JSONObject register(JSONObject request) throws Exception {
        String mobile = request.optString("mobile");
        String code = smsCodes.get(mobile);
        if (code == null || !code.equals(request.optString("captcha"))) {
            return fail(1, "短信验证码错误");
        }
        if (passwords.putIfAbsent(mobile, request.optString("password")) != null) {
            return fail(2, "该手机号已注册");
        }
        smsCodes.remove(mobile);
        return ok(null);
    }

    private JSONObject login(JSONObject request) throws Exception {
        if (!captchaMatches(request.optString("uuid"), request.optString("captcha"))) {
            return fail(1, "图形验证码错误");
        }
        String mobile = request.optString("mobile");
        String password = passwords.get(mobile);
        if (password == null || !password.equals(request.optString("password"))) {
            return fail(3, "手机号或密码错误");
        }
        return ok(new JSONObject().put("token", signUp(mobile, password)));
    }

    private JSONObject userRight(String token) throws Exception {
        String mobile = token == null ? null : tokens.get(token);
        if (mobile == null) {
            return fail(10021, "登录已失效");
        }
        JSONObject right = new JSONObject().put("mobile", mobile);
        Long endTime = multiAppEndTimes.get(mobile);
        if (endTime != null) {
            right.put("multiwindowsEndtime", endTime);
        }
        return ok(right);
    }

    private JSONObject translate(String token, JSONObject request) throws Exception {
        if (token == null || !tokens.containsKey(token)) {
            return fail(10021, "登录已失效");
        }
        String text = request.optString("str");
        String from = request.optString("from");
        String to = request.optString("to");
        if ("auto".equals(from)) {
            from = text.codePoints().anyMatch(c -> Character.UnicodeScript.of(c) == Character.UnicodeScript.HAN) ? "zh-CHS" : "en";
        }
        String translation = text;
        if (from.equals("en") && to.equals("zh-CHS")) {
            translation = englishToChinese(text);
        } else if (from.equals("zh-CHS") && to.equals("en")) {
            translation = chineseToEnglish(text);
        }
        return ok(new JSONObject().put("translation", translation));
    }

    private JSONObject version() throws Exception {
        if (version == null) {
            return fail(1, "没有版本信息");
        }
        String name = apk == null ? "app.apk" : apk.getName();
        JSONObject newest = new JSONObject().put("version", version).put("downloadUrl", url() + "/renren-admin/download/" + name);
        return ok(new JSONArray().put(newest));
    }

    private void download(HttpExchange exchange, String name) throws IOException {
        if (apk == null || !apk.isFile() || !apk.getName().equals(name)) {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        exchange.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + name + "\"");
        send(exchange, 200, "application/vnd.android.package-archive", Files.readAllBytes(apk.toPath()));
    }

    /** Words are separated by spaces; known ones become Chinese, unknown ones stay as they are. */
    private static String englishToChinese(String text) {
        StringBuilder out = new StringBuilder();
        boolean lastKnown = false;
        for (String word : text.trim().split("\\s+")) {
            String key = word.replaceAll("\\p{Punct}+$", "").toLowerCase();
            String chinese = lookup(key, 0, 1);
            if (out.length() > 0 && !(lastKnown && chinese != null)) out.append(' ');
            out.append(chinese == null ? word : chinese + word.substring(key.length()));
            lastKnown = chinese != null;
        }
        return out.toString();
    }

    /** Chinese has no spaces: the longest glossary word at each place is taken, other characters kept. */
    private static String chineseToEnglish(String text) {
        StringBuilder out = new StringBuilder();
        int i = 0;
        while (i < text.length()) {
            String english = null;
            int end = text.length();
            while (end > i && (english = lookup(text.substring(i, end), 1, 0)) == null) end--;
            if (english == null) {
                out.append(text.charAt(i++));
                continue;
            }
            if (out.length() > 0 && out.charAt(out.length() - 1) != ' ') out.append(' ');
            out.append(english).append(' ');
            i = end;
        }
        return out.toString().trim();
    }

    private static String lookup(String word, int from, int to) {
        for (String[] pair : GLOSSARY) {
            if (pair[from].equals(word)) return pair[to];
        }
        return null;
    }

    private JSONObject ok(Object data) throws Exception {
        JSONObject answer = new JSONObject().put("code", 0).put("msg", "success");
        return data == null ? answer : answer.put("data", HttpUtil.encode(data.toString()));
    }

    private static JSONObject fail(int code, String msg) throws Exception {
        return new JSONObject().put("code", code).put("msg", msg);
    }

    private String digits(int count) {
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < count; i++) code.append(random.nextInt(10));
        return code.toString();
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery == null) return query;
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
