/*
 * Collects free-text feedback and posts it as a form to the "feedback" API endpoint. The "type"
 * and "obj_type" extras set the screen's title and hint and pick which id extra becomes obj_id,
 * and onClick sends all of them with the text. A zero result code shows a success toast and closes
 * the screen; any other result shows a failure toast and keeps the text for another try. Back
 * hides the keyboard first and closes shortly after.
 */
package com.zalnera.waiyutu.activity;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonParseException;
import com.zalnera.waiyutu.R;
import cn.zalnera.JSONCommonResult;
import cn.zalnera.JSONResult;
import cn.zalnera.OKHttpClientFactory;
import com.zalnera.waiyutu.utils.CallbackWrapper;
import com.zalnera.waiyutu.utils.RequestCallback;

import cn.zalnera.ApiUrls;
import cn.zalnera.AppConfig2;
import cn.zalnera.AppUtils;
import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.RequestBody;

public class FeedbackActivity extends AppCompatActivity implements View.OnClickListener {

    private ImageButton backButton;
    private EditText contentEdit;
    Button submitButton;
    private TextView titleText, subtitleText;

    /**
     * 0 by default, meaning general feedback. 1 and 2 change the title and hint, and any positive
     * value makes onCreate read an object id.
     */
    private int feedbackType;
    private int objType;


    private RequestBody requestBody;
    private Request request;

    /**
     * Stays empty unless feedbackType is positive and objType is 0 or 1.
     */
    private String objId = "";

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_action:
                AppUtils.hideKeyboard(this, contentEdit);
                String content = contentEdit.getText().toString();
                // getText().toString() on the EditText gives a string, so the empty check is what
                // stops blank input. Whitespace-only text is still sent.
                if (content == null || content.equals("")) {
                    AppUtils.showToast(this, getResources().getString(R.string.must_fill_text), Toast.LENGTH_SHORT);
                    return;
                }

                try {
                    Request.Builder requestBuilder = new Request.Builder();
                    FormBody.Builder bodyBuilder = new FormBody.Builder();

                    // app_type is always "2" and sub_type always "0". Only info, type, obj_type
                    // and obj_id vary between requests.
                    bodyBuilder.add("info", content);
                    bodyBuilder.add("version", AppConfig2.appVersion);
                    bodyBuilder.add("app_type", "2");
                    bodyBuilder.add("user_id", AppConfig2.userId);
                    bodyBuilder.add("type", String.valueOf(feedbackType));
                    bodyBuilder.add("sub_type", "0");
                    bodyBuilder.add("obj_type", String.valueOf(objType));
                    bodyBuilder.add("obj_id", objId);

                    requestBody = bodyBuilder.build();

                    requestBuilder.url(ApiUrls.apiUrl("feedback"));
                    requestBuilder.post(requestBody);
                    request = requestBuilder.build();

                    Call call = OKHttpClientFactory.getAsyncHttpClient().newCall(request);
                    CallbackWrapper callbackWrapper = new CallbackWrapper<>(new RequestCallback() {
                        @Override
                        public void onReqSuccess(Object object) {
                            String responseBody = (String) object;
                            // An empty response body shows nothing and leaves the screen open. A
                            // body that parses with code 0 shows success and finishes; any other
                            // result shows the failure toast.
                            if (!AppUtils.isEmpty(responseBody)) {
                                JSONResult result = JSONCommonResult.fromJsonString(responseBody);
                                if (result != null && result.code == 0) {
                                    AppUtils.showToastById(FeedbackActivity.this, R.string.label_send_success);
                                    finish();
                                } else {
                                    AppUtils.showToastById(FeedbackActivity.this, R.string.label_send_failed);
                                }
                            }
                        }

                        @Override
                        public void onReqFailed(Object object) {
                            String responseBody = (String) object;
                            // Network failures show the same failure toast as a non-zero result
                            // code, and the typed text stays in place.
                            AppUtils.showToastById(FeedbackActivity.this, R.string.label_send_failed);
                        }
                    });
                    call.enqueue(callbackWrapper);
                } catch (JsonParseException e) {
                    e.printStackTrace();
                }
                break;
            case R.id.image_btn_return:
                AppUtils.hideKeyboard(this, contentEdit);
                // finish runs 100 ms after hideKeyboard is called, rather than at the same moment.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        finish();
                    }
                }, 100);
                break;
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        feedbackType = getIntent().getIntExtra("type", 0);
        objType = getIntent().getIntExtra("obj_type", 0);

        // For objType 0 the id comes from "lesson_id" and for 1 from "card_id". Other values leave
        // objId empty, and it is still sent as an empty obj_id.
        if (feedbackType > 0) {
            if (objType == 0) {
                objId = getIntent().getStringExtra("lesson_id");
            } else if (objType == 1) {
                objId = getIntent().getStringExtra("card_id");
            }
        }

        backButton = (ImageButton) findViewById(R.id.image_btn_return);
        backButton.setOnClickListener(this);

        submitButton = (Button) findViewById(R.id.btn_action);
        submitButton.setOnClickListener(this);
        submitButton.setText(R.string.send_message);
        submitButton.setTextColor(ContextCompat.getColor(this, R.color.colorPrimaryLight));

        titleText = (TextView) findViewById(R.id.txt_feedback_title);
        subtitleText = (TextView) findViewById(R.id.txt_feedback_subtitle);

        contentEdit = (EditText) findViewById(R.id.edit_feedback_content);
        // Any type other than 1 or 2, including the default 0, gets the general feedback title and
        // hint. Only type 2 shows the subtitle.
        if (feedbackType == 1) {
            titleText.setText(R.string.corr_eo);
            contentEdit.setHint(R.string.corr_eo_hint);
        } else if (feedbackType == 2) {
            subtitleText.setVisibility(View.VISIBLE);
            titleText.setText(R.string.title_activity_ads);
            subtitleText.setText(R.string.ads_subtitle);
            contentEdit.setHint(R.string.feedback_hint_3);
        } else {
            titleText.setText(R.string.feedback);
            contentEdit.setHint(R.string.feedback_hint_1);
        }

        titleText.getPaint().setFakeBoldText(true);

        // ADJUST_RESIZE shrinks the window when the soft keyboard opens, so the edit field and
        // send button stay reachable instead of being covered.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        contentEdit.addTextChangedListener(new FeedbackTextWatcher(this));
    }

}
