/*
 * Shows a fixed three-step study guide: a header with bold section titles and their descriptions,
 * a tip line with an inline info icon and a clickable span, and a list of three cards. onCreate
 * builds both header texts, attaches the header, and then sets the adapter. The adapter reads the
 * outer class's title and description arrays by row position and picks each card's image with a
 * switch. Each row's ViewHolder sizes its image and text area from the screen width once, when the
 * row is first inflated.
 */
package com.zalnera.waiyutu.activity;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.zalnera.AppUtils;
import com.binaryfork.spanny.Spanny;
import com.zalnera.waiyutu.R;
import com.zalnera.waiyutu.utils.CommonUtils;
import com.zalnera.waiyutu.views.CenterAlignImageSpan;

public class LearnStepsActivity extends AppCompatActivity implements View.OnClickListener {
    private LearnStepsAdapter adapter;
    private ImageButton backButton;
    private ListView listView;
    private LinearLayout headerView;
    private TextView introView;
    private TextView tipView;
    /**
     * Title and description arrays are read together by row position, so they must keep the same
     * length; getCount uses titleIds.length, which gives three rows.
     */
    private int[] titleIds = {
            R.string.learnstep_title1,
            R.string.learnstep_title2,
            R.string.learnstep_title3
    };
    private int[] descIds = {
            R.string.learnstep_desc1,
            R.string.learnstep_desc2,
            R.string.learnstep_desc3
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_study);
        CommonUtils.setStatusBarColor2(this, Color.WHITE, 0);
        backButton = (ImageButton) findViewById(R.id.top_bar_back);
        backButton.setOnClickListener(this);

        listView = (ListView) findViewById(R.id.listview);
        // Inflated with the list as parent but not attached, so the header gets list-compatible
        // layout params; addHeaderView attaches it later.
        headerView = (LinearLayout) getLayoutInflater().inflate(R.layout.study_list_header, listView, false);
        introView = (TextView) headerView.findViewById(R.id.study_intro);
        tipView = (TextView) headerView.findViewById(R.id.study_intro_tips);

        // 模块介绍文案
        Spanny introBuilder = new Spanny();
        // Spanny applies the given span only to the text added in that call, so titles are bold
        // while descriptions and the blank-line separators stay plain.
        introBuilder.append(getString(R.string.learnstep_header_title1), new StyleSpan(Typeface.BOLD));
        introBuilder.append("\n");
        introBuilder.append(getString(R.string.learnstep_header_desc1));
        introBuilder.append("\n\n");
        introBuilder.append(getString(R.string.learnstep_header_title2), new StyleSpan(Typeface.BOLD));
        introBuilder.append("\n");
        introBuilder.append(getString(R.string.learnstep_header_desc2));
        introBuilder.append("\n\n");
        introBuilder.append(getString(R.string.learnstep_header_title3), new StyleSpan(Typeface.BOLD));
        introBuilder.append("\n");
        introBuilder.append(getString(R.string.learnstep_header_desc3));
        introBuilder.append("\n\n");
        // The fourth title ends the text and has no description after it.
        introBuilder.append(getString(R.string.learnstep_header_title4), new StyleSpan(Typeface.BOLD));
        introView.setText(introBuilder);

        // 提示文案
        Spanny tipBuilder = new Spanny();
        // The leading space is a placeholder: the image span set below covers index 0 to 1, so the
        // icon draws in place of that space, while the clickable span covers the whole added
        // string, space included.
        tipBuilder.append(" " + getString(R.string.study_intro_tips),
                new LearnStepsLinkClickable(this, this, R.color.green_3b));
        Drawable drawableLeft = getResources().getDrawable(R.drawable.icon_i);
        // A drawable needs bounds before it can be drawn inside a span; the 16dp square sets its
        // size within the line.
        drawableLeft.setBounds(0, 0, AppUtils.dpToPx(this, 16), AppUtils.dpToPx(this, 16));
        tipBuilder.setSpan(new CenterAlignImageSpan(drawableLeft), 0, 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        tipView.setText(tipBuilder);
        // Without LinkMovementMethod the TextView does not pass taps to clickable spans, so the
        // tip link would not respond.
        tipView.setMovementMethod(LinkMovementMethod.getInstance());

        adapter = new LearnStepsAdapter(LearnStepsActivity.this);
        // The header is added before setAdapter, because older ListView versions reject
        // addHeaderView once an adapter is set. ListView then wraps the adapter, so getView still
        // receives positions 0 to 2 for the cards.
        listView.addHeaderView(headerView);
        listView.setAdapter(adapter);
    }

    @Override
    public void onClick(View v) {
        // Only the back button is registered with this listener; any other id does nothing.
        switch (v.getId()) {
            case R.id.top_bar_back:
                finish();
                break;
        }
    }

    private class LearnStepsAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private Context context;

        public LearnStepsAdapter(Context context) {
            this.context = context;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return titleIds.length;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LearnStepsAdapter.ViewHolder viewHolder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.list_item_study, null);
                viewHolder = new LearnStepsAdapter.ViewHolder(convertView);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (LearnStepsAdapter.ViewHolder) convertView.getTag();
            }

            // Positions map directly onto titleIds and descIds. The image switch has cases only
            // for 0 to 2, so a fourth step would need a new case, or that row keeps whatever image
            // its recycled view last showed.
            viewHolder.titleView.setText(titleIds[position]);
            viewHolder.descView.setText(descIds[position]);

            switch (position) {
                case 0:
                    viewHolder.imageView.setImageResource(R.drawable.listen_sample);
                    break;
                case 1:
                    viewHolder.imageView.setImageResource(R.drawable.listen_exercise);
                    break;
                case 2:
                    viewHolder.imageView.setImageResource(R.drawable.listen_comment);
                    break;
            }
            return convertView;
        }

        protected class ViewHolder {
            private TextView titleView;
            private TextView descView;
            private ImageView imageView;
            private LinearLayout containerLayout;

            /**
             * Runs only for newly inflated rows, so recycled rows keep the sizes already set here.
             */
            public ViewHolder(View view) {
                containerLayout = (LinearLayout) view.findViewById(R.id.lesson_sentence_score3);
                titleView = (TextView) view.findViewById(R.id.lesson_sentence_ch);
                descView = (TextView) view.findViewById(R.id.lesson_sentence_jp);
                imageView = (ImageView) view.findViewById(R.id.lesson_image);
                // The image and the container both get the screen width minus 24dp, and their
                // heights split a box of width/0.97 in a 0.70 to 0.30 ratio. Example: a width of
                // 970px gives an image height of 700 and a text area height of 300; the int casts
                // drop any fraction.
                ViewGroup.LayoutParams lp = imageView.getLayoutParams();
                lp.width = WytApplication.screenWidth - AppUtils.dpToPx(context, 24);
                // 图片与文字区按 0.7 : 0.3 分配高度
                lp.height = (int) (lp.width / 0.97d * 0.70d);
                imageView.setLayoutParams(lp);

                lp = containerLayout.getLayoutParams();
                lp.width = WytApplication.screenWidth - AppUtils.dpToPx(context, 24);
                lp.height = (int) (lp.width / 0.97d * 0.30d);
                containerLayout.setLayoutParams(lp);
            }
        }
    }
}
