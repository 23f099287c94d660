/*
 * Shows one document chosen by the "type" extra. Agreement and info pages load fixed pages into a
 * WebView, "upload_services" shows a local layout instead, and "trans" looks up the text from the
 * "content" extra in a web dictionary. The "from" and "lang" extras pick the service and the
 * language. The link text opens a fixed address in an external browser. Whenever the window
 * regains focus while offline, the WebView is hidden and a network warning is shown.
 */
package com.zalnera.waiyutu.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalnera.waiyutu.R;

import cn.zalnera.AppUtils;

public class DocumentActivity extends AppCompatActivity implements View.OnClickListener {

    private ImageButton backButton;
    private TextView titleText, linkText;
    private WebView webView;
    private LinearLayout transLayout;

    /**
     * The caller must always pass this extra, because onCreate and onWindowFocusChanged call
     * equals on it without a null check.
     */
    private String type;

    private String content;

    // Read by the agreement spans before they open a document.
    public static int docType;

    /**
     * Picks the lookup service for "trans": 0, 1, 2 or 3. Any other value leads to an empty URL.
     */
    private int from = 0;

    /**
     * Picks the lookup language. 2, 3 and 5 have their own codes, and any other value falls back
     * to the English code.
     */
    private int lang = 1;

    public static final int FROM_DEFAULT = 0;

    // Values of the "type" extra that other screens pass by name.
    public static final String DOCUMENT_TYPE_UPLOAD_SERVICES = "upload_services";
    public static final String DOCUMENT_TYPE_DISCLAIMER = "disclaimer";

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.image_btn_return:
                finish();
                break;
            case R.id.txt_document_link:
                Uri uri = Uri.parse(getString(R.string.url_wyt));
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                // resolveActivity checks that a browser can handle the Intent. Without it,
                // startActivity would throw when none is installed, so a toast is shown instead.
                if (intent.resolveActivity(getPackageManager()) != null) {
                    startActivity(intent);
                } else {
                    AppUtils.showToast(DocumentActivity.this, getString(R.string.system_browser_not_found), Toast.LENGTH_SHORT);
                }
                break;
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_document);
        type = getIntent().getStringExtra("type");

        // content, from and lang are read only for "trans"; for other types they keep their
        // defaults and are never used.
        if (type.equals("trans")) {
            content = getIntent().getStringExtra("content");
            from = getIntent().getIntExtra("from", FROM_DEFAULT);
            lang = getIntent().getIntExtra("lang", 1);
        }

        backButton = (ImageButton) findViewById(R.id.image_btn_return);
        titleText = (TextView) findViewById(R.id.document_title);
        linkText = (TextView) findViewById(R.id.txt_document_link);
        linkText.setOnClickListener(this);
        backButton.setOnClickListener(this);
        transLayout = (LinearLayout) findViewById(R.id.document_trans);
        webView = (WebView) findViewById(R.id.document_webview);
        // The WebView's cache, including disk files, is cleared so that pages are not served from
        // an earlier visit.
        webView.clearCache(true);

        if (type.equals("user_agreement")) {
            titleText.setText("");
            transLayout.setVisibility(View.GONE);
            webView.setVisibility(View.VISIBLE);
            webView.loadUrl("https://www.docs.example/app/agreement.html");
        } else if (type.equals("policy_agreement")) {
            titleText.setText("");
            transLayout.setVisibility(View.GONE);
            webView.setVisibility(View.VISIBLE);
            webView.loadUrl("https://www.docs.example/app/policy.html");
        } else if (type.equals("children_agreement")) {
            titleText.setText("");
            transLayout.setVisibility(View.GONE);
            webView.setVisibility(View.VISIBLE);
            webView.loadUrl("https://www.docs.example/app/children_protection.html");
        } else if (type.equals("upload_services")) {
            titleText.setText(R.string.document_upload_services);
            transLayout.setVisibility(View.VISIBLE);
            webView.setVisibility(View.GONE);
        } else if (type.equals("disclaimer")) {
            titleText.setText(R.string.disclaimer);
            transLayout.setVisibility(View.GONE);
            webView.setVisibility(View.VISIBLE);
            webView.loadUrl("https://www.docs.example/app/disclaimer.html");
        } else if (type.equals("level_intro")) {
            titleText.setText(R.string.level_intro);
            transLayout.setVisibility(View.GONE);
            webView.setVisibility(View.VISIBLE);
            webView.loadUrl("https://www.docs.example/app/level_intro.html");
        } else if (type.equals("trans")) {
            titleText.setText(content);
            transLayout.setVisibility(View.GONE);
            webView.setVisibility(View.VISIBLE);
            String url = "";

            // JavaScript is turned on only for sources 0 and 3; sources 1 and 2 load with it off.
            if (from == 0 || from == 3) {
                webView.getSettings().setJavaScriptEnabled(true);
            }

            // The language goes into the "le" query parameter and the text follows "q=". Example:
            // lang 3 and content "hi" give a URL ending in "le=ko&q=hi".
            if (from == 1) { // youdao
                url = "http://m.youdao.com/dict?le=";
                if (lang == 2) {
                    url += "jap";
                } else if (lang == 3) {
                    url += "ko";
                } else if (lang == 5) {
                    url += "fr";
                } else {
                    url += "eng";
                }
                url += "&q=";
            } else if (from == 2) { // bing
                url = "http://cn.bing.com/dict/search?q=";
            } else if (from == 3) { // baidu
                // Here the language is a URL fragment and the target is always "zh". Example: lang
                // 2 and content "hi" give a URL ending in "#jp/zh/hi".
                url = "https://fanyi.baidu.com/";
                if (lang == 2) {
                    url += "#jp";
                } else if (lang == 3) {
                    url += "#kor";
                } else if (lang == 5) {
                    url += "#fra";
                } else {
                    url += "#en";
                }
                url += "/zh/";
            } else if (from == 0) { // iciba
                // The text is escaped with Uri.encode before it is appended to this base URL, so
                // spaces and non-ASCII characters become percent escapes.
                url = "http://m.iciba.com/";
            }
            // an unknown source loads an empty url
            webView.loadUrl(url.isEmpty() ? url : url + Uri.encode(content));
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // This runs on every focus gain, so returning to the screen while offline hides the page
        // and warns again. "upload_services" is skipped because its content is the local layout,
        // not the WebView.
        if (hasFocus) {
            if (!AppUtils.isNetworkAvailable(this) && !type.equals("upload_services")) {
                webView.setVisibility(View.GONE);
                AppUtils.showSneaker(this, getString(R.string.bad_network), R.color.red_warn);
            }
        }
    }
}
