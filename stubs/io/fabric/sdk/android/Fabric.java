/*
 * Stand-in for Fabric (a crash-report service, not served here): starts the kits it is given,
 * which report to no server, and logs that.
 */
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public final class Fabric {

    /**
     * Only logs; the real with() returns the Fabric instance and starts the kits.
     */
    public static void with(Context context, Kit... kits) {
        for (Kit kit : kits) {
            Log.i("Fabric", "Started " + kit.getClass().getSimpleName() + " for " + context.getPackageName());
        }
    }
}
