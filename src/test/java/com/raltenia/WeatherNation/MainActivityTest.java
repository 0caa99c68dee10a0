/*
 * Drives MainActivity under Robolectric as the web page would. Each test fetches the bridge
 * objects registered on the WebView under AndroidTVA and AndroidPlayer and calls them. It then
 * checks the VideoView's shadow state, the WebView's last loaded URL or evaluated script, and
 * whether the activity is finishing. Where the app asks the page something through
 * evaluateJavascript, the test answers by invoking the captured callback with a JSON-encoded
 * value. The main looper is drained after bridge calls so that queued view work has run before the
 * checks.
 */
package com.raltenia.WeatherNation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.ShadowWebView;

/**
 * Runs MainActivity and plays the page's part: it calls the bridges under their page names and
 * answers the WebView's evaluateJavascript calls.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;
    private ShadowWebView web;
    private AndroidTVAInterface tva;
    private AndroidTVAPlayerInterface player;
    private VideoView video;
    private ShadowVideoView shadowVideo;

    /**
     * Builds a fresh activity through its creation lifecycle before every test and looks the
     * bridges up by the names onCreate registered, so no state carries over between tests.
     */
    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        web = shadowOf(activity.getWebView());
        tva = (AndroidTVAInterface) web.getJavascriptInterface("AndroidTVA");
        player = (AndroidTVAPlayerInterface) web.getJavascriptInterface("AndroidPlayer");
        video = (VideoView) activity.findViewById(R.id.video_view);
        shadowVideo = shadowOf(video);
    }

    /**
     * Runs every task queued on the main looper, so view changes requested through the bridges are
     * applied before asserting.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startOpensThePageWithBothBridges() {
        assertEquals(activity.getString(R.string.tva_url), web.getLastLoadedUrl());
        assertTrue(activity.getWebView().getSettings().getJavaScriptEnabled());
        assertEquals(Locale.getDefault().getLanguage(), tva.getLanguage());
        // No source has been set yet, so the position reads 0.
        assertEquals(0, player.getCurrentPosition());
    }

    @Test
    public void backAsksThePageAndLeavesClosingToIt() {
        TVAWebView view = activity.getWebView();
        KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

        // First Back press: the view asks the page whether its input is active instead of acting
        // at once.
        view.dispatchKeyEventPreIme(down);
        assertEquals("if(typeof(TVA_Input) != \"undefined\") TVA_Input.isActive();", web.getLastEvaluatedJavascript());
        // The page's answer arrives through the callback; a true answer makes the view send
        // exitInput.
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertEquals("TVA_Input.exitInput();", web.getLastEvaluatedJavascript());

        // A repeat of the same key, with repeat count 1, sends no new script, so the last one is
        // still exitInput.
        view.dispatchKeyEventPreIme(KeyEvent.changeTimeRepeat(down, 0, 1));
        assertEquals("TVA_Input.exitInput();", web.getLastEvaluatedJavascript());

        view.dispatchKeyEventPreIme(down);
        // A null answer, as when TVA_Input is undefined, hands Back to the page's TVA.onBack.
        web.getLastEvaluatedJavascriptCallback().onReceiveValue(null);
        assertEquals("TVA.onBack('keydown');", web.getLastEvaluatedJavascript());

        // Back sent through the activity still leaves it running, so closing stays with the page.
        activity.dispatchKeyEvent(down);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(activity.isFinishing());
    }

    @Test
    @Config(qualifiers = "w960dp-h540dp-mdpi")
    public void deviceInfoReadsTheDevice() throws Exception {
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
        // The country comes back in lower case, so MX reads as mx.
        Locale.setDefault(new Locale("es", "MX"));
        assertEquals("a1b2c3d4", tva.deviceID());
        assertEquals("es", tva.getLanguage());
        assertEquals("mx", tva.getCountry());

        JSONObject screen = new JSONObject(tva.GetScreenDimensions());
        assertEquals(960, screen.getInt("width"));
        assertEquals(540, screen.getInt("height"));

        assertTrue(tva.checkConnectivity());
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the check reports false.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(tva.checkConnectivity());
    }

    @Test
    public void appControlReloadsAndCloses() {
        // Reload reaches WebView.reload once without finishing; only close finishes the activity.
        tva.reload();
        assertEquals(1, web.getReloadInvocations());
        assertFalse(activity.isFinishing());
        tva.close();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void videoWindowIsSizedPlacedShownAndHidden() {
        player.setWidth(640);
        player.setHeight(360);
        player.setXY(100, 50);
        player.showVideoPlayer();
        idle();
        assertEquals(640, video.getLayoutParams().width);
        assertEquals(360, video.getLayoutParams().height);
        assertEquals(100f, video.getX(), 0f);
        assertEquals(50f, video.getY(), 0f);
        assertEquals(View.VISIBLE, video.getVisibility());

        player.hideVideoPlayer();
        idle();
        assertEquals(View.GONE, video.getVisibility());
    }

    @Test
    public void playVideoCutsTheManifestAndAsksThePageTheRedirectsType() throws Exception {
        // Port 0 lets the system pick a free port, which is read back to build the URLs.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        String target = base + "/b/live.m3u8";
        // Every request under /a/ gets an empty 200, so a URL there resolves without a redirect.
        server.createContext("/a/", exchange -> {
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        // /moved answers 302 to the playlist, which makes the player ask the page for the new
        // URL's type.
        server.createContext("/moved", exchange -> {
            exchange.getResponseHeaders().add("Location", target);
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        server.start();
        try {
            // With TYPE_SS prepared, the trailing /Manifest is cut: .../Stream.ism/Manifest plays
            // as .../Stream.ism from 1500 ms.
            player.prepareSource("TYPE_SS");
            player.playVideo(base + "/a/Stream.ism/Manifest", 1500);
            idle();
            assertEquals(base + "/a/Stream.ism", shadowVideo.getVideoURIString());
            assertEquals(1500, video.getCurrentPosition());
            assertEquals(ShadowVideoView.START, shadowVideo.getCurrentVideoState());

            player.playVideo(base + "/moved", 0);
            idle();
            assertEquals("TVA_Player._getType(" + JSONObject.quote(target) + ");", web.getLastEvaluatedJavascript());
            // Until the page answers, the previous source stays set.
            assertEquals(base + "/a/Stream.ism", shadowVideo.getVideoURIString());
            // The answer is JSON-encoded, as evaluateJavascript delivers it; once it arrives the
            // redirect target plays from 0.
            web.getLastEvaluatedJavascriptCallback().onReceiveValue("\"TYPE_HLS\"");
            assertEquals(target, shadowVideo.getVideoURIString());
            assertEquals(0, video.getCurrentPosition());
        } finally {
            // Stopped in finally so the port is freed even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void playReadyPlaysTheCutUrlFromTheStart() throws Exception {
        // Moving the position first shows that playPlayReady restarts from 0 rather than keeping
        // it.
        video.seekTo(9000);
        player.playPlayReady("{\"url\": \"http://localhost/v/Stream.ism/Manifest\"}");
        idle();
        assertEquals("http://localhost/v/Stream.ism", shadowVideo.getVideoURIString());
        assertEquals(0, video.getCurrentPosition());
        assertEquals(ShadowVideoView.START, shadowVideo.getCurrentVideoState());

        // Text that is not JSON is rejected with JSONException.
        assertThrows(JSONException.class, () -> player.playPlayReady("not json"));
    }

    @Test
    public void transportMovesPausesAndStops() throws Exception {
        player.playPlayReady("{\"url\": \"http://localhost/v.ism\"}");
        shadowVideo.setDuration(60000);
        player.seekTo(10000);
        player.forward(5000);
        player.rewind(3000);
        idle();
        // 10000 + 5000 - 3000 = 12000 ms, all on the VideoView since no Widevine player is set.
        assertEquals(12000, player.getCurrentPosition());
        assertEquals(60000, player.getDuration());

        player.pause(false);
        idle();
        assertEquals(ShadowVideoView.PAUSE, shadowVideo.getCurrentVideoState());
        // pause(true) pauses and then stops, so the shadow's previous state is PAUSE and the
        // current one STOP.
        player.pause(true);
        idle();
        assertEquals(ShadowVideoView.STOP, shadowVideo.getCurrentVideoState());
        assertEquals(ShadowVideoView.PAUSE, shadowVideo.getPrevVideoState());

        player.playPlayReady("{\"url\": \"http://localhost/v.ism\"}");
        // A stop right after start records START as the previous state.
        player.stop();
        idle();
        assertEquals(ShadowVideoView.STOP, shadowVideo.getCurrentVideoState());
        assertEquals(ShadowVideoView.START, shadowVideo.getPrevVideoState());
    }

    @Test
    public void widevineChecksRightsAndTakesTransportUntilStopped() {
        player.playWideVine("http://localhost/licence", "http://localhost/movie.wvm?token=1", "portal", "data");
        idle();
        String log = ((TextView) activity.findViewById(R.id.log_overlay)).getText().toString();
        // The overlay text must show both named DRM setup steps.
        assertTrue(log, log.contains("preparing DRM Listeners") && log.contains("acquireRights"));

        // After six seconds no URI has reached the VideoView, yet a task is still scheduled; stop
        // later removes it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertNull(shadowVideo.getVideoURIString());
        assertNotEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());

        // Widevine takes whole seconds: 2500 ms becomes 2 s, so the position lands at 2000 ms.
        player.forward(2500);
        idle();
        assertEquals(2000, video.getCurrentPosition());

        player.stop();
        idle();
        // After stop nothing is left scheduled, so the rights check has ended, and the VideoView
        // is stopped.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
        assertEquals(ShadowVideoView.STOP, shadowVideo.getCurrentVideoState());
    }
}
