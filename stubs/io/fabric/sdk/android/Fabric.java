package io.fabric.sdk.android;

import android.content.Context;

/**
 * Stand-in for Fabric, the crash-report service's entry point, which is not served here. It starts
 * no kit and sends nothing.
 */
public class Fabric {

    public static void with(Context context, Object... kits) {
    }
}
