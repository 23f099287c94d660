/*
 * Stand-in for CircleDialog (com.mylhyl.circledialog, not served): Builder collects a title, a
 * subtitle line, a list of items and a negative button; show() puts them in a dialog of a
 * DialogFragment. An item tap calls the OnItemClickListener with the item's index as position and
 * id, then closes the dialog; the negative button closes it and calls its listener.
 */
package com.mylhyl.circledialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mylhyl.circledialog.callback.ConfigButton;
import com.mylhyl.circledialog.callback.ConfigItems;
import com.mylhyl.circledialog.callback.ConfigSubTitle;
import com.mylhyl.circledialog.callback.ConfigTitle;
import com.mylhyl.circledialog.params.ButtonParams;
import com.mylhyl.circledialog.params.ItemsParams;
import com.mylhyl.circledialog.params.SubTitleParams;
import com.mylhyl.circledialog.params.TitleParams;

public final class CircleDialog {

    public static class Builder {
        private String title, subTitle, negative;
        private String[] items;
        private AdapterView.OnItemClickListener itemListener;
        private View.OnClickListener negativeListener;
        private final TitleParams titleParams = new TitleParams();
        private final SubTitleParams subTitleParams = new SubTitleParams();
        private final ItemsParams itemsParams = new ItemsParams();
        private final ButtonParams negativeParams = new ButtonParams();

        public Builder setTitle(String title) { this.title = title; return this; }
        public Builder configTitle(ConfigTitle c) { c.onConfig(titleParams); return this; }
        public Builder setSubTitle(String subTitle) { this.subTitle = subTitle; return this; }
        public Builder configSubTitle(ConfigSubTitle c) { c.onConfig(subTitleParams); return this; }
        public Builder setItems(String[] items, AdapterView.OnItemClickListener listener) {
            this.items = items;
            this.itemListener = listener;
            return this;
        }
        public Builder configItems(ConfigItems c) { c.onConfig(itemsParams); return this; }
        public Builder setNegative(String text, View.OnClickListener listener) {
            negative = text;
            negativeListener = listener;
            return this;
        }
        public Builder configNegative(ConfigButton c) { c.onConfig(negativeParams); return this; }

        public DialogFragment show(FragmentManager manager) {
            Shown f = new Shown();
            f.builder = this;
            f.show(manager, "CircleDialog");
            return f;
        }
    }

    /** The fragment that holds the dialog. */
    public static class Shown extends DialogFragment {
        Builder builder;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Dialog dialog = new Dialog(getActivity());
            LinearLayout box = new LinearLayout(getActivity());
            box.setOrientation(LinearLayout.VERTICAL);
            box.setBackgroundColor(0xFFFFFFFF);
            Builder b = builder;
            if (b.title != null) box.addView(text(b.title, b.titleParams.textColor, b.titleParams.textSize));
            if (b.subTitle != null) {
                View line = b.subTitle.isEmpty() ? new View(getActivity())
                        : text(b.subTitle, 0xFF999999, 14);
                line.setBackgroundColor(b.subTitleParams.backgroundColor);
                box.addView(line, new LinearLayout.LayoutParams(-1, b.subTitle.isEmpty() ? Math.max(1, b.subTitleParams.height) : -2));
            }
            for (int i = 0; b.items != null && i < b.items.length; i++) {
                final int position = i;
                TextView item = text(b.items[i], b.itemsParams.textColor, b.itemsParams.textSize);
                item.setOnClickListener(v -> {
                    dismiss();
                    if (b.itemListener != null) b.itemListener.onItemClick(null, v, position, position);
                });
                box.addView(item);
            }
            if (b.negative != null) {
                TextView button = text(b.negative, b.negativeParams.textColor, b.negativeParams.textSize);
                button.setOnClickListener(v -> {
                    dismiss();
                    if (b.negativeListener != null) b.negativeListener.onClick(v);
                });
                box.addView(button);
            }
            dialog.setContentView(box);
            return dialog;
        }

        private TextView text(String s, int color, int size) {
            TextView t = new TextView(getActivity());
            t.setText(s);
            t.setTextColor(color);
            t.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
            t.setGravity(Gravity.CENTER);
            t.setPadding(0, 30, 0, 30);
            return t;
        }
    }
}
