/*
 * Bridges the page's player script to MainActivity's video methods. Each bridge method either
 * stores state here or forwards to the activity, and calls that touch views are posted with
 * runOnUiThread because bridge calls arrive off the UI thread. Two fields carry state between
 * calls: prepareSource turns a type name into videoType, and playVideo then hands videoUrl and
 * videoType to the activity. playVideo also probes the URL for a single redirect; when it finds
 * one, it asks the page's TVA_Player._getType for the new URL's type before playing. Four methods
 * (init, readyVideo, readyAudio, play) have empty bodies and accept the call without acting.
 */
package com.raltenia.WeatherNation;

import android.content.Context;
import android.os.Build;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;

import com.google.android.exoplayer.util.Util;
import com.raltenia.lib.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class AndroidTVAPlayerInterface {

    private static final String TAG = "AndroidPlayer";
    private MainActivity act;
    private String videoUrl;
    /**
     * Player type code passed to MainActivity; it starts at 2, the same code prepareSource uses
     * for TYPE_OTHER and for unknown names.
     */
    private int videoType = 2;

    public AndroidTVAPlayerInterface(Context context) {
        act = (MainActivity)context;
    }

    @JavascriptInterface
    public void init() {
    }

    @JavascriptInterface
    public void prepareSource(String vType) {
        // Maps type names to codes: TYPE_DASH is 0, TYPE_SS is 1, TYPE_OTHER is 2 and TYPE_HLS is
        // 3, and any other string falls back to 2. A null vType throws NullPointerException at
        // this first equals call.
        if(vType.equals("TYPE_OTHER"))
            videoType = 2;
        else if(vType.equals("TYPE_SS"))
            videoType = 1;
        else if(vType.equals("TYPE_DASH"))
            videoType = 0;
        else if(vType.equals("TYPE_HLS"))
            videoType = 3;
        else
            videoType = 2;
    }

    @JavascriptInterface
    public void setHeight(final int height){
        // Bridge calls run on a WebView background thread, so the resize is posted to the UI
        // thread; setWidth and setXY follow the same pattern.
        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                act.setHeight(height);
            }
        });
    }
    @JavascriptInterface
    public void setWidth(final int width){
        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                act.setWidth(width);
            }
        });
    }
    @JavascriptInterface
    public void setXY(final int newX, final int newY){
        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                act.setXY(newX, newY);
            }
        });
    }

    @JavascriptInterface
    public void SetPosition(int x, int y, int w, int h){

        // Only logs the four values and does not move the view, so placement goes through setXY,
        // setWidth and setHeight.
        Log.d(TAG, "SetPosition: "+ x+ ","+ y+ ","+ w +","+ h);
    }

    @JavascriptInterface
    public void readyVideo() {
    }

    @JavascriptInterface
    public void readyAudio() {
    }

    @JavascriptInterface
    public void playVideo(String url, final int startTime) throws IOException {
        Log.d(TAG, "Play Video: " + url);
        videoUrl = url;

        // EXO PLAYER REQUIRES FILE BE IN A CERTAIN FORMAT
        // APPENDING /manifest AS IT IS IN JS WILL BREAK EXO PLAYER
        if (url.toLowerCase().endsWith("/manifest")) {
            videoUrl = (url.substring(0, url.length() - 9));
        }

        // Opens url as passed in, with redirects disabled so that a 3xx reply's Location header
        // can be read; getResponseCode makes the request complete before the header is read. This
        // network call runs on the bridge thread.
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        con.setInstanceFollowRedirects(false);
        con.connect();
        con.getResponseCode();

        String location = con.getHeaderField("Location");
        con.disconnect();
        // Only a Location that differs from url counts as a redirect; a redirect to the same URL
        // is handled as no redirect and played directly.
        if(location != null && !location.equals(url)) {//Same url recursively leads to 'TransportController.setVideoSource(Landroid/net/Uri;)V'
            Log.d(TAG, "url " + url + " redirects to " + location);
            videoUrl = location;
            act.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // JSONObject.quote turns the URL into an escaped JS string literal, and the
                    // page then decides the type for the redirected address.
                    act.getWebView().evaluateJavascript("TVA_Player._getType(" + JSONObject.quote(videoUrl) + ");", new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String type) {
                            // The callback receives the result as JSON text, so a string arrives
                            // wrapped in quotes: "TYPE_HLS" with its quotes trims to TYPE_HLS and
                            // gives code 3. A null result arrives as null, trims to ul and falls
                            // back to code 2.
                            prepareSource(type.substring(1, type.length() -1));
                            act.playVideo(videoUrl, videoType, startTime);
                        }
                    });
                }
            });
        }
        else {
            // With no redirect, playback uses whatever videoType the last prepareSource call left.
            act.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    act.playVideo(videoUrl, videoType, startTime);
                }
            });
        }

    }

    @JavascriptInterface
    public void playPlayReady(String set) throws IOException, JSONException {
        // Expects a JSON object with a url string; malformed text or a missing key throws
        // JSONException to the script.
        final JSONObject settings = new JSONObject(set);
        Log.d(TAG, "Play PlayReady Video : " + settings.getString("url"));
        String vUrl = settings.getString("url");

        // EXO PLAYER REQUIRES FILE BE IN A CERTAIN FORMAT
        // APPENDING /manifest AS IT IS IN JS WILL BREAK EXO PLAYER
        if (settings.getString("url").toLowerCase().endsWith("/manifest")) {
            vUrl = settings.getString("url").substring(0, settings.getString("url").length() - 9);
        }

        // The below-18 check only writes warnings, and playback is still attempted.
        if(Util.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            act.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    act.tvaLog("AndroidPlayer: SDK < 18, PR may not be supported ");
                }
            });
            Log.d(TAG, "Video Not Supported");
        }

        videoUrl = vUrl;
        // The stripped URL replaces url inside the same settings object that the activity
        // receives.
        settings.put("url", vUrl);
        // PlayReady always uses code 1 (the TYPE_SS code) and a start time of 0, whatever
        // prepareSource set before.
        videoType = 1;
        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    int startTime = 0;
                    act.playPlayReady(settings, videoType, startTime);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });
    }

    @JavascriptInterface
    public void play(){
    }


    @JavascriptInterface
    public void pause(final boolean destroy){
        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                act.pause(destroy);
            }
        });
    }

    @JavascriptInterface
    public void stop(){
        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                act.stop();
            }
        });
    }

    @JavascriptInterface
    public long getDuration(){
        // Reads from the activity directly on the bridge thread and returns synchronously, unlike
        // the posted setters; getCurrentPosition does the same.
        return act.getDuration();
    }

    @JavascriptInterface
    public void forward(final long ms){
        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                act.forward(ms);
            }
        });
    }

    @JavascriptInterface
    public void rewind(final long ms){
        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                act.rewind(ms);
            }
        });

    }

    @JavascriptInterface
    public void seekTo(final long ms){
        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                act.seekTo(ms);
            }
        });
    }

    @JavascriptInterface
    public int getCurrentPosition(){
        return act.getCurrentPosition();
    }

    @JavascriptInterface
    public void hideVideoPlayer(){
        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                act.hideVideoPlayer();
            }
        });
    }
    @JavascriptInterface
    public void showVideoPlayer(){
        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                act.showVideoPlayer();
            }
        });
    }
    /*===============*
     * WIDEVINE PLAY *
     *===============*/
    @JavascriptInterface
    public void playWideVine(String licence, String url, String portal, String customData){
        // Logs all four arguments, including the licence and custom data, then forwards them
        // unchanged to the activity on the UI thread.
        Log.d(TAG, "WV: "+licence+", "+url+", " +portal +", "+customData);
        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                act.playWideVine(licence, url, portal, customData);
            }
        });
    }
}
