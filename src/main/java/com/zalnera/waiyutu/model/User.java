/*
 * Holds the signed-in user's profile in one process-wide object that screens reach through
 * getCurrentUser. fillWithMap copies a server user map into it and uses text and number to convert
 * Gson's Double values. restartSession fetches that map again from user_session with the stored
 * user_id and access_token, then refills the object and broadcasts. logout puts the profile fields
 * back to their starting values, and logined checks only whether user_id is non-empty.
 */
package com.zalnera.waiyutu.model;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.zalnera.waiyutu.utils.CallbackWrapper;
import com.zalnera.waiyutu.utils.RequestCallback;

import java.util.Map;

import cn.zalnera.ApiUrls;
import cn.zalnera.JSONCommonResult;
import cn.zalnera.JSONResult;
import cn.zalnera.OKHttpClientFactory;
import okhttp3.FormBody;
import okhttp3.Request;

/**
 * The signed-in user: one instance for the process, filled from the server's user map.
 */
public class User {
    /**
     * Created once when the class loads; every getCurrentUser call returns this same object, so a
     * setter changes what all screens see.
     */
    private static final User currentUser = new User();

    private String user_id;
    private String access_token;
    private String nickname;
    private String fullname;
    private String gender;
    private String avatar;
    private String score;
    private String expires_in;
    private int level;
    private int msg_count;
    private int noti_count;
    private int gm;
    private int is_vip;
    private int gems;

    public static User getCurrentUser() {
        return currentUser;
    }

    /**
     * A null user_id and an empty user_id both mean signed out; no other field is checked.
     */
    public boolean logined() {
        return user_id != null && !user_id.isEmpty();
    }

    public void logout() {
        // Strings go back to null and counters to 0, except push_like and push_chat, which return
        // to their starting value of 1.
        user_id = access_token = nickname = fullname = gender = avatar = score = expires_in = null;
        level = msg_count = noti_count = gm = is_vip = gems = 0;
        card_count = gp_count = bind_phone = rewards = cardlikes = drafts = is_reviewer = 0;
        push_like = push_chat = 1;
        mq = null;
        block_end = null;
    }

    /** Copies the fields the map holds; Gson gives numbers as Double. */
    public void fillWithMap(Map<String, Object> map) {
        // Text fields change only when their key is present, and a key that is present with a null
        // value clears the field.
        if (map.containsKey("user_id")) user_id = text(map.get("user_id"));
        if (map.containsKey("access_token")) access_token = text(map.get("access_token"));
        if (map.containsKey("nickname")) nickname = text(map.get("nickname"));
        if (map.containsKey("fullname")) fullname = text(map.get("fullname"));
        if (map.containsKey("gender")) gender = text(map.get("gender"));
        if (map.containsKey("avatar")) avatar = text(map.get("avatar"));
        if (map.containsKey("score")) score = text(map.get("score"));
        if (map.containsKey("expires_in")) expires_in = text(map.get("expires_in"));
        // number keeps the old value when a key is missing, null or not a whole number, so a
        // partial map that holds only msg_count updates that field alone.
        level = number(map.get("level"), level);
        msg_count = number(map.get("msg_count"), msg_count);
        noti_count = number(map.get("noti_count"), noti_count);
        gm = number(map.get("gm"), gm);
        is_vip = number(map.get("is_vip"), is_vip);
        gems = number(map.get("gems"), gems);
        card_count = number(map.get("card_count"), card_count);
        gp_count = number(map.get("gp_count"), gp_count);
        bind_phone = number(map.get("bind_phone"), bind_phone);
        push_like = number(map.get("push_like"), push_like);
        push_chat = number(map.get("push_chat"), push_chat);
        rewards = number(map.get("rewards"), rewards);
        cardlikes = number(map.get("cardlikes"), cardlikes);
        drafts = number(map.get("drafts"), drafts);
        is_reviewer = number(map.get("is_reviewer"), is_reviewer);
        if (map.containsKey("block_end")) block_end = text(map.get("block_end"));
        // mq is read only when it arrived as a nested map: it is turned back into a JSON tree and
        // parsed as Amqp. Any other value leaves the old mq in place.
        if (map.get("mq") instanceof Map) mq = new com.google.gson.Gson().fromJson(new com.google.gson.Gson().toJsonTree(map.get("mq")), Amqp.class);
    }

    private static String text(Object value) {
        // A whole Double is printed without its decimal part, so an id parsed as 12345.0 becomes
        // "12345", while 3.5 stays "3.5".
        if (value instanceof Double && (Double) value == Math.rint((Double) value)) {
            return String.valueOf(((Double) value).longValue());
        }
        return value == null ? null : value.toString();
    }

    /**
     * Numbers are truncated (3.9 gives 3). A string counts only if it is an optional minus sign
     * and digits: "12" gives 12, but "1.0" keeps the old value. A digit string beyond int range
     * makes parseInt throw NumberFormatException.
     */
    private static int number(Object value, int old) {
        if (value instanceof Number) return ((Number) value).intValue();
        if (value instanceof String && ((String) value).matches("-?\\d+")) return Integer.parseInt((String) value);
        return old;
    }

    /**
     * Starts the form that every authenticated call posts, with user_id and access_token as its
     * first two fields.
     */
    public FormBody.Builder getFormBodyBuilder() {
        return new FormBody.Builder().add("user_id", user_id).add("access_token", access_token);
    }

    /** Reloads the user from user_session and announces USER_RESTART_SESSION when it succeeds. */
    public void restartSession(final Context context) {
        // Signed-out users skip the request, so the form carries a stored, non-empty user_id.
        if (!logined()) return;
        Request request = new Request.Builder().url(ApiUrls.apiUrl("user_session"))
                .post(getFormBodyBuilder().build()).build();
        OKHttpClientFactory.getAsyncHttpClient().newCall(request).enqueue(new CallbackWrapper<>(new RequestCallback<String>() {
            @Override
            public void onReqSuccess(String result) {
                JSONResult<Object> res = JSONCommonResult.fromJsonString(result);
                // Only code 0 with a map as data refills the user and sends USER_RESTART_SESSION.
                // Any other answer, and a failed request below, leaves the user as it was and
                // sends nothing.
                if (res != null && res.code == 0 && res.data instanceof Map) {
                    fillWithMap((Map<String, Object>) res.data);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.zalnera.waiyutu.USER_RESTART_SESSION"));
                }
            }

            @Override
            public void onReqFailed(String errorMsg) {
            }
        }));
    }

    public String getUser_id() { return user_id; }
    public void setUser_id(String user_id) { this.user_id = user_id; }
    public String getAccess_token() { return access_token; }
    public void setAccess_token(String access_token) { this.access_token = access_token; }
    public String getNickname() { return nickname; }
    public void setNickname(String nickname) { this.nickname = nickname; }
    public String getFullname() { return fullname; }
    public void setFullname(String fullname) { this.fullname = fullname; }
    public String getGender() { return gender; }
    public void setGender(String gender) { this.gender = gender; }
    public String getAvatar() { return avatar; }
    public void setAvatar(String avatar) { this.avatar = avatar; }
    public String getScore() { return score; }
    public void setScore(String score) { this.score = score; }
    public String getExpires_in() { return expires_in; }
    public void setExpires_in(String expires_in) { this.expires_in = expires_in; }
    public int getLevel() { return level; }
    public void setLevel(int level) { this.level = level; }
    public int getMsg_count() { return msg_count; }
    public void setMsg_count(int msg_count) { this.msg_count = msg_count; }
    public int getNoti_count() { return noti_count; }
    public void setNoti_count(int noti_count) { this.noti_count = noti_count; }
    public int getGm() { return gm; }
    public void setGm(int gm) { this.gm = gm; }
    public int getIs_vip() { return is_vip; }
    public void setIs_vip(int is_vip) { this.is_vip = is_vip; }
    public int getGems() { return gems; }
    public void setGems(int gems) { this.gems = gems; }
    /** Voice cards the user has made (profile field card_count). */
    private int card_count;

    public int getCard_count() { return card_count; }
    public void setCard_count(int card_count) { this.card_count = card_count; }

    /** The name of the user's own database, as MainActivity opens it: "user_<id>.db". */
    public String getDbName() { return "user_" + user_id + ".db"; }
    /** Grammar points in the user's favorites (profile field gp_count). */
    private int gp_count;

    public int getGp_count() { return gp_count; }
    public void setGp_count(int gp_count) { this.gp_count = gp_count; }

    // Account and settings fields of the profile map (ints, as the server sends them).
    private int bind_phone;
    /**
     * Push settings start at 1, and logout restores that value; fillWithMap keeps them when the
     * map lacks their keys.
     */
    private int push_like = 1;
    private int push_chat = 1;
    private int rewards;
    private int cardlikes;

    public int getBind_phone() { return bind_phone; }
    public void setBind_phone(int bind_phone) { this.bind_phone = bind_phone; }
    public int getPush_like() { return push_like; }
    public void setPush_like(int push_like) { this.push_like = push_like; }
    public int getPush_chat() { return push_chat; }
    public void setPush_chat(int push_chat) { this.push_chat = push_chat; }
    public int getRewards() { return rewards; }
    public void setRewards(int rewards) { this.rewards = rewards; }
    public int getCardlikes() { return cardlikes; }
    public void setCardlikes(int cardlikes) { this.cardlikes = cardlikes; }

    /** The purchase under way (1 VIP, 2 gems, 3 course, 4 VIP course, 5 teacher; 0 none), read by WXPayEntryActivity. */
    private int user_action;

    /**
     * Neither fillWithMap nor logout touches user_action, so it changes only through
     * setUser_action.
     */
    public int getUser_action() { return user_action; }
    public void setUser_action(int user_action) { this.user_action = user_action; }
    /** Unpublished voice cards, and whether the user reviews the wall's waiting cards (profile fields). */
    private int drafts;
    private int is_reviewer;

    public int getDrafts() { return drafts; }
    public void setDrafts(int drafts) { this.drafts = drafts; }
    public int getIs_reviewer() { return is_reviewer; }
    public void setIs_reviewer(int is_reviewer) { this.is_reviewer = is_reviewer; }

    /** The message broker the user's notifications come from (user_session's "mq"). */
    private Amqp mq;

    /**
     * Null until a map with a nested mq object has been filled in, and null again after logout.
     */
    public Amqp getMq() { return mq; }

    /** The last day (yyyy-MM-dd) of a ban on private chat; empty when there is none. */
    private String block_end;

    /**
     * Null before any map holding block_end has been filled in, and null again after logout.
     */
    public String getBlock_end() { return block_end; }
}
