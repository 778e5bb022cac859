// Stand-in for the Fabric/Crashlytics crash reporter: not served by any reachable registry; reports nothing.
package io.fabric.sdk.android;

public abstract class Kit {
}
