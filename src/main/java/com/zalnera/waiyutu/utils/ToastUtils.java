/*
 * Every overload ends in show(Context, CharSequence, int), which makes and shows a Toast.
 * Resource-id overloads resolve their text from the context's resources, the varargs overloads run
 * String.format with the default locale first, and the duration defaults to LENGTH_SHORT.
 */
package com.zalnera.waiyutu.utils;

import android.content.Context;
import android.widget.Toast;

public class ToastUtils {

    public static void show(Context context,int resId){
        show(context,context.getResources().getText(resId),Toast.LENGTH_SHORT);
    }

    /**
     * A call with one extra int resolves here rather than to the varargs overload, because
     * fixed-arity methods win over varargs. That int is therefore always taken as the duration,
     * not as a format argument.
     */
    public static void show(Context context,int resId,int duration){
        show(context,context.getResources().getText(resId),duration);
    }

    public static void show(Context context,CharSequence text){
        show(context,text,Toast.LENGTH_SHORT);
    }

    public static void show(Context context,CharSequence text,int duration){
        Toast.makeText(context,text,duration).show();
    }

    public static void show(Context context,int resId,Object... args){
        String string = context.getResources().getString(resId);
        show(context,String.format(string,args),Toast.LENGTH_SHORT);
    }

    public static void show(Context context,String text,Object... args){
        String string = String.format(text,args);
        show(context,string,Toast.LENGTH_SHORT);
    }

    public static void show(Context context,int resId,int duration,Object... args){
        String string = context.getResources().getString(resId);
        show(context,String.format(string,args),duration);
    }

    public static void show(Context context,String text,int duration,Object... args){
        String string = String.format(text,args);
        show(context,string,duration);
    }
}
