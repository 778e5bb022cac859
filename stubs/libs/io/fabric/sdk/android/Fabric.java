// Stand-in for the Fabric/Crashlytics crash reporter: not served by any reachable registry; reports nothing.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    public static void with(Context context, Kit... kits) {
    }
}
