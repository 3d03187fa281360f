/*
 * Replacement server (stubs/): accounts, tokens, verification codes, my info, device stats.
 * Written for this project from the app's callers; not the backend's code.
 *
 * Public methods for tests and the start class: addUser(mobile, password), tokenOf(userId), lastCode(mobile, type),
 * userIdOfToken(hcinf), mobileOf(userId), nameOf(userId), userIds(), devices(); for the Q&A side count(userId, field).
 * Routes (under /api/v1): POST /anonymous-users, GET /vcode/{mobile_num}, POST /users, POST /passport,
 * DELETE /passport/{user_id}, PUT /accounts/{mobile_num}, GET and PUT /users/{user_id}, POST /stats/user_device.
 */
package com.sohu.health.stubserver;

import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class Accounts {

    /** ErrorCode.CODE_NOT_EXIST: the phone has no account. */
    static final int NOT_EXIST = 1;
    static final int MISSING = 80005;
    static final int BAD_PARAM = 80006;
    static final int BAD_VCODE = 80009;
    static final int BAD_LOGIN = 80010;
    static final int NOT_LOGIN = 80011;
    static final int REGISTERED = 80016;

    private static final class User {
        final String id;
        String mobile;
        String password; // SHA-1 hex as the app sends it, lower case
        String name;
        String headUrl;
        int gender;
        int age;
        String area = "";
        final Map<String, Integer> counts = new HashMap<>();

        User(String id) {
            this.id = id;
        }
    }

    private final ReplacementServer server;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, String> codes = new HashMap<>();
    private final List<JsonObject> devices = new ArrayList<>();
    private int nextId = 1001;

    Accounts(ReplacementServer server) {
        this.server = server;
        server.route("POST", ReplacementServer.API + "/anonymous-users", this::anonymous);
        server.route("GET", ReplacementServer.API + "/vcode/{mobile_num}", this::vcode);
        server.route("POST", ReplacementServer.API + "/users", this::signUp);
        server.route("POST", ReplacementServer.API + "/passport", this::login);
        server.route("DELETE", ReplacementServer.API + "/passport/{user_id}", this::logout);
        server.route("PUT", ReplacementServer.API + "/accounts/{mobile_num}", this::setPassword);
        server.route("GET", ReplacementServer.API + "/users/{user_id}", this::getInfo);
        server.route("PUT", ReplacementServer.API + "/users/{user_id}", this::editInfo);
        server.route("POST", ReplacementServer.API + "/stats/user_device", this::device);
    }

    /** The user id that owns the token hcinf, or null. */
    public synchronized String userIdOfToken(String hcinf) {
        return hcinf == null ? null : tokens.get(hcinf);
    }

    /** The user's mobile number, or null. */
    public synchronized String mobileOf(String userId) {
        User user = users.get(userId);
        return user == null ? null : user.mobile;
    }

    /** The user's nickname, or null. */
    public synchronized String nameOf(String userId) {
        User user = users.get(userId);
        return user == null ? null : user.name;
    }

    /** The user's avatar URL, or null. */
    public synchronized String avatarOf(String userId) {
        User user = users.get(userId);
        return user == null ? null : user.headUrl;
    }

    /** Every user id, anonymous ones included. */
    public synchronized java.util.List<String> userIds() {
        return new java.util.ArrayList<>(users.keySet());
    }

    /** For tests and the start class: a registered user with this phone and password (SHA-1 as the app sends it
     *  is applied here); returns its user id. */
    public synchronized String addUser(String mobile, String password) {
        User user = newUser();
        user.mobile = mobile;
        user.password = sha1(password);
        return user.id;
    }

    /** For tests: the user's avatar, stored as PUT /users stores a head_portrait. */
    public void setAvatar(String userId, byte[] png) {
        String url = server.files.store(png, "png");
        synchronized (this) {
            users.get(userId).headUrl = url;
        }
    }

    /** A valid token of the user (logs the user in on the server side if needed). */
    public synchronized String tokenOf(String userId) {
        if (!users.containsKey(userId)) {
            return null;
        }
        for (Map.Entry<String, String> e : tokens.entrySet()) {
            if (e.getValue().equals(userId)) {
                return e.getKey();
            }
        }
        return newToken(userId);
    }

    /** The last verification code sent to the phone for the code type, as an SMS would carry it, or null. */
    public synchronized String lastCode(String mobile, int vcodeType) {
        return codes.get(mobile + "#" + vcodeType);
    }

    /** For the Q&A side: adds one to a count shown in my info, field "thx_num", "question_num", "answer_num" or
     *  "accept_num". */
    public synchronized void count(String userId, String field) {
        User user = users.get(userId);
        if (user != null) {
            user.counts.merge(field, 1, Integer::sum);
        }
    }

    /** For tests: the device reports received by POST /stats/user_device, oldest first. */
    public synchronized List<JsonObject> devices() {
        return new ArrayList<>(devices);
    }

    // POST /anonymous-users, part encrypt
    private Object anonymous(Request r) {
        if (r.part("encrypt") == null) {
            return ReplacementServer.error(MISSING, "参数丢失");
        }
        String userId;
        String token;
        synchronized (this) {
            userId = newUser().id;
            token = newToken(userId);
        }
        // Called without holding this lock: the Q&A side may call back into accounts.
        JsonObject data = server.qanda.welcome(userId).deepCopy();
        data.addProperty("user_id", userId);
        data.addProperty("hcinf", token);
        return ReplacementServer.ok(data);
    }

    // GET /vcode/{mobile_num}?vcode_type=0|1
    private synchronized Object vcode(Request r) {
        String mobile = r.pathParam("mobile_num");
        String type = r.query("vcode_type");
        if (type == null) {
            return ReplacementServer.error(MISSING, "参数丢失");
        }
        if (!isMobile(mobile) || !(type.equals("0") || type.equals("1"))) {
            return ReplacementServer.error(BAD_PARAM, "参数错误");
        }
        User user = byMobile(mobile);
        if (type.equals("1") && user != null) {
            return ReplacementServer.error(REGISTERED, "该手机号已注册");
        }
        if (type.equals("0") && user == null) {
            return ReplacementServer.error(NOT_EXIST, "该手机号未注册");
        }
        codes.put(mobile + "#" + type, String.format("%06d", random.nextInt(1000000)));
        return ReplacementServer.ok(null);
    }

    // POST /users, parts mobile_num, vcode, password, optional anonymous_user_id
    private synchronized Object signUp(Request r) {
        String mobile = r.part("mobile_num");
        String vcode = r.part("vcode");
        String password = r.part("password");
        if (mobile == null || vcode == null || password == null) {
            return ReplacementServer.error(MISSING, "参数丢失");
        }
        if (!isMobile(mobile) || password.isEmpty()) {
            return ReplacementServer.error(BAD_PARAM, "参数错误");
        }
        if (byMobile(mobile) != null) {
            return ReplacementServer.error(REGISTERED, "该手机号已注册");
        }
        if (!vcode.equals(codes.get(mobile + "#1"))) {
            return ReplacementServer.error(BAD_VCODE, "验证码错误");
        }
        codes.remove(mobile + "#1");
        // An anonymous user that signs up keeps its id, so its questions and chats stay its own.
        User user = users.get(r.part("anonymous_user_id"));
        if (user == null || user.mobile != null) {
            user = newUser();
        }
        user.mobile = mobile;
        user.password = password.toLowerCase();
        return ReplacementServer.ok(session(user));
    }

    // POST /passport, parts mobile_num, password
    private synchronized Object login(Request r) {
        String mobile = r.part("mobile_num");
        String password = r.part("password");
        if (mobile == null || password == null) {
            return ReplacementServer.error(MISSING, "参数丢失");
        }
        User user = byMobile(mobile);
        if (user == null || !user.password.equalsIgnoreCase(password)) {
            return ReplacementServer.error(BAD_LOGIN, "用户名或密码错误");
        }
        JsonObject data = session(user);
        data.add("head_portrait_url", nullable(user.headUrl));
        return ReplacementServer.ok(data);
    }

    // DELETE /passport/{user_id}?hcinf=
    private synchronized Object logout(Request r) {
        String userId = r.pathParam("user_id");
        String token = r.query("hcinf");
        if (token == null || !userId.equals(tokens.get(token))) {
            return ReplacementServer.error(NOT_LOGIN, "未登录");
        }
        tokens.remove(token);
        return ReplacementServer.ok(null);
    }

    // PUT /accounts/{mobile_num}, parts mobile_num, vcode, password (the new one)
    private synchronized Object setPassword(Request r) {
        String mobile = r.part("mobile_num");
        String vcode = r.part("vcode");
        String password = r.part("password");
        if (mobile == null || vcode == null || password == null) {
            return ReplacementServer.error(MISSING, "参数丢失");
        }
        if (!mobile.equals(r.pathParam("mobile_num")) || password.isEmpty()) {
            return ReplacementServer.error(BAD_PARAM, "参数错误");
        }
        User user = byMobile(mobile);
        if (user == null) {
            return ReplacementServer.error(NOT_EXIST, "该手机号未注册");
        }
        if (!vcode.equals(codes.get(mobile + "#0"))) {
            return ReplacementServer.error(BAD_VCODE, "验证码错误");
        }
        codes.remove(mobile + "#0");
        user.password = password.toLowerCase();
        return ReplacementServer.ok(session(user));
    }

    // GET /users/{user_id}?hcinf=
    private synchronized Object getInfo(Request r) {
        User user = users.get(r.pathParam("user_id"));
        if (user == null || !user.id.equals(userIdOfToken(r.query("hcinf")))) {
            return ReplacementServer.error(NOT_LOGIN, "未登录");
        }
        return ReplacementServer.ok(info(user));
    }

    // PUT /users/{user_id}, parts hcinf and any of user_name, gender, age, area, head_portrait (image)
    private Object editInfo(Request r) {
        String userId = r.pathParam("user_id");
        if (!userId.equals(userIdOfToken(r.part("hcinf")))) {
            return ReplacementServer.error(NOT_LOGIN, "未登录");
        }
        Integer gender = null;
        Integer age = null;
        try {
            if (r.part("gender") != null) {
                gender = Integer.valueOf(r.part("gender").trim());
            }
            if (r.part("age") != null) {
                age = Integer.valueOf(r.part("age").trim());
            }
        } catch (NumberFormatException e) {
            return ReplacementServer.error(BAD_PARAM, "参数错误");
        }
        Request.FilePart image = r.file("head_portrait");
        String headUrl = image != null && image.bytes.length > 0 ? server.files.store(image.bytes, "png") : null;
        synchronized (this) {
            User user = users.get(userId);
            if (gender != null) {
                user.gender = gender;
            }
            if (age != null) {
                user.age = age;
            }
            if (r.part("user_name") != null) {
                user.name = r.part("user_name");
            }
            if (r.part("area") != null) {
                user.area = r.part("area");
            }
            if (headUrl != null) {
                user.headUrl = headUrl;
            }
            return ReplacementServer.ok(info(user));
        }
    }

    // POST /stats/user_device, parts mobile_model, android_version, app_id, app_version, app_channel (optional),
    // user_id, hcinf
    private synchronized Object device(Request r) {
        String userId = r.part("user_id");
        if (r.part("mobile_model") == null || r.part("android_version") == null || r.part("app_id") == null
                || r.part("app_version") == null || userId == null) {
            return ReplacementServer.error(MISSING, "参数丢失");
        }
        if (!userId.equals(userIdOfToken(r.part("hcinf")))) {
            return ReplacementServer.error(NOT_LOGIN, "未登录");
        }
        JsonObject report = new JsonObject();
        for (String name : new String[]{"mobile_model", "android_version", "app_id", "app_version",
                "app_channel", "user_id"}) {
            report.addProperty(name, r.part(name));
        }
        devices.add(report);
        return ReplacementServer.ok(null);
    }

    private User newUser() {
        User user = new User("u" + nextId++);
        users.put(user.id, user);
        return user;
    }

    private String newToken(String userId) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, userId);
        return token;
    }

    /** {"user_id","hcinf"} with a new token of the user. */
    private JsonObject session(User user) {
        JsonObject data = new JsonObject();
        data.addProperty("user_id", user.id);
        data.addProperty("hcinf", newToken(user.id));
        return data;
    }

    private JsonObject info(User user) {
        JsonObject data = new JsonObject();
        data.addProperty("user_id", user.id);
        data.add("mobile_num", nullable(user.mobile));
        data.add("user_name", nullable(user.name));
        data.add("head_portrait_url", nullable(user.headUrl));
        data.addProperty("gender", user.gender);
        data.addProperty("age", user.age);
        data.addProperty("area", user.area);
        for (String field : new String[]{"thx_num", "question_num", "answer_num", "accept_num"}) {
            data.addProperty(field, user.counts.getOrDefault(field, 0));
        }
        return data;
    }

    private User byMobile(String mobile) {
        for (User user : users.values()) {
            if (mobile.equals(user.mobile)) {
                return user;
            }
        }
        return null;
    }

    private static boolean isMobile(String mobile) {
        return mobile != null && mobile.matches("1\\d{10}");
    }

    private static com.google.gson.JsonElement nullable(String value) {
        return value == null ? JsonNull.INSTANCE : new com.google.gson.JsonPrimitive(value);
    }

    /** Lower-case hex SHA-1 of the UTF-8 text. */
    static String sha1(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
