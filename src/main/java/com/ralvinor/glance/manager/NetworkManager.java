/*
 * Watches connectivity changes and retries the profile server sync once a network is connected.
 * init registers NetworkChangeStateReceiver and starts a sync at once. Each later connectivity
 * broadcast checks the state through getActiveNetworkInfo and syncs only if the state is 0 and
 * ProfileManager still has a sync waiting for the network.
 */
package com.ralvinor.glance.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.StrictMode;

import com.ralvinor.glance.master.MasterActivity;
import com.ralvinor.glance.util.AppLog;

/**
 * Check network stat
 *
 */
public class NetworkManager {
    // 0: connected, 1: not connected, 2: no active network, 3: no current activity
    static int getActiveNetworkInfo() {
        int networkState;
        ConnectivityManager connMgr;
        NetworkInfo networkInfo;

        //to get the network state
        if (MasterActivity.getCurrentInstance() == null) {
            AppLog.d("Context is null");
            networkState = 3;
        } else {
            AppLog.d("Context: " + MasterActivity.getCurrentInstance());
            connMgr = (ConnectivityManager)
                    MasterActivity.getCurrentInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
            networkInfo = connMgr.getActiveNetworkInfo();

            if ((networkInfo == null)) {
                networkState = 2;
            } else {
                if (networkInfo.isConnected()) networkState = 0;
                else networkState = 1;
            }
        }
        return networkState;
    }

    public static void setPolicy() {
        // Allows network calls on the thread that calls this method.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitNetwork().build();
        StrictMode.setThreadPolicy(policy);
    }

    public static void init(Context context) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        context.registerReceiver(new NetworkChangeStateReceiver(), filter);
        ProfileManager.syncServerDataInAsyncTask();
    }


    public static class NetworkChangeStateReceiver extends BroadcastReceiver {
        public NetworkChangeStateReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            AppLog.d("Intent.action: " + intent.getAction() + ", NetworkState: " + getActiveNetworkInfo());
            if (getActiveNetworkInfo() == 0 && ProfileManager.getShouldSyncWithServerWaitForNetwork()) {
                ProfileManager.syncServerDataInAsyncTask();
            }
        }
    }
}
