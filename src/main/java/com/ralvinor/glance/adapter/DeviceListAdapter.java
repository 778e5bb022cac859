/*
 * Backs a list of scanned BLE devices and turns a tap on a row into a connect or disconnect
 * request. Scan results enter through addItem, which drops them while adding is disabled or when
 * the MAC is already listed. getView draws each device, but gives the device BleManager reports as
 * connected an empty placeholder row. The device list and the activity are static, so every
 * instance, the static click listener and the timeout timer share them; a connect attempt restarts
 * a one-minute timer whose expiry hides the progress bar and resets BLE status through
 * PairDeviceManager.
 */
package com.ralvinor.glance.adapter;

import android.app.Activity;
import android.content.Context;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvinor.glance.R;
import com.ralvinor.glance.activity.MainActivity;
import com.ralvinor.glance.fragment.PairFragment;
import com.ralvinor.glance.manager.BleManager;
import com.ralvinor.glance.manager.PairDeviceManager;
import com.ralvinor.glance.model.Device;
import com.ralvinor.glance.util.AppLog;

import java.util.ArrayList;

public class DeviceListAdapter extends BaseAdapter {

    /**
     * Static, so a new adapter keeps devices from an earlier one until clearList or free runs.
     */
    private static ArrayList<Device> deviceList = new ArrayList<Device>();
    private boolean enableConnect;
    private String lastClickedDeviceMac;
    private String lastClickedDeviceName;
    private LayoutInflater mInflater;
    /**
     * Static so the static timer and DeviceConnectOnClick can reach views without an adapter
     * reference; free() sets it null, and both then skip their view work.
     */
    private static Activity mActivity;
    private boolean enableAddItem;
    /**
     * Total and interval are both 60000 ms, so ticks do nothing and only onFinish matters, one
     * minute after start().
     */
    public static CountDownTimer sConnectTimeoutTimer = new CountDownTimer(60 * 1000, 60 * 1000) {

        @Override
        public void onTick(long millisUntilFinished) {
        }

        @Override
        public void onFinish() {
            AppLog.e("Connect attempt timeout, reset all status");
            if (mActivity != null && mActivity.findViewById(R.id.fragment_pair_pb) != null) {
                mActivity.findViewById(R.id.fragment_pair_pb).setVisibility(View.GONE);
                if (mActivity instanceof MainActivity) {
                } else {
                }
            }
            // Runs whether or not an activity is attached, so BLE state is reset even after
            // free().
            PairDeviceManager.resetBleStatusAction(false);
        }
    };

    public DeviceListAdapter(Activity activity) {
        mActivity = activity;
        mInflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (deviceList == null) {
            deviceList = new ArrayList<>();
        }
    }

    public void free() {
        if (deviceList != null) {
            deviceList.clear();
            deviceList = null;
        }
        mActivity = null;
    }

    public void clearList() {
        // Assigns a fresh list rather than clearing the old one, so a reference obtained earlier
        // keeps its old items.
        deviceList = new ArrayList<Device>();
        notifyDataSetChanged();
    }

    public void setLastClickedDeviceMac(String address) {
        lastClickedDeviceMac = address;
    }

    public String getLastClickedDeviceMac() {
        return lastClickedDeviceMac;
    }

    public void setLastClickedDeviceName(String name) {
        lastClickedDeviceName = name;
    }

    public String getLastClickedDeviceName() {
        return lastClickedDeviceName;
    }

    public void enableConnect() {
        enableConnect = true;
        notifyDataSetChanged();
    }

    public void disableConnect() {
        enableConnect = false;
        notifyDataSetChanged();
    }

    public void enableAddItem() {
        enableAddItem = true;
        notifyDataSetChanged();
    }

    public void disableAddItem() {
        enableAddItem = false;
        notifyDataSetChanged();
    }

    public void addItem(Device incomeDevice) {
        // While adding is disabled, incoming devices are ignored, not queued. Duplicates are
        // matched by MAC alone, so a second report of the same address with a new name keeps the
        // first entry.
        if (enableAddItem) {
            for (Device device : deviceList) {
                if (device.deviceMac.equals(incomeDevice.deviceMac)) {
                    return;
                }
            }
            deviceList.add(incomeDevice);
            notifyDataSetChanged();
        }
    }

    public void updateConnected() {
        notifyDataSetChanged();
    }

    public void disconnectComplete() {
        lastClickedDeviceMac = null;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return deviceList.size();
    }

    @Override
    public Object getItem(int position) {
        return deviceList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        final Device device = deviceList.get(position);
        // The connected device is hidden by returning an empty row_null layout in place of its
        // entry; this needs the connected flag plus a non-empty stored address equal to the row's
        // MAC.
        if (BleManager.getConnected() && !TextUtils.isEmpty(BleManager.sConnectedDeviceAddress)
                && BleManager.sConnectedDeviceAddress.equals(device.deviceMac)) {
            return mInflater.inflate(R.layout.row_null, null);
        } else {
            holder = new ViewHolder();
            // convertView is not reused; each call inflates a new item_device view.
            convertView = mInflater.inflate(R.layout.item_device, null);
            holder.frame = (LinearLayout) convertView.findViewById(R.id.frame);
            holder.name = (TextView) convertView.findViewById(R.id.name);
            holder.mac = (TextView) convertView.findViewById(R.id.mac);
            holder.connect = (Button) convertView.findViewById(R.id.connect);
            convertView.setTag(holder);
            holder.name.setText(device.deviceName);
            holder.mac.setText(device.deviceMac);
            // Clicks are taken on the whole row frame, and the listener carries this row's MAC and
            // name.
            holder.frame.setOnClickListener(new DeviceConnectOnClick(device.deviceMac, device.deviceName));
            if (BleManager.getConnected() && !TextUtils.isEmpty(BleManager.sConnectedDeviceAddress)
                    && BleManager.sConnectedDeviceAddress.equals(device.deviceMac)) {
                convertView.setVisibility(View.GONE);
            } else {
                convertView.setVisibility(View.VISIBLE);
                // The connect button only reflects enableConnect; it gets no listener of its own
                // here.
                holder.connect.setEnabled(enableConnect);
                holder.connect.setText(R.string.dev_list_item_device_connect);
            }
            return convertView;
        }
    }

    private class ViewHolder {
        LinearLayout frame;
        TextView name;
        TextView mac;
        Button connect;
    }

    /**
     * Static so it holds no adapter; it reaches state through the static mActivity and
     * PairFragment.sDeviceListAdapter.
     */
    public static class DeviceConnectOnClick implements View.OnClickListener {
        private String address;
        private String name;

        public DeviceConnectOnClick(String address, String name) {
            this.address = address;
            this.name = name;
        }

        @Override
        public void onClick(View v) {
            AppLog.d("DeviceConnectOnClick:" + address);
            if (mActivity == null) {
                AppLog.e("mActivity is null in DeviceListAdapter DeviceConnectOnClick, action abort");
                return;
            }
            // Shows the progress bar first; each branch that does not start a connection hides it
            // again.
            mActivity.findViewById(R.id.fragment_pair_pb).setVisibility(View.VISIBLE);
            // Scanning is stopped before any connect or disconnect.
            if (BleManager.getScanState()) {
                PairDeviceManager.stopScanning(mActivity.findViewById(R.id.btn_scan));
            }
            PairFragment.sDeviceListAdapter.setLastClickedDeviceMac(address);
            PairFragment.sDeviceListAdapter.setLastClickedDeviceName(name);
            // A null or empty address lands in the else branch, which only acts when a device is
            // connected.
            if (!BleManager.getConnected() && address != null && address.length() > 0) {
                if (BleManager.isServiceReady()) {
                    if (!BleManager.getConnecting()) {
                        BleManager.connect(address);
                        // Cancel then start restarts the full minute even if a previous attempt's
                        // timer was still running.
                        sConnectTimeoutTimer.cancel();
                        sConnectTimeoutTimer.start();
                        // Marked connecting after connect(), so a second tap during the attempt
                        // takes the else branch and hides the progress bar.
                        BleManager.setConnecting(true);
                        PairDeviceManager.updateActionBarStatus();
                    } else {
                        AppLog.e("Not connect because:");
                            if (BleManager.getConnecting()) {
                                AppLog.e("BleManager.sIsConnecting is true");
                            } else {
                                AppLog.e("BleManager.sService.connect return false");
                            }
                        mActivity.findViewById(R.id.fragment_pair_pb).setVisibility(View.GONE);
                        if (mActivity instanceof MainActivity) {
                        }
                    }
                } else {
                    AppLog.e("Not connect because: BleManager.sService is null");
                    mActivity.findViewById(R.id.fragment_pair_pb).setVisibility(View.GONE);
                    if (mActivity instanceof MainActivity) {
                    }
                }
            } else {
                // Tapping any row while connected disconnects, removes the tapped address from the
                // paired devices and empties the list.
                if (BleManager.getConnected() && BleManager.isServiceReady()) {
                    BleManager.disconnect();
                    PairDeviceManager.removePairedDevice(address);
                    PairFragment.sDeviceListAdapter.clearList();
                } else {
                }
            }
        }
    }
}
