/*
 * Keeps chat contacts in a local SQLite table plus a static in-memory copy of its rows, and
 * announces changes to the app through local broadcasts. Methods that touch storage first call
 * initSQLiteManager, which on first use creates the table helper and loads every row into
 * allcontactList; each later change is written to the table and patched into the matching cached
 * map. Message events enter through editContact, which for an unknown user first fetches nickname
 * and avatar from the contacts_basic_info endpoint and only then inserts the row. Receivers get
 * UPDATE_CONTACT after list changes and CONTACT_UNREAD with an unread_count extra.
 */
package com.zalnera.waiyutu.model;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import cn.zalnera.ApiUrls;
import cn.zalnera.AppConfig2;
import cn.zalnera.AppUtils;
import cn.zalnera.JSONResult;
import cn.zalnera.OKHttpClientFactory;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zalnera.waiyutu.activity.LastTimeComparator;
import com.zalnera.waiyutu.utils.CallbackWrapper;
import com.zalnera.waiyutu.utils.RequestCallback;
import com.zalnera.waiyutu.utils.StudyDatabaseHelper;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.RequestBody;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ContactManager {
    /**
     * Static copy of the contact table, one map per row keyed by column name such as user_id,
     * unread_count, last_text and last_time; initData replaces it and each write method patches it
     * next to the table.
     */
    private static List<Map<String, Object>> allcontactList = new ArrayList<>();

    private static ContactManager contactManager;
    /**
     * Created by initSQLiteManager; messageSQLiteManager is opened only by deleteContact, on the
     * same database name with the message schema.
     */
    private StudyDatabaseHelper contactSQLiteManager;
    private StudyDatabaseHelper messageSQLiteManager;
    /**
     * Scratch map reused by several methods; each reassigns it before use.
     */
    private Map<String, Object> map;

    public static ContactManager getInstance() {
        if (contactManager == null) {
            contactManager = new ContactManager();
        }
        return contactManager;
    }

    private List<Map<String, Object>> contactList = new ArrayList<>();

    /**
     * Acts only while no contact helper exists, so the first call, or the first after close,
     * creates the tables and reloads the cache from disk.
     */
    private void initSQLiteManager(Context context) {
        if (contactSQLiteManager == null) {
            contactSQLiteManager = new StudyDatabaseHelper(context, AppConfig2.userDbName, null, 1, AppConfig2.contactSchema());
            contactSQLiteManager.createTables();
            initData(context);
        }
    }

    /**
     * Passes an empty field map to queryByFields and replaces the static list with whatever rows
     * it returns.
     */
    private void initData(Context context) {
        map = new HashMap<>();
        allcontactList = contactSQLiteManager.queryByFields(map, null, null);
    }

    /**
     * Refreshes nickname and avatar for all cached contacts in one request whose uids are the
     * cached ids joined by commas, e.g. ids 12 and 40 give "12,40". An empty cache sends nothing,
     * failures are ignored, and contacts missing from the response keep their stored values.
     */
    public void getContactInfo(Context context) {

        initSQLiteManager(context);

        if (allcontactList != null && allcontactList.size() > 0) {
            String uids = "";
            for (int i = 0; i < allcontactList.size(); i++) {
                if (!AppUtils.isEmpty(uids)) {
                    uids += ",";
                }
                uids += allcontactList.get(i).get("user_id");
            }
            if (!AppUtils.isEmpty(uids)) {
                FormBody.Builder fb = new FormBody.Builder();
                fb.add("user_id", AppConfig2.userId);
                fb.add("access_token", AppConfig2.userToken);
                fb.add("uids", uids);
                requestBody = fb.build();
                final Request.Builder builder = new Request.Builder().url(ApiUrls.apiUrl("contacts_basic_info"));
                builder.post(requestBody);
                request = builder.build();
                Call call = OKHttpClientFactory.getAsyncHttpClient().newCall(request);
                final CallbackWrapper<String> callbackWrapper = new CallbackWrapper<>(new RequestCallback<String>() {

                    @Override
                    public void onReqSuccess(String result) {
                        if (!AppUtils.isEmpty(result)) {
                            Log.d("ContactManager", "onReqSuccess: " + result);
                            JSONResult<List<Contact>> rs = new Gson().fromJson(result, new TypeToken<JSONResult<List<Contact>>>() {
                            }.getType());
                            if (rs != null && rs.code == 0 && rs.data != null) {
                                for (int i = 0; i < rs.data.size(); i++) {
                                    Contact list = rs.data.get(i);
                                    Map<String, Object> map = new HashMap<>();
                                    map.put("nickname", list.nickname);
                                    map.put("avatar", list.avatar);
                                    map.put("user_id", list.user_id);

                                    // The table update, keyed on user_id, and the cache update
                                    // below carry only nickname and avatar; the loop stops at the
                                    // first cached row with that id.
                                    contactSQLiteManager.updateRow(map, "user_id");
                                    for (int j = 0; j < allcontactList.size(); j++) {
                                        Map<String, Object> cmap = allcontactList.get(j);
                                        if (cmap.get("user_id").equals(list.user_id)) {
                                            cmap.put("avatar", list.avatar);
                                            cmap.put("nickname", list.nickname);
                                            break;
                                        }
                                    }

                                }
                            }
                        }
                    }

                    @Override
                    public void onReqFailed(String errorMsg) {

                    }
                });
                call.enqueue(callbackWrapper);
            }
        }
    }

    /**
     * Applies one message event for uid: "read" zeroes its unread count, "receive" adds one to the
     * stored count and records last_text and timeline, and any other status keeps the count but
     * records the message. An uncached uid is looked up remotely and inserted when the profile
     * arrives.
     */
    public void editContact(Context context, String uid, String last_text, Long timeline, String status) {
        initSQLiteManager(context);
        if (status.equals("read")) {
            map = new HashMap<>();
            map.put("user_id", uid);
            map.put("unread_count", 0);
            contactSQLiteManager.updateRow(map, "user_id");

            updateData(uid, 0, null, null);

            sendbroadcast("com.zalnera.waiyutu.UPDATE_CONTACT", context);

            // Here unread_cnt is a 0/1 flag: 1 as soon as any cached contact still has unread
            // messages.
            unread_cnt = 0;

            map = new HashMap<>();
            for (int i = 0; i < allcontactList.size(); i++) {
                map = allcontactList.get(i);
                if (Integer.parseInt(map.get("unread_count").toString()) > 0) {
                    unread_cnt = 1;
                    break;
                }
            }
            sendbroadcast("com.zalnera.waiyutu.CONTACT_UNREAD", context, unread_cnt);

        } else {
            List<Map<String, Object>> list = new ArrayList<>();

            Map<String, Object> map = new HashMap<>();
            for (int i = 0; i < allcontactList.size(); i++) {
                map = allcontactList.get(i);
                if (map.get("user_id") != null && map.get("user_id").equals(uid)) {
                    list.add(map);
                    break;
                }
            }

            map = new HashMap<>();
            if (list.size() > 0) {
                // a missing stored count is treated as one unread message
                int unread_count = 1;
                // Example: stored count "2" gives 3 for "receive"; for any other status it stays 2
                // and only the last message changes.
                if (status.equals("receive")) {
                    if (list.get(0).get("unread_count") != null) {
                        unread_count = Integer.parseInt(list.get(0).get("unread_count").toString()) + 1;
                    }
                } else {
                    if (list.get(0).get("unread_count") != null) {
                        unread_count = Integer.parseInt(list.get(0).get("unread_count").toString());
                    }
                }
                map.put("user_id", uid);
                map.put("unread_count", unread_count);
                map.put("last_text", last_text);
                map.put("last_time", timeline);

                contactSQLiteManager.updateRow(map, "user_id");

                updateData(uid, unread_count, last_text, timeline);

                sendbroadcast("com.zalnera.waiyutu.UPDATE_CONTACT", context);

                // This broadcast carries the contact's own count, e.g. 3, not the 0/1 flag sent by
                // the read path.
                if (status.equals("receive")) {
                    sendbroadcast("com.zalnera.waiyutu.CONTACT_UNREAD", context, unread_count);
                }
            } else {
                // Nothing is stored or broadcast until the profile request succeeds; if it fails,
                // the event is dropped.
                FormBody.Builder fb = new FormBody.Builder();
                fb.add("user_id", AppConfig2.userId);
                fb.add("access_token", AppConfig2.userToken);
                fb.add("uids", uid);
                requestBody = fb.build();
                final Request.Builder builder = new Request.Builder().url(ApiUrls.apiUrl("contacts_basic_info"));
                builder.post(requestBody);
                request = builder.build();
                Call call = OKHttpClientFactory.getAsyncHttpClient().newCall(request);
                final CallbackWrapper<String> callbackWrapper = new CallbackWrapper<>(new RequestCallback<String>() {

                    @Override
                    public void onReqSuccess(String result) {
                        if (!AppUtils.isEmpty(result)) {
                            JSONResult<List<Contact>> rs = new Gson().fromJson(result, new TypeToken<JSONResult<List<Contact>>>() {
                            }.getType());
                            if (rs != null && rs.code == 0 && rs.data != null) {
                                for (int i = 0; i < rs.data.size(); i++) {
                                    Contact list = rs.data.get(i);
                                    // Re-checks the cache because the contact may have been added
                                    // while the request was pending; the recursive call then takes
                                    // the cached-row path instead of inserting a duplicate.
                                    if (isContact(list.user_id)) {
                                        editContact(context, list.user_id, last_text, timeline, status);
                                    } else {
                                        Map<String, Object> map = new HashMap<>();
                                        map.put("user_id", list.user_id);
                                        map.put("nickname", list.nickname);
                                        map.put("avatar", list.avatar);
                                        // A new contact starts at one unread message whatever the
                                        // status, but CONTACT_UNREAD is only sent for "receive".
                                        map.put("unread_count", 1);
                                        map.put("last_text", last_text);
                                        map.put("last_time", timeline);
                                        contactSQLiteManager.insertRow(map);
                                        allcontactList.add(map);
                                        sendbroadcast("com.zalnera.waiyutu.UPDATE_CONTACT", context);
                                        if (status.equals("receive")) {
                                            sendbroadcast("com.zalnera.waiyutu.CONTACT_UNREAD", context, 1);
                                        }
                                    }
                                }
                            }
                        }
                    }

                    @Override
                    public void onReqFailed(String errorMsg) {

                    }
                });
                call.enqueue(callbackWrapper);
            }

        }

    }

    /**
     * Clears one contact's unread count in cache and table, then broadcasts the list change and a
     * 0/1 flag for whether any contact still has unread messages.
     */
    public void editUnRead(Context context, String user_id) {
        initSQLiteManager(context);
        map = new HashMap<>();
        map.put("user_id", user_id);
        map.put("unread_count", 0);

        updateData(user_id, 0, null, null);

        contactSQLiteManager.updateRow(map, "user_id");

        for (int i = 0; i < allcontactList.size(); i++) {
            Map<String, Object> cmap = allcontactList.get(i);
            if (cmap.get("user_id").equals(user_id)) {
                cmap.put("unread_count", 0);
                break;
            }
        }
        sendbroadcast("com.zalnera.waiyutu.UPDATE_CONTACT", context);

        int unread = 0;
        for (int i = 0; i < allcontactList.size(); i++) {
            // toString then parseInt accepts both the Integer values this class puts in the maps
            // and the values loaded from the table.
            if (Integer.parseInt(allcontactList.get(i).get("unread_count").toString()) > 0) {
                unread = 1;
                break;
            }
        }
        sendbroadcast("com.zalnera.waiyutu.CONTACT_UNREAD", context, unread);
    }

    /**
     * Patches the first cached row whose user_id equals uid; a null last_text or last_time keeps
     * the old value, which lets the read paths reset only the count. Each cached row must carry a
     * user_id, since equals is called on it.
     */
    private void updateData(String uid, int unread, String last_text, Long last_time) {
        for (int i = 0; i < allcontactList.size(); i++) {
            Map<String, Object> list = allcontactList.get(i);
            if (list.get("user_id").equals(uid)) {
                list.put("unread_count", unread);
                if (last_text != null) {
                    list.put("last_text", last_text);
                }
                if (last_time != null) {
                    list.put("last_time", last_time);
                }
                break;
            }
        }
    }

    /**
     * Deletes the contact row and its cache entry, asks deleteRelatedRows to remove messages with
     * from_uid set to this contact and to_uid set to the current user, then broadcasts the change
     * and whether any remaining contact has unread messages.
     */
    public void deleteContact(final Context context, String user_id) {
        initSQLiteManager(context);
        map = new HashMap<>();
        map.put("user_id", user_id);
        contactSQLiteManager.deleteRow(map, "user_id");

        boolean isUnread = false;

        final Iterator it = allcontactList.listIterator();
        while (it.hasNext()) {
            Map<String, Object> contact = (Map<String, Object>) it.next();
            if (contact.get("user_id").equals(user_id)) {
                it.remove();
                break;
            }
        }

        for (int j = 0; j < allcontactList.size(); j++) {
            Map<String, Object> list = allcontactList.get(j);
            if (Integer.parseInt(list.get("unread_count").toString()) > 0) {
                isUnread = true;
                break;
            }
        }

        if (messageSQLiteManager == null) {
            messageSQLiteManager = new StudyDatabaseHelper(context, AppConfig2.userDbName, null, 1, AppConfig2.messageSchema());
            messageSQLiteManager.createTables();
        }

        Map<String, Object> delmap = new HashMap<>();
        delmap.put("from_uid", user_id);
        delmap.put("to_uid", AppConfig2.userId);

        messageSQLiteManager.deleteRelatedRows(delmap, "from_uid", "to_uid");

        sendbroadcast("com.zalnera.waiyutu.UPDATE_CONTACT", context);
        sendbroadcast("com.zalnera.waiyutu.CONTACT_UNREAD", context, isUnread ? 1 : 0);
    }


    private void sendbroadcast(final String action, Context context) {
        Intent intent = new Intent();
        intent.setAction(action);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Callers pass either a 0/1 flag from the read and delete paths or one contact's count from a
     * receive event.
     */
    private void sendbroadcast(final String action, Context context, int unread) {
        Intent intent = new Intent();
        intent.setAction(action);
        intent.putExtra("unread_count", unread);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    private int unread_cnt = 0;

    /**
     * Counts contacts, not messages: returns how many rows queryGreaterThan gives for unread_count
     * with ">0", or 0 when it yields null. getUnread_cnt sums the counts instead.
     */
    public int getUnRead(Context context) {

        initSQLiteManager(context);

        map = new HashMap<>();
        List<Map<String, Object>> list = contactSQLiteManager.queryGreaterThan(map, "unread_count", ">0");

        if (list != null) {
            return list.size();
        } else {
            return 0;
        }
    }

    /**
     * Sums unread_count over cached rows, skipping nulls; e.g. counts 2, 0 and 3 give 5, where
     * counting contacts with unread messages gives 2.
     */
    public int getUnread_cnt(Context context) {
        initSQLiteManager(context);

        int unread = 0;
        if (allcontactList != null && allcontactList.size() > 0) {
            for (int i = 0; i < allcontactList.size(); i++) {
                Map<String, Object> cmap = allcontactList.get(i);
                if (cmap.get("unread_count") != null) {
                    unread += Integer.parseInt(cmap.get("unread_count").toString());
                }
            }
        }

        return unread;
    }

    /**
     * Sorts the shared static list in place with LastTimeComparator and returns that same list, so
     * callers hold the live cache, not a copy.
     */
    public List<Map<String, Object>> getMsgData(Context context) {
        LastTimeComparator m_timeComparator = new LastTimeComparator();
        Collections.sort(allcontactList, m_timeComparator);
        return allcontactList;
    }

    /**
     * Reads only the cache and does not initialize it, so it returns false for every id until
     * another method has loaded the list.
     */
    public boolean isContact(String _id) {
        for (int i = 0; i < allcontactList.size(); i++) {
            Map<String, Object> cmap = allcontactList.get(i);

            if (cmap.get("user_id") != null && cmap.get("user_id").equals(_id)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Drops only the contact helper; the cache stays, and the next storage call reopens the table
     * and reloads the cache from disk.
     */
    public void close() {
        if (contactSQLiteManager != null) {
            contactSQLiteManager = null;
        }
    }

    /**
     * Rebuilt and overwritten by every lookup before it is enqueued; the callbacks don't read
     * them.
     */
    private Request request;
    private RequestBody requestBody;
}
