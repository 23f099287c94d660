package com.zalnera.waiyutu.views.alertview;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.util.ArrayList;
import java.util.List;

/**
 * 提示框：标题、内容和一排按钮。按钮依次为 destructive 各项（position 0、1…），最后是取消（position -1）；
 * 点任一按钮都会关闭提示框并通知 OnItemClickListener。Alert 与 ActionSheet 两种样式都以对话框显示。
 */
public class AlertView {
    private static final int CANCELPOSITION = -1;

    public enum Style {
        ActionSheet,
        Alert
    }

    private final Builder params;
    private AlertDialog dialog;

    private AlertView(Builder params) {
        this.params = params;
    }

    public void show() {
        if (dialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(params.context)
                    .setTitle(params.title)
                    .setMessage(params.message)
                    .setCancelable(true);
            List<String> texts = new ArrayList<>();
            List<Integer> positions = new ArrayList<>();
            for (int i = 0; i < params.destructive.size(); i++) {
                texts.add(params.destructive.get(i));
                positions.add(i);
            }
            if (params.cancelText != null && params.cancelText.length() > 0) {
                texts.add(params.cancelText);
                positions.add(CANCELPOSITION);
            }
            // 对话框最多三个按钮：依次放在确定、否定、中间的位置
            int[] which = {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL};
            for (int i = 0; i < texts.size() && i < which.length; i++) {
                final int position = positions.get(i);
                DialogInterface.OnClickListener click = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int w) {
                        if (params.onItemClickListener != null) {
                            params.onItemClickListener.onItemClick(AlertView.this, position);
                        }
                    }
                };
                if (which[i] == DialogInterface.BUTTON_POSITIVE) {
                    builder.setPositiveButton(texts.get(i), click);
                } else if (which[i] == DialogInterface.BUTTON_NEGATIVE) {
                    builder.setNegativeButton(texts.get(i), click);
                } else {
                    builder.setNeutralButton(texts.get(i), click);
                }
            }
            dialog = builder.create();
        }
        dialog.show();
    }

    public static class Builder {
        private Context context;
        private Style style = Style.Alert;
        private String title;
        private String message;
        private String cancelText;
        private final List<String> destructive = new ArrayList<>();
        private OnItemClickListener onItemClickListener;

        public Builder setContext(Context context) {
            this.context = context;
            return this;
        }

        public Builder setStyle(Style style) {
            this.style = style;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setCancelText(String cancelText) {
            this.cancelText = cancelText;
            return this;
        }

        public Builder setDestructive(String... destructive) {
            this.destructive.clear();
            for (String text : destructive) {
                this.destructive.add(text);
            }
            return this;
        }

        public Builder setOnItemClickListener(OnItemClickListener onItemClickListener) {
            this.onItemClickListener = onItemClickListener;
            return this;
        }

        public AlertView build() {
            return new AlertView(this);
        }
    }
}
