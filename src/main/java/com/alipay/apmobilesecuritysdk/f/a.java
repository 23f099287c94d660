/*
 * Stores and reads single string values by key in two ways: through e_2.a calls that take a
 * Context, and through a JSON document whose text comes from b.a(fileName). A value being written
 * passes through c_2.a, with c_2.a() as its first argument, and a value being read passes through
 * c_2.b. Every method returns quietly on rejected arguments and swallows every Throwable, so a
 * reader reports any failure as null and a writer as no effect.
 */
package com.alipay.apmobilesecuritysdk.f;

import android.content.Context;
import android.os.Environment;

import com.alipay.security.mobile.module.a.a.c_2;
import com.alipay.security.mobile.module.a.a_2;
import com.alipay.security.mobile.module.b.b;
import com.alipay.security.mobile.module.b.e_2;

import java.io.File;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Secure storage
 */
public class a
{
    /**
     * Does nothing unless context is non-null and a_2.a returns false for both fileName and k.
     * Nothing checks v before it goes to c_2.a.
     */
    public static void a(Context context, String fileName, String k, String v)
    {
        if (!a_2.a(fileName) && !a_2.a(k) && context != null)
        {
            // Any Throwable from the transform or the write is dropped, so a caller cannot tell a
            // failed write from a successful one.
            try
            {
                String encode = c_2.a(c_2.a(), v);

                HashMap<String, String> desMap = new HashMap<String, String>();
                desMap.put(k, encode);

                e_2.a(context, fileName, desMap);
            }
            catch (Throwable e)
            {
            }
        }
    }

    /**
     * Returns null when context is null, when a_2.a is true for fileName, for k or for the stored
     * text, or when anything throws.
     */
    public static String a(Context context, String fileName, String k)
    {
        String value = null;

        if (context != null && !a_2.a(fileName) && !a_2.a(k))
        {
            try
            {
                // Reads with "" as the fallback argument. The result is tested with a_2.a before
                // c_2.b sees it.
                String v = e_2.a(context, fileName, k, "");

                value = a_2.a(v) ? null : c_2.b(c_2.a(), v);
            }
            catch (Throwable e)
            {
            }
        }

        return value;
    }

    public static void a(String fileName, String k, String v)
    {
        // Locking on a.class keeps this method and the two-argument reader from running at the
        // same time. The Context methods take no lock.
        synchronized (a.class)
        {
            if (!a_2.a(fileName) && !a_2.a(k))
            {
                try
                {
                    String value = null;

                    String content = b.a(fileName);

                    JSONObject jsonObject = new JSONObject();
                    if (a_2.b(content))
                    {
                        try
                        {
                            jsonObject = new JSONObject(content);
                        }
                        catch (Exception exception)
                        {
                            jsonObject = new JSONObject();
                        }
                    }

                    String v3 = c_2.a(c_2.a(), v);
                    value = v3;

                    jsonObject.put(k, value);
                    jsonObject.toString();
                    try
                    {
                        // Clears the JVM system property whose name equals fileName. Any Throwable
                        // here is ignored so the steps after it still run.
                        System.clearProperty(fileName);
                    }
                    catch (Throwable localThrowable)
                    {
                    }

                    // When module.b.c_2.a() returns true, a regular file at
                    // .SystemConfig/<fileName> under external storage is deleted. A directory at
                    // that path is left alone.
                    if (com.alipay.security.mobile.module.b.c_2.a())
                    {
                        String path = ".SystemConfig" + File.separator + fileName;
                        try
                        {
                            if (com.alipay.security.mobile.module.b.c_2.a())
                            {
                                File file = new File(Environment.getExternalStorageDirectory(), path);
                                if ((file.exists()) && (file.isFile())) {
                                    file.delete();
                                }
                            }
                        }
                        catch (Exception exception1) {}
                    }
                }
                catch (Throwable localThrowable1)
                {
                }
            }
        }
    }

    /**
     * Returns null unless b.a(fileName) yields text that parses as JSON and holds k. For example,
     * with content {"x":"q"} and k "y", getString throws JSONException, the catch below receives
     * it, and the result is null.
     */
    public static String a(String fileName, String k)
    {
        synchronized (a.class)
        {
            if (!a_2.a(fileName) && !a_2.a(k))
            {
                try
                {
                    String content = b.a(fileName);
                    if (a_2.a(content))
                    {
                        return null;
                    }

                    JSONObject jsonObject = new JSONObject(content);
                    String f = jsonObject.getString(k);
                    if (a_2.a(f))
                    {
                        return null;
                    }

                    return c_2.b(c_2.a(), f);
                }
                catch (Throwable localThrowable)
                {
                    return null;
                }
            }
        }
        return null;
    }
}
