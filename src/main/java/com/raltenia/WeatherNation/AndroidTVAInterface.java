package com.raltenia.WeatherNation;

import android.app.Activity;
import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.webkit.JavascriptInterface;

import com.raltenia.lib.Log;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The class provides the javascript interface to the AndroidTVA JS Environment. <br>
 * This has a wide range or methods which are available to return device information
 * such as device id, screen dimensions and more.
 */

public class AndroidTVAInterface {
    /**
     * Tag for the debug lines that come from JS through LogString.
     */
    private final String TAG = "AndroidTVAInterface";

    /**
     * Must be the MainActivity: several methods cast it to Activity or MainActivity, and another
     * context fails there with a ClassCastException.
     */
    private Context mContext;
    /**
     * Kept from construction but not read by any method here.
     */
    private LocationManager locationManager;

    /**
     * Default constructor which stores the context from {@link MainActivity} and initialises the Location Manager
     * ({@link LocationManager} is inbuilt android class for location services)
     * @param c context handle from the {@link MainActivity}
     */
    public AndroidTVAInterface(Context c){
        // The context is stored as given, so this bridge keeps the activity alive as long as the
        // WebView holds it.
        mContext = c;
        locationManager = (LocationManager)mContext.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * This is a JavascriptInterface. You can call it from your JS source like this myVar.method(<optional variable>)
     * This method as well as many below are viable to the JS developer.
     * This method below finishes the current activity on the application stack thus disposing of it and returning to the
     * activity that spawned that one.
     */
    @JavascriptInterface
    public void close(){
        ((Activity) mContext).finish();
    }

    /**
     * This method gets the android secure id of the device and returns it to the caller (JS).
     * @return secure android device id
     */
    @JavascriptInterface
    public String deviceID(){
        // Android's per-device secure id string, as stored in secure settings.
        return Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Get language of the running device
     * @return {@link String} language i.e en, es etc.
     */
    @JavascriptInterface
    public String getLanguage(){
        // Lower-case ISO language code of the default locale, e.g. "en".
        return Locale.getDefault().getLanguage();
    }

    /**
     * Get the country of the running device i.e. us (United States)
     * @return {@link String} country
     */
    @JavascriptInterface
    public String getCountry() {
        // Lower-cased to match the language code, e.g. "US" becomes "us". Empty if the locale has
        // no country.
        return Locale.getDefault().getCountry().toLowerCase();
    }

    /**
     * This method sees if the network is currently available.
     * @return true if the network is reachable otherwise false
     */
    @JavascriptInterface
    public boolean checkConnectivity(){
        // Looked up on every call, so the answer reflects the network state at the time of the
        // call.
        ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();

        // getActiveNetworkInfo gives null when there is no default network, so that case counts as
        // not connected.
        return activeNetInfo != null && activeNetInfo.isConnected();
    }

    /**
     * Gets the screen dimensions from the MainActivity.
     * Any custom javascript module may benefit from these attributes if they can access them.
     * @return {@link String} containing the Json String representation of the attributes (Height, Width)
     * @throws JSONException
     */
    @JavascriptInterface
    public String GetScreenDimensions() throws JSONException {
        // Both values come from MainActivity's own getters, so they are whatever it last measured.
        int height = ((MainActivity) mContext).getScreenHeight();
        int width = ((MainActivity) mContext).getScreenWidth();

        // Example result: {"height":1080,"width":1920}.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("height", height);
        jsonObject.put("width", width);

        return jsonObject.toString();
    }

    /**
     * Simply calls the reload method on the {@link MainActivity}.
     */
    @JavascriptInterface
    public void reload(){
        ((MainActivity) mContext).reload();
    }

    /**
     * Goes through the lib Log wrapper, so nothing is written while its LOG switch is off.
     */
    @JavascriptInterface
    public void LogString(String text){
        Log.d(TAG, text);
    }
}
