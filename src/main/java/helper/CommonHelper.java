package helper;

import android.content.Intent;

import com.google.gson.Gson;

import java.lang.reflect.Type;

/**
 * Small shared helpers for strings, intents and JSON.
 */
public class CommonHelper {

    public static String joinStrings(String... parts) {
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            sb.append(part);
        }
        return sb.toString();
    }

    public static String concat(String a, String b) {
        return a + b;
    }

    public static StringBuilder toStringBuilder(String text) {
        return new StringBuilder(text);
    }

    public static Object fromJson(String json, Type type) {
        return new Gson().fromJson(json, type);
    }

    public static Intent newIntent(String action) {
        return new Intent(action);
    }

    public static Intent newActionIntent(String action) {
        return new Intent(action);
    }

    /** A POST of the body to the API endpoint NAME (ApiUrls.apiUrl). */
    public static okhttp3.Request buildRequest(okhttp3.Request.Builder builder, okhttp3.RequestBody body, String name) {
        return builder.url(cn.zalnera.ApiUrls.apiUrl(name)).post(body).build();
    }
}
