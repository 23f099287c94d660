/*
 * Stand-in for the CircleDialog library (not served): a title, a list of items and a cancel
 * button in an AlertDialog held by a DialogFragment. The configs fill style values that this
 * stand-in keeps but does not draw. Only the members the app calls.
 */
package com.mylhyl.circledialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;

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
        String title, subTitle, negative;
        CharSequence[] items;
        AdapterView.OnItemClickListener itemListener;
        View.OnClickListener negativeListener;
        final TitleParams titleParams = new TitleParams();
        final SubTitleParams subTitleParams = new SubTitleParams();
        final ItemsParams itemsParams = new ItemsParams();
        final ButtonParams negativeParams = new ButtonParams();

        public Builder setTitle(String title) { this.title = title; return this; }
        public Builder configTitle(ConfigTitle c) { c.onConfig(titleParams); return this; }
        public Builder setSubTitle(String subTitle) { this.subTitle = subTitle; return this; }
        public Builder configSubTitle(ConfigSubTitle c) { c.onConfig(subTitleParams); return this; }
        public Builder configItems(ConfigItems c) { c.onConfig(itemsParams); return this; }
        public Builder configNegative(ConfigButton c) { c.onConfig(negativeParams); return this; }

        public Builder setItems(CharSequence[] items, AdapterView.OnItemClickListener listener) {
            this.items = items;
            this.itemListener = listener;
            return this;
        }

        public Builder setNegative(String text, View.OnClickListener listener) {
            negative = text;
            negativeListener = listener;
            return this;
        }

        public DialogFragment show(FragmentManager manager) {
            DialogHolder holder = new DialogHolder();
            holder.builder = this;
            holder.show(manager, "circleDialog");
            return holder;
        }
    }

    /** Builds the dialog from its Builder; the Builder is not kept across re-creation. */
    public static class DialogHolder extends DialogFragment {
        Builder builder;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final Builder b = builder == null ? new Builder() : builder;
            AlertDialog.Builder d = new AlertDialog.Builder(getActivity());
            if (b.title != null) d.setTitle(b.title);
            if (b.items != null) {
                d.setItems(b.items, (dialog, which) -> {
                    if (b.itemListener != null) b.itemListener.onItemClick(null, null, which, which);
                });
            } else if (b.subTitle != null) {
                d.setMessage(b.subTitle);
            }
            if (b.negative != null) {
                d.setNegativeButton(b.negative, (dialog, which) -> {
                    if (b.negativeListener != null) b.negativeListener.onClick(null);
                });
            }
            return d.create();
        }
    }
}
