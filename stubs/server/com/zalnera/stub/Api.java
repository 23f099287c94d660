/*
 * The app's endpoints (/api/v1/NAME.php), one method each, registered in install(). Each reads
 * the fields the app sends and returns the "data" the app reads; errors throw ApiError with the
 * codes the app's screens handle (LoginActivity, RegisterActivity, CloseAccountActivity).
 */
package com.zalnera.stub;

import com.zalnera.stub.StubServer.ApiError;
import com.zalnera.stub.StubServer.Req;
import com.zalnera.stub.Store.Sms;
import com.zalnera.stub.Store.User;

import static com.zalnera.stub.StubServer.map;

import java.util.*;

final class Api {
    private final Store store;

    private Api(Store store) { this.store = store; }

    static void install(StubServer s, Store store) {
        Api a = new Api(store);
        s.api("app_config", a::appConfig);
        s.api("app_update", a::appUpdate);
        s.api("user_session", a::userSession);
        s.api("user_login", a::userLogin);
        s.api("user_sms_code", a::userSmsCode);
        s.api("user_register", a::userRegister);
        s.api("user_reset_password", a::userResetPassword);
        s.api("user_update_profile", a::userUpdateProfile);
        s.api("user_unregister", a::userUnregister);
        s.api("course_added_list", a::courseAddedList);
        s.api("data_download", a::dataDownload);
        s.api("notification_list", a::notificationList);
        Cards.install(s, store);
        s.api("course_uploaded_list", a::courseUploadedList);
        s.api("course_list", a::courseList);
        s.api("course", a::course);
        s.api("data_upload_after", a::dataUploadAfter);
        s.api("statis_post", a::statisPost);
        s.api("data_upload", a::dataUpload);
        s.api("user_achievement_list", a::userAchievementList);
        s.api("word_card_list", a::wordCardList);
        s.api("user_grammar_list", a::userGrammarList);
        s.api("grammar_addto_favorites", a::grammarAddtoFavorites);
        Dict.install(s, store);
        s.test("sms", a::testSms);
        s.test("config", a::testConfig);
        s.test("notify", a::testNotify);
    }

    /** The rows whose numeric field is greater than min (copies). */
    private static List<Object> after(Collection<Map<String, Object>> rows, String field, long min) {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> m : rows) if (((Number) m.get(field)).longValue() > min) out.add(new LinkedHashMap<>(m));
        return out;
    }

    // ---- app start (MainActivity)

    /** GET, no fields. data = AppConfig. */
    Object appConfig(Req r) { return new LinkedHashMap<>(store.config); }
    /** GET, no fields. The latest release, as it is (HomeActivity's AppUpdate). */
    Object appUpdate(Req r) {
        StubServer.Raw out = new StubServer.Raw();
        out.putAll(store.release);
        return out;
    }
    /** user_id, access_token. data = profile map. */
    Object userSession(Req r) throws ApiError { return store.profile(r.user(), r.str("access_token")); }
    /** user_id, access_token. data = list of CourseDetails. */
    Object courseAddedList(Req r) throws ApiError {
        User u = r.user();
        List<Object> out = new ArrayList<>();
        for (String id : u.added.keySet()) out.add(store.courseDetails(u, id));
        return out;
    }

    /** user_id, access_token, t ("w" = words), time. data = words with update_time > time. */
    Object dataDownload(Req r) throws ApiError {
        User u = r.user();
        if (!r.need("t").equals("w")) throw new ApiError(1, "unsupported t=" + r.str("t"));
        return after(u.words.values(), "update_time", r.num("time", 0));
    }

    /** user_id, access_token, t: "w" the user's words, "c" the user's courses. */
    Object dataUpload(Req r) throws ApiError {
        User u = r.user();
        switch (r.need("t")) {
            case "w": return dataUploadWords(r, u);
            case "c": return dataUploadCourses(r, u);
            default: throw new ApiError(1, "unsupported t=" + r.str("t"));
        }
    }

    /**
     * t ("w" = words), data: JSON list of {text, lang, type, another,
     * update_time}; each replaces the user's word with that text. data = {count}.
     */
    Object dataUploadWords(Req r, User u) throws ApiError {
        List<Map<String, Object>> words;
        try {
            words = StubServer.GSON.fromJson(r.need("data"), new com.google.gson.reflect.TypeToken<List<Map<String, Object>>>() {}.getType());
        } catch (com.google.gson.JsonParseException e) {
            throw new ApiError(1, "data is not a JSON list");
        }
        for (Map<String, Object> w : words) {
            String text = w.get("text") == null ? "" : String.valueOf(w.get("text"));
            if (text.isEmpty()) throw new ApiError(1, "a word without text");
            store.putWord(u, text, String.valueOf(w.getOrDefault("lang", "1")), String.valueOf(w.getOrDefault("type", "0")),
                    String.valueOf(w.getOrDefault("another", "")), (long) Double.parseDouble(String.valueOf(w.getOrDefault("update_time", Store.now()))));
        }
        return map("count", String.valueOf(words.size()));
    }

    /**
     * user_id, access_token. data = the achievements: W, words mastered (type "2"), a star for each
     * of 1, 10, 50, 100 reached. info = {level, flags}: flags lists the rewards announced before;
     * this reply's are added to them.
     */
    Object userAchievementList(Req r) throws ApiError {
        User u = r.user();
        int mastered = 0, stars = 0;
        for (Map<String, Object> w : u.words.values()) if ("2".equals(String.valueOf(w.get("type")))) mastered++;
        int[] tasks = {1, 10, 50, 100};
        while (stars < tasks.length && mastered >= tasks[stars]) stars++;
        Map<String, Object> words = map("name", "单词达人", "desc", "掌握单词", "score", stars * 10,
                "tasks", tasks[Math.min(stars, tasks.length - 1)], "reward_gems", 0, "reward_score", 10,
                "count", mastered, "stars", stars, "prefix", "W");
        String flags = String.join(",", u.rewards);
        if (stars > 0) u.rewards.add("W" + stars);
        u.rewards.add("L" + u.profile.get("level"));
        return new StubServer.WithInfo(List.of(words), map("level", u.profile.get("level"), "flags", flags));
    }

    /** user_id, access_token, word. data = the voice cards that use the word. */
    Object wordCardList(Req r) throws ApiError {
        return new ArrayList<>(r.user().wordCards.getOrDefault(r.need("word"), List.of()));
    }

    /** user_id, access_token, page (from 1). data = that page of the user's grammar points, 20 each, newest first. */
    Object userGrammarList(Req r) throws ApiError {
        List<Map<String, Object>> all = new ArrayList<>(r.user().grammars);
        Collections.reverse(all);
        int from = (int) Math.max(0, (r.num("page", 1) - 1) * 20);
        List<Object> out = new ArrayList<>();
        for (int i = from; i < Math.min(all.size(), from + 20); i++) out.add(new LinkedHashMap<>(all.get(i)));
        return out;
    }

    /** user_id, access_token, sentence_id, flag (1 add, 0 remove). data = {flag, gp_count}. */
    Object grammarAddtoFavorites(Req r) throws ApiError {
        User u = r.user();
        String id = r.need("sentence_id"), flag = r.need("flag");
        if (!flag.matches("[01]")) throw new ApiError(1, "flag must be 0 or 1");
        Map<String, Object> grammar = null;
        for (Map<String, Object> g : u.grammars) if (id.equals(g.get("sentence_id"))) grammar = g;
        if (grammar == null) throw new ApiError(1, "no such grammar point");
        grammar.put("flag", flag);
        int count = 0;
        for (Map<String, Object> g : u.grammars) if ("1".equals(g.get("flag"))) count++;
        u.profile.put("gp_count", count);
        return map("flag", flag, "gp_count", count);
    }

    /** user_id, access_token, nid. data = notifications with a larger nid. */
    Object notificationList(Req r) throws ApiError {
        return after(r.user().notes, "nid", r.num("nid", 0));
    }

    /** user_id, access_token, nickname, url (avatar); either may be left out. data = profile map. */
    Object userUpdateProfile(Req r) throws ApiError {
        User u = r.user();
        String nickname = r.str("nickname"), url = r.str("url");
        if (nickname == null && url == null) throw new ApiError(1, "missing nickname or url");
        if (nickname != null && nickname.trim().isEmpty()) throw new ApiError(1, "nickname is empty");
        if (nickname != null) u.profile.put("nickname", nickname.trim());
        if (url != null) u.profile.put("avatar", url);
        return store.profile(u, r.str("access_token"));
    }

    // ---- courses (CourseListActivity, CourseSettingActivity, CourseFragment)

    /**
     * user_id, access_token. data = the user's courses as CourseDetails, each with number (its
     * lessons) and is_open (0 for a VIP course while the user is not VIP).
     */
    Object courseUploadedList(Req r) throws ApiError {
        User u = r.user();
        List<Object> out = new ArrayList<>();
        for (String id : u.added.keySet()) {
            Map<String, Object> d = store.courseDetails(u, id);
            boolean vipOnly = "1".equals(d.get("is_vip")) && !Objects.equals(u.profile.get("is_vip"), 1);
            d.put("is_open", vipOnly ? 0 : 1);
            out.add(d);
        }
        return out;
    }

    /** lang. data = the categories of that language's courses: {cname, ctype, courses}. */
    Object courseList(Req r) throws ApiError {
        String lang = r.need("lang");
        Map<String, Map<String, Object>> byCategory = new LinkedHashMap<>();
        for (Map<String, Object> c : store.courses.values()) {
            if (!lang.equals(c.get("lang"))) continue;
            Map<String, Object> cat = byCategory.computeIfAbsent((String) c.get("category_id"),
                    k -> map("cname", c.get("cname"), "ctype", "0", "courses", new ArrayList<Object>()));
            if ("1".equals(c.get("is_vip"))) cat.put("ctype", "2");
            Map<String, Object> d = new LinkedHashMap<>(c);
            d.put("number", String.valueOf(store.lessons.getOrDefault(c.get("course_id"), List.of()).size()));
            @SuppressWarnings("unchecked") List<Object> list = (List<Object>) cat.get("courses");
            list.add(d);
        }
        return new ArrayList<>(byCategory.values());
    }

    /** course_id. data = the catalogue's CourseDetails of that course. */
    Object course(Req r) throws ApiError {
        Map<String, Object> c = store.courses.get(r.need("course_id"));
        if (c == null) throw new ApiError(1, "no such course");
        return new LinkedHashMap<>(c);
    }

    /**
     * t ("c" = courses), data: JSON list of {cid, sort, total} for the
     * user's added courses, whose sort and total are stored. data = the number of rows taken.
     */
    Object dataUploadCourses(Req r, User u) throws ApiError {
        List<?> rows;
        try {
            rows = StubServer.GSON.fromJson(r.need("data"), List.class);
        } catch (RuntimeException e) {
            throw new ApiError(1, "data is not a JSON list");
        }
        int taken = 0;
        for (Object o : rows) {
            Map<?, ?> row = (Map<?, ?>) o;
            Map<String, Object> added = u.added.get(Store.text(row.get("cid")));
            if (added == null) continue;
            if (row.get("sort") != null) added.put("sort", Store.text(row.get("sort")));
            if (row.get("total") != null) added.put("total", Store.text(row.get("total")));
            taken++;
        }
        return taken;
    }

    /** user_id, access_token: the app has finished an upload. data = {synced_at}. */
    Object dataUploadAfter(Req r) throws ApiError {
        User u = r.user();
        u.profile.put("synced_at", Store.now());
        return map("synced_at", u.profile.get("synced_at"));
    }

    /** uid, type: counts one use of a feature (type 1 = the learn-steps page). data = the count. */
    Object statisPost(Req r) throws ApiError {
        String key = r.need("uid") + "|" + r.need("type");
        return store.stats.merge(key, 1, Integer::sum);
    }

    // ---- sign-in and registration

    /**
     * t=phone: mobile_phone, password (20003 no such user, 20000 wrong password, 2 disabled).
     * t=wx: openid, unionid (as given by the WeChat stand-in); a new WeChat user starts with an
     * empty nickname, so the app fetches /sns/userinfo and sends user_update_profile.
     * data = profile map with a new access_token.
     */
    Object userLogin(Req r) throws ApiError {
        String t = r.str("t", "phone");
        User u = null;
        if (t.equals("phone")) {
            String phone = r.str("mobile_phone", r.str("phone", "")), password = r.need("password");
            if (phone.isEmpty()) throw new ApiError(1, "missing mobile_phone");
            u = store.byPhone(phone);
            if (u == null) throw new ApiError(20003, "user does not exist");
            if (!password.equals(u.password)) throw new ApiError(20000, "wrong phone or password");
        } else if (t.equals("wx")) {
            String openid = r.need("openid"), unionid = r.str("unionid", "");
            if (!store.wxUsers.containsKey(openid)) throw new ApiError(20000, "unknown WeChat openid");
            for (User x : store.users.values()) {
                if (unionid.isEmpty() ? openid.equals(x.openid) : unionid.equals(x.unionid)) u = x;
            }
            if (u == null) u = store.newUser(null, null, "");
            if (!unionid.isEmpty()) u.unionid = unionid;
            u.openid = openid;
        } else {
            throw new ApiError(1, "unsupported t=" + t);
        }
        if (u.disabled) throw new ApiError(2, "account disabled");
        return store.profile(u, store.issueToken(u));
    }

    /**
     * phone, action: "reg" (10002 if the phone is taken), "reset" (20003 if unknown), "unreg"
     * (also user_id, access_token; 5 if the phone is not the user's). 5 for a malformed phone;
     * 20006 (reg) / 20007 (others) when asked again within store.smsIntervalSeconds.
     * data = {code, sms_token, timestamp} (strings; RegisterActivity compares the code itself).
     */
    Object userSmsCode(Req r) throws ApiError {
        String phone = r.need("phone"), action = r.str("action", "reg"), key = phone + "|" + action;
        if (!phone.matches("1\\d{10}")) throw new ApiError(5, "invalid phone number");
        User owner = store.byPhone(phone);
        if (action.equals("reg") && owner != null) throw new ApiError(10002, "phone already registered");
        else if (action.equals("reset") && owner == null) throw new ApiError(20003, "user does not exist");
        else if (action.equals("unreg") && r.user() != owner) throw new ApiError(5, "phone is not bound to this account");
        else if (!action.matches("reg|reset|unreg")) throw new ApiError(1, "unsupported action=" + action);
        Sms last = store.sms.get(key), s = new Sms();
        long now = Store.now();
        if (last != null && now - last.at < store.smsIntervalSeconds) {
            throw new ApiError(action.equals("reg") ? 20006 : 20007, "too many requests, try later");
        }
        s.phone = phone; s.action = action; s.at = now; s.timestamp = String.valueOf(now);
        s.code = store.randomDigits(6);
        s.token = store.randomHex(16);
        store.sms.put(key, s);
        store.lastSms.put(phone, s);
        return map("code", s.code, "sms_token", s.token, "timestamp", s.timestamp);
    }

    /** Checks and uses up the code sent for (phone, action): sms_token; code, timestamp if given. */
    private void useSms(Req r, String phone, String action) throws ApiError {
        Sms s = store.sms.get(phone + "|" + action);
        String code = r.str("code", ""), ts = r.str("timestamp", "");
        if (s == null || !s.token.equals(r.str("sms_token")) || Store.now() - s.at > 1800
                || (!code.isEmpty() && !code.equals(s.code)) || (!ts.isEmpty() && !ts.equals(s.timestamp))) {
            throw new ApiError(10003, "verification code is wrong or expired");
        }
        store.sms.remove(phone + "|" + action);
    }

    /** phone (or mobile_phone) and a 6-20 character password, as the sign-up screens check them. */
    private static String[] phoneAndPassword(Req r) throws ApiError {
        String phone = r.str("phone", r.str("mobile_phone", "")), password = r.need("password");
        if (phone.isEmpty()) throw new ApiError(1, "missing phone");
        if (password.length() < 6 || password.length() > 20) throw new ApiError(1, "password must be 6-20 characters");
        return new String[]{phone, password};
    }

    /**
     * phone (or mobile_phone), password, sms_token, timestamp (from user_sms_code action=reg),
     * optional code, nickname, gender, avatar. data = profile map with an access_token.
     */
    Object userRegister(Req r) throws ApiError {
        String[] pp = phoneAndPassword(r);
        if (store.byPhone(pp[0]) != null) throw new ApiError(10002, "phone already registered");
        useSms(r, pp[0], "reg");
        String nickname = r.str("nickname", "");
        User u = store.newUser(pp[0], pp[1], nickname.isEmpty() ? "用户" + pp[0].substring(pp[0].length() - 4) : nickname);
        if (r.str("gender") != null) u.profile.put("gender", r.str("gender"));
        if (r.str("avatar") != null) u.profile.put("avatar", r.str("avatar"));
        return store.profile(u, store.issueToken(u));
    }

    /** phone (or mobile_phone), password, sms_token, timestamp (action=reset), optional code. data = {phone}. */
    Object userResetPassword(Req r) throws ApiError {
        String[] pp = phoneAndPassword(r);
        User u = store.byPhone(pp[0]);
        if (u == null) throw new ApiError(20003, "user does not exist");
        useSms(r, pp[0], "reset");
        u.password = pp[1];
        return map("phone", pp[0]);
    }

    /** user_id, access_token; and phone, code, sms_token, timestamp (action=unreg) when a phone is bound. */
    Object userUnregister(Req r) throws ApiError {
        User u = r.user();
        if (u.phone != null && !u.phone.equals(r.str("phone"))) throw new ApiError(5, "phone is not bound to this account");
        if (u.phone != null) useSms(r, u.phone, "unreg");
        store.removeUser(u);
        return null;
    }

    // ---- debug routes for tests

    /** GET phone. data = the last code sent to it: {phone, action, code, sms_token, timestamp}. */
    Object testSms(Req r) throws ApiError {
        Sms s = store.lastSms.get(r.need("phone"));
        if (s == null) throw new ApiError(1, "no code sent to this phone");
        return map("phone", s.phone, "action", s.action, "code", s.code, "sms_token", s.token, "timestamp", s.timestamp);
    }

    /** Sets config keys from the parameters (numbers stay numbers), e.g. agreement_version=2. */
    Object testConfig(Req r) {
        r.params.forEach((k, v) -> store.config.put(k, v.matches("-?\\d+") ? (Object) Long.parseLong(v)
                : v.matches("-?\\d+\\.\\d+") ? (Object) Double.parseDouble(v) : v));
        return new LinkedHashMap<>(store.config);
    }

    /** user_id, content, optional obj_id, obj_type, obj_title, obj_desc: adds a notification. */
    Object testNotify(Req r) throws ApiError {
        User u = store.users.get(r.need("user_id"));
        if (u == null) throw new ApiError(20003, "user does not exist");
        return store.addNote(u, r.need("content"), r.str("obj_id", "0"), r.str("obj_type", "0"),
                r.str("obj_title", ""), r.str("obj_desc", ""));
    }
}
