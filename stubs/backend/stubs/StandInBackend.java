/*
 * Stand-in for the app's backend, which can't be had here: the API host https://api.service.example/
 * (HttpUtil's relative paths), the remote config host https://config.example/ (ConfigLoader) and the
 * report host https://cdnlog.app.example/ (ApiReporter). One NanoHTTPD server on 127.0.0.1 at a free port,
 * state in memory, every answer computed from the request; a URLStreamHandlerFactory sends every https
 * *.example URL to it (other https hosts: IOException, there is no network here).
 *
 * One server per JVM: Robolectric loads this class again in each sandbox, so every copy delegates start()
 * to the copy of the system class loader and shares its STATE (JDK types only).
 */
package stubs;

import fi.iki.elonen.NanoHTTPD;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.SequenceInputStream;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import javax.crypto.Cipher;

public class StandInBackend {

    /** The path of the captcha image, as util.ImageCodeUrl builds it. */
    public static final String CAPTCHA_PATH = "/login/getImageCode.do";
    private static final String APK_PATH = "/apk/";
    /** How long an image code that passed sendDynamicMessageCode stays valid for that session's later sends. */
    private static final long PASSED_IMAGE_CODE_MILLIS = 5 * 60 * 1000;

    public static final Map<String, Object> STATE = new ConcurrentHashMap<>();
    private static final Class<?> SYSTEM_COPY = systemCopy();
    private static final Map<String, Object> S = shared();
    private static final SecureRandom RANDOM = new SecureRandom();

    private static Class<?> systemCopy() {
        try {
            return ClassLoader.getSystemClassLoader().loadClass(StandInBackend.class.getName());
        } catch (ClassNotFoundException e) {
            return StandInBackend.class;
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> shared() {
        try {
            return SYSTEM_COPY == StandInBackend.class ? STATE : (Map<String, Object>) SYSTEM_COPY.getField("STATE").get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- API for tests and the start ----

    /** Starts the server once per JVM (later calls only answer the port) and points *.example at it. */
    public static int start() {
        if (SYSTEM_COPY != StandInBackend.class) {
            try {
                return (Integer) SYSTEM_COPY.getMethod("start").invoke(null);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        synchronized (STATE) {
            if (!STATE.containsKey("port")) {
                try {
                    startServer();
                } catch (Exception e) {
                    throw new IllegalStateException("stand-in backend did not start", e);
                }
            }
            return (Integer) STATE.get("port");
        }
    }

    public static int port() {
        return (Integer) S.get("port");
    }

    /** The 4-digit code of the captcha last drawn for this session ("sid=..." or the bare value). */
    public static String captchaCode(String sid) {
        return map("captcha").get(bare(sid));
    }

    /** The 6-digit SMS code last sent to this phone. */
    public static String smsCode(String phone) {
        return map("sms").get(phone);
    }

    /** Each log/logTransfer.do request that arrived: its logInterface and data. */
    public static List<Map<String, String>> logTransfers() {
        return get("logTransfers");
    }

    /** The query string of each /web_monitor request that arrived. */
    public static List<String> webMonitorQueries() {
        return get("webMonitor");
    }

    /** The APK that loginWindow/getWindowData/1.do offers as latestVersion, served with Range support. */
    public static void setApk(File apk, String version) {
        S.put("apk", apk);
        S.put("apkVersion", version);
        S.remove("apkWhole");
    }

    /** Until the next setApk, the APK is served whole with 200 whatever Range is asked: a server without Range support. */
    public static void ignoreRanges() {
        S.put("apkWhole", true);
    }

    /** The next APK answer stops after its first 64 KiB until the gate opens: a download under way. */
    public static void holdApk(CountDownLatch gate) {
        S.put("apkGate", gate);
    }

    /** The text /m/client/config/common.json serves from now on; null serves the data file again. */
    public static void setConfig(String text) {
        if (text == null) {
            S.remove("config");
        } else {
            S.put("config", text);
        }
    }

    /**
     * The stand-in's own RSA public key (Base64 X.509). The app's key is public only, so a password
     * encrypted with it can only be checked for form; one encrypted with this key is compared.
     */
    public static String publicKey() {
        return (String) S.get("publicKey");
    }

    // ---- start ----

    private static void startServer() throws Exception {
        Properties accounts = new Properties();
        try (InputStream in = StandInBackend.class.getResourceAsStream("/stubs/accounts.properties")) {
            accounts.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
        Map<String, String[]> accountMap = new ConcurrentHashMap<>();
        for (String key : accounts.stringPropertyNames()) {
            if (key.matches("\\d+")) {
                accountMap.put(key, accounts.getProperty(key).split("\\s*,\\s*"));
            }
        }
        STATE.put("accounts", accountMap);
        STATE.put("appConfig", accounts);
        for (String name : new String[]{"captcha", "sms", "tokens", "newest", "pending", "needImage", "resetTokens", "passedImageCode"}) {
            STATE.put(name, new ConcurrentHashMap<String, String>());
        }
        STATE.put("logTransfers", new CopyOnWriteArrayList<Map<String, String>>());
        STATE.put("webMonitor", new CopyOnWriteArrayList<String>());
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keyPair = generator.generateKeyPair();
        STATE.put("privateKey", keyPair.getPrivate());
        STATE.put("publicKey", Base64.getEncoder().encodeToString(keyPair.getPublic().getEncoded()));

        Server server = new Server();
        server.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
        final int port = server.getListeningPort();
        STATE.put("server", server);
        STATE.put("port", port);
        System.setProperty("stubs.backend.port", String.valueOf(port));
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL u) throws IOException {
                if (u.getHost() == null || !u.getHost().endsWith(".example")) {
                    throw new IOException("no network here: " + u);
                }
                // Unlike the real https hosts, which are reached over TLS, each *.example request
                // goes here as plain HTTP to the local server's port, with no proxy. The path and
                // query from getFile carry over unchanged, and the https scheme and default port
                // 443 stay only in the URL the app holds.
                return new URL("http", "127.0.0.1", port, u.getFile()).openConnection(Proxy.NO_PROXY);
            }

            @Override
            protected int getDefaultPort() {
                return 443;
            }
        });
        log("listening on 127.0.0.1:" + port);
    }

    // ---- the server ----

    private static class Server extends NanoHTTPD {
        Server() {
            super("127.0.0.1", 0);
        }

        @Override
        public Response serve(IHTTPSession session) {
            try {
                Map<String, String> body = new HashMap<>();
                if (session.getMethod() == Method.POST) {
                    session.parseBody(body);
                }
                return answer(session.getUri(), session.getParms(), session.getQueryParameterString(), session.getHeaders());
            } catch (Exception e) {
                e.printStackTrace();
                return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain", String.valueOf(e));
            }
        }
    }

    private static NanoHTTPD.Response answer(String path, Map<String, String> p, String query, Map<String, String> headers) throws Exception {
        Map<String, String> cookies = new HashMap<>();
        String cookieHeader = headers.get("cookie");
        if (cookieHeader != null) {
            for (String part : cookieHeader.split(";")) {
                String[] kv = part.trim().split("=", 2);
                if (kv.length == 2) {
                    cookies.put(kv[0], kv[1]);
                }
            }
        }
        String token = cookies.get("token");
        log(path + (query != null ? "?" + query : "") + " params=" + p.keySet() + " cookies=" + cookies);
        String sid = cookies.containsKey("sid") ? cookies.get("sid") : "";
        switch (path) {
            case "/system/getSplashScreen.do":
                NanoHTTPD.Response r = ok("{}");
                if (sid.isEmpty()) {
                    r.addHeader("Set-Cookie", "sid=" + hex(16) + "; Path=/");
                }
                return r;
            case CAPTCHA_PATH:
                String session = p.get("sid") != null ? bare(p.get("sid")) : sid;
                String code = digits(4);
                map("captcha").put(session, code);
                log("captcha for sid " + session + ": " + code);
                byte[] png = png(code);
                return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "image/png", new ByteArrayInputStream(png), png.length);
            case "/login/userLogin.do":
                return userLogin(sid, p.get("account"), p.get("password"), p.get("imageCode"));
            case "/login/sendActivatePhoneMessageCode.do":
                return sendSms(p.get("phone"));
            case "/login/activatePhone.do":
                return smsLogin(p.get("phone"), p.get("messageCode"), false, sid);
            case "/login/sendValidMessageCode.do":
                String pending = map("pending").get(sid);
                return pending == null ? error("-8001010", "请先使用密码登录") : sendSms(pending);
            case "/login/loginValidate.do":
                pending = map("pending").get(sid);
                return pending == null ? error("-8001010", "请先使用密码登录") : smsLogin(pending, p.get("messageCode"), false, sid);
            case "/login/sendDynamicMessageCode.do":
                String[] passed = map("passedImageCode").getOrDefault(sid, "@0").split("@");
                boolean stillValid = passed[0].equalsIgnoreCase(p.get("imageCode"))
                        && System.currentTimeMillis() - Long.parseLong(passed[1]) < PASSED_IMAGE_CODE_MILLIS;
                NanoHTTPD.Response refused = stillValid ? null : checkImageCode(sid, p.get("imageCode"), "-8001006");
                if (refused != null) {
                    return refused;
                }
                if (!stillValid) {
                    map("passedImageCode").put(sid, p.get("imageCode") + "@" + System.currentTimeMillis());
                }
                return sendSms(p.get("phone"));
            case "/login/dynamicLogin.do":
                return smsLogin(p.get("phone"), p.get("messageCode"), true, sid);
            case "/login/dynamicLoginResetPwd.do":
                String account = token == null ? null : map("resetTokens").remove(token);
                if (account == null) {
                    return error("-8001015", "请先通过短信验证码登录");
                }
                String plain = decrypt(p.get("password"));
                if (plain == null) {
                    return error("-8001003", "密码格式不正确");
                }
                if (!plain.isEmpty()) {
                    accounts().get(account)[1] = plain;
                }
                return ok("{}");
            case "/system/appConfig.do":
                account = token == null ? null : map("tokens").get(token);
                if (account == null) {
                    return error("-00003", "登录已失效，请重新登录");
                }
                if (!token.equals(map("newest").get(account))) {
                    return error("-00015", "您的账号已在其他设备登录，请重新登录");
                }
                String[] a = accounts().get(account);
                Properties c = get("appConfig");
                return ok("{\"memberID\":" + a[2] + ",\"gender\":" + a[3]
                        + ",\"tokenExpiredDay\":" + c.getProperty("appConfig.tokenExpiredDay")
                        + ",\"logRate\":" + c.getProperty("appConfig.logRate")
                        + ",\"interceptList\":[" + c.getProperty("appConfig.interceptList") + "]"
                        + ",\"switches\":{\"liveSwitcher\":" + a[4] + "}}");
            case "/log/logTransfer.do":
                Map<String, String> entry = new HashMap<>();
                entry.put("logInterface", p.get("logInterface"));
                entry.put("data", p.get("data"));
                List<Map<String, String>> transfers = get("logTransfers");
                transfers.add(entry);
                return ok("{}");
            case "/web_monitor":
                List<String> queries = get("webMonitor");
                queries.add(query);
                return ok("{}");
            case "/loginWindow/getWindowData/1.do":
                File apk = (File) S.get("apk");
                if (apk == null) {
                    return error("-1", "暂无新版本");
                }
                return ok("{\"downloadURL\":\"https://api.service.example" + APK_PATH + apk.getName()
                        + "\",\"latestVersion\":\"" + S.get("apkVersion") + "\"}");
            case "/m/client/config/common.json":
                if (S.containsKey("config")) {
                    return json((String) S.get("config"));
                }
                try (InputStream in = StandInBackend.class.getResourceAsStream("/stubs/common.json")) {
                    return json(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                }
            default:
                apk = (File) S.get("apk");
                if (apk != null && path.equals(APK_PATH + apk.getName())) {
                    return apk(apk, S.containsKey("apkWhole") ? null : headers.get("range"));
                }
                return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.NOT_FOUND, "text/plain", "not found: " + path);
        }
    }

    // ---- login rules ----

    private static NanoHTTPD.Response userLogin(String sid, String account, String password, String imageCode) {
        if (map("needImage").containsKey(sid)) {
            NanoHTTPD.Response refused = checkImageCode(sid, imageCode, "-8001005");
            if (refused != null) {
                return refused;
            }
        }
        String[] a = account == null ? null : accounts().get(account);
        String plain = decrypt(password);
        if (a == null || plain == null || (!plain.isEmpty() && !plain.equals(a[1]))) {
            map("needImage").put(sid, "1");
            return error("-8001001", "账号或密码错误");
        }
        map("needImage").remove(sid);
        if ("login_check".equals(a[0])) {
            return error("-8001013", "为了您的账号安全，请验证手机号");
        }
        if ("device_check".equals(a[0])) {
            map("pending").put(sid, account);
            return error("-8001009", "您在新设备上登录，请进行短信验证");
        }
        return loggedIn(account, false);
    }

    /** Null when the session's image code is given and right (it is then used up), else the refusal. */
    private static NanoHTTPD.Response checkImageCode(String sid, String imageCode, String noneCode) {
        if (imageCode == null || imageCode.isEmpty() || "null".equals(imageCode)) {
            return error(noneCode, "请输入图片验证码");
        }
        if (!imageCode.equalsIgnoreCase(map("captcha").get(sid))) {
            return error("-8011003", "图片验证码错误");
        }
        map("captcha").remove(sid);
        return null;
    }

    private static NanoHTTPD.Response sendSms(String phone) {
        if (phone == null || !accounts().containsKey(phone)) {
            return error("-8001002", "该手机号未注册");
        }
        String code = digits(6);
        map("sms").put(phone, code);
        log("SMS code for " + phone + ": " + code);
        return ok("{\"phone\":\"" + phone + "\"}");
    }

    private static NanoHTTPD.Response smsLogin(String phone, String messageCode, boolean dynamic, String sid) {
        if (phone == null || messageCode == null || !messageCode.equals(map("sms").get(phone))) {
            return error("-8001007", "短信验证码错误");
        }
        map("sms").remove(phone);
        map("pending").remove(sid);
        return loggedIn(phone, dynamic);
    }

    private static NanoHTTPD.Response loggedIn(String account, boolean dynamic) {
        String token = hex(16);
        map("tokens").put(token, account);
        map("newest").put(account, token);
        if (dynamic) {
            map("resetTokens").put(token, account);
        }
        NanoHTTPD.Response r = ok("{\"memberID\":" + accounts().get(account)[2] + "}");
        r.addHeader("Set-Cookie", "token=" + token + "; Path=/");
        return r;
    }

    /**
     * The password must be Base64 of one 256-byte RSA block: null when it is not; its text when it is
     * this stand-in's key; "" when it is well formed but under another key (the app's, held public only).
     */
    private static String decrypt(String password) {
        byte[] block;
        try {
            block = Base64.getDecoder().decode(password == null ? "" : password);
        } catch (IllegalArgumentException e) {
            return null;
        }
        if (block.length != 256) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, (PrivateKey) S.get("privateKey"));
            return new String(cipher.doFinal(block), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

    // ---- APK with Range ----

    private static NanoHTTPD.Response apk(File apk, String range) throws IOException {
        long length = apk.length();
        long from = 0;
        if (range != null && range.startsWith("bytes=")) {
            String start = range.substring(6, range.indexOf('-'));
            from = start.isEmpty() ? 0 : Long.parseLong(start);
        }
        if (from >= length && from > 0) {
            NanoHTTPD.Response r = NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.RANGE_NOT_SATISFIABLE, "text/plain", "");
            r.addHeader("Content-Range", "bytes */" + length);
            return r;
        }
        InputStream in = new FileInputStream(apk);
        in.skip(from);
        CountDownLatch gate = (CountDownLatch) S.remove("apkGate");
        if (gate != null) {
            InputStream rest = in;
            in = new SequenceInputStream(new ByteArrayInputStream(rest.readNBytes(64 * 1024)), new FilterInputStream(rest) {
                @Override
                public int read(byte[] b, int off, int len) throws IOException {
                    try {
                        gate.await(15, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        throw new IOException(e);
                    }
                    return super.read(b, off, len);
                }
            });
        }
        NanoHTTPD.Response r = NanoHTTPD.newFixedLengthResponse(range != null ? NanoHTTPD.Response.Status.PARTIAL_CONTENT
                : NanoHTTPD.Response.Status.OK, "application/vnd.android.package-archive", in, length - from);
        r.addHeader("Accept-Ranges", "bytes");
        if (range != null) {
            r.addHeader("Content-Range", "bytes " + from + "-" + (length - 1) + "/" + length);
        }
        return r;
    }

    // ---- captcha PNG: the digits drawn from a 3x5 font, grey 8-bit ----

    private static final String[] FONT = {"111101101101111", "010110010010111", "111001111100111", "111001111001111",
            "101101111001001", "111100111001111", "111100111101111", "111001001001001", "111101111101111", "111101111001111"};

    private static byte[] png(String code) throws IOException {
        int scale = 4, w = code.length() * 4 * scale + scale, h = 7 * scale;
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
            for (int y = 0; y < h; y++) {
                z.write(0);
                for (int x = 0; x < w; x++) {
                    int cx = x / scale - 1, cy = y / scale - 1, digit = cx / 4, col = cx % 4;
                    boolean on = cx >= 0 && cy >= 0 && cy < 5 && digit < code.length() && col < 3
                            && FONT[code.charAt(digit) - '0'].charAt(cy * 3 + col) == '1';
                    z.write(on ? 0x20 : 0xF0);
                }
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        new DataOutputStream(ihdr).writeInt(w);
        new DataOutputStream(ihdr).writeInt(h);
        ihdr.write(new byte[]{8, 0, 0, 0, 0});
        chunk(out, "IHDR", ihdr.toByteArray());
        chunk(out, "IDAT", raw.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        DataOutputStream d = new DataOutputStream(out);
        d.writeInt(data.length);
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        d.write(t);
        d.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        d.writeInt((int) crc.getValue());
    }

    // ---- replies and helpers ----

    private static NanoHTTPD.Response ok(String data) {
        return json("{\"isError\":false,\"data\":" + data + "}");
    }

    private static NanoHTTPD.Response error(String code, String message) {
        return json("{\"isError\":true,\"errorCode\":\"" + code + "\",\"errorMessage\":\"" + message + "\"}");
    }

    private static NanoHTTPD.Response json(String body) {
        return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "application/json;charset=UTF-8", body);
    }

    private static Map<String, String[]> accounts() {
        return get("accounts");
    }

    private static Map<String, String> map(String name) {
        return get(name);
    }

    @SuppressWarnings("unchecked")
    private static <T> T get(String name) {
        return (T) S.get(name);
    }

    private static String bare(String sid) {
        return sid == null ? "" : sid.trim().replaceFirst("^sid=", "").replace(";", "");
    }

    private static String digits(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            sb.append(RANDOM.nextInt(10));
        }
        return sb.toString();
    }

    private static String hex(int bytes) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes; i++) {
            sb.append(String.format("%02x", RANDOM.nextInt(256)));
        }
        return sb.toString();
    }

    private static void log(String line) {
        System.out.println("[stand-in backend] " + line);
    }
}
