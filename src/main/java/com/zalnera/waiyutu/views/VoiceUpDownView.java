/*
 * Draws a column of cnt rectangular bars as a volume meter. A caller sets the bar count, and
 * optionally the style, through setVolice or setVolice_1, possibly from a non-UI thread. Either
 * method posts a redraw only when the count changes. onDraw then places each bar from fixed
 * offsets passed through AppUtils.dpToPx.
 */
package com.zalnera.waiyutu.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.zalnera.waiyutu.R;

import cn.zalnera.AppUtils;

//话筒效果的View
public class VoiceUpDownView extends View {

    private int cnt = 0;// 条状的个数

    private int waveLeft = 55;// 阶梯条状中各边位置设置
    private int waveRight = 65;
    private int waveTop = 126;
    private int waveBottom = 132;

    private int barTop;// 条状各边位置在绘制View时动态设置
    private int barBottom;
    private int barRight;

    private Context mContext;

    private int showType = 0;// 1:渐隐条状，其他:阶梯条状

    private Paint mPaint;
    private int alpha;

    public VoiceUpDownView(Context context) {
        super(context);
        this.mContext = context;
    }

    public VoiceUpDownView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
    }

    public VoiceUpDownView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.mContext = context;
    }

    @Override
    public void invalidate() {
        super.invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        for(int start=0;start<cnt;start++){
            mPaint = new Paint();
            if(showType == 1){
                // In type 1, each higher bar is 20 less opaque and sits 10 units higher before
                // conversion. Example: bar 2 has alpha 215 and spans 90 to 96 vertically and 0 to
                // 10 across.
                alpha = 255 - (start * 20);//逐条降低透明度
                mPaint.setColor(ContextCompat.getColor(mContext, R.color.voice_view_blue));
                mPaint.setAlpha(alpha);
                barTop = 110 - (start * 10);barBottom = 116 - (start * 10);barRight = 10;
                // 依次为：left,top,right,bottom
                canvas.drawRect(0,
                        AppUtils.dpToPx(mContext, barTop),
                        AppUtils.dpToPx(mContext, barRight),
                        AppUtils.dpToPx(mContext, barBottom),
                        mPaint);
            }else{
                mPaint.setColor(ContextCompat.getColor(mContext, R.color.voice_white));
                // In the stepped style, all bars share left edge 55, and each step adds 5 to the
                // right edge and moves the bar up 12. Example: bar 3 spans 55 to 80 across and 90
                // to 96 vertically.
                barRight = waveRight + (start * 5);
                barTop = waveTop - (start * 12);
                barBottom = waveBottom - (start * 12);
                canvas.drawRect(AppUtils.dpToPx(mContext, waveLeft),
                        AppUtils.dpToPx(mContext, barTop),
                        AppUtils.dpToPx(mContext, barRight),
                        AppUtils.dpToPx(mContext, barBottom),
                        mPaint);
            }
        }
    }

    /**
     * 设置条状个数
     *
     * @param volume
     *            根据音量返回条状的个数
     */
    public void setVolice(int volume,VoiceUpDownView view1) {
        // Equal counts skip the redraw. postInvalidate lets this be called off the UI thread.
        if (cnt != volume) {
            cnt = volume;
            postInvalidate();
        }
    }

    /**
     * 设置条状个数和type
     *
     * @param volume
     *            根据音量返回条状的个数
     * @param type
     *            根据不同类型，更改条状样式
     */
    public void setVolice_1(int volume,VoiceUpDownView view1,int type) {
        // The type is applied only when the count also changes, so calling again with the same
        // volume and a new type keeps the old style.
        if (cnt != volume) {
            cnt = volume;
            showType = type;
            alpha = 100;
            postInvalidate();
        }
    }
}
