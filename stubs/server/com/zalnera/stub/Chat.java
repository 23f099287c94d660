/*
 * The chat's endpoints of the backend's replacement: contacts, chat blocks and reply state,
 * teachers (a seeded teacher with an XMPP account, and a list of 24), and the chat's media upload (/im/api/upload.php, multipart) with the
 * uploaded files served back under /im/files/. What is sent is kept here, in memory.
 */
package com.zalnera.stub;

import com.sun.net.httpserver.HttpExchange;
import com.zalnera.stub.StubServer.ApiError;
import com.zalnera.stub.StubServer.Req;
import com.zalnera.stub.Store.User;

import static com.zalnera.stub.StubServer.map;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.*;

import javax.imageio.ImageIO;

public final class Chat {
    /** The seeded teacher (user 10002) and the session its XMPP account uses as password. */
    public static final String TEACHER_ID = "10002";
    public static final String TEACHER_TOKEN = "teacher5e5510n000000000000000001";

    private final Store store;
    /** "blocker|blocked" pairs of closed chats. */
    public final Set<String> blocks = new HashSet<>();
    /** "from|to" pairs where from has written to to (user_chat_reply_set). */
    public final Set<String> replies = new HashSet<>();
    /** Feedback as sent (all fields). */
    /** Uploaded files by name, and the fields sent with each upload. */
    public final Map<String, byte[]> files = new LinkedHashMap<>();
    public final List<Map<String, String>> uploads = new ArrayList<>();
    private final List<User> teachers = new ArrayList<>();
    private int nextFile = 1;

    private Chat(Store store) {
        this.store = store;
        String[] jobs = {"英语外教", "日语外教", "口语教练"};
        for (int i = 0; i < 24; i++) {
            // The first is the Lily of the card albums (Cards, installed before), whose id the chat's tests use.
            User t = i == 0 ? store.users.get(TEACHER_ID) : store.newUser(null, null, "老师" + (i + 1));
            t.profile.putAll(map("is_teacher", 1, "job", jobs[i % 3], "profile", "教龄" + (3 + i % 5) + "年",
                    "service_tags", "口语,发音", "service_price", String.valueOf(298 + 100 * (i % 3)), "gender", i % 2 == 0 ? "F" : "M"));
            teachers.add(t);
        }
        store.tokens.put(TEACHER_TOKEN, teachers.get(0).id);
    }

    static Chat install(StubServer s, Store store) {
        Chat c;
        synchronized (store) {
            c = new Chat(store);
        }
        s.api("contacts_basic_info", c::contactsBasicInfo);
        s.api("user_chat_block_check", c::blockCheck);
        s.api("user_chat_block", c::block);
        s.api("user_chat_reply_set", c::replySet);
        s.api("user_chat_reply_check", c::replyCheck);
        s.api("user_chat_start_set", c::startSet);
        s.api("teacher_check", c::teacherCheck);
        s.api("teacher_list", c::teacherList);
        return c;
    }

    private User other(Req r, String field) throws ApiError {
        User u = store.users.get(r.need(field));
        if (u == null) throw new ApiError(20003, "user does not exist");
        return u;
    }

    /** user_id, access_token, uids (comma-separated). data = [{user_id, nickname, avatar}] of known ids. */
    Object contactsBasicInfo(Req r) throws ApiError {
        r.user();
        List<Object> out = new ArrayList<>();
        for (String id : r.need("uids").split(",")) {
            User u = store.users.get(id.trim());
            if (u != null) out.add(map("user_id", u.id, "nickname", u.profile.get("nickname"), "avatar", u.profile.get("avatar")));
        }
        return out;
    }

    /** uid. data = null while neither side closed the chat, else [{block_uid: the closed-off side}]. */
    Object blockCheck(Req r) throws ApiError {
        User me = r.user(), peer = other(r, "uid");
        if (blocks.contains(me.id + "|" + peer.id)) return List.of(map("block_uid", peer.id));
        if (blocks.contains(peer.id + "|" + me.id)) return List.of(map("block_uid", me.id));
        return null;
    }

    /** block_uid, flag (1 closes the chat with that user, 0 opens it again). */
    Object block(Req r) throws ApiError {
        User me = r.user(), peer = other(r, "block_uid");
        if (r.need("flag").equals("1")) blocks.add(me.id + "|" + peer.id);
        else { blocks.remove(me.id + "|" + peer.id); blocks.remove(peer.id + "|" + me.id); }
        return null;
    }

    /** uid: the user has written to uid. */
    Object replySet(Req r) throws ApiError {
        User me = r.user(), peer = other(r, "uid");
        replies.add(me.id + "|" + peer.id);
        return null;
    }

    /** uid. data = {s_count: 1 if the user wrote to uid, r_count: 1 if uid wrote back}. */
    Object replyCheck(Req r) throws ApiError {
        User me = r.user(), peer = other(r, "uid");
        return map("s_count", replies.contains(me.id + "|" + peer.id) ? "1" : "0",
                "r_count", replies.contains(peer.id + "|" + me.id) ? "1" : "0");
    }

    /** uid: a chat was started from an album. */
    Object startSet(Req r) throws ApiError {
        r.user();
        other(r, "uid");
        return null;
    }

    /**
     * uid. data = {is_teacher, and for a teacher: end_date, end_days, service_price}: end_days the
     * days left of the user's service of that teacher, -1 where there is none or it has run out.
     */
    Object teacherCheck(Req r) throws ApiError {
        User me = r.user(), peer = other(r, "uid");
        if (!teachers.contains(peer)) return map("is_teacher", "0");
        Map<String, Object> service = store.teacherService(me.id, peer.id);
        return map("is_teacher", "1", "end_date", service == null ? "" : service.get("end_date"),
                "end_days", String.valueOf(Store.daysLeft(service)), "service_price", peer.profile.get("service_price"));
    }

    /** page (from 1). data = up to 20 teachers of that page. */
    Object teacherList(Req r) throws ApiError {
        r.user();
        int page = (int) Math.max(1, r.num("page", 1));
        List<Object> out = new ArrayList<>();
        for (User t : teachers.subList(Math.min(teachers.size(), (page - 1) * 20), Math.min(teachers.size(), page * 20))) {
            out.add(map("user_id", t.id, "nickname", t.profile.get("nickname"), "tavatar", t.profile.get("avatar"),
                    "tavatar_large", t.profile.get("avatar"), "service_price", t.profile.get("service_price"),
                    "job", t.profile.get("job"), "profile", t.profile.get("profile"), "service_tags", t.profile.get("service_tags"),
                    "end_date", ""));
        }
        return out;
    }

    /**
     * POST multipart: user_id, access_token, optional duration, file. Keeps the file and answers
     * {code:0, data:{url, thumb, scale (height/width of an image), duration, mine}}.
     */
    void upload(HttpExchange ex, String rootUrl) throws IOException {
        Map<String, String> fields = new LinkedHashMap<>();
        byte[] file = null;
        String fileName = "", type = "";
        String contentType = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        byte[] body = ex.getRequestBody().readAllBytes();
        int b = contentType.indexOf("boundary=");
        if (b >= 0) {
            byte[] boundary = ("--" + contentType.substring(b + 9).replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1);
            for (int start = indexOf(body, boundary, 0); start >= 0; ) {
                int next = indexOf(body, boundary, start + boundary.length);
                if (next < 0) break;
                int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
                String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
                byte[] value = Arrays.copyOfRange(body, headEnd + 4, next - 2);
                String name = attr(head, "name"), fn = attr(head, "filename");
                if (fn != null) {
                    file = value;
                    fileName = fn;
                    int t = head.toLowerCase(Locale.ROOT).indexOf("content-type:");
                    type = t < 0 ? "" : head.substring(t + 13).trim();
                } else if (name != null) {
                    fields.put(name, new String(value, StandardCharsets.UTF_8));
                }
                start = next;
            }
        }
        Map<String, Object> out;
        synchronized (store) {
            try {
                store.session(fields.get("user_id"), fields.get("access_token"));
                if (file == null || file.length == 0) throw new ApiError(1, "missing file");
                String ext = fileName.contains(".") ? fileName.substring(fileName.lastIndexOf('.')) : "";
                String stored = "f" + (nextFile++) + ext;
                files.put(stored, file);
                uploads.add(fields);
                String url = rootUrl + "im/files/" + stored, scale = "";
                java.awt.image.BufferedImage image = ImageIO.read(new ByteArrayInputStream(file));
                if (image != null) scale = String.valueOf((double) image.getHeight() / image.getWidth());
                out = map("code", 0, "msg", "ok", "data", map("url", url, "thumb", image == null ? "" : url, "scale", scale,
                        "duration", fields.getOrDefault("duration", ""), "mine", type));
            } catch (ApiError e) {
                out = map("code", e.code, "msg", e.getMessage());
            }
        }
        send(ex, 200, "application/json; charset=utf-8", StubServer.GSON.toJson(out).getBytes(StandardCharsets.UTF_8));
    }

    /** GET /im/files/NAME: an uploaded file. */
    void file(HttpExchange ex) throws IOException {
        byte[] f;
        synchronized (store) {
            f = files.get(ex.getRequestURI().getPath().substring("/im/files/".length()));
        }
        if (f == null) send(ex, 404, "text/plain", new byte[0]);
        else send(ex, 200, "application/octet-stream", f);
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) ex.getResponseBody().write(bytes);
        ex.close();
    }

    private static String attr(String head, String name) {
        int i = head.indexOf(name + "=\"");
        return i < 0 ? null : head.substring(i + name.length() + 2, head.indexOf('"', i + name.length() + 2));
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }
}
