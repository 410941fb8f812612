package com.ixlator.android.utilities;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.ixlator.android.structure.Alert;
import com.ixlator.android.structure.Settings;
import com.ixlator.android.structure.User;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The application: shared state of every screen, the Volley queue and small helpers. url and
 * websiteUrl are settings; a local run points them at the API stand-in on this machine.
 */
public class G extends Application {

    public static final String TAG = G.class.getSimpleName();

    public static String url = "http://127.0.0.1:8080/api/";
    public static String websiteUrl = "http://127.0.0.1:8080/";
    public static String key = "android-app-key";

    public static User user;
    public static Database db;
    public static Alert alert;
    public static Settings settings;
    public static String data;
    public static int lastVersion;
    public static Activity currentActivity;
    public static Context context;
    public static String ImagesPath;

    private static final Map<String, Typeface> typefaces = new HashMap<>();

    private static G mInstance;
    private RequestQueue mRequestQueue;

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
        context = getApplicationContext();
        db = new Database(context);
        user = db.getUser();
        ImagesPath = getFilesDir().getAbsolutePath() + "/images/";
        new File(ImagesPath).mkdirs();
    }

    public static synchronized G getInstance() {
        return mInstance;
    }

    public RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        return mRequestQueue;
    }

    public <T> void addToRequestQueue(Request<T> req, String tag) {
        req.setTag(TextUtils.isEmpty(tag) ? TAG : tag);
        getRequestQueue().add(req);
    }

    /**
     * Logs every answer of the API before it is parsed.
     */
    public static void checkResponse(String response) {
        Log.i("response", response);
    }

    public static void msg(String text, Context context, String duration) {
        Toast.makeText(context, text, duration.equals("long") ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }

    /**
     * Loads each font of the assets once, so the IranSans views made for every row share it.
     */
    public static Typeface typeface(Context context, String asset) {
        Typeface typeface = typefaces.get(asset);
        if (typeface == null) {
            typeface = Typeface.createFromAsset(context.getAssets(), asset);
            typefaces.put(asset, typeface);
        }
        return typeface;
    }

    /**
     * Replaces Latin digits with Persian ones, e.g. "12" becomes "۱۲".
     */
    public static String convert(String text) {
        StringBuilder builder = new StringBuilder();
        for (char c : text.toCharArray()) {
            builder.append(c >= '0' && c <= '9' ? (char) ('۰' + c - '0') : c);
        }
        return builder.toString();
    }
}
