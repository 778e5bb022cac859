/*
 * An abstract Android service that owns the BluetoothAdapter and runs BLE scanning and GATT
 * connections, leaving device-specific handling to subclasses through abstract and empty hook
 * methods. Scan results pass through mScanCallback, which filters them by name and by advertised
 * services. Connection events pass through mGattCallback, which updates the connection and
 * discovery state kept in mDeviceList and then calls the hooks. Writes, reads and notification
 * setup look up the gatt for an address under the mDeviceList lock and report failure as false.
 * initialize must succeed before connect, because connect uses the adapter without checking it.
 */
package com.ralvinor.bleframework;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.ParcelUuid;
import android.support.v4.content.LocalBroadcastManager;

import java.util.List;
import java.util.UUID;

/**
 * The BLE work shared by the device services: scanning, one GATT connection per entry of
 * mDeviceList, characteristic writes and reads, notifications, and local broadcasts. Each
 * broadcast about a device carries its name and address under EXTRA_DEVICE_NAME and
 * EXTRA_DEVICE_ADDRESS.
 * <p>
 * Hook order. Connected: state CONNECTED, ACTION_GATT_CONNECTED, onConnected, then service
 * discovery. Disconnected or status 133: onDisconnected, then onStateChange, which records the
 * disconnection; the entry stays in mDeviceList until close(). Services discovered:
 * onDiscoveredService, then onMatchServicesDiscovered if every target service is there.
 */
public abstract class BluetoothLeService extends Service {
    private static final String TAG = "BluetoothLeService";

    /** Default UART of the two-argument write and notification methods (Nordic UART layout). */
    protected static final UUID RX_SERVICE_UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    /**
     * Characteristic written by the two-argument writeRXCharacteristic.
     */
    protected static final UUID RX_CHAR_UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    /**
     * Characteristic whose notifications the two-argument enableTXNotification switches; its
     * values arrive through onCharacteristicChanged and reach parseReceivedPacket.
     */
    protected static final UUID TX_CHAR_UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    /**
     * Standard Client Characteristic Configuration Descriptor; writing it tells the peripheral
     * whether to send notifications.
     */
    private static final UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /** One entry per connection; also the lock for every connection state change. */
    protected final BluetoothDeviceList mDeviceList = new BluetoothDeviceList(1);
    protected final Object mIsBoundLock = new Object();
    protected boolean mIsBound = false;
    /**
     * Wall-clock milliseconds of the last successful connection, set under the mDeviceList lock
     * together with STATE_CONNECTED.
     */
    protected long mLastConnectionTimestamp = 0;

    /**
     * Null until initialize succeeds; the scanning methods check it, connect does not.
     */
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Checked twice: against advertised UUIDs on each scan result, and against the gatt's services
     * after discovery.
     */
    private List<UUID> mTargetServiceUUIDs;
    /**
     * Must be set before scanning, since each scan result passes it straight to String.matches.
     */
    private String mTargetPeripheralRegExpName;
    /**
     * Read on every scan result to decide whether the first matching peripheral ends the scan.
     */
    private boolean mKeepScanning;

    /**
     * Lets a bound client call this service's methods directly.
     */
    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    /**
     * Returns false when there is no BluetoothManager or it has no adapter; the result is kept, so
     * calling again retries.
     */
    public boolean initialize() {
        BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = manager == null ? null : manager.getAdapter();
        return mBluetoothAdapter != null;
    }

    public boolean isInitialized() {
        return mBluetoothAdapter != null;
    }

    /** Null or empty: no service check, on scan results or after discovery. */
    protected void setTargetServiceUUIDs(List<UUID> uuids) {
        mTargetServiceUUIDs = uuids;
    }

    protected void setTargetPeripheralRegExpName(String regExpName) {
        mTargetPeripheralRegExpName = regExpName;
    }

    /**
     * Scan results whose name matches go to onLeScanPeripheral when they advertise a target
     * service (or no targets are set), otherwise to onLeScanBroadcast. Without keepScanning the
     * scan stops at the first peripheral.
     */
    public boolean startScanningPeripheral(boolean keepScanning) {
        // getBluetoothLeScanner gives null while Bluetooth is off, and then nothing is broadcast
        // or started.
        BluetoothLeScanner scanner = mBluetoothAdapter == null ? null : mBluetoothAdapter.getBluetoothLeScanner();
        if (scanner == null) {
            return false;
        }
        // Stored before startScan so the first result already sees the right mode.
        mKeepScanning = keepScanning;
        // The broadcast and onScanStarted come before startScan, so listeners see the scan begin
        // before any onLeScanPeripheral.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.ralvinor.bleframework.ACTION_SCANNING_DEVICE"));
        onScanStarted();
        scanner.startScan(mScanCallback);
        return true;
    }

    /**
     * Also called from onScanResult when mKeepScanning is false. The broadcast and onScanStopped
     * happen even when no scanner is available.
     */
    public void stopScanningPeripheral() {
        BluetoothLeScanner scanner = mBluetoothAdapter == null ? null : mBluetoothAdapter.getBluetoothLeScanner();
        if (scanner != null) {
            scanner.stopScan(mScanCallback);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.ralvinor.bleframework.ACTION_SCANNING_STOPPED"));
        onScanStopped();
    }

    /** Replaces any entry for the address; the new entry keeps the very gatt connectGatt returns. */
    public boolean connect(String address) {
        // getRemoteDevice throws for a malformed address.
        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        synchronized (mDeviceList) {
            // An existing entry's gatt is closed and removed first, so the list never holds two
            // gatts for one address.
            BluetoothDeviceList.DeviceService old = mDeviceList.findDeviceService(address);
            if (old != null) {
                old.getBluetoothGatt().close();
                mDeviceList.removeDevice(address);
            }
            // autoConnect false asks for a direct connection attempt; the outcome arrives in
            // mGattCallback.onConnectionStateChange.
            BluetoothGatt gatt = device.connectGatt(this, false, mGattCallback);
            // Returns false when connectGatt gives no gatt or mDeviceList refuses the entry.
            if (gatt == null || !mDeviceList.addDevice(address, device, gatt)) {
                return false;
            }
            // Stays CONNECTING until the callback reports success or a disconnection.
            mDeviceList.setConnectionState(address, BluetoothDeviceList.ConnectionState.STATE_CONNECTING);
            return true;
        }
    }

    /**
     * Only requests disconnection; entries stay in mDeviceList, and onStateChange later records
     * STATE_DISCONNECTED.
     */
    public void disconnect() {
        synchronized (mDeviceList) {
            for (int i = 0; i < mDeviceList.getDeviceNumber(); i++) {
                BluetoothDeviceList.DeviceService ds = mDeviceList.getDeviceSeviceByIndex(i);
                // Entries already disconnected are skipped, so no gatt is asked twice.
                if (ds.getConnectionState() != BluetoothDeviceList.ConnectionState.STATE_DISCONNECTED) {
                    ds.setConnectionState(BluetoothDeviceList.ConnectionState.STATE_DISCONNECTING);
                    ds.getBluetoothGatt().disconnect();
                }
            }
        }
    }

    /** Closes every gatt and empties mDeviceList. */
    public void close() {
        synchronized (mDeviceList) {
            while (mDeviceList.getDeviceNumber() > 0) {
                // Always index 0, because each removal shifts the remaining entries down.
                mDeviceList.getDeviceSeviceByIndex(0).getBluetoothGatt().close();
                mDeviceList.removeDeviceByIndex(0);
            }
        }
    }

    protected List<BluetoothGattService> getSupportedGattServices(BluetoothGatt gatt) {
        return gatt.getServices();
    }

    protected boolean writeRXCharacteristic(String address, byte[] value) {
        return writeRXCharacteristic(address, RX_SERVICE_UUID.toString(), RX_CHAR_UUID.toString(), value);
    }

    /**
     * Returns false when the address has no entry or the service or characteristic is missing.
     * Otherwise it returns writeCharacteristic's result, which only says the write was started.
     */
    protected boolean writeRXCharacteristic(String address, String serviceUUID, String charUUID, byte[] value) {
        BluetoothGatt gatt = getGatt(address);
        BluetoothGattCharacteristic characteristic = getCharacteristic(gatt, serviceUUID, charUUID);
        if (characteristic == null) {
            return false;
        }
        characteristic.setValue(value);
        return gatt.writeCharacteristic(characteristic);
    }

    protected boolean enableTXNotification(String address, boolean enable) {
        return enableTXNotification(address, RX_SERVICE_UUID.toString(), TX_CHAR_UUID.toString(), CCCD_UUID.toString(), enable);
    }

    /** Turns notifications on or off locally, then writes the characteristic's CCCD. */
    protected boolean enableTXNotification(String address, String serviceUUID, String charUUID, String descriptorUUID, boolean enable) {
        BluetoothGatt gatt = getGatt(address);
        BluetoothGattCharacteristic characteristic = getCharacteristic(gatt, serviceUUID, charUUID);
        // setCharacteristicNotification only changes local delivery; the descriptor write below
        // makes the peripheral start or stop sending.
        if (characteristic == null || !gatt.setCharacteristicNotification(characteristic, enable)) {
            return false;
        }
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(descriptorUUID));
        if (descriptor == null) {
            return false;
        }
        // For example, enable true writes ENABLE_NOTIFICATION_VALUE, and false writes
        // DISABLE_NOTIFICATION_VALUE.
        descriptor.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        return gatt.writeDescriptor(descriptor);
    }

    /** The value comes back through parseReceivedPacket. */
    protected boolean readCharacteristic(String address, BluetoothGattCharacteristic characteristic) {
        // The characteristic must come from this address's gatt; an unknown address gives false.
        BluetoothGatt gatt = getGatt(address);
        return gatt != null && gatt.readCharacteristic(characteristic);
    }

    protected void broadcastUpdate(String action, BluetoothDevice device) {
        broadcastUpdate(action, device, device.getName());
    }

    /**
     * Lets callers supply a name, such as one taken from a scan record, when the device itself
     * reports none.
     */
    protected void broadcastUpdate(String action, BluetoothDevice device, String name) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(deviceIntent(action, device, name));
    }

    /**
     * Used for remote RSSI results; the value goes under EXTRA_RSSI next to the name and address.
     */
    protected void broadcastUpdate(String action, BluetoothDevice device, int rssi) {
        Intent intent = deviceIntent(action, device, device.getName());
        intent.putExtra("com.ralvinor.bleframework.EXTRA_RSSI", rssi);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    protected void onConnected(BluetoothGatt gatt) {
    }

    protected void onDisconnected(BluetoothGatt gatt) {
    }

    /** Called after onDisconnected; this default records the disconnection at once. */
    protected void onStateChange(BluetoothGatt gatt, int status, int newState) {
        synchronized (mDeviceList) {
            mDeviceList.setConnectionState(gatt, BluetoothDeviceList.ConnectionState.STATE_DISCONNECTED);
        }
        // Sent after the state is recorded, so receivers that query mDeviceList see the
        // disconnection.
        broadcastUpdate("com.ralvinor.bleframework.ACTION_GATT_DISCONNECTED", gatt.getDevice());
    }

    protected void onDiscoveredService(BluetoothGatt gatt) {
    }

    protected void onScanStarted() {
    }

    protected void onScanStopped() {
    }

    /**
     * Receives the discovery status unchecked, so it may be called with a failed status.
     */
    protected abstract void onMatchServicesDiscovered(BluetoothGatt gatt, int status);

    /**
     * Gets the raw advertising bytes of a name-matched result that advertises a target service, or
     * of any name-matched result when no targets are set.
     */
    protected abstract void onLeScanPeripheral(BluetoothDevice device, int rssi, byte[] scanRecord);

    /**
     * Gets name-matched results whose advertised services include no target.
     */
    protected abstract void onLeScanBroadcast(BluetoothDevice device, int rssi, byte[] scanRecord);

    /**
     * Gets every notification, and every successful read, from any connected gatt.
     */
    protected abstract void parseReceivedPacket(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);

    private Intent deviceIntent(String action, BluetoothDevice device, String name) {
        Intent intent = new Intent(action);
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_NAME", name);
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_ADDRESS", device.getAddress());
        return intent;
    }

    /**
     * Null when the address has no entry; callers turn that into a false result.
     */
    private BluetoothGatt getGatt(String address) {
        synchronized (mDeviceList) {
            BluetoothDeviceList.DeviceService ds = mDeviceList.findDeviceService(address);
            return ds == null ? null : ds.getBluetoothGatt();
        }
    }

    private static BluetoothGattCharacteristic getCharacteristic(BluetoothGatt gatt, String serviceUUID, String charUUID) {
        BluetoothGattService service = gatt == null ? null : gatt.getService(UUID.fromString(serviceUUID));
        return service == null ? null : service.getCharacteristic(UUID.fromString(charUUID));
    }

    /**
     * For example, targets [A] with advertised [B, A] gives true, while advertised null gives
     * false. No targets at all always gives true.
     */
    private boolean isTargetAdvertised(List<ParcelUuid> advertised) {
        if (mTargetServiceUUIDs == null || mTargetServiceUUIDs.isEmpty()) {
            return true;
        }
        for (int i = 0; advertised != null && i < advertised.size(); i++) {
            if (mTargetServiceUUIDs.contains(advertised.get(i).getUuid())) {
                return true;
            }
        }
        return false;
    }

    private final ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice device = result.getDevice();
            ScanRecord record = result.getScanRecord();
            // Falls back to the advertised name when the system has no cached name for the device.
            String name = device.getName() != null ? device.getName() : record.getDeviceName();
            // matches needs the whole name to fit, so "AB.*" accepts "AB12" but not "xAB12".
            if (name == null || !name.matches(mTargetPeripheralRegExpName)) {
                return;
            }
            if (isTargetAdvertised(record.getServiceUuids())) {
                onLeScanPeripheral(device, result.getRssi(), record.getBytes());
                if (!mKeepScanning) {
                    stopScanningPeripheral();
                }
            } else {
                onLeScanBroadcast(device, result.getRssi(), record.getBytes());
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            Log.e(TAG, "onScanFailed " + errorCode);
            // Scan failures reach receivers only as this broadcast with the error code; no hook is
            // called.
            Intent intent = new Intent("com.ralvinor.bleframework.ACTION_GATT_SCANNING_FAIL");
            intent.putExtra("com.ralvinor.bleframework.EXTRA_SCAN_ERR_CODE", errorCode);
            LocalBroadcastManager.getInstance(BluetoothLeService.this).sendBroadcast(intent);
        }
    };

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Log.i(TAG, "onConnectionStateChange status=" + status + " newState=" + newState);
            // Only a successful change to connected counts; other non-disconnect states and
            // statuses are ignored.
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                synchronized (mDeviceList) {
                    mDeviceList.setConnectionState(gatt, BluetoothDeviceList.ConnectionState.STATE_CONNECTED);
                    mLastConnectionTimestamp = System.currentTimeMillis();
                }
                broadcastUpdate("com.ralvinor.bleframework.ACTION_GATT_CONNECTED", gatt.getDevice());
                onConnected(gatt);
                // Set before the call: the result may arrive before discoverServices returns.
                synchronized (mDeviceList) {
                    mDeviceList.setServiceDiscoveredState(gatt, BluetoothDeviceList.DiscoveringServiceState.STATE_DISCOVERING_SERVICE);
                }
                gatt.discoverServices();
            } else if (status == 133 || newState == BluetoothProfile.STATE_DISCONNECTED) {
                onDisconnected(gatt);
                onStateChange(gatt, status, newState);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            synchronized (mDeviceList) {
                // Marked discovered even when status reports failure, so the entry never stays in
                // STATE_DISCOVERING_SERVICE.
                mDeviceList.setServiceDiscoveredState(gatt, BluetoothDeviceList.DiscoveringServiceState.STATE_DISCOVERED_SERVICE);
            }
            onDiscoveredService(gatt);
            // For example, targets [S1, S2] on a gatt that has only S1 return here, so
            // onMatchServicesDiscovered is not called. An empty target list passes.
            if (mTargetServiceUUIDs != null) {
                for (UUID uuid : mTargetServiceUUIDs) {
                    if (gatt.getService(uuid) == null) {
                        return;
                    }
                }
            }
            onMatchServicesDiscovered(gatt, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Notifications are parsed whatever characteristic sent them.
            parseReceivedPacket(gatt, characteristic);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Failed reads are dropped without any report.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                parseReceivedPacket(gatt, characteristic);
            }
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Delivers a readRemoteRssi result as ACTION_RSSI with the device's name and
                // address.
                broadcastUpdate("com.ralvinor.bleframework.ACTION_RSSI", gatt.getDevice(), rssi);
            }
        }
    };
}
