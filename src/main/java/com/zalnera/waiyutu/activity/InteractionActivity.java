/*
 * Runs a scripted dialog in which each step shows a title and a column of option buttons, and
 * every answer is appended to a chat-like history list. The intent's type and step extras choose
 * the first step. addStep builds that step's PayStep and appends it to steps, and refreshViews
 * draws the step whose step_type equals the current step into the list footer. OptionClickListener
 * records each pick in selections, which SelectionAdapter shows, and then finishes, opens a link,
 * posts feedback and moves to step 2 or 8 on a zero result code, or starts a share task whose
 * outcome arrives as a local broadcast that sets pendingTitle and shows step 4 or 5. The fields
 * step, currentStep and currentSelection are shared working state that these methods overwrite in
 * turn.
 */
package com.zalnera.waiyutu.activity;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.zalnera.waiyutu.R;
import cn.zalnera.JSONCommonResult;
import cn.zalnera.JSONResult;
import cn.zalnera.OKHttpClientFactory;
import com.zalnera.waiyutu.model.PayStep;
import com.zalnera.waiyutu.model.PayStepSelection;
import com.zalnera.waiyutu.utils.CallbackWrapper;
import com.zalnera.waiyutu.utils.CommonUtils;
import com.zalnera.waiyutu.utils.RequestCallback;
import com.zalnera.waiyutu.utils.StudyDatabaseHelper;

import cn.zalnera.ApiUrls;
import cn.zalnera.AppConfig2;
import cn.zalnera.AppUtils;

import helper.CommonHelper;
import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import text.span.builder.SpannableBuilder;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements the receiver's listener so that share results sent through LocalBroadcastManager
 * reach onBroadcast.
 */
public class InteractionActivity 
    extends AppCompatActivity 
    implements WytBroadcastReceiver.OnReceiveListener {
    
    /**
     * Used when the intent has no type extra; with type 0 none of content, url or userId is read,
     * so they stay "".
     */
    public static final int DEFAULT_TYPE=0;
    /** Intent extras: the dialog type and its first step. */
    public static final String PARAM_TYPE="type";
    public static final String PARAM_STEP="step";
    
    /**
     * Type 1 or 3 reads content, type 3 also reads url and shows the content panel, and type 4
     * reads user_id.
     */
    private int type;
    /**
     * Current step number; addStep knows steps 1 to 8, and clicks and network replies reassign it
     * before calling addStep again.
     */
    private int step;
    /**
     * Steps are only appended, never removed, so several entries can share a step_type after
     * repeated shares.
     */
    private List<PayStep> steps = new ArrayList<>();
    /**
     * Answer history: each entry's name is the step title and its selection is the chosen option
     * label.
     */
    private List<PayStepSelection> selections = new ArrayList<>();
    private PayStep currentStep;
    private PayStepSelection currentSelection;
    private int selectionCount;
    private double alpha;
    private String content="";
    private String url="";
    private String userId="";
    /**
     * Set by onBroadcast and read by addStep for steps 4 and 5; it is null until a share broadcast
     * arrives.
     */
    private String pendingTitle;

    private ImageButton backButton;
    private ImageView hintView;

    private ListView listView;
    private SelectionAdapter adapter;

    // list view footer
    private LinearLayout footerView;
    private TextView titleView;
    private LinearLayout optionContainer;

    private LinearLayout extraLayout;
    private TextView contentView;

    private SpannableBuilder spannable;
    private OptionClickListener listener;
    private RequestBody requestBody;
    private Request request;

    private LocalBroadcastManager broadcastManager;
    private WytBroadcastReceiver receiver;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_interaction_list);

        // The literal keys match PARAM_TYPE and PARAM_STEP; a missing step extra starts the dialog
        // at step 1.
        type=getIntent().getIntExtra("type", DEFAULT_TYPE);
        step=getIntent().getIntExtra("step", 1);
        if(type==1||type==3){
            content=getIntent().getStringExtra("content");
        }
        // Only type 3 supplies url, which step 6's download option opens.
        if(type==3){
            url=getIntent().getStringExtra("url");
        }
        // Step 7 sends its report only when this id is non-empty.
        if(type==4){
            userId=getIntent().getStringExtra("user_id");
        }

        // Registered here and unregistered in onDestroy; the three actions are the ones
        // onBroadcast handles.
        broadcastManager=LocalBroadcastManager.getInstance(this);
        receiver=new WytBroadcastReceiver(this);

        IntentFilter intentFilter=new IntentFilter();
        intentFilter.addAction("com.zalnera.waiyutu.SHAER_CANCEL");
        intentFilter.addAction("com.zalnera.waiyutu.SHAER_FAILED");
        intentFilter.addAction("com.zalnera.waiyutu.SHAER_SUCCESS");
        broadcastManager.registerReceiver(receiver, intentFilter);

        backButton=(ImageButton)findViewById(R.id.ib_interaction_back);
        hintView=(ImageView)findViewById(R.id.img_hint_image);
        listView=(ListView)findViewById(R.id.lv_selections);

        // Inflated against listView without attaching, so its layout params resolve for a list
        // row; it is added as the footer below.
        footerView=(LinearLayout)getLayoutInflater().inflate(R.layout.interaction_list_footer, listView, false);
        titleView=(TextView)footerView.findViewById(R.id.tv_step_title);
        optionContainer=(LinearLayout)footerView.findViewById(R.id.ll_selections_container);

        extraLayout=(LinearLayout)footerView.findViewById(R.id.ll_content_layout);
        contentView=(TextView)footerView.findViewById(R.id.tv_content);

        backButton.setOnClickListener(new InteractionCloseListener(this));

        // addStep must run before refreshViews so steps holds an entry whose step_type matches
        // step.
        addStep();

        adapter=new SelectionAdapter(this);

        refreshViews();

        // The footer is added before setAdapter, which older platform versions require, and it
        // sits below the history rows so the current question follows the answers.
        listView.addFooterView(footerView);
        listView.setAdapter(adapter);

        hintView.setVisibility(View.GONE);
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate so the finished activity no longer receives
        // share results.
        broadcastManager.unregisterReceiver(receiver);
        super.onDestroy();
    }

    /**
     * Builds the PayStep for the current step, tags it and appends it to steps. An unknown step
     * returns before anything is added, so refreshViews then has nothing new to draw. Option order
     * matters because OptionClickListener acts on positions; for example, step 1's fourth option
     * (position 3) closes.
     */
    private void addStep(){
        switch(step){
            case 1:
                currentStep=new PayStep();
                currentStep.title=getString(R.string.help_interaction_step_one);

                if(currentStep.selectbtn==null)
                    currentStep.selectbtn=new ArrayList<>();

                currentSelection=new PayStepSelection();
                currentSelection.name=getString(R.string.interaction_option_market_voice_title);

                // adds the option to the list and returns a new empty one
                currentSelection=
                    CommonHelper.addItem(currentStep.selectbtn, currentSelection);
                // After three addItem calls step 1 holds three options, and the fourth is added
                // below.
                currentSelection.name=getString(R.string.interaction_option_market_voice_play_error);

                currentSelection=
                    CommonHelper.addItem(currentStep.selectbtn, currentSelection);
                currentSelection.name=getString(R.string.interaction_option_market_voice_play_download);

                currentSelection=
                    CommonHelper.addItem(currentStep.selectbtn, currentSelection);
                currentSelection.name=getString(R.string.interaction_option_feedback_close);

                // The last option is added with add instead of addItem, so no spare empty option
                // follows it.
                currentStep.selectbtn.add(currentSelection);
                break;

            case 2:
                currentStep=new PayStep();
                currentStep.title = getString(R.string.interaction_speak_report_alert);

                if(currentStep.selectbtn==null){
                    currentStep.selectbtn=new ArrayList<>();
                }

                // Step 2 has a single confirm option; any click on it finishes.
                currentSelection=new PayStepSelection();
                currentSelection.name=getString(R.string.interaction_speak_report_ok);

                currentStep.selectbtn.add(currentSelection);
                break;

            case 3:
                currentStep=new PayStep();
                currentStep.title=getString(R.string.interaction_share_content_alert);

                if(currentStep.selectbtn==null){
                    currentStep.selectbtn=new ArrayList<>();
                }

                // Step 3 offers positions 0 and 1 for the two share targets and 2 for closing.
                currentSelection=new PayStepSelection();
                currentSelection.name=getString(R.string.interaction_share_option_friend);

                currentSelection=CommonHelper.addItem(currentStep.selectbtn, currentSelection);
                currentSelection.name=getString(R.string.interaction_share_option_circle);

                currentSelection=CommonHelper.addItem(currentStep.selectbtn, currentSelection);
                currentSelection.name=getString(R.string.interaction_option_feedback_close);

                currentStep.selectbtn.add(currentSelection);
                break;

            case 4:
            case 5:
                currentStep=new PayStep();
                // Steps 4 and 5 reuse step 3's options under the share-result title, so the user
                // can share again from here.
                currentStep.title=pendingTitle;

                if(currentStep.selectbtn==null){
                    currentStep.selectbtn=new ArrayList<>();
                }

                currentSelection=new PayStepSelection();
                currentSelection.name=getString(R.string.interaction_share_option_friend);

                currentSelection=CommonHelper.addItem(currentStep.selectbtn, currentSelection);
                currentSelection.name=getString(R.string.interaction_share_option_circle);

                currentSelection=CommonHelper.addItem(currentStep.selectbtn, currentSelection);
                currentSelection.name=getString(R.string.interaction_option_feedback_close);

                currentStep.selectbtn.add(currentSelection);
                break;

            case 6:
                currentStep=new PayStep();
                currentStep.title=getString(R.string.interaction_version_update_title);

                if(currentStep.selectbtn==null){
                    currentStep.selectbtn=new ArrayList<>();
                }

                // Position 0 opens url and position 1 cancels; both end the activity.
                currentSelection=new PayStepSelection();
                currentSelection.name=getString(R.string.interaction_option_feedback_download);

                currentSelection=CommonHelper.addItem(currentStep.selectbtn, currentSelection);
                currentSelection.name=getString(R.string.interaction_option_update_cancel);

                currentStep.selectbtn.add(currentSelection);
                break;

            case 7:
                currentStep=new PayStep();
                currentStep.title=getString(R.string.interaction_chat_feedback_quetion);

                if(currentStep.selectbtn==null){
                    currentStep.selectbtn=new ArrayList<>();
                }

                // Step 7 has four question options (positions 0 to 3) and a close option at
                // position 4.
                currentSelection=new PayStepSelection();
                currentSelection.name=getString(R.string.interaction_chat_feedback_question1);

                currentSelection=CommonHelper.addItem(currentStep.selectbtn, currentSelection);
                currentSelection.name=getString(R.string.interaction_chat_feedback_question2);

                currentSelection=CommonHelper.addItem(currentStep.selectbtn, currentSelection);
                currentSelection.name=getString(R.string.interaction_chat_feedback_question3);

                currentSelection=CommonHelper.addItem(currentStep.selectbtn, currentSelection);
                currentSelection.name=getString(R.string.interaction_chat_feedback_question4);

                currentSelection=CommonHelper.addItem(currentStep.selectbtn, currentSelection);
                currentSelection.name=getString(R.string.interaction_chat_feedback_close);

                currentStep.selectbtn.add(currentSelection);
                break;

            case 8:
                currentStep=new PayStep();
                currentStep.title=getString(R.string.interaction_chat_feedback_done);

                if(currentStep.selectbtn==null){
                    currentStep.selectbtn=new ArrayList<>();
                }

                currentSelection=new PayStepSelection();
                currentSelection.name=getString(R.string.interaction_speak_report_ok);

                currentStep.selectbtn.add(currentSelection);
                break;

            default:
                return;
        }

        // refreshViews matches on step_type and OptionClickListener switches on it, so it must
        // equal the case that built the step.
        currentStep.step_type=step;
        steps.add(currentStep);
    }

    /* refresh the interaction view */
    private void refreshViews(){
        // Only type 3 shows the content panel with the passed content; every other type hides it.
        if(type==3){
            extraLayout.setVisibility(View.VISIBLE);
            contentView.setText(content);
        }else{
            extraLayout.setVisibility(View.GONE);
        }

        if(steps!=null){
            for(int i=0; i<steps.size(); i++){
                // After the loop currentStep points at the last element of steps, which is not
                // always the step that was drawn.
                currentStep=steps.get(i);
                if(currentStep.step_type!=step) // 假设每一个step类型不重复，否则选择最后一个满足条件的元素
                    continue;

                titleView.setText(currentStep.title);

                if(currentStep.selectbtn!=null){
                    // Clearing first makes a redraw replace the old buttons instead of stacking
                    // new ones under them.
                    optionContainer.removeAllViews();

                    selectionCount=currentStep.selectbtn.size();
                    if(selectionCount>0){
                        for(int j=0; j<selectionCount; j++){
                            currentSelection=currentStep.selectbtn.get(j);

                            TextView optionView=new TextView(this);
                            LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                AppUtils.dpToPx(this, 38.0F));

                            lp.setMargins(0, 0, 0, AppUtils.dpToPx(this, 2.0F));
                            optionView.setLayoutParams(lp);
                            optionView.setGravity(Gravity.CENTER);

                            // Backgrounds: a single option gets the fully rounded shape, the first
                            // of several gets the top shape, the last the bottom shape and the
                            // middle ones a flat menu colour.
                            if(j==selectionCount-1){
                                // last display or only one of selection
                                if(j==0){
                                    optionView.setBackgroundResource(R.drawable.selector_only_oval_rect);
                                }else{
                                    optionView.setBackgroundResource(R.drawable.selector_oval_last_rect);
                                    // The integer division truncates first: with 4 options 30/4 is
                                    // 7, so the last option (j=3) gets (100-21)/100 = 0.79.
                                    alpha=(100-(30/selectionCount)*j)/100.0;
                                    optionView.setAlpha((float)alpha);
                                }
                            }else{
                                // first/normal display
                                if(j==0){
                                    optionView.setBackgroundResource(R.drawable.selector_oval_only_rect);
                                }else{
                                    // other items
                                    optionView.setBackgroundColor(ContextCompat.getColor(this, R.color.colorMenu));
                                    // Same fade as above: with 5 options the option at j=2 gets
                                    // (100-12)/100 = 0.88, and the first option keeps full
                                    // opacity.
                                    alpha=(100-(30/selectionCount)*j)/100.0;
                                    optionView.setAlpha((float)alpha);
                                }
                            }

                            spannable=new SpannableBuilder();
                            spannable.append(currentSelection.name,
                                new ForegroundColorSpan(ContextCompat.getColor(this, R.color.fontBlack)),
                                new AbsoluteSizeSpan(AppUtils.spToPx(this, 14.0F)), new StyleSpan(Typeface.BOLD));
                            optionView.setText(spannable);

                            // Every option shares this id and onClick acts only when the id
                            // matches, so the two must change together.
                            optionView.setId(R.id.img_avatar_title_avatar);
                            // The listener keeps the PayStep and position from drawing time, so
                            // its step_type, not the later value of step, decides what a click
                            // does.
                            listener=new OptionClickListener(currentStep, j);
                            optionView.setOnClickListener(listener);
                            optionContainer.addView(optionView);
                        }
                    }
                }
            }
        }

        // The adapter is null if this runs before onCreate creates it.
        if(adapter!=null){
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onBroadcast(Context context, android.content.Intent intent) {
        // The share click has already set step to 4 or 5, so after each known action addStep
        // builds that step with the new title; any other action returns without changes.
        switch(intent.getAction()){
            case "com.zalnera.waiyutu.SHAER_SUCCESS":
                pendingTitle=getString(R.string.interaction_share_content_success);
                break;

            case "com.zalnera.waiyutu.SHAER_FAILED":
                pendingTitle=getString(R.string.interaction_share_content_failed);
                break;

            case "com.zalnera.waiyutu.SHAER_CANCEL":
                pendingTitle=getString(R.string.interaction_share_content_cancel);
                break;

            default:
                return;
        }

        addStep();
        refreshViews();
    }

    /**
     * Carries one option's step and position; each click records the answer and advances, finishes
     * or sends a request according to the step's type.
     */
    class OptionClickListener implements View.OnClickListener{

        private PayStep step;
        private int position;

        public OptionClickListener(PayStep step, int position){
            this.step=step;
            this.position=position;
        }

        @Override
        public void onClick(View v) {
            // Only views carrying the shared option id are handled.
            switch(v.getId()){
                case R.id.img_avatar_title_avatar:
                    switch(step.step_type){
                        case 1:
                            // The pick is recorded before the close check, so closing from step 1
                            // still adds an entry to the history.
                            currentSelection=new PayStepSelection();
                            currentSelection.name=step.title;
                            currentSelection.selection=step.selectbtn.get(position).name;

                            selections.add(currentSelection);
                            adapter.notifyDataSetChanged();

                            if(position==3){
                                finish();
                                break;
                            }else{
                                FormBody.Builder formBuilder=new FormBody.Builder();
                                formBuilder.add("type","1");
                                // Info joins the passed content and the chosen label, e.g. "abc"
                                // and "X" give "abc - X".
                                formBuilder.add("info",content+" - "+currentSelection.selection);
                                formBuilder.add("app_type","2");
                                formBuilder.add("user_id",AppConfig2.userId);
                                formBuilder.add("version",AppConfig2.appVersion);
                                requestBody=formBuilder.build();

                                Request.Builder requestBuilder=new Request.Builder();
                                requestBuilder.url(ApiUrls.apiUrl("feedback"));
                                requestBuilder.post(requestBody);
                                request=requestBuilder.build();

                                OKHttpClientFactory.getAsyncHttpClient()
                                    .newCall(request)
                                    .enqueue(new CallbackWrapper<>(new RequestCallback() {
                                        @Override
                                        public void onReqSuccess(Object result) {
                                            // This local content is the response body; it shadows
                                            // the activity's content field.
                                            String content=(String) result;

                                            if(!AppUtils.isEmpty(content)){
                                                try {
                                                    Gson g = new Gson();
                                                    Type type=new InteractionTypeToken().getType();
                                                    JSONResult responseJSON=g.fromJson(content, type);

                                                    // Only code 0 moves on to the confirmation step;
                                                    // other codes, parse errors and failed requests
                                                    // leave step 1 shown.
                                                    if(responseJSON.code==0){
                                                        InteractionActivity.this.step=2;
                                                        addStep();
                                                        refreshViews();
                                                    }
                                                }catch(JsonParseException ex){
                                                    ex.printStackTrace();
                                                }
                                            }
                                        }

                                        @Override
                                        public void onReqFailed(Object error) {
                                            String errorString=(String) error;
                                        }
                                    }));
                            }
                            break;

                        // Confirmation steps have one option, and it ends the activity.
                        case 2:
                        case 8:
                            // step:2/8 - 结束
                            finish();
                            break;

                        case 4:
                        case 5:
                        case 3:
                            // Position 2 closes without recording an answer.
                            if(position==2){
                                finish();
                                break;
                            }

                            currentSelection=new PayStepSelection();
                            currentSelection.name=step.title;
                            currentSelection.selection=step.selectbtn.get(position).name;

                            selections.add(currentSelection);
                            adapter.notifyDataSetChanged();

                            // step is set before the task starts, so a later share broadcast makes
                            // addStep build step 4 or 5; the task receives 0 or 1 for the option
                            // picked.
                            if(position==0){
                                InteractionActivity.this.step=4;
                                CommonUtils.startCacheTask(0, InteractionActivity.this);
                            }else if(position==1){
                                InteractionActivity.this.step=5;
                                CommonUtils.startCacheTask(1, InteractionActivity.this);
                            }

                            break;

                        case 6:
                            // Position 0 opens url in a viewer and position 1 only closes.
                            if(position==0){
                                final Intent intent=CommonHelper.newIntent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse(url));
                                startActivity(intent);

                                finish();
                            }else if(position==1){
                                finish();
                            }
                            break;

                        case 7:
                            // Position 4 is the close option and records nothing.
                            if(position==4){
                                finish();
                                break;
                            }

                            // Without a user id nothing is sent and the dialog stays on step 7.
                            if(!AppUtils.isEmpty(userId)){
                                StudyDatabaseHelper studyDatabaseHelper=new StudyDatabaseHelper(InteractionActivity.this,
                                    AppConfig2.userDbName, null, 1, AppConfig2.messageSchema());
                                // Tables are created before the query so that the conversation
                                // lookup has its schema on a new database.
                                studyDatabaseHelper.createTables();

                                // 最近100条对话记录
                                List<Map<String, Object>> chatHistories;
                                HashMap<String, Object> condition=new HashMap<>();
                                condition.put("from_uid",AppConfig2.userId);
                                condition.put("to_uid",userId);
                                // Matches messages between the current user and userId, ordered by
                                // timeline descending and limited to 100 rows.
                                chatHistories=studyDatabaseHelper.queryConversation(condition,
                                    "from_uid","to_uid","timeline","desc","limit 100");

                                // With no history the info field is sent as an empty string.
                                String infoContent="";
                                if(chatHistories!=null&&chatHistories.size()>0){
                                    Gson g=new Gson();
                                    infoContent=g.toJson(chatHistories);
                                }

                                // 反馈聊天类型,问题参数
                                FormBody.Builder formBuilder=new FormBody.Builder();
                                formBuilder.add("version",AppConfig2.appVersion);
                                formBuilder.add("type","2");
                                formBuilder.add("obj_type","2");
                                // sub_type is the 1-based question number: position 1 sends "2".
                                formBuilder.add("sub_type",String.valueOf(position+1));
                                formBuilder.add("app_type","2");
                                formBuilder.add("obj_id",userId);

                                // user_id and info are passed to CommonHelper.buildFormBody as
                                // name/value pairs after the fixed fields.
                                requestBody=CommonHelper.buildFormBody(formBuilder,
                                    "user_id",AppConfig2.userId,
                                    "info",infoContent);

                                request=CommonHelper.buildRequest(new Request.Builder(),
                                    requestBody,"feedback");
                                OKHttpClientFactory.getAsyncHttpClient()
                                    .newCall(request)
                                    .enqueue(new CallbackWrapper<>(new RequestCallback(){
                                        @Override
                                        public void onReqSuccess(Object result) {
                                            String content=(String) result;
                                            if(!AppUtils.isEmpty(content)){
                                                JSONResult responseJSON=JSONCommonResult.fromJsonString(content);
                                                if(responseJSON!=null){
                                                    // Code 0 shows step 8 and then tells other local
                                                    // receivers through a CHAT_REPORT broadcast; other
                                                    // outcomes change nothing.
                                                    if(responseJSON.code==0){
                                                        InteractionActivity.this.step=8;
                                                        addStep();
                                                        refreshViews();

                                                        Intent intent=CommonHelper.newIntent("com.zalnera.waiyutu.CHAT_REPORT");
                                                        LocalBroadcastManager.getInstance(InteractionActivity.this).sendBroadcast(intent);
                                                    }
                                                }
                                            }
                                        }

                                        @Override
                                        public void onReqFailed(Object error) {
                                            String errorString=(String) error;
                                        }
                                    }));
                            }
                            break;
                    }
                    break;
            }
        }
    }

    /*保存数据显示到UI*/
    private class SelectionAdapter extends BaseAdapter {

        /**
         * Renders selections as history rows; it reads the activity's list directly, so callers
         * notify it after each add.
         */
        private LayoutInflater inflater;
        private Context context;

        public SelectionAdapter(Context context){
            this.context=context;
            inflater=LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // A null list counts as empty, so the list shows only the footer.
            return selections==null?0:selections.size();
        }

        @Override
        public Object getItem(int position) {
            return selections.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Rows are recycled through the ViewHolder kept in the tag, so the lookups run only
            // when a row is inflated.
            if(convertView==null){
                convertView=inflater.inflate(R.layout.answer_list_item, null);
                holder=new ViewHolder(convertView);
                convertView.setTag(holder);
            }else{
                holder=(ViewHolder)convertView.getTag();
            }

            // This writes the activity's shared currentSelection field as well.
            currentSelection=selections.get(position);

            // Entries with an empty name hide their title and icon and show only the answer.
            if(AppUtils.isEmpty(currentSelection.name)){
                holder.titleView.setVisibility(View.GONE);
                holder.iconView.setVisibility(View.GONE);
            }else{
                holder.titleView.setVisibility(View.VISIBLE);
                holder.iconView.setVisibility(View.VISIBLE);
                holder.titleView.setText(currentSelection.name);
            }

            holder.selectionView.setText(currentSelection.selection);

            return convertView;
        }

        protected class ViewHolder {
            private TextView titleView;
            private ImageView iconView;
            private RelativeLayout leftPanel;
            private TextView selectionView;
            private RelativeLayout rightPanel;

            public ViewHolder(View v){
                titleView=(TextView)v.findViewById(R.id.msgPanelDateLabel);
                iconView=(ImageView)v.findViewById(R.id.msgPanelDivideFlagImg);
                selectionView=(TextView)v.findViewById(R.id.tv_selection);
                leftPanel=(RelativeLayout)v.findViewById(R.id.rl_left_panel);
                rightPanel=(RelativeLayout)v.findViewById(R.id.panelRedTitleTxLayout);
                // Both panels are dimmed once per inflated row, so recycled rows keep the same 0.3
                // alpha.
                rightPanel.setAlpha(0.3f);
                leftPanel.setAlpha(0.3f);
            }
        }
    }
}
