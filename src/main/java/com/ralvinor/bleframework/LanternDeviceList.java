/*
 * Keeps an in-memory list of lantern devices, each identified by an address string and carrying
 * its own session state: key-exchange progress, the data key, a sensor-data flag and a time-sync
 * flag. Address lookups go through findLanternDevice, which walks the list. The address-based
 * setters do nothing when no device matches, so callers must add a device before setting its
 * state.
 */
package com.ralvinor.bleframework;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class LanternDeviceList {

	/**
	 * Kept in insertion order; the index-based methods rely on this order, and removing a device
	 * shifts the indexes of every later device down by one.
	 */
	List<LanternDevice> mLanternDeviceList;

	public LanternDeviceList() {
		mLanternDeviceList = new ArrayList<LanternDevice>();
	}

	public int getDeviceNumber() {
		return mLanternDeviceList.size();
	}

	/**
	 * Addresses are not checked for duplicates, so this always returns true. If the same address
	 * is added twice, findLanternDevice and the address-based setters only ever reach the earlier
	 * entry.
	 */
	public boolean addDevice(String address) {
		LanternDevice lanternDevice = new LanternDevice(address);
		mLanternDeviceList.add(lanternDevice);
		return true;
	}

	/**
	 * An index at or beyond the size returns false. A negative index passes the bounds check in
	 * getLanternDeviceByIndex and makes ArrayList.get throw IndexOutOfBoundsException.
	 */
	public boolean removeDeviceByIndex(int index) {
		LanternDevice lanternDevice = getLanternDeviceByIndex(index);
		if (lanternDevice == null)
			return false;
		// LanternDevice does not override equals, so this removes the entry for this exact
		// instance.
		mLanternDeviceList.remove(lanternDevice);
		return true;
	}

	public boolean removeDevice(String address) {
		LanternDevice lanternDevice = findLanternDevice(address);
		if (lanternDevice == null)
			return false;
		mLanternDeviceList.remove(lanternDevice);
		return true;
	}

	/**
	 * Returns the first device whose address equals the argument by String.equals, which is
	 * case-sensitive, or null when none matches or the list is empty.
	 */
	LanternDevice findLanternDevice(String address) {
		Iterator<LanternDevice> iterator;
		LanternDevice lanternDevice = null;
		iterator = mLanternDeviceList.iterator();
		while (iterator.hasNext()) {
			LanternDevice device = iterator.next();
			if (device.getAddress().equals(address)) {
				lanternDevice = device;
				break;
			}
		}
		return lanternDevice;
	}

	boolean hasLanternDevice(String address) {
		LanternDevice lanternDevice = findLanternDevice(address);
		if (lanternDevice == null)
			return false;
		return true;
	}

	LanternDevice getLanternDeviceByIndex(int index) {
		// Only the upper bound is checked. For example, with 3 devices, index 3 gives null and
		// index -1 throws.
		return index < getDeviceNumber() ? mLanternDeviceList.get(index) : null;
	}

	void setKeyExchangeState(String address, KeyExchangeState state) {
		LanternDevice lanternDevice = findLanternDevice(address);
		if (lanternDevice == null)
			return;
		lanternDevice.setKeyExchangeState(state);
	}

	void setDataKey(String address, byte[] key) {
		LanternDevice lanternDevice = findLanternDevice(address);
		if (lanternDevice == null)
			return;
		lanternDevice.setDataKey(key);
	}

	void setGetSensorData(String address, boolean result) {
		LanternDevice lanternDevice = findLanternDevice(address);
		if (lanternDevice == null)
			return;
		lanternDevice.setGetSensorData(result);
	}

	/**
	 * Non-static inner class, so each device holds a reference to the list that created it. Every
	 * device starts with no key, not exchanged, and both flags false.
	 */
	class LanternDevice {
		private String mAddress;
		private KeyExchangeState mKeyExchangeState;
		/* Key used to decode data packets after key exchange */
		private byte[] mDataKey;
		private boolean mIsGetSensorData;
		private boolean mIsTimeSyncCompleted;

		public LanternDevice(String address) {
			mAddress = address;
			mKeyExchangeState = KeyExchangeState.STATE_NOT_EXCHANGE;
			mDataKey = null;
			mIsGetSensorData = false;
			mIsTimeSyncCompleted = false;
		}

		public String getAddress() {
			return mAddress;
		}

		public KeyExchangeState getKeyExchangeState() {
			return mKeyExchangeState;
		}

		public void setKeyExchangeState(KeyExchangeState state) {
			mKeyExchangeState = state;
		}

		public byte[] getDataKey() {
			return mDataKey;
		}

		public void setDataKey(byte[] key) {
			mDataKey = key;
		}

		public boolean isGetSensorData() {
			return mIsGetSensorData;
		}

		public void setGetSensorData(boolean result) {
			mIsGetSensorData = result;
		}

		public boolean isTimeSyncCompleted() {
			return mIsTimeSyncCompleted;
		}

		public void setTimeSyncCompleted(boolean result) {
			mIsTimeSyncCompleted = result;
		}
	}

	public enum KeyExchangeState {
		STATE_NOT_EXCHANGE,
		STATE_EXCHANGING,
		STATE_EXCHANGED,
	}
}
