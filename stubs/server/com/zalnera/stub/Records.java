/*
 * Endpoints of achievements and recordings: poster covers (PosterActivity) and the pictures
 * under /files/posters/; the carrot union (CarrotUnionActivity, RecordCarrotUnionActivity): each
 * user's application with its recordings, the texts to read, the languages taken. Its data live
 * here, under the Store's lock like every endpoint's.
 */
package com.zalnera.stub;

import com.zalnera.stub.StubServer.ApiError;
import com.zalnera.stub.StubServer.Req;

import static com.zalnera.stub.StubServer.map;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.*;

import javax.imageio.ImageIO;

final class Records {
    /** Poster covers: pid -> {colour of the picture, colour of its bottom-right corner} (RGB). */
    final Map<String, int[]> covers = new LinkedHashMap<>(Map.of("1", new int[]{0x3366CC, 0xE91E63}));
    /** user_id -> the application {union_id, uid, realname, ..., union_status, attach_items}. */
    final Map<String, Map<String, Object>> unions = new LinkedHashMap<>();
    /** Texts to read aloud: {rid, lang, content}. */
    final List<Map<String, Object>> texts = new ArrayList<>(List.of(
            map("rid", "1", "lang", "1", "content", "The early bird catches the worm, but the second mouse gets the cheese."),
            map("rid", "2", "lang", "2", "content", "今日はいい天気ですね。散歩に行きましょう。")));
    private final StubServer server;
    private final Store store;
    private int nextUnionId = 1, nextAttachId = 1;

    private Records(StubServer server, Store store) {
        this.server = server;
        this.store = store;
        covers.put("2", new int[]{0xFFF4EC, 0x5CBC7D});
    }

    static void install(StubServer s, Store store) {
        Records r = new Records(s, store);
        s.api("poster_cover_list", r::posterCoverList);
        s.api("union_info", r::unionInfo);
        s.api("union_languages", r::unionLanguages);
        s.api("union_read", r::unionRead);
        s.api("union_edit", r::unionEdit);
        s.api("union_attach_upload", r::unionAttachUpload);
        s.files("posters", r::posterFile);
    }

    /** user_id, access_token, type. data = [{pid, cover (URL of the picture)}]. */
    Object posterCoverList(Req r) throws ApiError {
        r.user();
        List<Object> out = new ArrayList<>();
        for (String pid : covers.keySet()) out.add(map("pid", pid, "cover", server.rootUrl() + "files/posters/" + pid + ".png"));
        return out;
    }

    /** "PID.png": a 120x160 picture in the cover's colour whose bottom-right 20x20 has the corner colour. */
    byte[] posterFile(String name) {
        int[] c = covers.get(name.replace(".png", ""));
        if (c == null) return null;
        BufferedImage img = new BufferedImage(120, 160, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 120; x++) for (int y = 0; y < 160; y++) img.setRGB(x, y, x >= 100 && y >= 140 ? c[1] : c[0]);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    /** user_id, access_token. data = the user's application (a copy), none when there is none. */
    Object unionInfo(Req r) throws ApiError {
        Map<String, Object> u = unions.get(r.user().id);
        if (u == null) return null;
        Map<String, Object> out = new LinkedHashMap<>(u);
        List<Object> items = new ArrayList<>();
        for (Object a : (List<?>) u.get("attach_items")) items.add(new LinkedHashMap<>((Map<?, ?>) a));
        out.put("attach_items", items);
        return out;
    }

    /** user_id, access_token. data = the app's languages [{lang_id, name, align}]. */
    Object unionLanguages(Req r) throws ApiError {
        r.user();
        List<Object> out = new ArrayList<>();
        for (Object l : (List<?>) store.config.get("languages")) {
            Map<String, Object> m = new LinkedHashMap<>((Map<String, Object>) l);
            m.putIfAbsent("align", "left");
            out.add(m);
        }
        return out;
    }

    /** user_id, access_token, lang, rid (may be empty). data = that text, else the first of lang. */
    Object unionRead(Req r) throws ApiError {
        r.user();
        String lang = r.need("lang"), rid = r.str("rid", "");
        Map<String, Object> first = null;
        for (Map<String, Object> t : texts) {
            if (!lang.equals(t.get("lang"))) continue;
            if (rid.equals(t.get("rid"))) return new LinkedHashMap<>(t);
            if (first == null) first = t;
        }
        if (first == null) throw new ApiError(1, "no text for lang " + lang);
        return new LinkedHashMap<>(first);
    }

    /**
     * user_id, access_token, realname, idcard_no, cellphone, wechat_id, deposit_bank, bank_account,
     * att_ids (the recordings kept, comma separated). Creates or changes the application, which
     * then waits for review (union_status "0"). data = {union_id}.
     */
    Object unionEdit(Req r) throws ApiError {
        Store.User user = r.user();
        String realname = r.need("realname"), cellphone = r.need("cellphone");
        String now = String.valueOf(Store.now());
        Map<String, Object> u = unions.get(user.id);
        if (u == null) {
            u = map("union_id", String.valueOf(nextUnionId++), "uid", user.id, "create_time", now,
                    "check_uid", "", "check_time", "", "attach_items", new ArrayList<>());
            unions.put(user.id, u);
        }
        u.putAll(map("realname", realname, "idcard_no", r.str("idcard_no", ""), "cellphone", cellphone,
                "wechat_id", r.str("wechat_id", ""), "deposit_bank", r.str("deposit_bank", ""),
                "bank_account", r.str("bank_account", ""), "union_status", "0", "update_time", now));
        List<String> kept = Arrays.asList(r.str("att_ids", "").split(","));
        ((List<?>) u.get("attach_items")).removeIf(a -> !kept.contains(((Map<?, ?>) a).get("att_id")));
        return map("union_id", u.get("union_id"));
    }

    /** Multipart: user_id, access_token, union_id, lang_id, rid, duration, file. data = the recording. */
    Object unionAttachUpload(Req r) throws ApiError {
        Map<String, Object> u = unions.get(r.user().id);
        if (u == null || !u.get("union_id").equals(r.str("union_id"))) throw new ApiError(1, "no such union_id");
        StubServer.Upload file = r.files.get("file");
        if (file == null) throw new ApiError(1, "missing file");
        String lang = r.need("lang_id"), name = "";
        for (Object l : (List<?>) store.config.get("languages")) {
            if (lang.equals(((Map<?, ?>) l).get("lang_id"))) name = String.valueOf(((Map<?, ?>) l).get("name"));
        }
        Map<String, Object> a = map("att_id", String.valueOf(nextAttachId++), "rid", r.str("rid", ""), "align", "left",
                "lang_id", lang, "lang_name", name, "att_thumb", "", "attach", r.root + "files/" + store.putFile(file),
                "duration", (int) r.num("duration", 0));
        ((List<Object>) u.get("attach_items")).add(a);
        return new LinkedHashMap<>(a);
    }
}
