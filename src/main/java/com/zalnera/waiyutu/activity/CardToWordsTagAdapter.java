/*
 * Renders each string of a flow-layout tag list as a styled TextView and mirrors the selection
 * into the activity's word view. Selecting a tag recolors it and copies its text into wordView.
 * Unselecting restores the soft red colors and clears wordView, so the view shows only the most
 * recent selection.
 */
package com.zalnera.waiyutu.activity;

import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.zalnera.waiyutu.R;
import com.zhy.view.flowlayout.FlowLayout;
import com.zhy.view.flowlayout.TagAdapter;

import java.util.List;

class CardToWordsTagAdapter extends TagAdapter {
    final CardToWordsActivity activity;
    @Override
    public View getView(FlowLayout parent, int position, Object s) {
        // The tag layout is passed as parent only for layout params; attachToRoot is false because
        // the flow layout adds the returned view itself.
        TextView tv = (TextView) LayoutInflater.from(activity).inflate(R.layout.tv, activity.tagLayout, false);
        tv.setBackgroundColor(ContextCompat.getColor(activity, R.color.colorSoftRed));
        tv.setTextSize(16);
        // A null item keeps the inflated layout's default text instead of throwing on toString.
        if (s != null) {
            tv.setText(s.toString());
        }
        return tv;
    }

    @Override
    public void onSelected(int position, View view) {
        Log.d("zhy", "onSelected " + position);
        TextView tv = (TextView) view;
        tv.setBackgroundColor(ContextCompat.getColor(activity, R.color.colorPrimary));
        tv.setTextColor(ContextCompat.getColor(activity, R.color.colorText));
        activity.wordView.setText(tv.getText());
    }

    @Override
    public void unSelected(int position, View view) {
        Log.d("zhy", "unSelected " + position);
        TextView tv = (TextView) view;
        tv.setBackgroundColor(ContextCompat.getColor(activity, R.color.colorSoftRed));
        tv.setTextColor(ContextCompat.getColor(activity, R.color.colorSoftRedShadow));
        // Clearing here means that deselecting a tag empties the word view even if it held a
        // different tag's text.
        activity.wordView.setText("");
    }

    CardToWordsTagAdapter(CardToWordsActivity act, List<String> datas) {
        super(datas);
        activity = act;
    }
}
