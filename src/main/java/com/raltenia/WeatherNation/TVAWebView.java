/*
 * A WebView that catches the Back key before the input method sees it and lets the loaded page
 * decide what Back means: if the page's input widget is open it is closed, and otherwise the
 * page's back handler runs.
 */
package com.raltenia.WeatherNation;

import android.content.Context;
import android.view.KeyEvent;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.raltenia.lib.Log;

public class TVAWebView extends WebView {
    private MainActivity activity;
    private final String TAG = "TVAWebView";

    // Constructor
    public TVAWebView(Context context) {
        super(context);
        activity = (MainActivity)context;
    }

    @Override
    public boolean dispatchKeyEventPreIme(KeyEvent event) {
        if(event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // Acts only on the first key-down, so holding Back does not fire the page handlers
            // repeatedly.
            if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                evaluateJavascript("if(typeof(TVA_Input) != \"undefined\") TVA_Input.isActive();", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String s) {
                        Log.d("JS TVA_Input.isActive(); returned: ", s);
                        if(s != null)
                            s = s.toLowerCase();
                        // The result is JSON text. When TVA_Input is undefined the expression
                        // yields undefined, which arrives as null and takes the onBack path.
                        if(s != null && s.equals("true")) {
                            evaluateJavascript("TVA_Input.exitInput();", null);
                            Log.d(TAG, "CLOSE INPUT");
                        } else {
                            evaluateJavascript("TVA.onBack('keydown');", null);
                            Log.d(TAG, "BACK");
                        }
                    }
                });
            } else if (event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {
            }
        }
        // The event is always passed on as well, because the page's answer comes back
        // asynchronously after this method has returned.
        return super.dispatchKeyEventPreIme(event);
    }
}
