/*
 * Edits the user's union application: a form of six text fields plus a list of recordings held in
 * attaches and shown by AttachAdapter. updateViews fills the form from carrotUnion and rebuilds
 * attaches from its attach_items. The add-language button loads a language list into a dialog
 * whose picks go to CarrotUnionLanguageClickListener. A row's dialog either opens the recorder or
 * removes the row, and a finished recording comes back through recordReceiver, keyed by row
 * position. Submitting is a chain of asynchronous calls: submit posts the form,
 * CarrotUnionRequests passes the returned union_id to uploadRecordings, and onAllRequestsFinished
 * fetches the application again.
 */
package com.zalnera.waiyutu.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.mylhyl.circledialog.CircleDialog;
import com.zalnera.waiyutu.R;
import com.zalnera.waiyutu.model.Attach;
import com.zalnera.waiyutu.model.CarrotUnion;
import com.zalnera.waiyutu.model.Languages;
import com.zalnera.waiyutu.utils.CallbackWrapper;
import com.zalnera.waiyutu.utils.RequestCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import cn.zalnera.AppConfig2;
import cn.zalnera.AppUtils;
import cn.zalnera.JSONResult;
import cn.zalnera.OKHttpClientFactory;
import helper.CommonHelper;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * 萝卜联盟: the user's application ("content", the union_info reply; null when there is none yet)
 * with a recording for each language the user offers. A language is added from union_languages;
 * a recording is made in RecordCarrotUnionActivity, which sends it back by the local broadcast
 * RECORD_CARROT_UNION. Submitting sends the form (union_edit), then uploads each new recording
 * (union_attach_upload), then reloads the application.
 */
public class CarrotUnionActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * The application as last loaded. It comes from the "content" extra and is null when there is
     * none, which updateViews shows as the "none" status.
     */
    CarrotUnion carrotUnion;
    /**
     * Rows of the list, one per language. The adapter and the receiver read this field on every
     * call, so updateViews can replace the whole list with a new one.
     */
    List<Attach> attaches = new ArrayList<>();
    /**
     * Kept equal to attaches.size() after updateViews and after each removal.
     */
    int attachCount;
    /**
     * Set when a recording arrives or a row is removed; updateViews clears it again.
     */
    boolean changed;
    /**
     * Replaced by each union_languages reply. Index i matches item i of the language dialog, so a
     * pick's position finds its language.
     */
    List<Languages> languages = new ArrayList<>();
    Languages selectedLanguage;
    Attach currentAttach;
    AttachAdapter adapter;
    /**
     * uploadRecordings sets this to the number of uploads it starts and resets finishedCount to 0
     * first, so each submit counts from zero.
     */
    int requestCount;
    int finishedCount;
    private EditText realnameEdit, idcardEdit, cellphoneEdit, wechatEdit, bankEdit, accountEdit;
    private TextView statusText;

    /** A recording made for the row at "position": its file, length (s) and the text read (rid). */
    private final BroadcastReceiver recordReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra gives -1. The bounds check drops a result whose row no longer
            // exists; without it, get() would throw IndexOutOfBoundsException.
            int position = intent.getIntExtra("position", -1);
            if (position < 0 || position >= attaches.size()) {
                return;
            }
            Attach attach = attaches.get(position);
            // The local file path, which uploadRecordings later checks for existence; "time" is
            // the length in seconds and defaults to 0, which the row shows as not recorded.
            attach.attach = intent.getStringExtra("attach");
            attach.duration = intent.getIntExtra("time", 0);
            attach.rid = intent.getStringExtra("rid");
            changed = true;
            // Redraws the rows so the new length appears.
            adapter.notifyDataSetChanged();
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_carrot_union);
        // getParcelableExtra returns null when no application was passed.
        carrotUnion = getIntent().getParcelableExtra("content");
        realnameEdit = (EditText) findViewById(R.id.union_realname);
        idcardEdit = (EditText) findViewById(R.id.union_idcard);
        cellphoneEdit = (EditText) findViewById(R.id.union_cellphone);
        wechatEdit = (EditText) findViewById(R.id.union_wechat);
        bankEdit = (EditText) findViewById(R.id.union_bank);
        accountEdit = (EditText) findViewById(R.id.union_account);
        statusText = (TextView) findViewById(R.id.union_status);
        findViewById(R.id.union_back).setOnClickListener(this);
        findViewById(R.id.union_submit).setOnClickListener(this);

        ListView list = (ListView) findViewById(R.id.union_attach_list);
        adapter = new AttachAdapter(this);
        list.setAdapter(adapter);
        // The listeners are inner classes of the adapter, so they are created through that adapter
        // instance.
        list.setOnItemClickListener(adapter.new ItemClickListener());
        findViewById(R.id.union_add_language).setOnClickListener(adapter.new AddLanguageListener());
        updateViews();
        // Registered in onCreate and removed in onDestroy, not on pause, so a result sent while
        // RecordCarrotUnionActivity is in front still arrives.
        LocalBroadcastManager.getInstance(this).registerReceiver(recordReceiver,
                new IntentFilter("com.zalnera.waiyutu.RECORD_CARROT_UNION"));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(recordReceiver);
        super.onDestroy();
    }

    /** Shows carrotUnion: the form, its review state and its recordings. */
    void updateViews() {
        // A new list rather than clear(), so no earlier holder of the old list sees it change.
        attaches = new ArrayList<>();
        if (carrotUnion != null) {
            realnameEdit.setText(carrotUnion.realname);
            idcardEdit.setText(carrotUnion.idcard_no);
            cellphoneEdit.setText(carrotUnion.cellphone);
            wechatEdit.setText(carrotUnion.wechat_id);
            bankEdit.setText(carrotUnion.deposit_bank);
            accountEdit.setText(carrotUnion.bank_account);
            // 0 waits for review, 1 passed, anything else was turned down.
            statusText.setText("0".equals(carrotUnion.union_status) ? R.string.union_status_checking
                    : "1".equals(carrotUnion.union_status) ? R.string.union_status_passed : R.string.union_status_refused);
            // A null attach_items leaves the list empty instead of throwing in addAll.
            if (carrotUnion.attach_items != null) {
                attaches.addAll(carrotUnion.attach_items);
            }
        } else {
            statusText.setText(R.string.union_status_none);
        }
        attachCount = attaches.size();
        changed = false;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.union_back) {
            finish();
        } else if (v.getId() == R.id.union_submit) {
            submit();
        }
    }

    /** Sends the form with the ids of the uploaded recordings kept; CarrotUnionRequests goes on. */
    private void submit() {
        // Joins the att_id of every row already on the server with commas. For example, rows with
        // ids "12", none and "15" give "12,15". A removed row is no longer in attaches, so its id
        // is left out, and rows without an id are sent afterwards by uploadRecordings.
        StringBuilder kept = new StringBuilder();
        for (Attach attach : attaches) {
            if (!AppUtils.isEmpty(attach.att_id)) {
                kept.append(kept.length() == 0 ? "" : ",").append(attach.att_id);
            }
        }
        // Every field is sent as its current text, so an empty field is sent as an empty string.
        FormBody body = new FormBody.Builder()
                .add("user_id", AppConfig2.userId)
                .add("access_token", AppConfig2.userToken)
                .add("realname", realnameEdit.getText().toString())
                .add("idcard_no", idcardEdit.getText().toString())
                .add("cellphone", cellphoneEdit.getText().toString())
                .add("wechat_id", wechatEdit.getText().toString())
                .add("deposit_bank", bankEdit.getText().toString())
                .add("bank_account", accountEdit.getText().toString())
                .add("att_ids", kept.toString())
                .build();
        Request request = CommonHelper.buildRequest(new Request.Builder(), body, "union_edit");
        // The reply goes to CarrotUnionRequests, which continues the submit only when the server
        // accepts the form.
        OKHttpClientFactory.getAsyncHttpClient().newCall(request)
                .enqueue(new CallbackWrapper<>(new CarrotUnionRequests(this)));
    }

    /** Uploads the recordings made here (a local file); each reply goes to CarrotUnionCallback. */
    void uploadRecordings(String unionId, CarrotUnionRequests owner) {
        // Only a row with no att_id, a path and a file that still exists is uploaded. For example,
        // a server recording with att_id "12" is skipped, and so is a new row whose file was
        // deleted.
        List<Attach> recorded = new ArrayList<>();
        for (Attach attach : attaches) {
            if (AppUtils.isEmpty(attach.att_id) && !AppUtils.isEmpty(attach.attach) && new File(attach.attach).exists()) {
                recorded.add(attach);
            }
        }
        finishedCount = 0;
        requestCount = recorded.size();
        // With nothing to upload, the reload runs at once, so the user still sees the submitted
        // message.
        if (requestCount == 0) {
            onAllRequestsFinished(this);
            return;
        }
        for (Attach attach : recorded) {
            File file = new File(attach.attach);
            // Each upload names the union, the row's language, rid (null is sent as "") and the
            // length in seconds, with the file as the "file" part.
            RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("user_id", AppConfig2.userId)
                    .addFormDataPart("access_token", AppConfig2.userToken)
                    .addFormDataPart("union_id", unionId)
                    .addFormDataPart("lang_id", attach.lang_id)
                    .addFormDataPart("rid", attach.rid == null ? "" : attach.rid)
                    .addFormDataPart("duration", String.valueOf(attach.duration))
                    .addFormDataPart("file", file.getName(), RequestBody.create(MediaType.get("audio/mpeg"), file))
                    .build();
            Request request = CommonHelper.buildRequest(new Request.Builder(), body, "union_attach_upload");
            // One call per recording, all enqueued at once, so their replies can arrive in any
            // order. Each reply goes to a CarrotUnionCallback bound to the same owner.
            OKHttpClientFactory.getAsyncHttpClient().newCall(request)
                    .enqueue(new CallbackWrapper<>(new CarrotUnionCallback(owner)));
        }
    }

    /** The form and every recording are sent: reload the application from the server. */
    static void onAllRequestsFinished(CarrotUnionActivity activity) {
        // The confirmation shows before the reload reply arrives.
        AppUtils.showSneaker(activity, activity.getString(R.string.union_submitted), R.color.colorTheme);
        FormBody body = new FormBody.Builder()
                .add("user_id", AppConfig2.userId)
                .add("access_token", AppConfig2.userToken)
                .build();
        Request request = CommonHelper.buildRequest(new Request.Builder(), body, "union_info");
        // The fresh application reply is handled by CarrotUnionResponseCallback.
        OKHttpClientFactory.getAsyncHttpClient().newCall(request)
                .enqueue(new CallbackWrapper<>(new CarrotUnionResponseCallback(activity)));
    }

    /** The recordings, one row per language: its name and length, or that none is made yet. */
    class AttachAdapter extends BaseAdapter {
        final CarrotUnionActivity activity;
        final Context context;

        AttachAdapter(CarrotUnionActivity activity) {
            this.activity = activity;
            this.context = activity;
        }

        @Override
        public int getCount() {
            return attaches.size();
        }

        @Override
        public Object getItem(int position) {
            return attaches.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is the position; the item listener casts it back to an int to find the row.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView != null ? convertView
                    : getLayoutInflater().inflate(R.layout.item_carrot_union_attach, parent, false);
            Attach attach = attaches.get(position);
            ((TextView) view.findViewById(R.id.union_attach_lang)).setText(attach.lang_name);
            ((TextView) view.findViewById(R.id.union_attach_duration)).setText(attach.duration > 0
                    ? attach.duration + "''" : getString(R.string.union_not_recorded));
            return view;
        }

        /** A tap on a recording offers to record it (again) or to remove it. */
        class ItemClickListener implements AdapterView.OnItemClickListener {
            final AttachAdapter outer = AttachAdapter.this;

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The dialog keeps the row index, which is the id because getItemId returns the
                // position.
                new DialogClickListener(this, (int) id).show();
            }

            /**
             * Handles the two-item dialog for one row; position is fixed when the dialog opens.
             */
            class DialogClickListener implements AdapterView.OnItemClickListener {
                final ItemClickListener outer;
                final int position;

                DialogClickListener(ItemClickListener outer, int position) {
                    this.outer = outer;
                    this.position = position;
                }

                void show() {
                    new CircleDialog.Builder()
                            .setTitle(attaches.get(position).lang_name)
                            .configTitle(new CarrotTitleConfig(this))
                            .setSubTitle("")
                            .configSubTitle(new CarrotSubTitleConfig(this))
                            .setItems(new String[]{getString(R.string.union_record), getString(R.string.union_remove)}, this)
                            .setNegative(getString(R.string.cancel), null)
                            .show(getSupportFragmentManager());
                }

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int which, long id) {
                    // 0 starts a recording and 1 removes the row; the items were given to setItems
                    // in that order.
                    if (id == 0) {
                        Intent intent = new Intent(activity, RecordCarrotUnionActivity.class);
                        // The row and its position travel to the recorder; the position comes back
                        // in the broadcast so recordReceiver can update the same row.
                        intent.putExtra("content", attaches.get(position));
                        intent.putExtra("position", position);
                        startActivity(intent);
                    } else if (id == 1) {
                        // Removing the row also drops its att_id from the next submit's att_ids.
                        attaches.remove(position);
                        attachCount = attaches.size();
                        changed = true;
                        notifyDataSetChanged();
                    }
                }
            }
        }

        /** Loads the languages the union takes (union_languages) and lets the user pick one. */
        class AddLanguageListener implements View.OnClickListener {
            final AttachAdapter dialogOwner = AttachAdapter.this;

            @Override
            public void onClick(View v) {
                FormBody body = new FormBody.Builder()
                        .add("user_id", AppConfig2.userId)
                        .add("access_token", AppConfig2.userToken)
                        .build();
                Request request = CommonHelper.buildRequest(new Request.Builder(), body, "union_languages");
                OKHttpClientFactory.getAsyncHttpClient().newCall(request)
                        .enqueue(new CallbackWrapper<>(new LanguagePicker()));
            }

            class LanguagePicker implements RequestCallback {
                final AddLanguageListener itemsOwner = AddLanguageListener.this;

                @Override
                public void onReqSuccess(Object data) {
                    String json = (String) data;
                    // An empty reply is ignored, and no dialog is shown once the activity is
                    // finishing.
                    if (AppUtils.isEmpty(json) || isFinishing()) {
                        return;
                    }
                    try {
                        // The TypeToken subclass carries the generic type
                        // JSONResult<List<Languages>>, which Gson needs to build the list of
                        // Languages.
                        JSONResult<List<Languages>> result = new Gson().fromJson(json, new CarrotUnionLanguagesListTypeToken(this).getType());
                        // A reply without data or with a non-zero code shows nothing.
                        if (result == null || result.code != 0 || result.data == null) {
                            return;
                        }
                        languages = result.data;
                        // names[i] is the name of languages[i], so a pick at position i maps back
                        // to languages.get(i).
                        String[] names = new String[languages.size()];
                        for (int i = 0; i < names.length; i++) {
                            names[i] = languages.get(i).name;
                        }
                        new CircleDialog.Builder()
                                .setTitle(getString(R.string.union_pick_language))
                                .setItems(names, new CarrotUnionLanguageClickListener(this))
                                .configItems(new CarrotUnionItemsConfig(this))
                                .setNegative(getString(R.string.cancel), null)
                                .configNegative(new CarrotUnionButtonConfig(this))
                                .show(getSupportFragmentManager());
                    } catch (JsonParseException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onReqFailed(Object errorMsg) {
                    String msg = (String) errorMsg;
                }
            }
        }
    }
}
