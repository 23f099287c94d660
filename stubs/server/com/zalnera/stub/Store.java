/*
 * The stub server's in-memory data: app config, users and their sessions, SMS codes, the course
 * catalogue with lessons, each user's added courses, words and notifications, and the WeChat
 * stand-in's identities and tokens. Seeded at start with one demo account and two courses.
 * All access happens under the Store's lock (StubServer synchronizes on it).
 */
package com.zalnera.stub;

import com.zalnera.stub.StubServer.ApiError;

import static com.zalnera.stub.StubServer.map;

import java.security.SecureRandom;
import java.util.*;

public final class Store {
    public static final class User {
        public String id, phone, password, openid, unionid;
        public boolean disabled;
        /** Profile fields returned by user_session/user_login (without user_id/access_token). */
        public final Map<String, Object> profile = new LinkedHashMap<>();
        /** course_id -> {sort, start_time, editor, total (seconds studied)} for the courses this user added. */
        public final Map<String, Map<String, Object>> added = new LinkedHashMap<>();
        /** text -> {text, lang, type, another, update_time}. */
        public final Map<String, Map<String, Object>> words = new LinkedHashMap<>();
        /** {nid, content, obj_id, obj_type, obj_title, obj_desc, timeline}, nid ascending. */
        public final List<Map<String, Object>> notes = new ArrayList<>();
        /** word -> the voice cards {content, source, nickname, audio} that use it. */
        public final Map<String, List<Map<String, Object>>> wordCards = new LinkedHashMap<>();
        /** Grammar points met in lessons: {sentence_id, grammar_title, grammar_detail, content,
         *  course_name, lesson_title, flag ("1" in the favorites)}, newest last. */
        public final List<Map<String, Object>> grammars = new ArrayList<>();
        /** Rewards the achievement list has announced ("W1", "L2"...); every user starts at level 1. */
        public final Set<String> rewards = new LinkedHashSet<>(List.of("L1"));
        /** The photo album, {photo_id, uid, photo, thumb}, oldest first. */
        public final List<Map<String, Object>> photos = new ArrayList<>();
        /** When the user asked to close the account (user_unregister v2), 0 when not asked. */
        public long closingSince;
        /** pid -> play album {pid, name, cover, cover_thumb, total, valid, create_time, update_time}. */
        public final Map<String, Map<String, Object>> playAlbums = new LinkedHashMap<>();
        /** aid -> backed-up audio {aid, pid, filename, file, lrc_file, size, duration, update_time}. */
        public final Map<String, Map<String, Object>> playAudios = new LinkedHashMap<>();
        /** What the player logged (play_log): {id, type, name, time}. */
        public final List<Map<String, Object>> playLog = new ArrayList<>();
        /** The push token of the user's device, with app_type, app_ver and brand (user_register_device). */
        public final Map<String, String> device = new LinkedHashMap<>();
    }

    /** The last code sent to a phone for one action. */
    public static final class Sms {
        public String phone, action, code, token, timestamp;
        public long at;
    }

    public final Map<String, Object> config = new LinkedHashMap<>();
    /** Voice cards and card albums (Cards). */
    public final Cards cards;
    /** The latest release of the app (app_update): version, v, description, url. */
    public final Map<String, Object> release = new LinkedHashMap<>(map("version", "1.0", "v", 1.0,
            "description", "", "url", "https://www.app.example/download/"));
    public final Map<String, User> users = new LinkedHashMap<>();          // user_id -> user
    public final Map<String, String> tokens = new HashMap<>();             // access_token -> user_id
    public final Map<String, Sms> sms = new HashMap<>();                   // phone|action -> code
    public final Map<String, Sms> lastSms = new HashMap<>();               // phone -> last code
    public final Map<String, Map<String, Object>> courses = new LinkedHashMap<>();   // course_id ->
    /** user_id -> tid -> {tid, nickname, avatar, end_date}: the teachers' services the user has. */
    public final Map<String, Map<String, Map<String, Object>>> teacherServices = new HashMap<>();
    public final Map<String, List<Map<String, Object>>> lessons = new LinkedHashMap<>(); // course_id ->
    public final Map<String, Integer> stats = new HashMap<>();                // uid|type -> count (statis_post)
    public final Map<String, Map<String, Object>> wxUsers = new HashMap<>();  // openid -> WeChat user
    public final Map<String, String> wxAccess = new HashMap<>();            // wx access_token -> openid
    public final Map<String, String> wxRefresh = new HashMap<>();           // wx refresh_token -> openid
    /** lang_id -> word -> {word, ps, ps_kk, ex_cn, last_time}: the dictionaries (Dict serves them). */
    public final Map<String, Map<String, Map<String, Object>>> dictionaries = new LinkedHashMap<>();
    /** Files served under /files/NAME: uploads (photos, covers, audio, lyrics) and seeded audio. */
    public final Map<String, StubServer.Upload> files = new HashMap<>();
    /** Feedback as sent (feedback): the form's fields plus fid and time. */
    public final List<Map<String, Object>> feedback = new ArrayList<>();
    private int nextFileId = 1, nextPhotoId = 1, nextFeedbackId = 1;
    public int nextPid = 1, nextAid = 1;
    /** order_no -> {order_no, user_id, pay_type, gems, tid, money, prepayid, status ("0" unpaid, "1" paid)}. */
    public final Map<String, Map<String, Object>> orders = new LinkedHashMap<>();
    /** Seconds between two codes to one phone for one action (tests may set 0). */
    public int smsIntervalSeconds = 60;
    private int nextUserId = 10001, nextNid = 1, nextLessonId = 101;
    private final SecureRandom random = new SecureRandom();

    Store() {
        config.putAll(map("languages", List.of(map("lang_id", "1", "name", "英语"), map("lang_id", "2", "name", "日语")),
                "apiversion", "1", "ex_vip", 0, "ex_course", 0, "vip_price", 98.0,
                "gem_prices", map("80", 6, "500", 30, "1200", 68, "2500", 128, "6500", 328), "post_first", 0, "ex_products", map("vip", 300),
                "share_card", 1, "agreement_version", 1));
        addCourse(map("course_id", "1", "category_id", "1", "lang", "1", "level", "1", "name", "Everyday English",
                "name_alias", "日常英语口语", "cname", "英语口语", "remark", "生活场景中最常用的英语对话。"),
                "Greetings", "At the Café", "Asking the Way");
        addCourse(map("course_id", "2", "category_id", "2", "lang", "2", "level", "1", "name", "Japanese for Beginners",
                "name_alias", "日语入门", "cname", "日语基础", "remark", "从五十音开始的日语入门课。"),
                "あいさつ", "自己紹介");
        User demo = newUser(StubServer.DEMO_PHONE, StubServer.DEMO_PASSWORD, "兔兔同学");
        tokens.put(StubServer.DEMO_TOKEN, demo.id);
        addCourseFor(demo, "1");
        addCourseFor(demo, "2");
        putWord(demo, "hello", "1", "0", "", now());
        putWord(demo, "thank you", "1", "0", "", now());
        long t = now() - 86400;
        putDictWord("1", "hello", "həˈləʊ", "həˈloʊ", "int. 你好；喂", t);
        putDictWord("1", "thank you", "ˈθæŋk juː", "ˈθæŋk ju", "谢谢你", t);
        putDictWord("1", "apple", "ˈæpl", "ˈæpəl", "n. 苹果", t);
        putDictWord("1", "book", "bʊk", "bʊk", "n. 书；v. 预订", t);
        putDictWord("1", "friend", "frend", "frɛnd", "n. 朋友", t);
        putDictWord("1", "water", "ˈwɔːtə", "ˈwɔtɚ", "n. 水", t);
        putDictWord("2", "こんにちは", "konnichiwa", "", "你好", t);
        putDictWord("2", "ありがとう", "arigatou", "", "谢谢", t);
        demo.wordCards.put("hello", new ArrayList<>(List.of(map("content", "Hello! Nice to meet you.",
                "source", "Everyday English · Greetings", "nickname", "兔兔同学", "audio", ""))));
        addGrammar(demo, "Everyday English", "Greetings", "Nice to meet you.", "不定式作状语",
                "to meet you 说明高兴的原因：be glad/nice + to do。");
        addGrammar(demo, "Everyday English", "At the Café", "Could I have a coffee, please?", "Could I …? 委婉请求",
                "could 比 can 更礼貌，用来提出请求。");
        addGrammar(demo, "Everyday English", "Asking the Way", "How do I get to the station?", "特殊疑问句",
                "how + 助动词 do + 主语 + 动词原形。");
        addNote(demo, "欢迎来到外语兔！", "0", "0", "外语兔", "开始你的第一节课吧");
        Map<String, Object> album = putPlayAlbum(demo, null, "Daily English");
        files.put("greeting.mp3", new StubServer.Upload("greeting.mp3", "audio/mpeg", new byte[4096]));
        files.put("greeting.lrc", new StubServer.Upload("greeting.lrc", "text/plain",
                "[00:00.50]Good morning\n[00:02.00]How are you today?\n".getBytes(java.nio.charset.StandardCharsets.UTF_8)));
        putPlayAudio(demo, (String) album.get("pid"), null, "greeting.mp3", "files/greeting.mp3", "files/greeting.lrc", 4096, 3);
        cards = new Cards(this, demo);
    }

    public static long now() { return System.currentTimeMillis() / 1000L; }

    public String randomHex(int n) { return random("0123456789abcdef", 2 * n); }
    public String randomDigits(int n) { return random("0123456789", n); }

    private String random(String alphabet, int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) sb.append(alphabet.charAt(random.nextInt(alphabet.length())));
        return sb.toString();
    }

    // ---- users and sessions

    public User newUser(String phone, String password, String nickname) {
        User u = new User();
        u.id = String.valueOf(nextUserId++);
        u.phone = phone;
        u.password = password;
        // expires_in is the VIP end date (yyyy-MM-dd); purchases stay unpaid.
        u.profile.putAll(map("nickname", nickname == null ? "" : nickname, "fullname", "", "gender", "0",
                "avatar", "", "level", 1, "score", "0/100", "msg_count", 0, "gm", 0, "expires_in", "0000-00-00",
                "is_vip", 0, "gems", 0, "rewards", 0, "card_count", 0, "drafts", 0, "gp_count", 0,
                "cardlikes", 0, "is_reviewer", 0, "push_like", 1, "push_chat", 1));
        users.put(u.id, u);
        return u;
    }

    public User byPhone(String phone) {
        for (User u : users.values()) if (phone != null && phone.equals(u.phone)) return u;
        return null;
    }

    public String issueToken(User u) {
        String t = randomHex(16);
        tokens.put(t, u.id);
        return t;
    }

    public User session(String userId, String token) throws ApiError {
        User u = userId == null ? null : users.get(userId);
        if (u == null || token == null || !userId.equals(tokens.get(token))) {
            throw new ApiError(20000, "invalid user_id or access_token");
        }
        if (u.disabled) throw new ApiError(2, "account disabled");
        return u;
    }

    public void removeUser(User u) { users.remove(u.id); tokens.values().removeIf(u.id::equals); }

    /** The profile map the app keeps (MainActivity.checkLogin / LoginActivity). */
    public Map<String, Object> profile(User u, String token) {
        Map<String, Object> m = map("user_id", u.id, "access_token", token);
        m.putAll(u.profile);
        m.putAll(map("noti_count", u.notes.size(), "bind_phone", u.phone == null ? 0 : 1,
                "mobile_phone", u.phone == null ? "" : u.phone));
        m.putIfAbsent("block_end", "");  // the last day of a ban on private chat, if any
        // The broker of the notification broadcasts: this machine's (settings waiyutu.mq.host/port).
        m.put("mq", map("host", System.getProperty("waiyutu.mq.host", "127.0.0.1"),
                "port", System.getProperty("waiyutu.mq.port", "5672"), "user", "guest", "password", "guest", "vhost", "/"));
        return m;
    }

    // ---- catalogue and per-user data

    /** Adds a catalogue course (fields as CourseDetails, strings) with one lesson per title. */
    public void addCourse(Map<String, Object> c, String... lessonTitles) {
        String id = (String) c.get("course_id");
        Map<String, Object> course = map("cover", "", "nickname", "外语兔", "paid", "0", "is_vip", "0");
        course.putAll(c);
        courses.put(id, course);
        List<Map<String, Object>> list = new ArrayList<>();
        for (String title : lessonTitles) {
            list.add(map("lesson_id", String.valueOf(nextLessonId++), "course_id", id, "lang", c.get("lang"),
                    "title", title, "audio", "", "size", "0", "duration", "60", "showtime", String.valueOf(now()),
                    "guide_audio", "", "guide_text", ""));
        }
        lessons.put(id, list);
    }

    public void addCourseFor(User u, String courseId) {
        u.added.put(courseId, map("sort", String.valueOf(u.added.size() + 1),
                "start_time", String.valueOf(now()), "editor", "0"));
    }

    /** One CourseDetails entry for a course the user added (strings, as the app reads them). */
    public Map<String, Object> courseDetails(User u, String courseId) {
        Map<String, Object> d = new LinkedHashMap<>(courses.get(courseId));
        d.putAll(u.added.get(courseId));
        d.putIfAbsent("total", "0");
        d.put("number", String.valueOf(lessons.getOrDefault(courseId, List.of()).size()));
        return d;
    }

    /** A JSON value as the app's text: whole numbers without ".0". */
    public static String text(Object v) {
        if (v instanceof Double && (Double) v == Math.rint((Double) v)) return String.valueOf(((Double) v).longValue());
        return String.valueOf(v);
    }

    public void putWord(User u, String text, String lang, String type, String another, long updateTime) {
        u.words.put(text, map("text", text, "lang", lang, "type", type, "another", another, "update_time", updateTime));
    }

    public void putDictWord(String lang, String word, String ps, String psKk, String exCn, long lastTime) {
        dictionaries.computeIfAbsent(lang, k -> new LinkedHashMap<>())
                .put(word, map("word", word, "ps", ps, "ps_kk", psKk, "ex_cn", exCn, "last_time", lastTime));
    }

    public void addGrammar(User u, String course, String lesson, String sentence, String title, String detail) {
        u.grammars.add(map("sentence_id", String.valueOf(1000 + u.grammars.size()), "grammar_title", title,
                "grammar_detail", detail, "content", sentence, "course_name", course, "lesson_title", lesson, "flag", "0"));
    }

    public Map<String, Object> addNote(User u, String content, String objId, String objType, String title, String desc) {
        Map<String, Object> n = map("nid", nextNid++, "content", content, "obj_id", objId, "obj_type", objType,
                "obj_title", title, "obj_desc", desc, "timeline", now());
        u.notes.add(n);
        return n;
    }

    // ---- uploads, photos and feedback

    /** Keeps an uploaded file and returns the name it is served under (/files/NAME). */
    public String putFile(StubServer.Upload f) {
        String name = (nextFileId++) + "_" + f.filename.replaceAll("[^A-Za-z0-9._-]", "_");
        files.put(name, f);
        return name;
    }

    public Map<String, Object> addPhoto(User u, String url) {
        Map<String, Object> p = map("photo_id", String.valueOf(nextPhotoId++), "uid", u.id, "photo", url, "thumb", url);
        u.photos.add(p);
        return p;
    }

    public Map<String, Object> addFeedback(Map<String, String> fields) {
        Map<String, Object> f = new LinkedHashMap<>(fields);
        f.put("fid", String.valueOf(nextFeedbackId++));
        f.put("time", now());
        feedback.add(f);
        return f;
    }

    // ---- play albums backed up from the app (playalbum_edit, playaudio_edit)

    /** Creates (pid null) or renames a play album of the user; returns it. */
    public Map<String, Object> putPlayAlbum(User u, String pid, String name) {
        Map<String, Object> a = pid == null ? null : u.playAlbums.get(pid);
        if (a == null) {
            pid = String.valueOf(nextPid++);
            a = map("pid", pid, "name", name, "cover", "", "cover_thumb", "", "total", 0, "valid", 1, "create_time", now());
            u.playAlbums.put(pid, a);
        }
        a.put("name", name);
        a.put("update_time", now());
        return a;
    }

    /** Adds (aid null or "0") or changes a backed-up audio of the album pid; paths are relative to the root URL. */
    public Map<String, Object> putPlayAudio(User u, String pid, String aid, String filename, String file, String lrc,
                                            int size, int duration) {
        Map<String, Object> a = aid == null ? null : u.playAudios.get(aid);
        if (a == null) {
            aid = String.valueOf(nextAid++);
            a = map("aid", aid, "pid", pid, "file", "", "lrc_file", "", "size", size, "duration", duration);
            u.playAudios.put(aid, a);
        }
        a.put("filename", filename);
        if (file != null) a.put("file", file);
        if (lrc != null) a.put("lrc_file", lrc);
        a.put("update_time", now());
        Map<String, Object> album = u.playAlbums.get(pid);
        album.put("total", (int) u.playAudios.values().stream().filter(x -> pid.equals(x.get("pid"))).count());
        album.put("update_time", now());
        return a;
    }

    /** Gives the user the service of teacher tid until the end date. */
    public void putTeacherService(String userId, String tid, Object nickname, Object avatar, java.time.LocalDate end) {
        teacherServices.computeIfAbsent(userId, k -> new LinkedHashMap<>())
                .put(tid, map("tid", tid, "nickname", nickname, "avatar", avatar, "end_date", end.toString()));
    }

    /** The user's service of teacher tid, or null. */
    public Map<String, Object> teacherService(String userId, String tid) {
        return teacherServices.getOrDefault(userId, Map.of()).get(tid);
    }

    /** The days left of a teacher's service: -1 where there is none (null) or it has run out. */
    public static long daysLeft(Map<String, Object> service) {
        long days = service == null ? -1
                : java.time.temporal.ChronoUnit.DAYS.between(java.time.LocalDate.now(), java.time.LocalDate.parse((String) service.get("end_date")));
        return days < 0 ? -1 : days;
    }

    // ---- purchases (the billing side stays unpaid until a test reports a payment)

    /** Records an unpaid order of the user and returns it. */
    public Map<String, Object> newOrder(User u, String payType, String gems, String tid, double money) {
        String no = String.valueOf(now()) + randomDigits(6);
        Map<String, Object> order = map("order_no", no, "user_id", u.id, "pay_type", payType, "gems", gems,
                "tid", tid, "money", money, "prepayid", "wx" + randomHex(14), "status", "0");
        orders.put(no, order);
        return order;
    }

    /**
     * Marks an order paid, as WeChat Pay's payment notice would, and gives what it bought: VIP for a
     * year from today or from the current end date, the gems, or a year of the teacher's service,
     * from today or from the end of the days left.
     */
    public Map<String, Object> payOrder(String orderNo) throws ApiError {
        Map<String, Object> order = orders.get(orderNo);
        if (order == null) throw new ApiError(1, "no such order");
        if ("1".equals(order.get("status"))) return order;
        User u = users.get((String) order.get("user_id"));
        if (u == null) throw new ApiError(20003, "user does not exist");
        order.put("status", "1");
        if ("vip".equals(order.get("pay_type"))) {
            java.time.LocalDate today = java.time.LocalDate.now(), end = today;
            try {
                end = java.time.LocalDate.parse(String.valueOf(u.profile.get("expires_in")));
            } catch (java.time.format.DateTimeParseException e) {
                // "0000-00-00": never VIP
            }
            u.profile.put("expires_in", (end.isAfter(today) ? end : today).plusYears(1).toString());
            u.profile.put("is_vip", 1);
        } else if ("gems".equals(order.get("pay_type"))) {
            u.profile.put("gems", ((Number) u.profile.get("gems")).intValue() + Integer.parseInt((String) order.get("gems")));
        } else if (String.valueOf(order.get("pay_type")).startsWith("teacher") && users.containsKey((String) order.get("tid"))) {
            String tid = (String) order.get("tid");
            long left = daysLeft(teacherService(u.id, tid));
            Map<String, Object> teacher = users.get(tid).profile;
            putTeacherService(u.id, tid, teacher.get("nickname"), teacher.get("avatar"),
                    java.time.LocalDate.now().plusDays(Math.max(0, left)).plusYears(1));
        }
        return order;
    }
}
