/*
 * Plays Widevine Classic content (video/wvm) in a VideoView once the DRM manager holds rights for
 * it. PlayWidevine records the URLs, installs DRM listeners and builds a rights-acquisition
 * request, then starts RightsChecker, which polls the rights status on a Handler. When rights have
 * not been acquired, the checker stops polling and requests them on a separate thread. Playback
 * then starts either from a poll that finds valid rights or from the info listener reporting
 * rights installed. Progress messages go to a TextView that starts hidden, and the remaining
 * methods control the VideoView directly.
 */
package com.raltenia.wvclassicplayer;

import android.content.Context;
import android.drm.DrmErrorEvent;
import android.drm.DrmEvent;
import android.drm.DrmInfoEvent;
import android.drm.DrmInfoRequest;
import android.drm.DrmManagerClient;
import android.drm.DrmStore.RightsStatus;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.VideoView;

import com.raltenia.WeatherNation.MainActivity;
import com.raltenia.lib.Log;

public class WidevineClassicPlayer {
    private final String TAG = "TVA";
    private VideoView vid;
    private Context mContext;
    private TextView logs;
    private Handler mHandler;
    /**
     * Milliseconds between rights polls after the first one, which runs 500 ms after
     * startCheckingRights.
     */
    private int mRunInterval = 5000;
    private RightsChecker mRightsChecker;
    private DrmManagerClient mDrmManager;
    private WebView myWebView = null;
    private String content_url;
    private String license_url;
    private String portal;
    private String customData;
    private String licenceStr = null;

    //constructor
    public WidevineClassicPlayer(Context ctx, TextView txt, VideoView video)
    {
        logs = txt;
        vid = video;
        mContext = ctx;
        Log.d(TAG, "STARTING");
        logs.setVisibility(View.GONE);
        // Returning true marks the error as handled, so VideoView shows no error dialog; the video
        // is paused instead.
        vid.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Log.d("video", "setOnErrorListener ");
                vid.pause();
                return true;
            }
        });

        mDrmManager = new DrmManagerClient(mContext);
        // Clears stored rights when the player is built, so rights for content played through this
        // instance have to be acquired again.
        mDrmManager.removeAllRights();

    }

    public void playWithVideoView(String file) {
        content_url = file;
        playWithVideoView();
    }

    public void playWithVideoView() {
        ((MainActivity)mContext).runOnUiThread(new Runnable() {
            public void run() {
                vid.setVideoURI(Uri.parse(content_url));
                vid.start();
            }
        });

    }
    public void PlayWidevine(String drmServerURL, String url, String portalID, String userData)
    {
        content_url = url.split("\\?")[0];
        license_url = drmServerURL;
        portal = portalID;
        customData = userData;

        Log.d(TAG, "preparing DRM Listeners");
        appendLog("preparing DRM Listeners");
        prepareDRM();

        Log.d(TAG, "sending DrmInfoRequest");
        DrmInfoRequest drmInfoRequest = new DrmInfoRequest(DrmInfoRequest.TYPE_RIGHTS_ACQUISITION_INFO, "video/wvm");
        drmInfoRequest.put("WVDRMServerKey", drmServerURL);
        drmInfoRequest.put("WVAssetURIKey", url);
        // The device id sent with the request is the Android secure id.
        drmInfoRequest.put("WVDeviceIDKey", Settings.Secure.getString(((MainActivity) mContext).getBaseContext().getContentResolver(), Settings.Secure.ANDROID_ID));
        drmInfoRequest.put("WVPortalKey", portalID);
        drmInfoRequest.put("WVCAUserDataKey", userData);

        // The Handler binds to the calling thread's Looper, so PlayWidevine must run on a thread
        // that has one, and the rights polls then run on that thread.
        mHandler = new Handler();

        startCheckingRights(content_url, drmInfoRequest);
    }

    private void prepareDRM()
    {
        // Errors are only logged and appended to the on-screen log; none of them stops polling or
        // playback.
        mDrmManager.setOnErrorListener(new DrmManagerClient.OnErrorListener() {

            @Override
            public void onError(DrmManagerClient client, DrmErrorEvent event) {

                Log.d(TAG, "[MainActivity]::[DRM]::[setOnErrorListener]::[" + event.getType() +  "]");
                appendLog("DRM Error");

                switch (event.getType()) {
                    case DrmErrorEvent.TYPE_ACQUIRE_DRM_INFO_FAILED:
                        Log.e(TAG, "[MainActivity]::[DRM]::[TYPE_ACQUIRE_DRM_INFO_FAILED]");
                        appendLog("TYPE_ACQUIRE_DRM_INFO_FAILED");
                        break;
                    case DrmErrorEvent.TYPE_ALL_RIGHTS_REMOVED:
                        Log.e(TAG, "[MainActivity]::[DRM]::[TYPE_ALL_RIGHTS_REMOVED]");
                        appendLog("TYPE_ALL_RIGHTS_REMOVED");
                        break;
                    case DrmErrorEvent.TYPE_DRM_INFO_PROCESSED:
                        Log.e(TAG, "[MainActivity]::[DRM]::[TYPE_DRM_INFO_PROCESSED]");
                        appendLog("TYPE_DRM_INFO_PROCESSED");
                        break;
                    case DrmErrorEvent.TYPE_NOT_SUPPORTED:
                        Log.e(TAG, "[MainActivity]::[DRM]::[TYPE_NOT_SUPPORTED]");
                        appendLog("TYPE_NOT_SUPPORTED");
                        break;
                    case DrmErrorEvent.TYPE_OUT_OF_MEMORY:
                        Log.e(TAG, "[MainActivity]::[DRM]::[TYPE_OUT_OF_MEMORY]");
                        appendLog("TYPE_OUT_OF_MEMORY");
                        break;
                    case DrmErrorEvent.TYPE_PROCESS_DRM_INFO_FAILED:
                        Log.e(TAG, "[MainActivity]::[DRM]::[TYPE_PROCESS_DRM_INFO_FAILED]");
                        appendLog("TYPE_PROCESS_DRM_INFO_FAILED");
                        break;
                    case DrmErrorEvent.TYPE_REMOVE_ALL_RIGHTS_FAILED:
                        Log.e(TAG, "[MainActivity]::[DRM]::[TYPE_REMOVE_ALL_RIGHTS_FAILED]");
                        appendLog("TYPE_REMOVE_ALL_RIGHTS_FAILED");
                        break;
                    case DrmErrorEvent.TYPE_RIGHTS_NOT_INSTALLED:
                        Log.e(TAG, "[MainActivity]::[DRM]::[TYPE_RIGHTS_NOT_INSTALLED]");
                        appendLog("TYPE_RIGHTS_NOT_INSTALLED");
                        break;
                    case DrmErrorEvent.TYPE_RIGHTS_RENEWAL_NOT_ALLOWED:
                        Log.e(TAG, "[MainActivity]::[DRM]::[TYPE_RIGHTS_RENEWAL_NOT_ALLOWED]");
                        appendLog("TYPE_RIGHTS_RENEWAL_NOT_ALLOWED");
                        break;
                    case DrmErrorEvent.TYPE_NO_INTERNET_CONNECTION:
                        Log.e(TAG, "[MainActivity]::[DRM]::[TYPE_NO_INTERNET_CONNECTION]");
                        appendLog("TYPE_NO_INTERNET_CONNECTION");
                        break;
                }
            }
        });

        // Event callbacks are only logged.
        mDrmManager.setOnEventListener(new DrmManagerClient.OnEventListener() {
            @Override
            public void onEvent(DrmManagerClient client, DrmEvent event) {
                Log.d(TAG, "[MainActivity]::[DRM]::[setOnEventListener]::[" + event.getType() +  "]");

                switch (event.getType()) {
                    case DrmEvent.TYPE_DRM_INFO_PROCESSED:
                        Log.d(TAG, "[MainActivity]::[DRM]::[TYPE_DRM_INFO_PROCESSED]");
                        break;
                }

            }
        });

        mDrmManager.setOnInfoListener(new DrmManagerClient.OnInfoListener() {
            @Override
            public void onInfo(DrmManagerClient client, DrmInfoEvent event) {
                Log.d(TAG, "[MainActivity]::[DRM]::[setOnInfoListener]::[" + event.getType() +  "]");

                // Once rights are installed, playback starts from the stored content_url.
                if(event.getType() == DrmInfoEvent.TYPE_RIGHTS_INSTALLED) {
                    playWithVideoView(content_url);
                    Log.d(TAG, "[MainActivity]::[DRM]::[TYPE_RIGHTS_INSTALLED]");
                    appendLog("[DRM]::[TYPE_RIGHTS_INSTALLED]");
                }

                ((MainActivity)mContext).runOnUiThread(new Runnable() {
                    public void run() { vid.start(); }
                });

            }
        });
    }


    private void startCheckingRights(String videoPath, DrmInfoRequest drmInfoRequest)
    {
        mRightsChecker = new RightsChecker(videoPath, drmInfoRequest);
        // The first check runs 500 ms later, so the log lines below are written before any check
        // has run.
        mHandler.postDelayed(mRightsChecker, 500);

        Log.d(TAG, "sending acquireRights");
        appendLog("acquireRights");
    }

    public void stopCheckingRights()
    {
        // Sets the kill flag and removes pending posts; see run for the one extra pass that
        // follows when this is called from inside a check.
        if(mRightsChecker!=null){
            mRightsChecker.killRunnable();
            mHandler.removeCallbacks(mRightsChecker);
        }
    }

    public class RightsChecker implements Runnable {

        /**
         * volatile, so a kill set from another thread is seen by the handler thread's next run.
         */
        private volatile boolean mKillMe = false;

        private String mVideo;
        private DrmInfoRequest mRequest;

        public RightsChecker(String videoPath, DrmInfoRequest drmInfoRequest)
        {
            Log.d(TAG, "[MainActivity]::[RightsChecker]");
            mVideo = videoPath;
            mRequest = drmInfoRequest;
        }

        public void run(){
            if(!mKillMe)
            {
                Log.d(TAG, "[MainActivity]::[RightsChecker]::[can handle " + mDrmManager.canHandle(mVideo, "video/wvm") + "]");

                // If the agent cannot handle the path, no status is checked and only the next poll
                // is scheduled.
                if(mDrmManager.canHandle(mVideo, "video/wvm")){

                    int status = mDrmManager.checkRightsStatus(mVideo);

                    switch(status)
                    {
                        // Valid rights end polling and start playback, and the log view is hidden
                        // two seconds later.
                        case RightsStatus.RIGHTS_VALID:

                            stopCheckingRights();
                            appendLog("RIGHTS_VALID");
                            playWithVideoView(mVideo);
                            hideLogs(2000);
                            break;

                        case RightsStatus.RIGHTS_INVALID:
                            Log.e(TAG, "[MainActivity]::[RightsChecker]::[RIGHTS_INVALID]");
                            appendLog("RIGHTS_INVALID");
                            break;

                        // Expired rights are removed, and polling continues.
                        case RightsStatus.RIGHTS_EXPIRED:
                            Log.e(TAG, "[MainActivity]::[RightsChecker]::[RIGHTS_EXPIRED]");
                            appendLog("RIGHTS_EXPIRED");
                            mDrmManager.removeRights(Uri.parse(mVideo));
                            break;

                        // Polling stops before acquisition begins; from here, playback depends on
                        // the info listener's TYPE_RIGHTS_INSTALLED event.
                        case RightsStatus.RIGHTS_NOT_ACQUIRED:
                            stopCheckingRights();
                            Log.d(TAG, "[MainActivity]::[RightsChecker]::[The digital rights have not been acquired for the rights-protected content.]");
                            appendLog("The digital rights have not been acquired for the rights-protected content.");

                            // acquireRights runs on its own thread so that the call does not hold
                            // the handler's thread; its status code is only logged.
                            Thread acquireRightsThread = new Thread() {
                                public void run() {
                                    int status = mDrmManager.acquireRights(mRequest);
                                    Log.d(TAG, "[MainActivity]::[RightsChecker]::[acquireRights]::[" + status + "]");
                                }
                            };
                            acquireRightsThread.start();

                            break;
                    }

                }

                // Reposts itself every mRunInterval ms, so checks run at 500 ms, 5500 ms, 10500 ms
                // and so on. This line also runs after stopCheckingRights in the same pass,
                // because that call removed only earlier posts. The extra run finds mKillMe set
                // and schedules nothing, which ends the loop.
                mHandler.postDelayed(mRightsChecker, mRunInterval);
            }
        }

        private void killRunnable()
        {
            mKillMe = true;
        }
    }

    /**
     * Posts to the UI thread so that it can be called from any thread, and each message starts on
     * a new line.
     */
    public void appendLog(final String text)
    {
        ((MainActivity)mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                logs.append("\n"+text);
            }
        });
    }

    //HIDES THE TEXT DELAYED BY DELAY
    public void hideLogs(int delay){
        // The Handler uses the caller's Looper, so the hide runs on that thread after delay
        // milliseconds.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                logs.setVisibility(View.GONE);
            }
        }, delay);
    }
    //SHOWS THE TEXT DELAYED BY DELAY
    public void showLogs(int delay){
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                logs.setVisibility(View.VISIBLE);
            }
        }, delay);
    }

    public void stop(){
        vid.stopPlayback();
    }
    public void pause(){
        vid.pause();
    }

    /**
     * pos is in seconds: at 5000 ms with pos 10, it seeks to 15000 ms.
     */
    public void forward(int pos){
        int curPos = vid.getCurrentPosition();
        vid.seekTo((pos*1000)+curPos);
    }
    public void rewind(int pos){
        int curPos = vid.getCurrentPosition();
        // Subtracts pos seconds: at 3000 ms with pos 5, the argument to seekTo is -2000.
        vid.seekTo(curPos - (pos*1000));
    }

    //getters
    public String getUrl(){
        return content_url;
    }
    public String getLicence(){
        return licenceStr;
    }
    public String getPortal(){
        return portal;
    }
    public String getCustomData(){
        return customData;
    }

}
