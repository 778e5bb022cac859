/*
 * Keeps a bounded registry of BLE peripherals, one DeviceService entry per device, holding its
 * GATT handle, its connection and service-discovery state, a pending-disconnect flag and a cached
 * service and characteristic. Callers add entries up to the limit given at construction. They then
 * find an entry by address string, by BluetoothDevice or BluetoothGatt reference, or by list
 * position. Each state setter on the list looks the entry up first and does nothing when no entry
 * matches, so updates for unknown devices or gatt handles are dropped without error.
 */
package com.ralvinor.bleframework;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.ArrayList;
import java.util.List;

class BluetoothDeviceList {
	
	public enum ConnectionState {
		STATE_DISCONNECTED,
		STATE_DISCONNECTING,
		STATE_CONNECTING,
		STATE_CONNECTED,
	}
	
	public enum DiscoveringServiceState {
		STATE_NOT_STARTED,
		STATE_DISCOVERING_SERVICE,
		STATE_DISCOVERED_SERVICE,
	}
	
	/**
	 * Capacity enforced only by addDevice; the constructor always replaces this default of 1.
	 */
	private int mMaxDevice = 1;
	/**
	 * Insertion order defines the index used by the index-based methods; removing an entry shifts
	 * every later entry down by one.
	 */
	List<DeviceService> mDeviceServiceList;
	
	public BluetoothDeviceList(int maxDevice) {
		mMaxDevice = maxDevice;
		mDeviceServiceList = new ArrayList<DeviceService>();
		
	}
	
	public int getDeviceNumber() {
		return mDeviceServiceList.size();
	}
	
	/**
	 * Returns false without adding when the list already holds mMaxDevice entries; with a limit of
	 * 2 and two entries, a third call fails. The address is not checked against existing entries,
	 * so a repeated address gives two entries and the lookups return the earlier one.
	 */
	public boolean addDevice(String address, BluetoothDevice device, BluetoothGatt gatt) {
		boolean ret = false;
    	if(getDeviceNumber() < mMaxDevice){
    		DeviceService s = new DeviceService(address, device, gatt);
    		mDeviceServiceList.add(s);
    		ret = true;
    	}
    	return ret;
	}
	
	/**
	 * Returns false when the index is at or past the current size, else removes that entry and
	 * returns true.
	 */
	public boolean removeDeviceByIndex(int index) {
		boolean ret = true;
		DeviceService s = getDeviceSeviceByIndex(index);
		if(s == null) ret = false;
		else {
			mDeviceServiceList.remove(s);
		}
		return ret;
	}
	
	/**
	 * Removes only the first entry whose address equals the argument; returns false when none
	 * matches.
	 */
	public boolean removeDevice(String address) {
		boolean ret = true;
		DeviceService s = findDeviceService(address);
		
		if(s == null) ret = false;
		else {
			mDeviceServiceList.remove(s);
		}
		return ret;
	}

	
	/**
	 * Returns the first entry whose stored address equals the argument, or null.
	 */
	DeviceService findDeviceService(String address) {
		DeviceService ret = null;
		for(DeviceService s : mDeviceServiceList) {
			if(s.getAddress().equals(address)) {
				ret = s; break;
			}
		}
		return ret;
	}
	
	/**
	 * Matches by reference identity, not equals, so the caller must pass the same BluetoothDevice
	 * object that was given to addDevice.
	 */
	DeviceService findDeviceService(BluetoothDevice device) {
		DeviceService ret = null;
		for(DeviceService s : mDeviceServiceList) {
			if(s.getBluetoothDevice() == device) {
				ret = s; break;
			}
		}
		return ret;
	}
	
	/**
	 * Same reference match, letting a caller that holds the BluetoothGatt passed to addDevice find
	 * its entry.
	 */
	DeviceService findDeviceService(BluetoothGatt gatt) {
		DeviceService ret = null;
		for(DeviceService s : mDeviceServiceList) {
			if(s.getBluetoothGatt() == gatt) {
				ret = s; break;
			}
		}
		return ret;
	}
	
	boolean hasDevice(String address) { 
		DeviceService s = findDeviceService(address);
		return (s!=null);
	}
	
	/**
	 * Only indexes at or past the size yield null. The size is read at call time, so an index that
	 * was valid before a removal may now point to a different entry.
	 */
	DeviceService getDeviceSeviceByIndex(int index) {
		return (index < getDeviceNumber())? mDeviceServiceList.get(index):null;
	}
	
	
	/**
	 * The index, address and gatt overloads all silently ignore a key that finds no entry.
	 */
	void setConnectionState(int index, ConnectionState state) {
		DeviceService ret = getDeviceSeviceByIndex(index);
		if(ret!=null) ret.setConnectionState(state);
	}
		
	void setConnectionState(String address, ConnectionState state) {
		DeviceService s = findDeviceService(address);
		if(s!=null) s.setConnectionState(state);
	}
	
	void setConnectionState(BluetoothGatt gatt, ConnectionState state) {
		DeviceService s = findDeviceService(gatt);
		if(s!=null) s.setConnectionState(state);
	}
	
	void setServiceDiscoveredState(int index, DiscoveringServiceState state) {
		DeviceService ret = getDeviceSeviceByIndex(index);
		if(ret!=null) ret.setServiceDiscoveredState(state);
	}
	
	void setServiceDiscoveredState(BluetoothGatt gatt, DiscoveringServiceState state) {
		DeviceService s = findDeviceService(gatt);
		if(s!=null) s.setServiceDiscoveredState(state);
	}
	
	void setIsPendingDisconnect(int index, boolean isPending) {
		DeviceService ret = getDeviceSeviceByIndex(index);
		if(ret!=null) ret.setIsPendingDisconnect(isPending);
	}
	
	void setIsPendingDisconnect(BluetoothGatt gatt, boolean isPending) {
		DeviceService ret = findDeviceService(gatt);
		if(ret!=null) ret.setIsPendingDisconnect(isPending);
	}
	
	class DeviceService {
		private String mAddress;
		private String mName;
		private BluetoothDevice mDevice;
		private BluetoothGatt mGatt;
		private ConnectionState mConnectionState;
		private DiscoveringServiceState mDiscoveringServiceState;
		private boolean mIsPendingDisconnect;
		/**
		 * Start null and change only through setRxService and setTxCharacteristic.
		 */
		private BluetoothGattService mRxService;
		private BluetoothGattCharacteristic mTxCharacteristic;
		
		/**
		 * Reads the name from device at once, so device must be non-null. A new entry starts
		 * disconnected, with discovery not started, no pending disconnect and no cached service or
		 * characteristic.
		 */
		public DeviceService(String address, BluetoothDevice device, BluetoothGatt gatt) {
			mAddress = address;
			// The name is read once, so getName returns this snapshot rather than asking the
			// device again.
			mName = device.getName();
			mDevice = device;
			mGatt = gatt;
			mConnectionState = ConnectionState.STATE_DISCONNECTED;
			mRxService = null;
			mTxCharacteristic = null;
			mIsPendingDisconnect = false;
			mDiscoveringServiceState = DiscoveringServiceState.STATE_NOT_STARTED;
		}
		
		public String getAddress() {
			return mAddress;
		}
		
		public String getName() {
			return mName;
		}
		
		public BluetoothDevice getBluetoothDevice() {
			return mDevice;
		}
		
		public BluetoothGatt getBluetoothGatt() { 
			return mGatt; 
		}
		
		public ConnectionState getConnectionState() {
			return mConnectionState;
		}
		
		public void setConnectionState(ConnectionState state) {
			mConnectionState = state;
		}
		
		public DiscoveringServiceState getServiceDiscoveredState() {
			return mDiscoveringServiceState;
		}
		public void setServiceDiscoveredState(DiscoveringServiceState state) {
			mDiscoveringServiceState = state;
		}
		
		public boolean getIsPendingDisconnect() {
			return mIsPendingDisconnect;
		}
		public void setIsPendingDisconnect(boolean disconnect) {
			mIsPendingDisconnect = disconnect;
		}
		
		
		public BluetoothGattService getRxService() {
			return mRxService;
		}
		
		public void setRxService(BluetoothGattService rxService) {
			mRxService = rxService;
		}
		
		public BluetoothGattCharacteristic getTxCharacteristic() {
			return mTxCharacteristic;
		}
		
		public void setTxCharacteristic(BluetoothGattCharacteristic txCharacteristic) {
			mTxCharacteristic = txCharacteristic;
		}
		
	}

}
