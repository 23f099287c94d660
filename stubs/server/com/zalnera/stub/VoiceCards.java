/*
 * The voice cards' own endpoints, over the cards and albums of Store.cards (Cards): making a card
 * (card_seed, card_upload), posting a draft (card_post) and reviewing it (card_review), one card
 * (card_detail), the voice wall (card_list types 0 to 4, card_theme) and a card's translations
 * (card_translation_list, _edit, _delete). Also a plain stand-in of Baidu AI's token service
 * (/oauth/2.0/token), which the card screen asks for a speech-recognition token.
 */
package com.zalnera.stub;

import com.zalnera.stub.StubServer.ApiError;
import com.zalnera.stub.StubServer.Req;
import com.zalnera.stub.Store.User;

import static com.zalnera.stub.StubServer.map;

import java.util.*;

final class VoiceCards {
    /** Seconds a user without VIP waits between two posted cards (card_post answers 20030). */
    static final long POST_INTERVAL = 24 * 3600;
    /** Words a translation may not hold (card_translation_edit answers 20011). */
    static final List<String> SENSITIVE = List.of("笨蛋", "傻瓜");

    /** card_id -> translations {tr_id, uid, content, edit_time}, one per user, oldest first. */
    final Map<String, List<Map<String, Object>>> translations = new HashMap<>();
    /** The cards card_seed hands out: {card_id, content, source, level (2 life, 3 age, 4 others)}. */
    final List<Map<String, Object>> seeds = new ArrayList<>();
    /** The wall's themes {theme_id, theme_name}, by id. */
    final List<Map<String, Object>> themes = new ArrayList<>();
    /** uid -> when the user last posted a card. */
    final Map<String, Long> lastPost = new HashMap<>();
    private final Store store;
    private final Cards cards;
    private int nextTrId = 1, nextSeed;

    private VoiceCards(Store store) {
        this.store = store;
        this.cards = store.cards;
        seed("2", "Life is what happens when you're busy making other plans.", "John Lennon");
        seed("2", "Every day is a new beginning.", "Proverb");
        seed("3", "The past is a foreign country; they do things differently there.", "L. P. Hartley");
        seed("4", "I think, therefore I am.", "René Descartes");
        seed("4", "Practice makes perfect.", "Proverb");
        themes.add(map("theme_id", "1", "theme_name", "日常口语"));
        themes.add(map("theme_id", "2", "theme_name", "旅行英语"));
        themes.add(map("theme_id", "3", "theme_name", "职场英语"));
        for (Map<String, Object> c : cards.cards.values()) c.put("rtime", c.get("post_time"));
    }

    static void install(StubServer s, Store store) {
        VoiceCards v = new VoiceCards(store);
        s.api("card_seed", v::cardSeed);
        s.api("card_upload", v::cardUpload);
        s.api("card_detail", v::cardDetail);
        s.api("card_post", v::cardPost);
        s.api("card_review", v::cardReview);
        s.api("card_theme", v::cardTheme);
        s.api("card_list", v::cardList);
        s.api("card_translation_list", v::translationList);
        s.api("card_translation_edit", v::translationEdit);
        s.api("card_translation_delete", v::translationDelete);
        s.oauth("2.0/token", v::baiduToken);
    }

    private void seed(String level, String content, String source) {
        seeds.add(map("card_id", "s" + (seeds.size() + 1), "content", content, "source", source, "level", level));
    }

    private Map<String, Object> card(Req r) throws ApiError {
        Map<String, Object> c = cards.cards.get(r.need("card_id"));
        if (c == null) throw new ApiError(11, "card does not exist");
        return c;
    }

    private Map<String, Object> ownCard(Req r, User u) throws ApiError {
        Map<String, Object> c = card(r);
        if (!u.id.equals(c.get("uid"))) throw new ApiError(5, "not your card");
        return c;
    }

    private static void addTo(User u, String field, int n) {
        u.profile.put(field, Math.max(0, ((Number) u.profile.getOrDefault(field, 0)).intValue() + n));
    }

    /** A waveform the wall can draw: 40 bars of the mean deviation of the file's bytes. */
    private static String waveform(byte[] audio, double seconds) {
        List<Double> left = new ArrayList<>();
        int step = Math.max(1, audio.length / 40);
        for (int i = 0; i + step <= audio.length && left.size() < 40; i += step) {
            double sum = 0;
            for (int j = i; j < i + step; j++) sum += Math.abs((audio[j] & 0xff) - 128);
            left.add(sum / step / 128);
        }
        return StubServer.GSON.toJson(map("left", left, "duration", seconds));
    }

    // ---- making a card

    /** user_id, access_token, level (0 or 1 any, 2 life, 3 age, 4 others). data = VoiceCard, the next seed of that level. */
    Object cardSeed(Req r) throws ApiError {
        r.user();
        String level = r.str("level", "0");
        List<Map<String, Object>> fit = new ArrayList<>();
        for (Map<String, Object> s : seeds) if (level.equals("0") || level.equals("1") || level.equals(s.get("level"))) fit.add(s);
        if (fit.isEmpty()) throw new ApiError(1, "no card of level " + level);
        return new LinkedHashMap<>(fit.get(nextSeed++ % fit.size()));
    }

    /**
     * Multipart: user_id, access_token, content, source, duration and file (the MP3), origin_id,
     * card_id (the user's own card, edited). A new card needs its text and recording and becomes a
     * draft outside any album: data = {card_id, content, source}. An edit answers no card_id.
     */
    Object cardUpload(Req r) throws ApiError {
        User u = r.user();
        String content = r.need("content").trim(), source = r.str("source", "");
        Map<String, Object> c;
        if (!r.str("card_id", "").isEmpty()) {
            c = ownCard(r, u);
        } else {
            if (!r.files.containsKey("file")) throw new ApiError(1, "missing file");
            String id = cards.addCard(u, "", content, source, "", Store.now());
            c = cards.cards.get(id);
            c.put("status", "draft");
            c.put("origin_id", r.str("origin_id", ""));
            addTo(u, "drafts", 1);
            addTo(u, "card_count", 1);
        }
        c.put("content", content);
        c.put("source", source);
        c.put("edit_time", String.valueOf(Store.now()));
        if (r.files.containsKey("file")) {
            double seconds = Math.max(1, r.num("duration", 1));
            c.put("audio", "files/" + store.putFile(r.files.get("file")));
            c.put("duration", String.valueOf(seconds));
            c.put("waveform", waveform(r.files.get("file").data, seconds));
        }
        return r.str("card_id", "").isEmpty() ? map("card_id", c.get("card_id"), "content", content, "source", source) : map();
    }

    /** user_id, access_token, card_id. data = UserVoiceCard; 11 when the card is gone. */
    Object cardDetail(Req r) throws ApiError {
        User u = r.user();
        return cards.cardOut(r, card(r), u);
    }

    /**
     * user_id, access_token, card_id (the user's draft, in an album). It waits for review. Without
     * VIP a user posts one card a day: 20030 with data {wait: seconds left}.
     */
    Object cardPost(Req r) throws ApiError {
        User u = r.user();
        Map<String, Object> c = ownCard(r, u);
        if (!"draft".equals(c.get("status"))) throw new ApiError(1, "not a draft");
        if (String.valueOf(c.get("album_id")).isEmpty()) throw new ApiError(1, "choose an album first");
        long now = Store.now(), last = lastPost.getOrDefault(u.id, 0L);
        if (((Number) u.profile.get("is_vip")).intValue() == 0 && now - last < POST_INTERVAL) {
            StubServer.Raw out = new StubServer.Raw();
            out.putAll(map("code", 20030, "msg", "wait", "data", map("wait", POST_INTERVAL - (now - last))));
            return out;
        }
        lastPost.put(u.id, now);
        c.put("status", "waiting");
        c.put("post_time", String.valueOf(now));
        c.put("rtime", String.valueOf(now));
        addTo(u, "drafts", -1);
        return null;
    }

    /** user_id, access_token (a reviewer), card_id, action: 1 pass, 2 pass as hot, 3 back to draft, 4 delete. */
    Object cardReview(Req r) throws ApiError {
        User u = r.user();
        if (((Number) u.profile.getOrDefault("is_reviewer", 0)).intValue() == 0) throw new ApiError(5, "not a reviewer");
        Map<String, Object> c = card(r);
        switch (r.need("action")) {
            case "1": c.put("status", "published"); break;
            case "2": c.put("status", "published"); c.put("is_hot", "1"); break;
            case "3": c.put("status", "draft"); break;
            case "4": cards.cards.remove(c.get("card_id")); break;
            default: throw new ApiError(1, "unknown action");
        }
        return null;
    }

    // ---- the wall

    /** user_id, access_token, last_id. data = the themes after last_id ("0": from the first), 10 at most. */
    Object cardTheme(Req r) throws ApiError {
        r.user();
        long after = r.num("last_id", 0);
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> t : themes) {
            if (Long.parseLong((String) t.get("theme_id")) > after && out.size() < 10) out.add(t);
        }
        return out;
    }

    /**
     * user_id, access_token, type, min_time ("0": the first page), rtime. Type 0: the posted cards;
     * 1: the hot ones; 2: the user's own posted or waiting cards; 3: the cards waiting for review
     * (reviewers); 4: the user's drafts, by edit_time. Others by post_time; newest first, 20 a page.
     * Types 5 and 6 are the albums' (Cards).
     */
    Object cardList(Req r) throws ApiError {
        User u = r.user();
        String type = r.need("type");
        if (!List.of("0", "1", "2", "3", "4").contains(type)) return cards.cardList(r);
        if (type.equals("3") && ((Number) u.profile.getOrDefault("is_reviewer", 0)).intValue() == 0) {
            throw new ApiError(5, "not a reviewer");
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> c : cards.cards.values()) {
            String status = String.valueOf(c.get("status"));
            boolean mine = u.id.equals(c.get("uid"));
            boolean in = type.equals("0") ? status.equals("published")
                    : type.equals("1") ? status.equals("published") && ("1".equals(c.get("is_hot")) || cards.likes.containsKey(c.get("card_id")))
                    : type.equals("2") ? mine && !status.equals("draft")
                    : type.equals("3") ? status.equals("waiting")
                    : mine && status.equals("draft");
            if (in) {
                Map<String, Object> m = cards.cardOut(r, c, u);
                List<Map<String, Object>> tr = translations.getOrDefault(c.get("card_id"), List.of());
                m.put("trans_count", String.valueOf(tr.size()));
                rows.add(m);
            }
        }
        String min = r.str("min_time", "0").equals("0") ? "" : r.str("min_time");
        return Cards.page(rows, type.equals("4") ? "edit_time" : "post_time", min);
    }

    // ---- translations

    private Map<String, Object> transOut(Map<String, Object> t, Map<String, Object> card) {
        Map<String, Object> m = new LinkedHashMap<>(t);
        User author = store.users.get((String) t.get("uid"));
        Map<String, Object> p = author == null ? Map.of() : author.profile;
        m.put("nickname", p.getOrDefault("nickname", ""));
        m.put("avatar", p.getOrDefault("avatar", ""));
        m.put("gender", String.valueOf(p.getOrDefault("gender", "")));
        m.put("is_vip", String.valueOf(p.getOrDefault("is_vip", 0)));
        m.put("isowner", t.get("uid").equals(card.get("uid")) ? "1" : "0");
        return m;
    }

    /**
     * user_id, access_token, card_id, page (from 1, 20 a page). data = CardTrans list; info =
     * {done_it (1 once the user translated the card, or wrote it), total}. Until done_it the list
     * is empty.
     */
    Object translationList(Req r) throws ApiError {
        User u = r.user();
        Map<String, Object> c = card(r);
        List<Map<String, Object>> all = translations.getOrDefault(c.get("card_id"), List.of());
        boolean done = u.id.equals(c.get("uid"));
        for (Map<String, Object> t : all) done |= u.id.equals(t.get("uid"));
        List<Object> out = new ArrayList<>();
        long page = Math.max(1, r.num("page", 1));
        for (int i = (int) (page - 1) * 20; done && i < all.size() && out.size() < 20; i++) out.add(transOut(all.get(i), c));
        return new StubServer.WithInfo(out, map("done_it", done ? "1" : "0", "total", String.valueOf(all.size())));
    }

    /** user_id, access_token, card_id, content, v2. The user's translation, new or replaced. data = the CardTrans. */
    Object translationEdit(Req r) throws ApiError {
        User u = r.user();
        Map<String, Object> c = card(r);
        String content = r.need("content");
        for (String w : SENSITIVE) if (content.contains(w)) throw new ApiError(20011, "sensitive words");
        List<Map<String, Object>> all = translations.computeIfAbsent((String) c.get("card_id"), k -> new ArrayList<>());
        Map<String, Object> t = null;
        for (Map<String, Object> x : all) if (u.id.equals(x.get("uid"))) t = x;
        if (t == null) {
            t = map("tr_id", String.valueOf(nextTrId++), "uid", u.id);
            all.add(t);
        }
        t.put("content", content);
        t.put("edit_time", String.valueOf(Store.now()));
        c.put("trans_count", String.valueOf(all.size()));
        return transOut(t, c);
    }

    /** user_id, access_token, card_id. Deletes the user's translation of the card. */
    Object translationDelete(Req r) throws ApiError {
        User u = r.user();
        Map<String, Object> c = card(r);
        List<Map<String, Object>> all = translations.getOrDefault(c.get("card_id"), new ArrayList<>());
        if (!all.removeIf(t -> u.id.equals(t.get("uid")))) throw new ApiError(1, "no translation of yours");
        c.put("trans_count", String.valueOf(all.size()));
        return null;
    }

    // ---- Baidu AI

    /** grant_type=client_credentials, client_id, client_secret. {access_token, expires_in} (30 days). */
    Object baiduToken(Req r) throws ApiError {
        if (!"client_credentials".equals(r.str("grant_type"))) throw new ApiError(1, "unsupported_grant_type");
        if (r.str("client_id", "").isEmpty() || r.str("client_secret", "").isEmpty()) throw new ApiError(2, "invalid_client");
        StubServer.Raw out = new StubServer.Raw();
        out.putAll(map("access_token", "24." + store.randomHex(16), "expires_in", 2592000));
        return out;
    }
}
