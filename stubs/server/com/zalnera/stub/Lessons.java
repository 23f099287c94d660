/*
 * A course's lessons and sentences (CourseDetailActivity, LessonDownLoadActivity,
 * FollowReadActivity), the learner's recordings kept on the server, the teachers a user has
 * (SendToTeacherActivity) and the words bound to voice cards (CardToWordsActivity). The lesson
 * audio and the recordings are files under /files/audio/ (a short silent WAV each): a lesson's
 * "audio" is the link to its file.
 */
package com.zalnera.stub;

import com.zalnera.stub.StubServer.ApiError;
import com.zalnera.stub.StubServer.Req;

import static com.zalnera.stub.StubServer.map;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.*;

final class Lessons {
    private final Store store;
    /** lesson_id -> its sentences {sentence_id, lesson_id, lang, content, trans_cn, start, end, visible_words, one_words}. */
    private final Map<String, List<Map<String, Object>>> sentences = new HashMap<>();
    /** user_id -> sentence_id -> {sentence_id, recorded, file}. */
    private final Map<String, Map<String, Map<String, Object>>> records = new HashMap<>();
    /** user_id -> card_id -> the words bound to that card. */
    private final Map<String, Map<String, Set<String>>> cardWords = new HashMap<>();
    private int nextSentenceId = 2000;

    private Lessons(Store store) { this.store = store; }

    static void install(StubServer s, Store store) {
        Lessons l = new Lessons(store);
        l.seed();
        s.api("lesson_list", l::lessonList);
        s.api("sentence_list", l::sentenceList);
        s.api("sentence_grammar", l::sentenceGrammar);
        s.api("record_list", l::recordList);
        s.api("user_teacher_list", l::userTeacherList);
        s.api("word_card_bind", l::wordCardBind);
        s.test("record", l::testRecord);
        s.test("teacher", l::testTeacher);
        s.test("card_words", l::testCardWords);
        s.files("audio", name -> name.endsWith(".wav") ? silence(1) : null);
    }

    /** The sentences of the seeded lessons; a sentence that a demo grammar point names keeps its id. */
    private void seed() {
        for (List<Map<String, Object>> list : store.lessons.values()) {
            for (Map<String, Object> lesson : list) {
                lesson.put("audio", "lesson_" + lesson.get("lesson_id") + ".wav");
                lesson.put("duration", "00:00:30");
                lesson.put("size", String.valueOf(silence(1).length));
            }
        }
        String[][] texts = {
                {"Greetings", "Hello, I'm Tom.", "你好，我是汤姆。", "Nice to meet you.", "很高兴认识你。"},
                {"At the Café", "Could I have a coffee, please?", "请给我一杯咖啡好吗？", "Here you are.", "给你。"},
                {"Asking the Way", "How do I get to the station?", "去车站怎么走？", "Go straight on.", "一直往前走。"},
                {"あいさつ", "おはようございます。", "早上好。"},
                {"自己紹介", "はじめまして。", "初次见面。"},
        };
        for (String[] t : texts) {
            Map<String, Object> lesson = lessonByTitle(t[0]);
            if (lesson == null) continue;
            List<Map<String, Object>> list = new ArrayList<>();
            for (int i = 1; i + 1 < t.length; i += 2) {
                String id = grammarSentenceId(t[i]);
                int n = list.size();
                list.add(map("sentence_id", id != null ? id : String.valueOf(nextSentenceId++), "lesson_id", lesson.get("lesson_id"),
                        "lang", lesson.get("lang"), "content", t[i], "trans_cn", t[i + 1],
                        "start", String.format("00:00:%02d", n * 3), "end", String.format("00:00:%02d.5", n * 3 + 2),
                        "visible_words", "", "one_words", ""));
            }
            sentences.put((String) lesson.get("lesson_id"), list);
        }
    }

    private Map<String, Object> lessonByTitle(String title) {
        for (List<Map<String, Object>> list : store.lessons.values()) {
            for (Map<String, Object> l : list) if (title.equals(l.get("title"))) return l;
        }
        return null;
    }

    private String grammarSentenceId(String content) {
        for (Store.User u : store.users.values()) {
            for (Map<String, Object> g : u.grammars) if (content.equals(g.get("content"))) return (String) g.get("sentence_id");
        }
        return null;
    }

    private String lessonOf(String sentenceId) {
        for (List<Map<String, Object>> list : sentences.values()) {
            for (Map<String, Object> s : list) if (sentenceId.equals(s.get("sentence_id"))) return (String) s.get("lesson_id");
        }
        return null;
    }

    private String courseOfLesson(String lessonId) {
        for (Map.Entry<String, List<Map<String, Object>>> e : store.lessons.entrySet()) {
            for (Map<String, Object> l : e.getValue()) if (lessonId.equals(l.get("lesson_id"))) return e.getKey();
        }
        return null;
    }

    /** user_id, access_token, course_id, page (20 a page). data = the course's lessons, "audio" a link. */
    Object lessonList(Req r) throws ApiError {
        r.user();
        List<Map<String, Object>> all = store.lessons.get(r.need("course_id"));
        if (all == null) throw new ApiError(1, "no such course");
        int page = (int) Math.max(1, r.num("page", 1));
        List<Object> out = new ArrayList<>();
        for (int i = (page - 1) * 20; i < Math.min(all.size(), page * 20); i++) {
            Map<String, Object> l = new LinkedHashMap<>(all.get(i));
            l.put("audio", r.root + "files/audio/" + l.get("audio"));
            out.add(l);
        }
        return out;
    }

    /** lesson_id. data = the lesson's sentences in order. */
    Object sentenceList(Req r) throws ApiError {
        List<Map<String, Object>> list = sentences.get(r.need("lesson_id"));
        if (list == null) {
            if (courseOfLesson(r.str("lesson_id")) == null) throw new ApiError(1, "no such lesson");
            return List.of();
        }
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> s : list) out.add(new LinkedHashMap<>(s));
        return out;
    }

    /** user_id, access_token, lesson_id. data = sentence_id -> the user's grammar point on it, for the lesson's sentences. */
    Object sentenceGrammar(Req r) throws ApiError {
        Store.User u = r.user();
        String lesson = r.need("lesson_id");
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map<String, Object> g : u.grammars) {
            String id = (String) g.get("sentence_id");
            if (lesson.equals(lessonOf(id))) out.put(id, new LinkedHashMap<>(g));
        }
        return out;
    }

    /** user_id, access_token, course_id. data = the user's recordings of that course's sentences. */
    Object recordList(Req r) throws ApiError {
        Store.User u = r.user();
        String course = r.need("course_id");
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> rec : records.getOrDefault(u.id, Map.of()).values()) {
            String lesson = lessonOf((String) rec.get("sentence_id"));
            if (lesson != null && course.equals(courseOfLesson(lesson))) {
                Map<String, Object> copy = new LinkedHashMap<>(rec);
                copy.put("file", r.root + "files/audio/" + rec.get("file"));
                out.add(copy);
            }
        }
        return out;
    }

    /** user_id, access_token. data = the teachers the user has, with the days of service left (valid). */
    Object userTeacherList(Req r) throws ApiError {
        Store.User u = r.user();
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> t : store.teacherServices.getOrDefault(u.id, Map.of()).values()) {
            Map<String, Object> copy = new LinkedHashMap<>(t);
            copy.put("valid", String.valueOf(Store.daysLeft(t)));
            out.add(copy);
        }
        return out;
    }

    /** user_id, access_token, card_id, word: binds the word to the card. data = the card's words. */
    Object wordCardBind(Req r) throws ApiError {
        Store.User u = r.user();
        Set<String> words = cardWords.computeIfAbsent(u.id, k -> new HashMap<>())
                .computeIfAbsent(r.need("card_id"), k -> new TreeSet<>());
        words.add(r.need("word"));
        return new ArrayList<>(words);
    }

    /** Test route: user_id, sentence_id, recorded (seconds): a recording the user backed up. */
    Object testRecord(Req r) throws ApiError {
        String sid = r.need("sentence_id");
        if (lessonOf(sid) == null) throw new ApiError(1, "no such sentence");
        records.computeIfAbsent(r.need("user_id"), k -> new LinkedHashMap<>())
                .put(sid, map("sentence_id", sid, "recorded", r.need("recorded"), "file", "rec_" + sid + ".wav"));
        return sid;
    }

    /** Test route: user_id, tid, nickname, valid: a teacher the user has, for valid days from today. */
    Object testTeacher(Req r) throws ApiError {
        store.putTeacherService(r.need("user_id"), r.need("tid"), r.need("nickname"), "",
                java.time.LocalDate.now().plusDays(r.num("valid", 0)));
        return r.str("tid");
    }

    /** Test route: user_id, card_id. data = the words bound to the card. */
    Object testCardWords(Req r) throws ApiError {
        return new ArrayList<>(cardWords.getOrDefault(r.need("user_id"), Map.of()).getOrDefault(r.need("card_id"), Set.of()));
    }

    /** A mono 8 kHz 16-bit WAV of the given seconds of silence. */
    static byte[] silence(int seconds) {
        int data = 8000 * 2 * seconds;
        ByteBuffer b = ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + data).put("WAVE".getBytes());
        b.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000)
                .putShort((short) 2).putShort((short) 16);
        b.put("data".getBytes()).putInt(data);
        return b.array();
    }
}
