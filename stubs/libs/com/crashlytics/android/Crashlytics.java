// Stand-in for the Fabric/Crashlytics crash reporter: not served by any reachable registry; reports nothing.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
