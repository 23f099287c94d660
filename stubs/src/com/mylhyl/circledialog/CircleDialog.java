/*
 * Stand-in for the CircleDialog library (not served by the registries here): the Builder shows an
 * AlertDialog (in a DialogFragment) with the title, subtitle, items and negative button, coloured
 * and sized as the ConfigX callbacks set them. Only the members the app calls.
 */
package com.mylhyl.circledialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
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

    private CircleDialog() {
    }

    public static class Builder {
        private String title;
        private String subTitle;
        private String negative;
        private View.OnClickListener negativeListener;
        private AdapterView.OnItemClickListener itemListener;
        private final TitleParams titleParams = new TitleParams();
        private final SubTitleParams subTitleParams = new SubTitleParams();
        private final ItemsParams itemsParams = new ItemsParams();
        private final ButtonParams negativeParams = new ButtonParams();

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder configTitle(ConfigTitle config) {
            config.onConfig(titleParams);
            return this;
        }

        public Builder setSubTitle(String subTitle) {
            this.subTitle = subTitle;
            return this;
        }

        public Builder configSubTitle(ConfigSubTitle config) {
            config.onConfig(subTitleParams);
            return this;
        }

        public Builder setItems(Object items, AdapterView.OnItemClickListener listener) {
            itemsParams.items = items;
            itemListener = listener;
            return this;
        }

        public Builder configItems(ConfigItems config) {
            config.onConfig(itemsParams);
            return this;
        }

        public Builder setNegative(String text, View.OnClickListener listener) {
            negative = text;
            negativeListener = listener;
            return this;
        }

        public Builder configNegative(ConfigButton config) {
            config.onConfig(negativeParams);
            return this;
        }

        public DialogFragment show(FragmentManager manager) {
            DialogFragmentImpl fragment = new DialogFragmentImpl();
            fragment.builder = this;
            fragment.show(manager, "circleDialog");
            return fragment;
        }

        private static TextView text(android.content.Context context, String text, int color, int size) {
            TextView view = new TextView(context);
            view.setText(text);
            int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
            view.setPadding(pad, pad, pad, pad / 2);
            if (color != 0) view.setTextColor(color);
            if (size > 0) view.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
            return view;
        }

        Dialog create(final DialogFragment fragment) {
            android.content.Context context = fragment.getActivity();
            AlertDialog.Builder dialog = new AlertDialog.Builder(context);
            LinearLayout head = new LinearLayout(context);
            head.setOrientation(LinearLayout.VERTICAL);
            // This stub never reads the title's backgroundColor or height, while the library
            // applies both to the title.
            if (title != null) head.addView(text(context, title, titleParams.textColor, titleParams.textSize));
            if (subTitle != null) {
                TextView sub = text(context, subTitle, subTitleParams.textColor, subTitleParams.textSize);
                if (subTitleParams.backgroundColor != 0) sub.setBackgroundColor(subTitleParams.backgroundColor);
                if (subTitleParams.height > 0) {
                    sub.setPadding(0, 0, 0, 0);
                    sub.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, subTitleParams.height));
                }
                head.addView(sub);
            }
            dialog.setCustomTitle(head);
            if (itemsParams.items instanceof Object[]) {
                final Object[] items = (Object[]) itemsParams.items;
                dialog.setAdapter(new ArrayAdapter<Object>(context, android.R.layout.simple_list_item_1, items) {
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        TextView view = (TextView) super.getView(position, convertView, parent);
                        if (itemsParams.textColor != 0) view.setTextColor(itemsParams.textColor);
                        if (itemsParams.textSize > 0) view.setTextSize(TypedValue.COMPLEX_UNIT_PX, itemsParams.textSize);
                        return view;
                    }
                }, (d, which) -> {
                    // The listener gets null for the parent and the view, with the position also
                    // passed as the id, unlike the library, whose list passes its own views.
                    if (itemListener != null) itemListener.onItemClick(null, null, which, which);
                });
            }
            if (negative != null) {
                dialog.setNegativeButton(negative, (d, which) -> {
                    // The listener gets null here rather than the button view the library passes.
                    if (negativeListener != null) negativeListener.onClick(null);
                });
            }
            final AlertDialog created = dialog.create();
            created.setOnShowListener(d -> {
                TextView button = created.getButton(AlertDialog.BUTTON_NEGATIVE);
                if (button == null) return;
                if (negativeParams.textColor != 0) button.setTextColor(negativeParams.textColor);
                // Only the negative button's colour and size are applied; this stub ignores the
                // ButtonParams backgroundColor and height and the ItemsParams dividerHeight, which
                // the library uses.
                if (negativeParams.textSize > 0) button.setTextSize(TypedValue.COMPLEX_UNIT_PX, negativeParams.textSize);
            });
            return created;
        }
    }

    /** Keeps the dialog across the activity's life, as the library does. */
    public static class DialogFragmentImpl extends DialogFragment {
        Builder builder;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            if (builder == null) {
                dismissAllowingStateLoss();
                return new Dialog(getActivity());
            }
            return builder.create(this);
        }
    }
}
