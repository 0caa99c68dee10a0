/*
 * Hosts a web front end in a full-screen TVAWebView and carries out the page's bridge calls on a
 * VideoView. onCreate builds the view tree and registers both bridge objects before loading the
 * page. Playback goes either straight to the VideoView or, after playWideVine, through a
 * WidevineClassicPlayer that shares the same VideoView and log overlay. The widevinePlayer field
 * picks the route for pause, stop, forward and rewind, and every play call first drops any earlier
 * Widevine player.
 */
package com.raltenia.WeatherNation;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.raltenia.lib.Log;
import com.raltenia.wvclassicplayer.WidevineClassicPlayer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Full-screen TVAWebView running the web front end, with the video window and the Widevine log
 * overlay above it. The page drives both through the AndroidTVA and AndroidPlayer bridges.
 */
public class MainActivity extends Activity {
    private final String TAG = "MainActivity";

    private TVAWebView webView;
    private VideoView videoView;
    private TextView logOverlay;
    /**
     * Set while a Widevine Classic stream is the source, so transport goes through it.
     */
    private WidevineClassicPlayer widevinePlayer;
    /**
     * Display size in pixels, read once in onCreate; the getters return these stored values.
     */
    private int screenWidth;
    private int screenHeight;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        videoView = (VideoView) findViewById(R.id.video_view);
        logOverlay = (TextView) findViewById(R.id.log_overlay);

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;

        webView = new TVAWebView(this);
        // A plain WebViewClient makes the WebView load followed links itself instead of handing
        // them to another app.
        webView.setWebViewClient(new WebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        // The names are the globals the page's scripts call, and they are registered before
        // loadUrl so the loaded page can see them.
        webView.addJavascriptInterface(new AndroidTVAInterface(this), "AndroidTVA");
        webView.addJavascriptInterface(new AndroidTVAPlayerInterface(this), "AndroidPlayer");
        ((FrameLayout) findViewById(R.id.root)).addView(webView, 0, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Loaded last, after the WebView is inserted at index 0 of the root, beneath any children
        // the layout already gives the root, so those draw over the page.
        webView.loadUrl(getString(R.string.tva_url));
    }

    /**
     * TVAWebView hands Back to the page, which calls close() when it means to leave.
     */
    @Override
    public void onBackPressed() {
        // Not calling super keeps Back from finishing the activity; only the log line runs.
        Log.d(TAG, "Back left to the page");
    }

    public int getScreenWidth() {
        return screenWidth;
    }

    public int getScreenHeight() {
        return screenHeight;
    }

    public TVAWebView getWebView() {
        return webView;
    }

    public void reload() {
        webView.reload();
    }

    public void tvaLog(String text) {
        // JSONObject.quote escapes quotes, backslashes and line breaks, so any text becomes one
        // JavaScript string literal; the null callback means the result is not awaited.
        webView.evaluateJavascript("console.log(" + JSONObject.quote(text) + ");", null);
    }

    public void setHeight(int height) {
        // Only the height of the existing params changes; setLayoutParams is what makes the view
        // lay out again with it.
        ViewGroup.LayoutParams params = videoView.getLayoutParams();
        params.height = height;
        videoView.setLayoutParams(params);
    }

    public void setWidth(int width) {
        ViewGroup.LayoutParams params = videoView.getLayoutParams();
        params.width = width;
        videoView.setLayoutParams(params);
    }

    public void setXY(int x, int y) {
        // Moves the view in pixels from its laid-out position without touching the width and
        // height params.
        videoView.setX(x);
        videoView.setY(y);
    }

    public void showVideoPlayer() {
        videoView.setVisibility(View.VISIBLE);
    }

    public void hideVideoPlayer() {
        // GONE rather than INVISIBLE, so the view also takes no space in layout.
        videoView.setVisibility(View.GONE);
    }

    /**
     * Android's player finds the stream's format itself, so the type code needs no branch here.
     */
    public void playVideo(String url, int type, int startTime) {
        Log.d(TAG, "playVideo " + type + ": " + url);
        // Clearing the Widevine player first makes later transport calls go to the VideoView
        // rather than the old DRM session.
        dropWidevine();
        videoView.setVideoURI(Uri.parse(url));
        // The start offset in milliseconds is applied before start, so playback begins there; 0
        // plays from the beginning.
        videoView.seekTo(startTime);
        videoView.start();
    }

    public void playPlayReady(JSONObject settings, int type, int startTime) throws JSONException {
        // Only the url field is read; a missing url throws JSONException to the caller.
        playVideo(settings.getString("url"), type, startTime);
    }

    public void playWideVine(String licence, String url, String portal, String customData) {
        dropWidevine();
        // The new player is given the log overlay and the same VideoView the page has sized and
        // placed.
        widevinePlayer = new WidevineClassicPlayer(this, logOverlay, videoView);
        widevinePlayer.PlayWidevine(licence, url, portal, customData);
    }

    private void dropWidevine() {
        if (widevinePlayer != null) {
            widevinePlayer.stopCheckingRights();
            widevinePlayer = null;
        }
    }

    public void pause(boolean destroy) {
        // With destroy true the player is paused first and then stopped.
        if (widevinePlayer != null)
            widevinePlayer.pause();
        else
            videoView.pause();
        if (destroy)
            stop();
    }

    public void stop() {
        // Rights checking ends before stopping. widevinePlayer stays set, so later pause, forward
        // and rewind still go to it until a play call clears it.
        if (widevinePlayer != null) {
            widevinePlayer.stopCheckingRights();
            widevinePlayer.stop();
        } else {
            videoView.stopPlayback();
        }
    }

    public void seekTo(long ms) {
        // Goes to the VideoView whether or not Widevine is set; the long is cut to int
        // milliseconds.
        videoView.seekTo((int) ms);
    }

    public void forward(long ms) {
        // The Widevine player takes whole seconds, so ms / 1000 drops the remainder: 2500 ms
        // becomes 2 s. The VideoView path adds to the current position, e.g. 10000 + 5000 = 15000
        // ms.
        if (widevinePlayer != null)
            widevinePlayer.forward((int) (ms / 1000));
        else
            videoView.seekTo(videoView.getCurrentPosition() + (int) ms);
    }

    public void rewind(long ms) {
        // Same units as forward; on the VideoView path 15000 - 3000 = 12000 ms.
        if (widevinePlayer != null)
            widevinePlayer.rewind((int) (ms / 1000));
        else
            videoView.seekTo(videoView.getCurrentPosition() - (int) ms);
    }

    public long getDuration() {
        // The VideoView's int duration in milliseconds, widened to long.
        return videoView.getDuration();
    }

    public int getCurrentPosition() {
        return videoView.getCurrentPosition();
    }
}
