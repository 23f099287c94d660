/*
 * Stand-in for the Android-AlertView library that the app carries under its own package (its
 * source is not part of the project): a title, a message and buttons in an AlertDialog. Up to two
 * destructive buttons are the dialog's positive and negative buttons, more are a list; a click
 * reports the button's position (0 for the first, -1 for cancel) to the OnItemClickListener. Only the members
 * the app calls.
 */
package com.zalnera.waiyutu.views.alertview;

import android.content.Context;
import android.support.v7.app.AlertDialog;

public class AlertView {

    public enum Style { ActionSheet, Alert }

    private final AlertDialog dialog;

    private AlertView(Builder b) {
        AlertDialog.Builder d = new AlertDialog.Builder(b.context);
        if (b.title != null) d.setTitle(b.title);
        final OnItemClickListener listener = b.listener;
        final String[] buttons = b.destructive == null ? new String[0] : b.destructive;
        if (buttons.length > 2) {
            d.setItems(buttons, (di, which) -> click(listener, which));
        } else {
            if (b.message != null) d.setMessage(b.message);
            if (buttons.length > 0) d.setPositiveButton(buttons[0], (di, which) -> click(listener, 0));
            if (buttons.length > 1) d.setNegativeButton(buttons[1], (di, which) -> click(listener, 1));
        }
        // A cancel button reports position -1; an empty cancel text gives none.
        if (b.cancel != null && !b.cancel.isEmpty()) d.setNeutralButton(b.cancel, (di, which) -> click(listener, -1));
        dialog = d.create();
    }

    private void click(OnItemClickListener listener, int position) {
        if (listener != null) listener.onItemClick(this, position);
    }

    public void show() {
        dialog.show();
    }

    public static class Builder {
        Context context;
        Style style = Style.Alert;
        String title, message, cancel;
        String[] destructive;
        OnItemClickListener listener;

        public Builder setContext(Context context) { this.context = context; return this; }
        public Builder setStyle(Style style) { this.style = style; return this; }
        public Builder setTitle(String title) { this.title = title; return this; }
        public Builder setMessage(String message) { this.message = message; return this; }
        public Builder setCancelText(String cancel) { this.cancel = cancel; return this; }

        public Builder setDestructive(String... destructive) { this.destructive = destructive; return this; }
        public Builder setOnItemClickListener(OnItemClickListener listener) { this.listener = listener; return this; }

        public AlertView build() {
            return new AlertView(this);
        }
    }
}
