/*
 * Small helpers for the Facebook code: verbose logging gated by the static isLog flag, string
 * storage in the private "facebook" preferences, and a blocking HTTP picture download.
 */
package com.belvalix.facebook;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Helpers of the Facebook facade: switchable logging, string preferences and picture download.
 */
public class Tool {
    //日志开关，由 Facebook.setLogMode 设置
    public static boolean isLog = false;

    public static void log_v(String tag, String msg) {
        if (isLog) {
            Log.v(tag, msg);
        }
    }

    //存储字符串
    public static void putStringForKey(Context context, String key, String value) {
        // apply() saves in the background, yet a following getStringForKey already sees the new
        // value.
        context.getSharedPreferences("facebook", Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    //读取字符串，没有时为空串
    public static String getStringForKey(Context context, String key) {
        return context.getSharedPreferences("facebook", Context.MODE_PRIVATE).getString(key, "");
    }

    /**
     * Downloads and decodes the picture at uri. Network access: call it off the main thread.
     */
    public static Bitmap getBitmapForUri(Context context, Uri uri) throws IOException {
        // The cast fails unless uri is an http or https address.
        HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
        try (InputStream in = connection.getInputStream()) {
            // decodeStream gives null, not an exception, when the bytes are not an image;
            // try-with-resources closes the stream before the finally block disconnects.
            return BitmapFactory.decodeStream(in);
        } finally {
            connection.disconnect();
        }
    }
}
