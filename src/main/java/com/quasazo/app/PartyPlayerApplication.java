/*
 * Sets up process-wide services when the app starts and offers shared helpers that screens reach
 * through getApplication(). onCreate starts Firebase and local storage, gets the Volley singleton,
 * chooses the app directory (external when an SD card is reported, otherwise internal) and
 * prepares and prunes the file cache. getImageLoader, sendRequest and cancelAllRequest all depend
 * on the static volleyInstance, and getImageLoader also depends on cacheFileManager, so they rely
 * on onCreate having run first. sendRequest encrypts the outgoing "data" parameter, decrypts the
 * reply and may route to logout before the caller's listener is reached.
 */
package com.quasazo.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.multidex.MultiDexApplication;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.StringRequest;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crash.FirebaseCrash;
import com.google.firebase.iid.FirebaseInstanceId;
import com.quasazo.common.CacheFileManager;
import com.quasazo.common.Debug;
import com.quasazo.common.DeviceInfo;
import com.quasazo.common.ImageFileCache;
import com.quasazo.common.LocalVariable;
import com.quasazo.common.RijndaelCrypt;
import com.quasazo.common.VolleySingleton;
import com.quasazo.config.AnalyticsEventType;
import com.quasazo.config.Config;
import com.quasazo.db.DatabaseHelper;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PartyPlayerApplication extends MultiDexApplication {
    /**
     * Static and assigned only in onCreate, so it is shared by every request and image load in the
     * process.
     */
    private static VolleySingleton volleyInstance = null;
    private static Context volleyContext = null;
    private static DatabaseHelper dbInstance = null;
    private static CacheFileManager cacheFileManager = null;
    /**
     * Public so that callers can use it directly; logout clears user data through it.
     */
    public  LocalVariable localVariable = null;
    private RequestQueue volleyRequestQueue = null;
    /**
     * Created lazily on first getImageLoader call and then reused.
     */
    private ImageLoader mImageLoader;
    private FirebaseAnalytics firebaseAnalytics = null;
    private FirebaseApp firebaseApp = null;

    @Override
    public void onCreate() {
        super.onCreate();
        Debug.LogMessage("PartyPlayerApplication - onCreate");

        firebaseApp = FirebaseApp.initializeApp(this);
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // Built before anything else that may read stored values, and immediately trimmed of stale
        // entries.
        localVariable = new LocalVariable(getApplicationContext(), this);
        localVariable.removeUnusedVariables();

        volleyInstance = VolleySingleton.getInstance(this);

        // set paths
        Config.APP_DIR = DeviceInfo.getInternalApplicationDirectory(this);
        // When an SD card is reported, the external directory replaces the internal one chosen on
        // the line above.
        if(DeviceInfo.SDCardAvaliable())
            Config.APP_DIR = DeviceInfo.getExternalApplicationDirectory();
        // For example, an APP_DIR of "/data/app" and a CACHE_DIR_NAME of "cache" give
        // "/data/app/cache".
        Config.CACHE_DIR = Config.APP_DIR + File.separator + Config.CACHE_DIR_NAME;
        DeviceInfo.createDirIfNotExist(Config.CACHE_DIR);
        cacheFileManager = new CacheFileManager(getApplicationContext(), Config.CACHE_DIR, "KEY_CACHE_FILES");
        // Runs only after the cache directory has been created and the manager has been bound to
        // it.
        cacheFileManager.removeOldImageFromCache(-15);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    /**
     * Lazy singleton: the Config paths are set only on the first call, and every later call
     * returns the same helper whatever context it is given.
     */
    public static DatabaseHelper initDatabase(Context context) {
        if(dbInstance == null) {
            Config.DATABASE_FILE_PATH_INTERNAL = DeviceInfo.getInternalApplicationDirectory(context);
            // Defaults to the internal path; DATABASE_FILE_PATH_SD stays unset unless an SD card
            // is reported.
            Config.DATABASE_FILE_PATH = Config.DATABASE_FILE_PATH_INTERNAL;
            if (DeviceInfo.SDCardAvaliable()) {
                Config.DATABASE_FILE_PATH_SD = DeviceInfo.getExternalApplicationDirectory();
                Config.DATABASE_FILE_PATH = Config.DATABASE_FILE_PATH_SD;
            }
            DeviceInfo.createDirIfNotExist(Config.DATABASE_FILE_PATH);

            dbInstance = new DatabaseHelper();
        }
        return dbInstance;
    }

    /**
     * The loader pulls from the shared Volley queue and stores images through the same
     * cacheFileManager that onCreate prunes.
     */
    public ImageLoader getImageLoader() {
        if(mImageLoader == null)
            mImageLoader = new ImageLoader(volleyInstance.getRequestQueue(), new ImageFileCache(getApplicationContext(), cacheFileManager));
        return this.mImageLoader;
    }

    /**
     * Posts the params to URL; the reply passes through decryption and an invalid-token check
     * before responseListener receives it. Network errors go straight to responseErrorListener.
     */
    public <T> void sendRequest(final Activity activity, final String URL, final Map<String, String> params, final Response.Listener<String> responseListener, Response.ErrorListener responseErrorListener) {
        StringRequest postRequest = new StringRequest(Request.Method.POST, URL, new Response.Listener<String>(){
            @Override
            public void onResponse(String response) {
                Debug.LogMessage("PartyPlayerApplication - sendRequest -> onResponse, url: " + URL + ", response: " + response);

                // decrypt response
                String decryptedResponse = null;
                // If decryption throws or yields an empty string, the raw response is kept, so
                // unencrypted replies still reach the caller.
                try {
                    RijndaelCrypt rijndaelCrypt = new RijndaelCrypt("KEY_CRYPT_IV", "password");
                    decryptedResponse = rijndaelCrypt.decrypt(response.getBytes("UTF-8"));
                } catch (Exception ex) {
                    Debug.LogMessage("PartyPlayerApplication - sendRequest -> onResponse, Crypt exception:");
                    Debug.LogError(ex);
                }
                if(!TextUtils.isEmpty(decryptedResponse))
                    response = decryptedResponse;

                try{
                    Debug.LogMessage("PartyPlayerApplication - sendRequest -> onResponse, check result is ERROR, response: " + response);
                    JSONObject responseObject = new JSONObject(response);
                    // A missing "result" or "data" key throws and is caught below, so the listener
                    // still runs. Only this exact pair, together with a non-null activity, ends
                    // the session and skips the listener.
                    if(responseObject.getString("result").equals("0") && responseObject.getString("data").equals("DATA_INVALID_TOKEN") && activity != null) {
                        logout(activity);
                        return;
                    }
                } catch (Exception ex) {
                        Debug.LogMessage("PartyPlayerApplication - sendRequest -> onResponse, RESULT_ERROR exception:");
                        Debug.LogError(ex);
                }

                // Receives the decrypted text when decryption succeeded, otherwise the raw body.
                responseListener.onResponse(response);
            }
        }, responseErrorListener){
            @Override
            protected Map<String,String> getParams(){
                // Builds a log line in map iteration order; for example, {page=2, data=x} is
                // logged as "page=2, data=***".
                String paramString = "";
                int i = 0;
                for (Map.Entry<String, String> entry : params.entrySet()){
                    if(i > 0)
                        paramString += ", ";
                    // the plain "data" payload may hold credentials, keep it out of the log
                    paramString += entry.getKey() + "=" + ("data".equals(entry.getKey()) ? "***" : entry.getValue());
                    i++;
                }
                Debug.LogMessage("PartyPlayerApplication - sendRequest, URL: " + URL + ", params: " + paramString);

                // Volley may ask again (a retry): the caller's map keeps the plain data
                Map<String, String> requestParams = new HashMap<>(params);
                // Only the "data" entry is encrypted; every other parameter is sent as given.
                if(requestParams.containsKey("data")) {
                    String data = requestParams.get("data");
                    RijndaelCrypt rijndaelCrypt = new RijndaelCrypt("KEY_CRYPT_IV", "password");
                    data = rijndaelCrypt.encrypt(data.getBytes());
                    requestParams.put("data", data);
                }
                return requestParams;
            }
        };
        volleyInstance.addToRequestQueue(postRequest);
    }

    public void cancelAllRequest() {
        // Cancels only queued requests carrying this tag.
        volleyInstance.getRequestQueue().cancelAll("TAG_VOLLEY_HTTP_REUQEST");
    }

    /**
     * Returns the token from Firebase, or the initial value when getToken throws; the outer catch
     * also absorbs Errors, not just Exceptions.
     */
    public String getFirebaseToken() {
        String firebaseToken = "";
        try {
            try {
                firebaseToken = FirebaseInstanceId.getInstance().getToken();
            } catch (Exception ex) {
                Debug.LogMessage("PartyPlayerApplication - getFirebaseToken, exception:");
                Debug.LogError(ex);
            }
        } catch (Throwable e) { }
        return firebaseToken;
    }

    /**
     * User data is reset before the login screen opens. The activity is finished so that Back
     * cannot return to the session, and any exception silently skips the remaining steps.
     */
    public void logout(Activity activity) {
        Debug.LogMessage("PartyPlayerApplication - logout");
        try {
            localVariable.resetUserData();
            Intent intent = new Intent(activity, LoginActivity.class);
            activity.startActivity(intent);
            activity.finish();
        } catch (Exception ex) { }
    }

    public void logAnalyticsEvent(AnalyticsEventType analyticsEventType, Bundle bundle) {
        // The event name comes from the enum's getValue.
        firebaseAnalytics.logEvent(analyticsEventType.getValue(), bundle);
    }

    public void logCrashReport(String data) {
        // This overload records a text breadcrumb, while the Exception overload below sends a full
        // report.
        FirebaseCrash.log(data);
    }

    public void logCrashReport(Exception ex) {
        FirebaseCrash.report(ex);
    }
}
