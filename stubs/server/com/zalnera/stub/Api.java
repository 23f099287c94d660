/*
 * The app's endpoints (/api/v1/NAME.php), one method each, registered in install(). Each reads
 * the fields the app sends and returns the "data" the app reads; errors throw ApiError with the
 * codes the app's screens handle (LoginActivity, RegisterActivity, CloseAccountActivity).
 */
package com.zalnera.stub;

import com.zalnera.stub.StubServer.ApiError;
import com.zalnera.stub.StubServer.Req;
import com.zalnera.stub.StubServer.Upload;
import com.zalnera.stub.Store.Sms;
import com.zalnera.stub.Store.User;

import static com.zalnera.stub.StubServer.map;

import java.util.*;

final class Api {
    private final Store store;

    /** The server's root URL ("http://127.0.0.1:PORT/"), for the file URLs it hands out. */
    private String root = "";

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
        s.api("user_photo_list", a::userPhotoList);
        s.api("user_photo_upload", a::userPhotoUpload);
        s.api("user_photo_delete", a::userPhotoDelete);
        s.api("user_profile_edit", a::userProfileEdit);
        s.api("user_setting_edit", a::userSettingEdit);
        s.api("user_register_device", a::userRegisterDevice);
        s.api("feedback", a::feedback);
        s.api("course_added_list", a::courseAddedList);
        s.api("data_download", a::dataDownload);
        s.api("notification_list", a::notificationList);
        a.root = s.rootUrl();
        s.api("playalbum_edit", a::playAlbumEdit);
        s.api("playaudio_edit", a::playAudioEdit);
        s.api("playalbum_backup_list", a::playAlbumBackupList);
        s.api("playalbum_backup_audiofiles", a::playAlbumBackupAudioFiles);
        s.api("play_log", a::playLog);
        Cards.install(s, store);
        VoiceCards.install(s, store);
        s.api("course_uploaded_list", a::courseUploadedList);
        s.api("course_list", a::courseList);
        s.api("course", a::course);
        s.api("data_upload_after", a::dataUploadAfter);
        s.api("statis_post", a::statisPost);
        s.api("data_upload", a::dataUpload);
        s.api("user_achievement_list", a::userAchievementList);
        s.api("record_upload_check", a::recordUploadCheck);
        s.api("record_upload", a::recordUpload);
        s.api("record_share", a::recordShare);
        s.api("word_card_list", a::wordCardList);
        s.api("user_grammar_list", a::userGrammarList);
        s.api("grammar_addto_favorites", a::grammarAddtoFavorites);
        Dict.install(s, store);
        Lessons.install(s, store);
        s.api("pay_prepay", a::payPrepay);
        s.api("pay_order", a::payOrder);
        s.api("gem_give", a::gemGive);
        Records.install(s, store);
        s.test("sms", a::testSms);
        s.test("config", a::testConfig);
        s.test("notify", a::testNotify);
        s.test("pay_notify", a::testPayNotify);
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
     * user's courses, whose sort and total are stored; a catalogue course sent for the first time
     * joins them. data = the number of rows taken.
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
            String cid = Store.text(row.get("cid"));
            if (!u.added.containsKey(cid) && store.courses.containsKey(cid)) store.addCourseFor(u, cid);
            Map<String, Object> added = u.added.get(cid);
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
        u.closingSince = 0;  // signing in again withdraws a request to close the account
        return store.profile(u, store.issueToken(u));
    }

    /**
     * phone, action: "reg" (10002 if the phone is taken), "reset" (20003 if unknown), "unreg"
     * (also user_id, access_token; 5 if the phone is not the user's). 5 for a malformed phone;
     * 20006 (reg) / 20007 (others) when asked again within store.smsIntervalSeconds.
     * data = {sms_token, timestamp} (strings); the code goes to the phone only (here: lastSms).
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
        return map("sms_token", s.token, "timestamp", s.timestamp);
    }

    /** Checks and uses up the code sent for (phone, action): sms_token, code; timestamp if given. */
    private void useSms(Req r, String phone, String action) throws ApiError {
        Sms s = store.sms.get(phone + "|" + action);
        String code = r.str("code", ""), ts = r.str("timestamp", "");
        if (s == null || !s.token.equals(r.str("sms_token")) || Store.now() - s.at > 1800
                || !code.equals(s.code) || (!ts.isEmpty() && !ts.equals(s.timestamp))) {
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
     * phone (or mobile_phone), password, code, sms_token, timestamp (from user_sms_code action=reg),
     * optional nickname, gender, avatar. data = profile map with an access_token.
     */
    Object userRegister(Req r) throws ApiError {
        String[] pp = phoneAndPassword(r);
        if (store.byPhone(pp[0]) != null) throw new ApiError(10002, "phone already registered");
        useSms(r, pp[0], "reg");
        String nickname = r.str("nickname", "");
        User u = store.newUser(pp[0], pp[1], nickname.isEmpty() ? "用户" + pp[0].substring(pp[0].length() - 4) : nickname);
        if (r.str("gender") != null) u.profile.put("gender", r.str("gender"));
        if (r.str("avatar") != null) u.profile.put("avatar", r.str("avatar"));
        return map("user_id", u.id, "mobile_phone", pp[0]);
    }

    /** phone (or mobile_phone), password, code, sms_token, timestamp (action=reset). data = {phone}. */
    Object userResetPassword(Req r) throws ApiError {
        String[] pp = phoneAndPassword(r);
        User u = store.byPhone(pp[0]);
        if (u == null) throw new ApiError(20003, "user does not exist");
        useSms(r, pp[0], "reset");
        u.password = pp[1];
        return map("phone", pp[0]);
    }

    /**
     * user_id, access_token; and phone, code, sms_token, timestamp (action=unreg) when a phone is
     * bound: the account is removed. With v2=1 (SettingActivity) no code is asked: the request is
     * noted (closingSince), the user's sessions end, and signing in again withdraws it.
     */
    Object userUnregister(Req r) throws ApiError {
        User u = r.user();
        if ("1".equals(r.str("v2"))) {
            u.closingSince = Store.now();
            store.tokens.values().removeIf(u.id::equals);
            return null;
        }
        if (u.phone != null && !u.phone.equals(r.str("phone"))) throw new ApiError(5, "phone is not bound to this account");
        if (u.phone != null) useSms(r, u.phone, "unreg");
        store.removeUser(u);
        return null;
    }

    // ---- the user's photos, avatar, settings and feedback ("my" tab)

    /** user_id, access_token, optional uid (whose album; the user's own by default), all. data = list of UserPhoto. */
    Object userPhotoList(Req r) throws ApiError {
        User owner = store.users.get(r.str("uid", r.user().id));
        if (owner == null) throw new ApiError(20003, "user does not exist");
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> p : owner.photos) out.add(new LinkedHashMap<>(p));
        return out;
    }

    /** user_id, access_token and the file part "photo"; at most 12 photos. data = the new UserPhoto. */
    Object userPhotoUpload(Req r) throws ApiError {
        User u = r.user();
        Upload f = r.files.get("photo");
        if (f == null || f.data.length == 0) throw new ApiError(1, "missing photo");
        if (u.photos.size() >= 12) throw new ApiError(1, "the photo album is full");
        return new LinkedHashMap<>(store.addPhoto(u, r.root + "files/" + store.putFile(f)));
    }

    /** user_id, access_token, photo_id (one of the user's own). */
    Object userPhotoDelete(Req r) throws ApiError {
        User u = r.user();
        String id = r.need("photo_id");
        if (!u.photos.removeIf(p -> id.equals(p.get("photo_id")))) throw new ApiError(1, "no such photo");
        return null;
    }

    /** user_id, access_token and the file part "avatar": the new avatar. data = profile map. */
    Object userProfileEdit(Req r) throws ApiError {
        User u = r.user();
        Upload f = r.files.get("avatar");
        if (f == null || f.data.length == 0) throw new ApiError(1, "missing avatar");
        u.profile.put("avatar", r.root + "files/" + store.putFile(f));
        return store.profile(u, r.str("access_token"));
    }

    /** user_id, access_token, push_chat and push_like ("0" or "1"). data = {push_chat, push_like}. */
    Object userSettingEdit(Req r) throws ApiError {
        User u = r.user();
        for (String k : List.of("push_chat", "push_like")) {
            if (!r.need(k).matches("[01]")) throw new ApiError(1, k + " must be 0 or 1");
        }
        for (String k : List.of("push_chat", "push_like")) u.profile.put(k, Integer.parseInt(r.str(k)));
        return map("push_chat", u.profile.get("push_chat"), "push_like", u.profile.get("push_like"));
    }

    /** user_id, access_token, token (not empty), app_type, app_ver, brand; the user's device. data = {token}. */
    Object userRegisterDevice(Req r) throws ApiError {
        User u = r.user();
        String token = r.need("token");
        u.device.clear();
        for (String k : List.of("token", "app_type", "app_ver", "brand")) u.device.put(k, r.str(k, ""));
        return map("token", token);
    }

    /**
     * info (not empty), version, app_type, user_id (empty when signed out), type, sub_type,
     * obj_type, obj_id; kept in store.feedback. data = {fid}.
     */
    Object feedback(Req r) throws ApiError {
        // A chat report (type with obj_type, obj_id, sub_type) carries no text.
        if (r.str("obj_type") == null) r.need("info");
        String userId = r.str("user_id", "");
        if (!userId.isEmpty() && !store.users.containsKey(userId)) throw new ApiError(20003, "user does not exist");
        return map("fid", store.addFeedback(r.params).get("fid"));
    }

    // ---- purchases (PayActivity): orders stay unpaid until /_test/pay_notify

    /** WeChat Pay's app and merchant of the app, and the merchant's signing key (stand-ins). */
    private static final String WX_PAY_APPID = "YOUR_WECHAT_PAY_APP_ID", WX_PARTNER_ID = "1900000109",
            WX_PAY_KEY = "stubmerchantkey0000000000000000";

    /**
     * user_id, access_token, pay_type: "vip" (config vip_price), "gems" with gems (a count priced in
     * config gem_prices), "teacher"/"teacher_renew" with tid and money. Records an unpaid order.
     * data = WeChat's prepay order {appid, partnerid, prepayid, package, noncestr, timestamp, sign}
     * (signed as WeChat Pay asks: MD5 of the sorted fields and the key) and order_no.
     */
    Object payPrepay(Req r) throws ApiError {
        User u = r.user();
        String type = r.need("pay_type");
        double money;
        if (type.equals("vip")) {
            money = ((Number) store.config.get("vip_price")).doubleValue();
        } else if (type.equals("gems")) {
            Object price = ((Map<?, ?>) store.config.get("gem_prices")).get(r.need("gems"));
            if (price == null) throw new ApiError(1, "no gem offer of " + r.str("gems"));
            money = ((Number) price).doubleValue();
        } else if (type.equals("teacher") || type.equals("teacher_renew")) {
            r.need("tid");
            try {
                money = Double.parseDouble(r.need("money"));
            } catch (NumberFormatException e) {
                throw new ApiError(1, "money is not a number");
            }
        } else {
            throw new ApiError(1, "unsupported pay_type=" + type);
        }
        Map<String, Object> order = store.newOrder(u, type, r.str("gems", "0"), r.str("tid", ""), money);
        Map<String, Object> prepay = new TreeMap<>(map("appid", WX_PAY_APPID, "partnerid", WX_PARTNER_ID,
                "prepayid", order.get("prepayid"), "package", "Sign=WXPay", "noncestr", store.randomHex(16),
                "timestamp", String.valueOf(Store.now())));
        StringBuilder signed = new StringBuilder();
        prepay.forEach((k, v) -> signed.append(k).append('=').append(v).append('&'));
        try {
            byte[] md5 = java.security.MessageDigest.getInstance("MD5")
                    .digest(signed.append("key=").append(WX_PAY_KEY).toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
            prepay.put("sign", String.format("%032X", new java.math.BigInteger(1, md5)));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        Map<String, Object> out = new LinkedHashMap<>(prepay);
        out.put("order_no", order.get("order_no"));
        return out;
    }

    /** user_id, access_token, order_no (the user's). data = {order_no, pay_type, status}: "1" paid, "0" not. */
    Object payOrder(Req r) throws ApiError {
        User u = r.user();
        Map<String, Object> order = store.orders.get(r.need("order_no"));
        if (order == null || !u.id.equals(order.get("user_id"))) throw new ApiError(1, "no such order");
        return map("order_no", order.get("order_no"), "pay_type", order.get("pay_type"), "status", order.get("status"));
    }

    /** user_id, access_token, uid (another user), gems (> 0): 20040 when the giver has fewer. data = {gems} left. */
    Object gemGive(Req r) throws ApiError {
        User u = r.user(), to = store.users.get(r.need("uid"));
        long gems = r.num("gems", 0);
        if (to == null || to == u) throw new ApiError(20003, "user does not exist");
        if (gems <= 0) throw new ApiError(1, "gems must be positive");
        int have = ((Number) u.profile.get("gems")).intValue();
        if (have < gems) throw new ApiError(20040, "宝石不足");
        u.profile.put("gems", have - (int) gems);
        to.profile.put("gems", ((Number) to.profile.get("gems")).intValue() + (int) gems);
        return map("gems", u.profile.get("gems"));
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

    // ---- play albums (PlayAlbumManager, PlayAudioManager, BackupPlayAlbumlistActivity, PlayAudioListActivity)

    /** A copy with the file fields as full URLs. */
    private Map<String, Object> urls(Map<String, Object> m, String... fields) {
        Map<String, Object> out = new LinkedHashMap<>(m);
        for (String f : fields) {
            String v = (String) out.get(f);
            if (v != null && !v.isEmpty()) out.put(f, root + v);
        }
        return out;
    }

    /** Multipart: user_id, access_token, name, pid (to edit), files cover, cover_thumb. data = the album. */
    Object playAlbumEdit(Req r) throws ApiError {
        User u = r.user();
        String pid = r.str("pid");
        if (pid != null && !pid.equals("0") && !u.playAlbums.containsKey(pid)) throw new ApiError(1, "no album pid=" + pid);
        Map<String, Object> a = store.putPlayAlbum(u, pid == null || pid.equals("0") ? null : pid, r.need("name"));
        for (String f : new String[]{"cover", "cover_thumb"}) {
            if (!r.files.containsKey(f)) continue;
            String name = "p" + a.get("pid") + "_" + r.files.get(f).filename;
            store.files.put(name, r.files.get(f));
            a.put(f, "files/" + name);
        }
        return urls(a, "cover", "cover_thumb");
    }

    /**
     * Multipart: user_id, access_token, pid, aid ("0" = new), filename, duration, files file, lrc.
     * A new audio needs its file. data = the audio.
     */
    Object playAudioEdit(Req r) throws ApiError {
        User u = r.user();
        String pid = r.need("pid"), aid = r.str("aid", "0");
        if (!u.playAlbums.containsKey(pid)) throw new ApiError(1, "no album pid=" + pid);
        boolean added = aid.equals("0") || !u.playAudios.containsKey(aid);
        if (added && !r.files.containsKey("file")) throw new ApiError(1, "missing file");
        String file = null, lrc = null;
        if (r.files.containsKey("file")) {
            file = "files/u" + u.id + "_" + store.nextAid + "_" + r.files.get("file").filename;
            store.files.put(file.substring(6), r.files.get("file"));
        }
        Map<String, Object> a = store.putPlayAudio(u, pid, added ? null : aid, r.need("filename"), file, null,
                file == null ? 0 : r.files.get("file").data.length, (int) r.num("duration", 0));
        if (r.files.containsKey("lrc")) {
            lrc = "files/u" + u.id + "_" + a.get("aid") + "_" + r.files.get("lrc").filename;
            store.files.put(lrc.substring(6), r.files.get("lrc"));
            a.put("lrc_file", lrc);
        }
        return urls(a, "file", "lrc_file");
    }

    /** user_id, access_token. data = the user's backed-up albums. */
    Object playAlbumBackupList(Req r) throws ApiError {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> a : r.user().playAlbums.values()) out.add(urls(a, "cover", "cover_thumb"));
        return out;
    }

    /** user_id, access_token, pid. data = the album's backed-up audio. */
    Object playAlbumBackupAudioFiles(Req r) throws ApiError {
        User u = r.user();
        String pid = r.need("pid");
        if (!u.playAlbums.containsKey(pid)) throw new ApiError(1, "no album pid=" + pid);
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> a : u.playAudios.values()) if (pid.equals(a.get("pid"))) out.add(urls(a, "file", "lrc_file"));
        return out;
    }

    /** user_id, access_token, data (JSON list of {id, type, name, time}). data = []. */
    @SuppressWarnings("unchecked")
    Object playLog(Req r) throws ApiError {
        User u = r.user();
        try {
            u.playLog.addAll(StubServer.GSON.fromJson(r.need("data"), List.class));
        } catch (com.google.gson.JsonParseException e) {
            throw new ApiError(1, "data is not a JSON list");
        }
        return new ArrayList<>();
    }

    /** order_no: reports the order paid, as WeChat Pay's notice would (only tests call it). data = the order. */
    Object testPayNotify(Req r) throws ApiError {
        return new LinkedHashMap<>(store.payOrder(r.need("order_no")));
    }

    // ---- sentence recordings backed up (BackupRecordActivity)

    /** user_id, access_token, lesson_id. data = {can_upload: "1" for a VIP user, else "0"}. */
    Object recordUploadCheck(Req r) throws ApiError {
        User u = r.user();
        r.need("lesson_id");
        return map("can_upload", Objects.equals(u.profile.get("is_vip"), 1) ? "1" : "0");
    }

    /** Multipart: user_id, access_token, lesson_id, sentence_id, recorder (seconds), file (the MP3); VIP only. */
    Object recordUpload(Req r) throws ApiError {
        User u = r.user();
        if (!Objects.equals(u.profile.get("is_vip"), 1)) throw new ApiError(1, "backups are for VIP users");
        Upload f = r.files.get("file");
        if (f == null || f.data.length == 0) throw new ApiError(1, "missing file");
        store.files.put(recordName(u, r.need("sentence_id")), f);
        return map("lesson_id", r.need("lesson_id"), "recorder", r.str("recorder", "0"));
    }

    /** user_id, access_token, sids (comma-separated, each backed up). data = {url}: the first one's file. */
    Object recordShare(Req r) throws ApiError {
        User u = r.user();
        for (String sid : r.need("sids").split(",")) {
            if (!store.files.containsKey(recordName(u, sid))) throw new ApiError(1, "no backup of sentence " + sid);
        }
        return map("url", root + "files/" + recordName(u, r.need("sids").split(",")[0]));
    }

    private static String recordName(User u, String sentenceId) {
        return "record_u" + u.id + "_" + sentenceId + ".mp3";
    }
}
