/*
 * Stand-in (stubs/) for the outside servers the app talks to, which cannot be had here: the app maker's API servers
 * (api.appbuilder.example, api1.appservice.example, api1.apphost.example, api1.shopapp.example, api.pushserver.example,
 * api.appvendor.example, ... all under /API5.5/), the shop (m.shop.example: member login) and the shop platform's
 * encryption service (login2.cafe24ssl.com/crypt/AuthSSLManagerV2.php). It is one HTTPS server on port 443 of the address
 * that the JVM's hosts file (stubs/hosts) gives those names (127.0.0.1) and the build makes its certificate (target/standin/server.p12).
 * It answers from its data file, stubs/server/standin-data.json (what the maker's console holds), and from what the app
 * has sent, which it keeps in memory. Its app check always reports the service as ended ("expire":"Y").
 * Started by the tests and the start command: ApiStandIn.start() ... stop().
 */
package com.galterex.byapps.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Serves every request through handle, which merges the query and the form body into one parameter
 * map (the body wins on equal keys). Paths of the form /files/WxH/rrggbb.png get a PNG drawn on
 * the spot. Any other request is recorded under host plus path, and answer picks a reply from the
 * Host header and the part of the path after /API5.5/. Points, awarded events, push switches and
 * testers are kept only in memory, so stop and a new start lose them. These state changes run
 * under the instance lock, which requests, reset and points also take. Most replies are JSON
 * wrapped by result as {"result":[...]}. A null answer becomes a 404, and any exception becomes a
 * 500 whose body is the exception's text.
 */
public final class ApiStandIn {
    public static final String DATA_FILE = "stubs/server/standin-data.json";
    public static final String KEY_STORE = "target/standin/server.p12";

    private final HttpsServer server;
    private final JSONObject data;
    private final Map<String, List<Map<String, String>>> received = new LinkedHashMap<>();
    private final Map<String, Integer> points = new HashMap<>();
    private final Set<String> given = new HashSet<>();
    private final Map<String, Map<String, String>> pushStates = new HashMap<>();
    private final Set<String> testers = new HashSet<>();
    private final SecretKey cryptKey;

    /**
     * The AES key is made anew for each instance, so a token from encrypt can be read only by
     * shopApiLogin of the same running instance. A token kept from an earlier start fails its GCM
     * check and gets the 400 "encrypted_str" reply.
     */
    private ApiStandIn(JSONObject data, SSLContext ssl) throws Exception {
        this.data = data;
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        generator.init(128);
        cryptKey = generator.generateKey();
        // Only the one address that api.appbuilder.example resolves to is bound. The other host
        // names reach this server only when they resolve to that same address, and the Host header
        // then tells them apart in answer.
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("api.appbuilder.example"), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the stand-in with the shipped data file and the build's key store (paths relative to the project). */
    public static ApiStandIn start() throws Exception {
        return start(DATA_FILE, KEY_STORE);
    }

    public static ApiStandIn start(String dataFile, String keyStore) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            ks.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        String json = new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8);
        return new ApiStandIn(new JSONObject(json), ssl);
    }

    public void stop() {
        server.stop(0);
    }

    /** The service record read from the data file; changes made to it apply to the next answers. */
    public JSONObject data() {
        return data;
    }

    /** The parameter maps received so far on every path ending with the given one, e.g. "app_log.php". */
    public synchronized List<Map<String, String>> requests(String path) {
        List<Map<String, String>> list = new ArrayList<>();
        for (Map.Entry<String, List<Map<String, String>>> e : received.entrySet()) {
            if (e.getKey().endsWith(path)) {
                list.addAll(e.getValue());
            }
        }
        return list;
    }

    /** Forgets the requests received so far (each test reads only its own). */
    public synchronized void reset() {
        received.clear();
    }

    /** Point balance of a member id (or, for a sender without one, "uid:" + app_uid). */
    public synchronized int points(String memberId) {
        return balance(memberId.startsWith("uid:") ? memberId : "mem:" + memberId);
    }

    private void handle(HttpExchange ex) throws IOException {
        byte[] out;
        String type = "application/json; charset=utf-8";
        int status = 200;
        try {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
            String path = ex.getRequestURI().getPath();
            Map<String, String> p = form(ex.getRequestURI().getRawQuery());
            p.putAll(form(body));
            Matcher img = Pattern.compile("/files/(\\d+)x(\\d+)/([0-9a-fA-F]{6})\\.png").matcher(path);
            if (img.matches()) {
                out = image(Integer.parseInt(img.group(1)), Integer.parseInt(img.group(2)), img.group(3));
                type = "image/png";
            } else {
                String answer;
                synchronized (this) {
                    // The request is recorded before it is answered, so requests() also lists
                    // requests that end in a 404 or a 500.
                    received.computeIfAbsent(host + path, k -> new ArrayList<>()).add(p);
                    answer = answer(host, path, p, ex);
                }
                if (answer == null) {
                    status = 404;
                    answer = "not found: " + host + path;
                } else if (answer.startsWith("<")) {
                    type = "text/html; charset=utf-8";
                }
                out = answer.getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            status = 500;
            out = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().add("Content-Type", type);
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private String answer(String host, String path, Map<String, String> p, HttpExchange ex) throws Exception {
        JSONObject login = data.getJSONObject("login");
        if (host.equals("login2.cafe24ssl.com")) {
            return path.equals("/crypt/AuthSSLManagerV2.php") ? encrypt(p) : null;
        }
        if (host.equals("m.shop.example")) {
            if (path.equals("/openapi/member/v2/login/")) {
                return shopApiLogin(p, ex);
            }
            return path.equals(URI.create(login.getString("login_exe")).getPath()) ? shopFormLogin(p, ex) : null;
        }
        if (!path.startsWith("/API5.5/")) {
            return null;
        }
        String op = p.getOrDefault("op", "");
        String appOp = p.getOrDefault("app_op", "");
        JSONObject r = new JSONObject();
        switch (path.substring(8)) {
            case "app_log.php":
                return appLog(p);
            case "app_debug.php":
                return "ok";
            case "app_popup.php":
            case "app_finish_popup.php":
                return op.equals("click_pop") ? "ok" : null;
            case "push_checker.php":
                if (appOp.equals("rvc") || appOp.equals("retarget_push")) {
                    return "ok";
                }
                if (appOp.equals("retarget_click")) {
                    r = award(p, "retarget");
                    return r == null ? "ok" : r.toString();
                }
                r = award(p, "push_" + p.get("msg_idx"));
                return r == null ? "ok" : result(r);
            case "app_retarget_check.php":
                if (op.equals("check")) {
                    String mai = data.getJSONObject("settings").getString("mai");
                    return mai.equals("N") ? r.put("service_close", "Y").toString() : r.put("service_start", mai).toString();
                }
                r = award(p, "mai");
                return r == null ? "ok" : r.toString();
            case "push_state.php":
                return pushState(p, op);
            case "register_tester.php":
                boolean added = testers.add(p.get("app_uid"));
                return result(r.put("code", added ? "1" : "2").put("msg", text(added ? "tester_added" : "tester_known")));
            case "login_cert.php":
                if (!data.getString("app_id").equals(p.get("app_id"))) {
                    return result(r.put("code", "0").put("msg", text("unknown_app")).put("msg_pop", "1"));
                }
                r.put("code", "1");
                for (String key : new String[]{"login_host", "login_key", "client_id", "login_exe", "logout_url", "login_param", "login_cookie"}) {
                    r.put(key, login.getString(key));
                }
                return result(r);
            case "login_cert_self.php":
                if (member(p.get("mem_id")) == null) {
                    return result(r.put("code", "0").put("msg", text("no_member")).put("msg_pop", "1"));
                }
                JSONObject bonus = appOp.equals("login") ? award(p, "login") : null;
                r.put("code", "1").put("msg", bonus != null && bonus.getString("code").equals("1") ? bonus.getString("msg") : "");
                return result(r.put("app_point", "" + balance(owner(p))).put("sns_login_url", login.getString("sns_login_url")));
            case "check_app_point.php":
                r = award(p, op.equals("custom") ? "custom_" + p.get("ridx") : op);
                return r == null ? new JSONObject().put("msg", text("no_event")).toString() : r.toString();
            case "check_banner_point.php":
                r = award(p, "banner_" + p.get("rid"));
                return "<html><body><p>" + (r == null ? text("no_event") : r.getString("msg")) + "</p></body></html>";
            case "app_actiontab_point.php":
                r = award(p, op);
                return r == null ? new JSONObject().put("msg", text("no_event")).toString() : r.toString();
            case "app_actiontab_banner.php":
                return actionBanner(p, op);
            case "app_common_stat.php":
                return commonStat(p);
            case "app_roulette.php":
                return roulette(p, op);
            case "app_lockscreen.php":
                return lockScreen(p, op);
            default:
                return null;
        }
    }

    /** The startup app check: the console's settings, the latest item dates, the sender's points and current popups. */
    private String appLog(Map<String, String> p) throws JSONException {
        JSONObject r = new JSONObject();
        if (!data.getString("app_id").equals(p.get("app_id"))) {
            return result(r.put("code", "0").put("msg", text("unknown_app")));
        }
        JSONObject settings = data.getJSONObject("settings");
        for (Iterator<String> it = settings.keys(); it.hasNext(); ) {
            String key = it.next();
            r.put(key, settings.getString(key));
        }
        // the service-end check stays in force: the stand-in always reports the service as ended
        r.put("code", "1").put("expire", "Y");
        r.put("newnews", latest("news")).put("newcoupon", latest("coupons")).put("newpush", latest("pushes"));
        r.put("point", "" + balance(owner(p)));
        String revision = data.getString("revision");
        r.put("update", revision.equals(p.get("update")) ? "" : revision);
        JSONObject side = popup("side"), exit = popup("exit");
        r.put("spop_idx", side == null ? "" : side.getString("idx")).put("spop_img", side == null ? "" : side.getString("img"))
                .put("spop_url", side == null ? "" : side.getString("url"));
        r.put("epop_idx", exit == null ? "" : exit.getString("idx")).put("epop_img", exit == null ? "" : exit.getString("img"))
                .put("epop_url", exit == null ? "" : exit.getString("url")).put("epop_title", exit == null ? "" : exit.getString("title"))
                .put("epop_reminder", exit == null ? "" : exit.getString("reminder"));
        return result(r);
    }

    /** op "state": the push detail switches with this device's states; else one switch is set and a notice returned. */
    private String pushState(Map<String, String> p, String op) throws Exception {
        JSONObject items = data.getJSONObject("push_items");
        Map<String, String> states = pushStates.computeIfAbsent(p.get("app_uid"), k -> new HashMap<>());
        if (op.equals("state")) {
            JSONObject r = new JSONObject();
            for (Iterator<String> it = items.keys(); it.hasNext(); ) {
                String key = it.next();
                JSONObject item = items.getJSONObject(key);
                r.put(key, new JSONObject().put("title", item.getString("title")).put("desc", item.getString("desc"))
                        .put("on", states.getOrDefault(key, item.getString("on"))));
            }
            return r.toString();
        }
        String key = op.equals("") ? "push" : op;
        if (!key.equals("push") && !items.has(key)) {
            return "";
        }
        String agree = p.getOrDefault("push_agree", "0");
        states.put(key, agree);
        String title = key.equals("push") ? text("push_title") : items.getJSONObject(key).getString("title");
        String msg = String.format(text(agree.equals("1") ? "push_on" : "push_off"), title, now("yyyy-MM-dd"));
        return URLEncoder.encode(msg, "UTF-8");
    }

    private String actionBanner(Map<String, String> p, String op) throws JSONException {
        String idx = p.getOrDefault("idx", "");
        if (op.equals("pop")) {
            JSONObject banner = data.getJSONObject("action_banners").optJSONObject(idx);
            if (banner == null || given.contains(mark(p, "act_" + idx))) {
                return new JSONObject().put("event_type", "none").toString();
            }
            return new JSONObject(banner.toString()).put("event_idx", idx).toString();
        }
        if (op.equals("act")) {
            JSONObject r = award(p, "act_" + idx);
            return r == null ? "" : r.toString();
        }
        return "ok";
    }

    /** Page statistics (kept with the requests); a stat whose op has a point event in the data earns it. */
    private String commonStat(Map<String, String> p) throws Exception {
        JSONObject r = null;
        try {
            JSONObject stat = new JSONObject(URLDecoder.decode(p.getOrDefault("stat_data", ""), "UTF-8"));
            r = award(p, "stat_" + stat.optString("op"));
        } catch (JSONException notJson) {
            // a plain query: only counted
        }
        return result(r != null ? r : new JSONObject().put("code", "1").put("msg", ""));
    }

    private String roulette(Map<String, String> p, String op) throws JSONException {
        JSONObject r = new JSONObject();
        JSONObject wheel = data.getJSONObject("roulettes").optJSONObject(p.getOrDefault("ridx", ""));
        String drawn = owner(p) + "|roulette_" + p.get("ridx");
        if (wheel == null || !wheel.getString("code").equals(p.get("rcode"))) {
            return result(r.put("code", "2").put("msg", text("roulette_ended")).put("msg_pop", "1"));
        }
        if (member(p.get("mem_id")) == null) {
            return result(r.put("code", "3").put("msg", text("need_login")).put("msg_pop", "1"));
        }
        if (given.contains(drawn)) {
            return result(r.put("code", "4").put("msg", text("roulette_done")).put("msg_pop", "1"));
        }
        JSONArray prizes = wheel.getJSONArray("prizes");
        if (op.equals("init")) {
            return result(r.put("code", "1").put("msg", "").put("roulette", prizes.toString()));
        }
        int rn = p.getOrDefault("rn", "").matches("\\d+") ? Integer.parseInt(p.get("rn")) : 0;
        if (!op.equals("send") || rn < 1 || rn > prizes.length()) {
            return result(r.put("code", "5").put("msg", text("bad_request")).put("msg_pop", "1"));
        }
        given.add(drawn);
        int point = prizes.getJSONObject(rn - 1).getInt("point");
        points.put(owner(p), balance(owner(p)) + point);
        return result(r.put("code", "1").put("point", "" + balance(owner(p))).put("msg", ""));
    }

    /** Lock screen (ApiHelper): op "banner" gives the banners and refresh settings; "unlock"/"link" may earn points. */
    private String lockScreen(Map<String, String> p, String op) throws JSONException {
        if (op.equals("banner")) {
            return data.getJSONObject("lockscreen").toString();
        }
        JSONObject r = award(p, "lock_" + op);
        return r == null ? "ok" : r.toString();
    }

    /** The shop platform's encryption service: auth_mode "encrypt" turns auth_string into a token only the shop reads. */
    private String encrypt(Map<String, String> p) throws Exception {
        String auth = p.getOrDefault("auth_string", "");
        if (!p.getOrDefault("auth_mode", "").equals("encrypt") || auth.equals("")) {
            return "";
        }
        byte[] iv = new byte[12];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, cryptKey, new GCMParameterSpec(128, iv));
        byte[] sealed = cipher.doFinal(auth.getBytes(StandardCharsets.UTF_8));
        // The token is the 12-byte IV followed by the ciphertext and its 16-byte GCM tag, and
        // shopApiLogin splits it again at byte 12. For example, a 5-byte auth_string gives 12 + 5
        // + 16 = 33 bytes, which Base64 writes as 44 characters.
        byte[] token = Arrays.copyOf(iv, iv.length + sealed.length);
        System.arraycopy(sealed, 0, token, iv.length, sealed.length);
        return Base64.getEncoder().encodeToString(token);
    }

    /** The shop's member login API: reads the encrypted id and password and checks them against the members. */
    private String shopApiLogin(Map<String, String> p, HttpExchange ex) throws Exception {
        JSONObject meta = new JSONObject();
        JSONObject reply = new JSONObject().put("meta", meta);
        if (!data.getJSONObject("login").getString("client_id").equals(p.get("client_id"))) {
            return reply.put("meta", meta.put("code", "401").put("errorType", "invalid_client").put("errorDetail", "client_id")).toString();
        }
        JSONObject auth;
        try {
            byte[] token = Base64.getDecoder().decode(p.getOrDefault("encrypted_str", ""));
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, cryptKey, new GCMParameterSpec(128, token, 0, 12));
            auth = new JSONObject(new String(cipher.doFinal(token, 12, token.length - 12), StandardCharsets.UTF_8));
        } catch (Exception e) {
            return reply.put("meta", meta.put("code", "400").put("errorType", "invalid_request").put("errorDetail", "encrypted_str")).toString();
        }
        boolean ok = loginOk(auth.optString("adminLoginForm::member_id"), auth.optString("adminLoginForm::member_passwd"), ex);
        JSONObject result = new JSONObject().put("rtn_code", ok ? "1100" : "1301").put("rtn_msg", ok ? "" : text("login_fail"));
        return reply.put("meta", meta.put("code", "200")).put("response", new JSONObject().put("result", result)).toString();
    }

    /** The shop's own login form (login_exe with the field names of login_param): on success it sends the app's return page. */
    private String shopFormLogin(Map<String, String> p, HttpExchange ex) throws JSONException {
        String[] names = data.getJSONObject("login").getString("login_param").split(Pattern.quote("|"));
        if (loginOk(p.getOrDefault(names[0], ""), p.getOrDefault(names[1], ""), ex)) {
            return "<html><script>location.replace('/return_byapps_api.html');</script></html>";
        }
        return "<html><body><p>" + text("login_fail") + "</p></body></html>";
    }

    private boolean loginOk(String id, String password, HttpExchange ex) throws JSONException {
        JSONObject m = member(id);
        if (m == null || !m.getString("password").equals(password)) {
            return false;
        }
        ex.getResponseHeaders().add("Set-Cookie", "ec_mem_level=" + m.optString("level", "1") + "; path=/");
        ex.getResponseHeaders().add("Set-Cookie", "iscache=F; path=/");
        return true;
    }

    /**
     * Gives the data's point event `key` to the sender once per its period ("once", "day" or "each") and answers
     * {code, point, msg, msg_pop[, roulette, roulette_code]}; null when the data has no such event.
     */
    private JSONObject award(Map<String, String> p, String key) throws JSONException {
        JSONObject ev = data.getJSONObject("points").optJSONObject(key);
        if (ev == null) {
            return null;
        }
        JSONObject r = new JSONObject();
        if (ev.optBoolean("login") && member(p.get("mem_id")) == null) {
            return r.put("code", "0").put("login_issue", "1").put("msg", text("need_login")).put("msg_pop", "1");
        }
        String owner = owner(p);
        // An event with per "each" skips the given set and pays on every call. Any other event
        // pays once per mark, and mark adds a yyyyMMdd suffix only for per "day", so such an event
        // pays once per day. Every other per value pays once for good.
        if (!ev.optString("per").equals("each") && !given.add(mark(p, key))) {
            return r.put("code", "0").put("point", "" + balance(owner)).put("msg", ev.optString("done")).put("msg_pop", "0");
        }
        points.put(owner, balance(owner) + ev.getInt("point"));
        r.put("code", "1").put("point", "" + balance(owner)).put("msg", String.format(ev.getString("msg"), ev.getInt("point")))
                .put("msg_pop", ev.optString("msg_pop", "0"));
        JSONObject wheel = data.getJSONObject("roulettes").optJSONObject(ev.optString("roulette"));
        if (wheel != null) {
            r.put("roulette", ev.getString("roulette")).put("roulette_code", wheel.getString("code"));
        }
        return r;
    }

    private String mark(Map<String, String> p, String key) throws JSONException {
        JSONObject ev = data.getJSONObject("points").optJSONObject(key);
        return owner(p) + "|" + key + "|" + (ev != null && ev.optString("per").equals("day") ? now("yyyyMMdd") : "");
    }

    private String owner(Map<String, String> p) {
        String id = p.getOrDefault("mem_id", "");
        return id.equals("") ? "uid:" + p.getOrDefault("app_uid", "") : "mem:" + id;
    }

    private int balance(String owner) {
        Integer n = points.get(owner);
        if (n == null) {
            JSONObject m = owner.startsWith("mem:") ? member(owner.substring(4)) : null;
            n = m == null ? 0 : m.optInt("point");
        }
        return n;
    }

    private JSONObject member(String id) {
        JSONArray members = data.optJSONArray("members");
        for (int i = 0; id != null && members != null && i < members.length(); i++) {
            if (members.optJSONObject(i).optString("id").equals(id)) {
                return members.optJSONObject(i);
            }
        }
        return null;
    }

    /** The latest date (yyyy-MM-dd HH:mm:ss) of the news, coupons or pushes published so far; "" when none. */
    private String latest(String list) throws JSONException {
        String last = "", now = now("yyyy-MM-dd HH:mm:ss");
        JSONArray items = data.getJSONArray(list);
        for (int i = 0; i < items.length(); i++) {
            String date = items.getJSONObject(i).getString("date");
            if (date.compareTo(last) > 0 && date.compareTo(now) <= 0) {
                last = date;
            }
        }
        return last;
    }

    /** The first popup of the type ("side" or "exit") whose dates include today. */
    private JSONObject popup(String type) throws JSONException {
        String today = now("yyyy-MM-dd");
        JSONArray popups = data.getJSONArray("popups");
        for (int i = 0; i < popups.length(); i++) {
            JSONObject pop = popups.getJSONObject(i);
            if (pop.getString("type").equals(type) && pop.optString("start").compareTo(today) <= 0
                    && (pop.optString("end").equals("") || pop.optString("end").compareTo(today) >= 0)) {
                return pop;
            }
        }
        return null;
    }

    private String text(String key) {
        return data.optJSONObject("texts").optString(key, key);
    }

    private static String result(JSONObject r) {
        return "{\"result\":[" + r + "]}";
    }

    private static String now(String format) {
        return new SimpleDateFormat(format).format(new Date());
    }

    private static Map<String, String> form(String query) throws IOException {
        Map<String, String> map = new LinkedHashMap<>();
        if (query != null && !query.equals("")) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                map.put(URLDecoder.decode(key, "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return map;
    }

    /** A placeholder picture for the data's image URLs (/files/WxH/rrggbb.png): one solid colour, written as a PNG. */
    private static byte[] image(int width, int height, String rgb) throws IOException {
        // Each side is capped at 2000 pixels. Every row is a filter byte 0 followed by the colour
        // as red, green, blue triples. For example, ff8000 at width 2 gives the row 00 ff 80 00 ff
        // 80 00.
        int w = Math.min(width, 2000), h = Math.min(height, 2000), color = Integer.parseInt(rgb, 16);
        byte[] rows = new byte[h * (1 + 3 * w)];
        for (int i = 0; i < rows.length; i++) {
            int col = i % (1 + 3 * w);
            rows[i] = col == 0 ? 0 : (byte) (color >> (8 * (2 - (col - 1) % 3)));
        }
        ByteArrayOutputStream packed = new ByteArrayOutputStream();
        try (DeflaterOutputStream deflater = new DeflaterOutputStream(packed)) {
            deflater.write(rows);
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(png, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put(new byte[]{8, 2, 0, 0, 0}).array());
        chunk(png, "IDAT", packed.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream png, String type, byte[] body) {
        byte[] name = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(body);
        png.writeBytes(ByteBuffer.allocate(12 + body.length).putInt(body.length).put(name).put(body).putInt((int) crc.getValue()).array());
    }
}
