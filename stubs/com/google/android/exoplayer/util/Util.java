/*
 * Stand-in for ExoPlayer 1.x's Util, which no registry reachable here serves. Only the member
 * that the app calls is here, and it hands on to the platform.
 */
package com.google.android.exoplayer.util;

import android.os.Build;

public final class Util {
    public static final int SDK_INT = Build.VERSION.SDK_INT;
}
