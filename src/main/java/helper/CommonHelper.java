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

    /** Adds item to list and returns a new empty object of the same class for the next one. */
    public static <T> T addItem(java.util.List<T> list, T item) {
        list.add(item);
        try {
            return (T) item.getClass().getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Adds the name, value pairs to the form and builds it. */
    public static okhttp3.RequestBody buildFormBody(okhttp3.FormBody.Builder builder, String... namesAndValues) {
        for (int i = 0; i + 1 < namesAndValues.length; i += 2) {
            builder.add(namesAndValues[i], namesAndValues[i + 1]);
        }
        return builder.build();
    }

    /** A POST of body to the app's endpoint name. */
    public static okhttp3.Request buildRequest(okhttp3.Request.Builder builder, okhttp3.RequestBody body, String name) {
        return builder.url(cn.zalnera.ApiUrls.apiUrl(name)).post(body).build();
    }
}
