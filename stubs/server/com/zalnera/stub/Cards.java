/*
 * The stub server's voice cards and card albums (Store.cards) and their endpoints: each user's
 * albums with cover and tags, the cards in them with audio and likes, favourites, the album tag
 * groups, unclaimed gem rewards, and a user's brief and chat partners as the card list shows
 * them (their photos are Store's). Seeded with an album of the demo user and a public album of a
 * teacher with two photos.
 */
package com.zalnera.stub;

import com.zalnera.stub.StubServer.ApiError;
import com.zalnera.stub.StubServer.Req;
import com.zalnera.stub.Store.User;

import static com.zalnera.stub.StubServer.map;

import java.util.*;

public final class Cards {
    /** album_id -> {album_id, uid, title, cover (path under /files/ or ""), tags, flag ("0" public), create_time}. */
    public final Map<String, Map<String, Object>> albums = new LinkedHashMap<>();
    /** card_id -> card fields as UserVoiceCard reads them (strings), with theme_id; audio is a path under /files/. */
    public final Map<String, Map<String, Object>> cards = new LinkedHashMap<>();
    public final Map<String, Set<String>> favorites = new HashMap<>();        // album_id -> uids
    public final Map<String, Map<String, Long>> likes = new HashMap<>();       // card_id -> uid -> like time
    public final List<Map<String, Object>> tagGroups = new ArrayList<>();     // AlbumTags: {gname, tags}
    public final Map<String, Integer> rewards = new HashMap<>();              // uid -> unclaimed gems
    public final Map<String, Set<String>> chats = new HashMap<>();            // uid -> uids chatted with
    /** The teacher whose public album the demo user can open, favourite and like. */
    public final User teacher;
    private final Store store;
    /** The seeded cards' audio, served under /files/. */
    private final String audio;
    private int nextAlbumId = 1, nextCardId = 1;
    private long lastLike;

    Cards(Store store, User demo) {
        this.store = store;
        audio = "files/" + store.putFile(new StubServer.Upload("card.wav", "audio/wav", wav()));
        tagGroups.add(map("gname", "语言", "tags", List.of(tag("1", "1", "英语"), tag("1", "2", "日语"))));
        tagGroups.add(map("gname", "场景", "tags", List.of(tag("2", "3", "生活"), tag("2", "4", "旅行"), tag("2", "5", "工作"))));
        teacher = store.newUser(null, null, "Lily老师");
        teacher.profile.put("gender", "F");
        store.addPhoto(teacher, "");
        store.addPhoto(teacher, "");
        long t = Store.now() - 100_000;
        String mine = addAlbum(demo, "我的日常英语", "英语", t);
        addCard(demo, mine, "Good morning! How are you today?", "Everyday English", "1", t + 10);
        addCard(demo, mine, "Could you tell me the way to the station?", "Asking the Way", "1", t + 20);
        String lily = addAlbum(teacher, "地道口语100句", "生活", t);
        for (int i = 1; i <= 23; i++) {
            addCard(teacher, lily, "Useful sentence No." + i + ": practice makes perfect.", "地道口语", "1", t + 100 + i);
        }
        rewards.put(demo.id, 5);
        demo.profile.put("rewards", 1);
    }

    static void install(StubServer s, Store store) {
        Cards c = store.cards;
        s.api("card_album_list", c::cardAlbumList);
        s.api("card_album_detail", c::cardAlbumDetail);
        s.api("card_album_cards", c::cardAlbumCards);
        s.api("card_album_addfavorite", c::cardAlbumAddfavorite);
        s.api("card_album_delete", c::cardAlbumDelete);
        s.api("card_album_tags", c::cardAlbumTags);
        s.api("card_album_edit", c::cardAlbumEdit);
        s.api("card_list", c::cardList);
        s.api("card_like", c::cardLike);
        s.api("card_addto_album", c::cardAddtoAlbum);
        s.api("user_reward", c::userReward);
        s.api("user_reward_gems_get", c::userRewardGemsGet);
        s.api("user_brief", c::userBrief);
        s.api("user_chat_start_list", c::userChatStartList);
    }

    // ---- seed helpers

    private static Map<String, Object> tag(String category, String id, String name) {
        return map("category", category, "name", name, "tag_id", id);
    }

    public String addAlbum(User owner, String title, String tags, long time) {
        String id = String.valueOf(nextAlbumId++);
        albums.put(id, map("album_id", id, "uid", owner.id, "title", title, "cover", "", "tags", tags,
                "flag", "0", "create_time", time));
        return id;
    }

    public String addCard(User author, String albumId, String content, String source, String themeId, long time) {
        String id = String.valueOf(nextCardId++);
        List<Double> left = new ArrayList<>();
        for (int i = 0; i < 40; i++) left.add(Math.abs(Math.sin(i * 0.4 + id.length())) * 0.8 + 0.1);
        cards.put(id, map("card_id", id, "uid", author.id, "content", content, "source", source,
                "audio", audio, "duration", "2.5",
                "waveform", StubServer.GSON.toJson(map("left", left, "duration", 2.5)),
                "album_id", albumId, "theme_id", themeId, "trans_count", "0", "is_hot", "0", "status", "published",
                "post_time", String.valueOf(time), "edit_time", String.valueOf(time), "create_time", String.valueOf(time)));
        return id;
    }

    /** A short 8 kHz mono WAV tone, the seeded cards' audio. */
    private static byte[] wav() {
        int n = 8000;
        byte[] b = new byte[44 + n];
        String h = "RIFF    WAVEfmt ";
        for (int i = 0; i < h.length(); i++) b[i] = (byte) h.charAt(i);
        putInt(b, 4, 36 + n);
        putInt(b, 16, 16);
        b[20] = 1; b[22] = 1;
        putInt(b, 24, 8000);
        putInt(b, 28, 8000);
        b[32] = 1; b[34] = 8;
        String d = "data";
        for (int i = 0; i < 4; i++) b[36 + i] = (byte) d.charAt(i);
        putInt(b, 40, n);
        for (int i = 0; i < n; i++) b[44 + i] = (byte) (128 + 60 * Math.sin(2 * Math.PI * 440 * i / 8000.0));
        return b;
    }

    private static void putInt(byte[] b, int at, int v) {
        for (int i = 0; i < 4; i++) b[at + i] = (byte) (v >> (8 * i));
    }

    // ---- what the app reads

    private static String url(Req r, Object path) {
        String p = path == null ? "" : path.toString();
        return p.isEmpty() || p.startsWith("http") ? p : r.root + p;
    }

    private int count(String albumId) {
        int n = 0;
        for (Map<String, Object> c : cards.values()) if (albumId.equals(c.get("album_id"))) n++;
        return n;
    }

    /** A CardAlbum as user u sees it. */
    private Map<String, Object> albumOut(Req r, Map<String, Object> a, User u) {
        String id = (String) a.get("album_id");
        Set<String> fans = favorites.getOrDefault(id, Set.of());
        Map<String, Object> m = new LinkedHashMap<>(a);
        m.put("cover", url(r, a.get("cover")));
        m.put("cover_thumb", url(r, a.get("cover")));
        m.put("create_time", String.valueOf(a.get("create_time")));
        m.put("card_count", String.valueOf(count(id)));
        m.put("fav_count", String.valueOf(fans.size()));
        m.put("fav_flag", fans.contains(u.id) ? "1" : "0");
        return m;
    }

    /** A UserVoiceCard as user u sees it, with its author and album. */
    Map<String, Object> cardOut(Req r, Map<String, Object> c, User u) {
        Map<String, Object> m = new LinkedHashMap<>(c);
        User author = store.users.get((String) c.get("uid"));
        Map<String, Object> p = author == null ? Map.of() : author.profile;
        m.put("nickname", p.getOrDefault("nickname", ""));
        m.put("avatar", p.getOrDefault("avatar", ""));
        m.put("gender", String.valueOf(p.getOrDefault("gender", "")));
        m.put("is_vip", String.valueOf(p.getOrDefault("is_vip", 0)));
        m.put("audio", url(r, c.get("audio")));
        Map<String, Object> album = albums.get((String) c.get("album_id"));
        m.put("album_title", album == null ? "" : album.get("title"));
        Map<String, Long> fans = likes.getOrDefault((String) c.get("card_id"), Map.of());
        m.put("like_count", String.valueOf(fans.size()));
        m.put("like_flag", fans.containsKey(u.id) ? "1" : "0");
        if (fans.containsKey(u.id)) m.put("like_time", String.valueOf(fans.get(u.id)));
        return m;
    }

    private Map<String, Object> album(Req r) throws ApiError {
        Map<String, Object> a = albums.get(r.need("album_id"));
        if (a == null) throw new ApiError(11, "album does not exist");
        return a;
    }

    private Map<String, Object> ownAlbum(Req r, User u) throws ApiError {
        Map<String, Object> a = album(r);
        if (!u.id.equals(a.get("uid"))) throw new ApiError(5, "not your album");
        return a;
    }

    /** The rows whose time field is below min (all when min is empty), newest first, 20 at most. */
    static List<Object> page(List<Map<String, Object>> rows, String field, String min) {
        rows.sort((x, y) -> Long.compare(Long.parseLong(y.get(field).toString()), Long.parseLong(x.get(field).toString())));
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> m : rows) {
            if (min != null && !min.isEmpty() && Long.parseLong(m.get(field).toString()) >= Long.parseLong(min)) continue;
            if (out.size() < 20) out.add(m);
        }
        return out;
    }

    // ---- endpoints

    /** user_id, access_token, auto. data = the user's albums, newest first. */
    Object cardAlbumList(Req r) throws ApiError {
        User u = r.user();
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> a : albums.values()) if (u.id.equals(a.get("uid"))) out.add(0, albumOut(r, a, u));
        return out;
    }

    /** user_id, access_token, album_id. data = CardAlbum; 11 when the album is gone. */
    Object cardAlbumDetail(Req r) throws ApiError {
        User u = r.user();
        return albumOut(r, album(r), u);
    }

    /** user_id, access_token, album_id, min_time (create_time of the last card shown). data = cards. */
    Object cardAlbumCards(Req r) throws ApiError {
        User u = r.user();
        String id = (String) album(r).get("album_id");
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> c : cards.values()) if (id.equals(c.get("album_id"))) rows.add(cardOut(r, c, u));
        return page(rows, "create_time", r.str("min_time"));
    }

    /** user_id, access_token, album_id, flag (1 follow, 0 unfollow). */
    Object cardAlbumAddfavorite(Req r) throws ApiError {
        User u = r.user();
        String id = (String) album(r).get("album_id"), flag = r.need("flag");
        Set<String> fans = favorites.computeIfAbsent(id, k -> new LinkedHashSet<>());
        if (flag.equals("1")) fans.add(u.id);
        else if (flag.equals("0")) fans.remove(u.id);
        else throw new ApiError(1, "flag must be 0 or 1");
        return null;
    }

    /** user_id, access_token, album_id (the user's own). Its cards stay, outside any album. */
    Object cardAlbumDelete(Req r) throws ApiError {
        String id = (String) ownAlbum(r, r.user()).get("album_id");
        albums.remove(id);
        favorites.remove(id);
        for (Map<String, Object> c : cards.values()) if (id.equals(c.get("album_id"))) c.put("album_id", "");
        return null;
    }

    /** user_id, access_token. data = tag groups. */
    Object cardAlbumTags(Req r) throws ApiError {
        r.user();
        return tagGroups;
    }

    /**
     * Multipart: user_id, access_token, title, optional photo (file), album_id (edit the user's own
     * album), tags. A new album needs a photo. data = the CardAlbum.
     */
    Object cardAlbumEdit(Req r) throws ApiError {
        User u = r.user();
        String title = r.need("title").trim();
        if (title.isEmpty()) throw new ApiError(1, "title is empty");
        Map<String, Object> a;
        if (r.str("album_id", "").isEmpty()) {
            if (!r.files.containsKey("photo")) throw new ApiError(1, "missing photo");
            a = albums.get(addAlbum(u, title, "", Store.now()));
        } else {
            a = ownAlbum(r, u);
        }
        a.put("title", title);
        if (r.str("tags") != null) a.put("tags", r.str("tags"));
        if (r.files.containsKey("photo")) {
            a.put("cover", "files/" + store.putFile(r.files.get("photo")));
        }
        return albumOut(r, a, u);
    }

    /**
     * user_id, access_token, type, min_time. Type 5 (theme_id): the theme's cards by post_time;
     * type 6: the cards the user liked, by like_time. data = cards, newest first.
     */
    Object cardList(Req r) throws ApiError {
        User u = r.user();
        String type = r.need("type");
        List<Map<String, Object>> rows = new ArrayList<>();
        if (type.equals("5")) {
            String theme = r.need("theme_id");
            for (Map<String, Object> c : cards.values()) if (theme.equals(c.get("theme_id"))) rows.add(cardOut(r, c, u));
            return page(rows, "post_time", r.str("min_time"));
        } else if (type.equals("6")) {
            for (Map<String, Object> c : cards.values()) {
                if (likes.getOrDefault((String) c.get("card_id"), Map.of()).containsKey(u.id)) rows.add(cardOut(r, c, u));
            }
            return page(rows, "like_time", r.str("min_time"));
        }
        throw new ApiError(1, "unsupported type=" + type);
    }

    /** user_id, access_token, card_id, flag (1 like, 0 unlike). */
    Object cardLike(Req r) throws ApiError {
        User u = r.user();
        String id = r.need("card_id"), flag = r.need("flag");
        if (!cards.containsKey(id)) throw new ApiError(1, "card does not exist");
        Map<String, Long> fans = likes.computeIfAbsent(id, k -> new LinkedHashMap<>());
        // Like times are kept distinct, so paging by like_time never skips a card.
        if (flag.equals("1")) fans.put(u.id, lastLike = Math.max(Store.now(), lastLike + 1));

        else if (flag.equals("0")) fans.remove(u.id);
        else throw new ApiError(1, "flag must be 0 or 1");
        return null;
    }

    /** user_id, access_token, card_id (the user's), album_id (the user's), action. data = {result}. */
    Object cardAddtoAlbum(Req r) throws ApiError {
        User u = r.user();
        Map<String, Object> c = cards.get(r.need("card_id"));
        if (c == null || !u.id.equals(c.get("uid"))) throw new ApiError(5, "not your card");
        String id = (String) ownAlbum(r, u).get("album_id");
        if (id.equals(c.get("album_id"))) return map("result", "0");
        c.put("album_id", id);
        c.put("create_time", String.valueOf(Store.now()));
        return map("result", "1");
    }

    /** user_id, access_token. data = {gems}: the unclaimed gems. */
    Object userReward(Req r) throws ApiError {
        return map("gems", String.valueOf(rewards.getOrDefault(r.user().id, 0)));
    }

    /** user_id, access_token. Adds the unclaimed gems to the user's gems. data = {gems}: the new total. */
    Object userRewardGemsGet(Req r) throws ApiError {
        User u = r.user();
        Integer add = rewards.remove(u.id);
        if (add == null || add <= 0) throw new ApiError(1, "no reward to claim");
        int gems = ((Number) u.profile.get("gems")).intValue() + add;
        u.profile.put("gems", gems);
        u.profile.put("rewards", 0);
        return map("gems", String.valueOf(gems));
    }

    /** user_id, access_token, uid. data = UserBrief. */
    Object userBrief(Req r) throws ApiError {
        r.user();
        User o = store.users.get(r.need("uid"));
        if (o == null) throw new ApiError(20003, "user does not exist");
        Map<String, Object> p = o.profile;
        return map("uid", o.id, "nickname", p.get("nickname"), "avatar", p.get("avatar"), "gender", String.valueOf(p.get("gender")),
                "is_vip", String.valueOf(p.get("is_vip")), "gem_num", String.valueOf(p.get("gems")),
                "photo_num", String.valueOf(o.photos.size()));
    }

    /** user_id, access_token. data = the uids the user has chatted with. */
    Object userChatStartList(Req r) throws ApiError {
        return new ArrayList<>(chats.getOrDefault(r.user().id, Set.of()));
    }
}
