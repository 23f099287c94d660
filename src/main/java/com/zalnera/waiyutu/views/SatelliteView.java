/*
 * Animates a dot around a circular ring. A java.util.Timer ticks every 500 ms on its own thread
 * and posts a message to a Handler, which advances the angle, recomputes the dot's position and
 * calls invalidate so onDraw repaints. onMeasure sets the geometry that both of them read: the
 * center, the orbit radius and the dot's starting point. Detaching from the window cancels the
 * timer.
 */
package com.zalnera.waiyutu.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import cn.zalnera.AppUtils;

import java.util.Timer;
import java.util.TimerTask;

//在圆形轨道上运动的卫星点效果view
public class SatelliteView extends View {

    private Paint paint;
    //View的宽高
    private int mWidth;
    private int mHeight;

    private static String TAG = "卫星图";
    //点的角度
    private double degree = 0;// 点的初始角度
    /**
     * Added once per tick. Math.sin and Math.cos read degree as radians, so one lap is about 2π /
     * 0.04 ≈ 157 ticks, roughly 79 seconds.
     */
    private double speed = 0.04;// 点的运动速度
    private int radius;
    private int centerY;// 中心点Y坐标
    private int centerX;// 中心点X坐标
    private int orbitRadius;// 运动轨道半径
    //============================================================
    private int satelliteX;// 运动物体X坐标
    private int satelliteY;// 运动物体Y坐标

    // 定时器
    private Timer timer;
    private TimerTask timerTask;
    private Context context;

    public SatelliteView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        paint = new Paint();
        //开启抗锯齿，防止图形锯齿
        paint.setAntiAlias(true);
        //初始角度为0
        degree = 0;

        // 定时
        if (timer == null) {
            timer = new Timer();
            timerTask = new TimerTask() {
                public void run() {
                    Message message = new Message();
                    message.what = 1;
                    handler.sendMessage(message);
                }
            };
        }
        // The task runs on the Timer thread, so it only posts a message. The handler field already
        // exists here because field initialisers run before this constructor body.
        timer.schedule(timerTask, 500, 500); // 延时500ms后每500ms执行一次
    }

    @Override
    protected void onDetachedFromWindow() {
        // A message already queued on the handler may still be handled once after cancelling.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        //画出范围圆
        paint.setColor(Color.parseColor("#00a1e9"));
        paint.setStrokeWidth(5);
        paint.setStyle(Paint.Style.STROKE);
        // radius / 4 equals orbitRadius, so this ring is the path the dot travels.
        canvas.drawCircle(centerX, centerY, radius / 4, paint);

        //画出运动点
        paint.setColor( Color.parseColor("#00a1e9"));
        canvas.drawCircle(satelliteX, satelliteY, 10, paint);
    }

    /*
    使用handler更新点的位置
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            degree += speed;
            //degree大于360后减去360，不用考虑圈数
            if (degree >= 360) {
                degree = degree - 360;
            }
            // Angle 0 is straight above the center, and growing angles move clockwise on screen
            // because screen y grows downward. Example: center (200,150), orbitRadius 75 and
            // degree 0.04 give y = (int)(150 - 74.94) = 75 and x = (int)(200 + 2.999) = 202.
            satelliteY = (int) (centerY - orbitRadius * Math.cos(degree));
            satelliteX = (int) (centerX + orbitRadius * Math.sin(degree));
            invalidate();
        }
    };

    @Override
    protected void onMeasure(int widthMeasureSpec,
                             int heightMeasureSpec) {
        //得到宽度的尺寸
        int widthsize = MeasureSpec.getSize(widthMeasureSpec);
        int widthmode = MeasureSpec.getMode(widthMeasureSpec);
        //得到高度的尺寸
        int heightsize = MeasureSpec.getSize(heightMeasureSpec);
        int heightmode = MeasureSpec.getMode(heightMeasureSpec);
        //分别测量宽高
        if (widthmode == MeasureSpec.EXACTLY) {
            //精确尺寸
            mWidth = widthsize;
        } else {
            //非精确模式时取200dp
            mWidth = AppUtils.dpToPx(context, 200);
        }

        if (heightmode == MeasureSpec.EXACTLY) {
            //精确尺寸
            mHeight = heightsize;
        } else {
            mHeight = AppUtils.dpToPx(context, 200);
        }
        //设置当前View的宽高
        setMeasuredDimension(mWidth, mHeight);

        //取宽高中较小的值
		radius = mWidth < mHeight ? mWidth : mHeight;

        // Example: 400 x 300 gives radius 300, orbitRadius 75, center (200,150) and a starting dot
        // at (200,75), straight above the center. Each re-measure puts the dot back at this top
        // position.
        orbitRadius = radius/4;// 运动轨道半径
        /*
        点的初始位置在中心点正上方的轨道上
         */
        centerX = satelliteX = mWidth / 2;// 运动物体X坐标
        centerY = mHeight / 2;// 中心点Y坐标
        satelliteY = centerY - orbitRadius;// 运动物体Y坐标
    }
}
