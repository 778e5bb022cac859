/*
 * Keeps a list of BLE peripherals, each held as a GlanceDevice entry that starts with only an
 * address and later gains its GATT service and characteristic, connection state, protocol version
 * and a send deadline for outgoing packets. Each entry also tracks the transfer of several log
 * kinds: a data buffer, an acknowledgement timestamp, a retry counter and a request flag per kind.
 * The outer class finds entries by index, address, BluetoothDevice, BluetoothGatt or TX
 * characteristic, and its setConnectionState overloads route through those lookups. Only the
 * send-deadline methods lock the entry; all other state is read and written without locking.
 */
package com.ralvinor.bleframework;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class GlanceDeviceList {
	private static final String TAG = "GlanceDeviceList";

	public enum ConnectionState {
		STATE_DISCONNECTED, STATE_CONNECTING, STATE_CONNECTED
	}
	
	/**
	 * Per-device state record; callers fetch it from the outer list and then drive its flags,
	 * counters and buffers through the methods below.
	 */
	class GlanceDevice {
		private static final String TAG = "GlanceDevice";
		private String mAddress;
		private String mName;
		private BluetoothDevice mDevice;
		private BluetoothGatt mGatt;
		/**
		 * Starts as null, not STATE_DISCONNECTED, until setConnectionState is first called.
		 */
		private ConnectionState mConnectionState;
		private BluetoothGattService mRxService;
		private BluetoothGattCharacteristic mTxCharacteristic;
		
		/**
		 * Zero means no packet is awaiting a response; otherwise it is an absolute deadline in
		 * milliseconds (clock time plus timeout) set by updateUartSentTimeStamp and guarded by
		 * synchronized(this).
		 */
		private long mSentTimeStamp = 0;
		/**
		 * Each log buffer is an inner-class instance bound to its own new GlanceStatus object; the
		 * reset methods replace these objects outright, while the flush methods zero their fields
		 * in place.
		 */
		private GlanceStatus.LogData mLogData = ((new GlanceStatus())).new LogData();
		private GlanceStatus.SleepLogData mSleepLogData = ((new GlanceStatus())).new SleepLogData();
		private GlanceStatus.VoltageLogData mVoltageLogData = ((new GlanceStatus())).new VoltageLogData();
		private GlanceStatus.DebugLogData mDebugLogData = ((new GlanceStatus())).new DebugLogData();
		private GlanceStatus.PostureLogData mPostureLogData = ((new GlanceStatus())).new PostureLogData();
		/**
		 * Acknowledgement timestamps stay null until a setter accepts input; the setters here
		 * store four bytes for sport, sleep and ProRun and sixteen for posture.
		 */
		private byte[] mTimeStamp = null;
		private byte[] mSleepLogTimeStamp = null;
		private int mSendPstorageLogInfo_Retry = 0;
		private boolean mIsRequestingGetPstorageLogInfo = false;
		private int mRequestGetLogData_Retry = 0;
		private boolean mIsRequestGetLogData = false;
		private int mRequestGetSleepLogData_Retry = 0;
		private boolean mIsRequestGetSleepLogData = false;
		private boolean mIsRequestingProtocolVersion = false;
		/**
		 * Remains 1 until setProtocolVersion overwrites it.
		 */
		private int mProtocolVersion = 1; /* default protocol version */
		
		private GlanceStatus.ProRunLogData mProRunLogData = ((new GlanceStatus())).new ProRunLogData();
		private int mRequestGetProRunLogData_Retry = 0;
		private int mRequestGetPostureLogData_Retry = 0;
		private boolean mIsRequestGetProRunLogData = false;
		private boolean mIsRequestGetPostureLogData = false;
		private byte[] mProRunLogTimeStamp = null;
		private byte[] mPostureLogTimeStamp = null;

		/*=== Debug Log ===*/
		private int mRequestGetDebugLogData_Retry = 0;
		private boolean mIsRequestGetDebugLogData = false;		
		private byte[] mDebugLogTimeStamp = null;

		public GlanceDevice(String address) {
			mAddress = address;
		}

		/**
		 * Returns the stored array itself, so a caller that writes into it changes the kept
		 * timestamp; the hex log line only prints when exactly four bytes are held.
		 */
		public byte[] getAckTimeStamp() {
			Log.d(TAG, "getAckTimeStamp mTimeStamp="+(Object) mTimeStamp);
			if( (mTimeStamp != null) && (mTimeStamp.length==4)) {
				Log.d(TAG, String.format("getAckTimeStamp 0x%02x, 0x%02x, 0x%02x, 0x%02x", mTimeStamp[0], mTimeStamp[1], mTimeStamp[2], mTimeStamp[3]));
			}
			return mTimeStamp;
		}

		/**
		 * Accepts any array of four or more bytes and keeps only its first four in a new array;
		 * for example a six-byte input logs a mismatch but still stores bytes 0 to 3. Null or
		 * shorter input returns early and leaves the previous stamp in place.
		 */
		public void setAckTimeStamp(byte[] data) {
			if( (data == null) || (data.length != 4) ) {
				Log.d(TAG, "setAckTimeStamp data is null or length not matched with 4");
				if( (data == null) || (data.length < 4) ) return;
			}
			Log.d(TAG, String.format("setAckTimeStamp 0x%04x, 0x%04x, 0x%04x, 0x%04x", data[0], data[1], data[2], data[3]));
			mTimeStamp = new byte[4];
			mTimeStamp[0] = data[0];
			mTimeStamp[1] = data[1];
			mTimeStamp[2] = data[2];
			mTimeStamp[3] = data[3];
		}

		/**
		 * Clearing to null makes getAckTimeStamp return null until the next accepted set.
		 */
		public void resetAckTimeStamp() {
			Log.d(TAG, "resetAckTimeStamp");
			mTimeStamp = null;
		}

		/**
		 * Zeroes the transfer cursor in place, so code still holding the object from getLogData
		 * sees the reset; sequence, partial index and missed-sequence fields go to -1, counts,
		 * CRCs and retry to 0.
		 */
		public void flushRawSportData() {
			Log.d(TAG, "flushRawSportData");
			if( mLogData != null ) {
				mLogData.mTotalCount = 0;
				mLogData.mCrc16 = 0;
				mLogData.mCurrentLogIndex = 0;
				mLogData.mCurrentSeq = -1;
				mLogData.mPartialSeqTotalCount = 0;
				mLogData.mPartialSeqCrc16 = 0;
				mLogData.mPartialSeqLogIndex = -1;
				mLogData.mMissedSeq = -1;
				mLogData.mRetry = 0;
			}
		}

		public byte[] getAckSleepTimeStamp() {
			if( (mSleepLogTimeStamp != null) && (mSleepLogTimeStamp.length==4)) {
				Log.d(TAG, String.format("getAckSleepTimeStamp 0x%02x, 0x%02x, 0x%02x, 0x%02x", 
						mSleepLogTimeStamp[0], mSleepLogTimeStamp[1], mSleepLogTimeStamp[2], mSleepLogTimeStamp[3]));
			}
			return mSleepLogTimeStamp;
		}
		
		/**
		 * Needs exactly four bytes; anything else, including null, is only logged and the earlier
		 * stamp is kept.
		 */
		public void setAckSleepTimeStamp(byte[] data) {
			if( (data == null) || (data.length != 4) ) {
			    Log.d(TAG, "setAckSleepTimeStamp passing parameter is null or length not equal to 4");			  
			}
			else {

				Log.d(TAG, String.format("setAckSleepTimeStamp 0x%02x, 0x%02x, 0x%02x, 0x%02x", 
						data[0], data[1], data[2], data[3]));
				mSleepLogTimeStamp = new byte[4];
				mSleepLogTimeStamp[0] = data[0];
				mSleepLogTimeStamp[1] = data[1];
				mSleepLogTimeStamp[2] = data[2];
				mSleepLogTimeStamp[3] = data[3];
			}
	
		}

		public void resetAckSleepTimeStamp() {
			Log.d(TAG, "resetAckSleepTimeStamp");
			mSleepLogTimeStamp = null;
		}

		/**
		 * Same reset of counters and sequence markers as for the sport buffer, applied to the
		 * sleep buffer object in place.
		 */
		public void flushRawSleepData() {
			Log.d(TAG, "flushRawSportData");
			if( mSleepLogData != null ) {
				mSleepLogData.mTotalCount = 0;
				mSleepLogData.mTotalCount = 0;
				mSleepLogData.mCrc16 = 0;
				mSleepLogData.mCurrentLogIndex = 0;
				mSleepLogData.mCurrentSeq = -1;
				mSleepLogData.mPartialSeqTotalCount = 0;
				mSleepLogData.mPartialSeqCrc16 = 0;
				mSleepLogData.mPartialSeqLogIndex = -1;
				mSleepLogData.mMissedSeq = -1;
				mSleepLogData.mRetry = 0;
			}
		}
		
		/**
		 * Returns the stored array itself; after setAckPostureTimeStamp this is sixteen bytes
		 * long, so the four-byte logging check does not print it.
		 */
		public byte[] getAckPostureTimeStamp() {
			if( (mPostureLogTimeStamp != null) && (mPostureLogTimeStamp.length==4) ) {
				Log.d(TAG, String.format("getAckPostureTimeStamp 0x%02x, 0x%02x, 0x%02x, 0x%02x", 
						mPostureLogTimeStamp[0], mPostureLogTimeStamp[1], mPostureLogTimeStamp[2], mPostureLogTimeStamp[3]));
			}
			return mPostureLogTimeStamp;
		}

		public byte[] getAckProRunTimeStamp() {
			if( (mProRunLogTimeStamp != null) && (mProRunLogTimeStamp.length==4)) {
				Log.d(TAG, String.format("getAckProRunTimeStamp 0x%02x, 0x%02x, 0x%02x, 0x%02x", 
						mProRunLogTimeStamp[0], mProRunLogTimeStamp[1], mProRunLogTimeStamp[2], mProRunLogTimeStamp[3]));
			}
			return mProRunLogTimeStamp;
		}
		
		/**
		 * Accepts only an eight-byte array and keeps its first four bytes; a four-byte input is
		 * logged and ignored, leaving the previous stamp.
		 */
		public void setAckProRunTimeStamp(byte[] data) {
			if( (data == null) || (data.length != 8) ) {
			    Log.d(TAG, "setAckProRunTimeStamp passing parameter is null or length not equal to 4");			  
			}
			else {
				Log.d(TAG, String.format("setAckProRunTimeStamp 0x%02x, 0x%02x, 0x%02x, 0x%02x", 
						data[0], data[1], data[2], data[3]));
				mProRunLogTimeStamp = new byte[4];
				mProRunLogTimeStamp[0] = data[0];
				mProRunLogTimeStamp[1] = data[1];
				mProRunLogTimeStamp[2] = data[2];
				mProRunLogTimeStamp[3] = data[3];
			}	
		}

		public void resetAckPostureTimeStamp() {
			Log.d(TAG, "resetAckPostureTimeStamp");
			mPostureLogTimeStamp = null;
		}
		
		public void resetAckProRunTimeStamp() {
			Log.d(TAG, "resetAckProRunTimeStamp");
			mProRunLogTimeStamp = null;
		}
		
		/**
		 * In-place reset of the ProRun buffer's counters and sequence markers, matching the other
		 * flush methods.
		 */
		public void flushRawProRunData() {
			Log.d(TAG, "flushRawProRunData");
			if( mProRunLogData != null ) {
				mProRunLogData.mTotalCount = 0;
				mProRunLogData.mTotalCount = 0;
				mProRunLogData.mCrc16 = 0;
				mProRunLogData.mCurrentLogIndex = 0;
				mProRunLogData.mCurrentSeq = -1;
				mProRunLogData.mPartialSeqTotalCount = 0;
				mProRunLogData.mPartialSeqCrc16 = 0;
				mProRunLogData.mPartialSeqLogIndex = -1;
				mProRunLogData.mMissedSeq = -1;
				mProRunLogData.mRetry = 0;
			}
		}
		
		/**
		 * Accepts exactly sixteen bytes; the stored array keeps bytes 0 to 3 of the input and sets
		 * the remaining twelve to zero, so input bytes 4 to 15 are dropped.
		 */
		public void setAckPostureTimeStamp(byte[] data) {
			if( (data == null) || (data.length != 16) ) {
			    Log.d(TAG, "setAckPostureTimeStamp passing parameter is null or length is unknown");			  
			} else {				
				Log.d(TAG, String.format("setAckPostureTimeStamp 0x%02x, 0x%02x, 0x%02x, 0x%02x", 
						data[0], data[1], data[2], data[3]));
				mPostureLogTimeStamp = new byte[16];
				mPostureLogTimeStamp[0] = data[0];
				mPostureLogTimeStamp[1] = data[1];
				mPostureLogTimeStamp[2] = data[2];
				mPostureLogTimeStamp[3] = data[3];
				/*=== Pad the remaining timestamp bytes with zero ===*/
				for(int i = 4; i != 16; ++i) {
				    mPostureLogTimeStamp[i] = 0;
				}
			}
		}
		
		/**
		 * In-place reset of the posture buffer's counters and sequence markers.
		 */
		public void flushRawPostureData() {
			Log.d(TAG, "flushRawPostureData");
			if( mPostureLogData != null ) {
				mPostureLogData.mTotalCount = 0;
				mPostureLogData.mTotalCount = 0;
				mPostureLogData.mCrc16 = 0;
				mPostureLogData.mCurrentLogIndex = 0;
				mPostureLogData.mCurrentSeq = -1;
				mPostureLogData.mPartialSeqTotalCount = 0;
				mPostureLogData.mPartialSeqCrc16 = 0;
				mPostureLogData.mPartialSeqLogIndex = -1;
				mPostureLogData.mMissedSeq = -1;
				mPostureLogData.mRetry = 0;
			}
		}

		/**
		 * Besides the usual counters and sequence markers, also clears isDone so a finished debug
		 * transfer reads as not done.
		 */
		public void flushRawDebugData() {
			Log.d(TAG, "flushRawDebugData");
			if( mDebugLogData != null ) {
				mDebugLogData.mTotalCount = 0;
				mDebugLogData.isDone = false;
				mDebugLogData.mCrc16 = 0;
				mDebugLogData.mCurrentLogIndex = 0;
				mDebugLogData.mCurrentSeq = -1;
				mDebugLogData.mPartialSeqTotalCount = 0;
				mDebugLogData.mPartialSeqCrc16 = 0;
				mDebugLogData.mPartialSeqLogIndex = -1;
				mDebugLogData.mMissedSeq = -1;
				mDebugLogData.mRetry = 0;
			}
		}

		/**
		 * Increments before comparing, so with maxRetry 3 the first three calls return true and
		 * the fourth returns false; the counter keeps rising, so every later call is false until
		 * resetSendPstorageLogInfoRetry sets it back to 0.
		 */
		public boolean IncrementSendPstorageLogInfoRetry(int maxRetry) {
			boolean result = true;
			mSendPstorageLogInfo_Retry++;
			if( mSendPstorageLogInfo_Retry > maxRetry ) {
				Log.d(TAG, "IncrementSendPstorageLogInfoRetry mSendPstorageLogInfo_Retry="
						+ mSendPstorageLogInfo_Retry);
				result = false;
			} else {
				Log.d(TAG, "IncrementSendPstorageLogInfoRetry mSendPstorageLogInfo_Retry="
						+ mSendPstorageLogInfo_Retry);
			}
			return result;
		}

		public void resetSendPstorageLogInfoRetry() {
			Log.d(TAG, "resetSendPstorageLogInfoRetry");
			mSendPstorageLogInfo_Retry = 0;
		}

		/**
		 * Same increment-then-compare rule applied to the sport log request counter; only
		 * resetRequestGetLogDataRetry restores it.
		 */
		public boolean IncrementRequestGetLogDataRetry(int maxRetry) {
			boolean result = true;
			mRequestGetLogData_Retry++;
			if( mRequestGetLogData_Retry > maxRetry ) {
				Log.d(TAG, "IncrementRequestGetLogDataRetry mSendPstorageLogInfo_Retry="
						+ mRequestGetLogData_Retry);
				result = false;
			} else {
				Log.d(TAG, "IncrementRequestGetLogDataRetry mSendPstorageLogInfo_Retry="
						+ mRequestGetLogData_Retry);
			}
			return result;
		}

		public void resetRequestGetLogDataRetry() {
			Log.d(TAG, "resetRequestGetLogDataRetry");
			mRequestGetLogData_Retry = 0;
		}
		
		/**
		 * Same increment-then-compare rule for the sleep log request counter.
		 */
		public boolean IncrementRequestGetSleepLogDataRetry(int maxRetry) {
			boolean result = true;
			mRequestGetSleepLogData_Retry++;
			if( mRequestGetSleepLogData_Retry > maxRetry ) {
				Log.d(TAG, "IncrementRequestGetSleepLogDataRetry mRequestGetSleepLogData_Retry="
						+ mRequestGetSleepLogData_Retry);
				result = false;
			} else {
				Log.d(TAG, "IncrementRequestGetSleepLogDataRetry mRequestGetSleepLogData_Retry="
						+ mRequestGetSleepLogData_Retry);
			}
			return result;
		}
		
		public void resetRequestGetSleepLogDataRetry() {
			Log.d(TAG, "resetRequestGetSleepLogDataRetry");
			mRequestGetSleepLogData_Retry = 0;
		}
		
		/**
		 * Same increment-then-compare rule for the ProRun log request counter.
		 */
		public boolean IncrementRequestGetProRunLogDataRetry(int maxRetry) {
			boolean result = true;
			mRequestGetProRunLogData_Retry++;
			if( mRequestGetProRunLogData_Retry > maxRetry ) {
				Log.d(TAG, "IncrementRequestGetProRunLogDataRetry mRequestGetProRunLogData_Retry="
						+ mRequestGetProRunLogData_Retry);
				result = false;
			} else {
				Log.d(TAG, "IncrementRequestGetProRunLogDataRetry mRequestGetProRunLogData_Retry="
						+ mRequestGetProRunLogData_Retry);
			}
			return result;
		}

		/**
		 * Same threshold rule as the other counters, but the log line prints the value from before
		 * the increment, so with maxRetry 3 the fourth call logs 3 and returns false.
		 */
		public boolean IncrementRequestGetPostureLogDataRetry(int maxRetry) {
			boolean result = true;
			Log.d(TAG, "IncrementRequestGetPostureLogDataRetry mRequestGetPostureLogData_Retry="
					+ mRequestGetPostureLogData_Retry);
			mRequestGetPostureLogData_Retry++;
			if( mRequestGetPostureLogData_Retry > maxRetry ) {
				result = false;
			}
			return result;
		}
		
		/**
		 * Same increment-then-compare rule for the debug log request counter; it is cleared by
		 * resetGetDebugLogDataRetry, which does not log.
		 */
		public boolean IncrementRequestGetDebugLogDataRetry(int maxRetry) {
			boolean result = true;
			mRequestGetDebugLogData_Retry++;
			if( mRequestGetDebugLogData_Retry > maxRetry ) {
				Log.d(TAG, "IncrementRequestGetDebugLogDataRetry mRequestGetDebugLogData_Retry="
						+ mRequestGetDebugLogData_Retry);
				result = false;
			} else {
				Log.d(TAG, "IncrementRequestGetDebugLogDataRetry mRequestGetDebugLogData_Retry="
						+ mRequestGetDebugLogData_Retry);
			}
			return result;
		}

		public void resetRequestGetProRunLogDataRetry() {
			Log.d(TAG, "resetRequestGetProRunLogDataRetry");
			mRequestGetProRunLogData_Retry = 0;
		}

		public void resetRequestGetPostureLogDataRetry() {
			Log.d(TAG, "resetRequestGetPostureLogDataRetry");
			mRequestGetPostureLogData_Retry = 0;
		}
		
		public void resetGetDebugLogDataRetry() {
			mRequestGetDebugLogData_Retry = 0;
		}

		/**
		 * The request flags below are independent booleans: setting one does not clear the others,
		 * and none is cleared automatically.
		 */
		public boolean isRequestingGetPstorageLogInfo() {
			return mIsRequestingGetPstorageLogInfo;
		}

		public void setRequestingGetPstorageLogInfo() {
			mIsRequestingGetPstorageLogInfo = true;
		}

		public void resetRequestingGetPstorageLogInfo() {
			mIsRequestingGetPstorageLogInfo = false;
		}

		public boolean isRequestGetLogData() {
			Log.d(TAG, "isRequestGetLogData " + mIsRequestGetLogData);
			return mIsRequestGetLogData;
		}

		public void setRequestGetLogData() {
			Log.d(TAG, "setRequestGetLogData");
			mIsRequestGetLogData = true;
		}

		public void resetRequestGetLogData() {
			Log.d(TAG, "resetRequestGetLogData");
			mIsRequestGetLogData = false;
		}
		
		public boolean isRequestGetSleepLogData(){
			Log.d(TAG, "isRequestGetSleepLogData " + mIsRequestGetSleepLogData);
			return mIsRequestGetSleepLogData;
		}
		
		public void setRequestGetSleepLogData(){
			Log.d(TAG, "setRequestGetSleepLogData");
			mIsRequestGetSleepLogData = true;
		}
		
		public void resetRequestGetSleepLogData() {
			Log.d(TAG, "resetRequestGetSleepLogData");
			mIsRequestGetSleepLogData = false;
		}
		
		public boolean isRequestGetProRunLogData(){
			Log.d(TAG, "isRequestGetProRunLogData " + mIsRequestGetProRunLogData);
			return mIsRequestGetProRunLogData;
		}
		
		public void setRequestGetProRunLogData(){
			Log.d(TAG, "setRequestGetProRunLogData");
			mIsRequestGetProRunLogData = true;
		}
		
		public void resetRequestGetProRunLogData() {
			Log.d(TAG, "resetRequestGetProRunLogData");
			mIsRequestGetProRunLogData = false;
		}
		
		public void setRequestGetPostureLogData(){
			Log.d(TAG, "setRequestGetPostureLogData");
			mIsRequestGetPostureLogData = true;
		}
		
		public void resetRequestGetPostureLogData() {
			Log.d(TAG, "resetRequestGetPostureLogData");
			mIsRequestGetPostureLogData = false;
		}

		public boolean isRequestGetDebugLogData(){
			Log.d(TAG, "isRequestGetDebugLogData " + mIsRequestGetDebugLogData);
			return mIsRequestGetDebugLogData;
		}
		
		public void setRequestGetDebugLogData(){
			Log.d(TAG, "setRequestGetDebugLogData");
			mIsRequestGetDebugLogData = true;
		}
		
		public void resetRequestGetDebugLogData() {
			Log.d(TAG, "resetRequestGetDebugLogData");
			mIsRequestGetDebugLogData = false;
		}

		/**
		 * Returns true once the clock has passed mSentTimeStamp; with no pending packet (0) any
		 * positive clock value passes. Example: a 3000 ms timeout set at time 10000 gives a
		 * deadline of 13000, so at 12000 the difference is -1000 and the result is false, while at
		 * 13001 it is true.
		 */
		public boolean isReadyToSentPacket() {
			synchronized (this) {
				long now = System.currentTimeMillis();
				boolean result = false;
				long timeDiff = (now - mSentTimeStamp);
				
				Log.d(TAG, "isReadyToSentPacket (System.currentTimeMillis() - mSentTimeStamp)="
						+ timeDiff);
				if (((System.currentTimeMillis() -
						mSentTimeStamp) > 0)) {
					result = true;
				}
				return result;
			}
		}

		/**
		 * Reports a timeout only when a deadline is set and the clock has passed it, and then
		 * clears the deadline, so the timeout is reported once: an immediate second call returns
		 * false.
		 */
		public boolean isSentPacketTimeout() {
			synchronized (this) {
				boolean result = false;
				if (mSentTimeStamp > 0) {
					if ((System.currentTimeMillis() - mSentTimeStamp) > 0) {
						result = true;
					}
				}
				Log.d(TAG, "isSentPacketTimeout result=" + result
						+ ",mSentTimeStamp=" + mSentTimeStamp + ", mAddress="
						+ mAddress);
				if (result) {
					mSentTimeStamp = 0;
				}
				return result;
			}
		}

		/**
		 * True from updateUartSentTimeStamp until either receivedUartSentResponse or a reported
		 * timeout sets the deadline back to 0.
		 */
		public boolean hasPendingPacket() {
			synchronized (this) {
				boolean result = false;
				if (mSentTimeStamp > 0) {
					result = true;
				}
				return result;
			}
		}

		/**
		 * Clearing the deadline under the same lock lets isReadyToSentPacket pass and
		 * hasPendingPacket return false right away.
		 */
		public void receivedUartSentResponse() {
			Log.d(TAG, "receivedUartSentResponse");
			synchronized (this) {
				mSentTimeStamp = 0;
			}
		}

		public GlanceStatus.LogData getLogData() {
			return mLogData;
		}

		/**
		 * Swaps in a fresh buffer object; references taken earlier from getLogData keep pointing
		 * at the old one, unlike flushRawSportData, which resets in place.
		 */
		public void resetLogData() {
			Log.d(TAG, "resetLogData");
			mLogData = ((new GlanceStatus())).new LogData();
		}
		
		public GlanceStatus.SleepLogData getSleepLogData() {
			return mSleepLogData;
		}
		
		/**
		 * Swaps in a new sleep buffer; earlier references from getSleepLogData keep the old
		 * object.
		 */
		public void resetSleepLogData() {
			Log.d(TAG, "resetSleepLogData");
			mSleepLogData = ((new GlanceStatus())).new SleepLogData();
		}

		public GlanceStatus.ProRunLogData getProRunLogData() {
			return mProRunLogData;
		}
		
		/**
		 * Swaps in a new ProRun buffer; earlier references keep the old object.
		 */
		public void resetProRunLogData() {
			Log.d(TAG, "resetProRunLogData");
			mProRunLogData = ((new GlanceStatus())).new ProRunLogData();
		}

		public GlanceStatus.PostureLogData getPostureLogData() {
			return mPostureLogData;
		}
		
		/**
		 * Swaps in a new posture buffer; earlier references keep the old object.
		 */
		public void resetPostureLogData() {
			Log.d(TAG, "resetPostureLogData");
			mPostureLogData = ((new GlanceStatus())).new PostureLogData();
		}

		public GlanceStatus.DebugLogData getDebugLogData() {
			return mDebugLogData;
		}
		
		/**
		 * Swaps in a new debug buffer, which starts from the field defaults of a fresh object
		 * rather than the values set by flushRawDebugData.
		 */
		public void resetDebugLogData() {
			Log.d(TAG, "resetDebugLogData");
			mDebugLogData = ((new GlanceStatus())).new DebugLogData();
		}
	
		public GlanceStatus.VoltageLogData getVoltageLogData() {
			return mVoltageLogData;
		}
		
		/**
		 * Swaps in a new voltage buffer; it has no flush counterpart in this class.
		 */
		public void resetVoltageLogData() {
			Log.d(TAG, "resetVoltageLogData");
			mVoltageLogData = ((new GlanceStatus())).new VoltageLogData();
		}
		
		/**
		 * Stores an absolute deadline: at clock 10000 with timeout 3000 it becomes 13000, which
		 * the readiness and timeout checks compare against the current time.
		 */
		public void updateUartSentTimeStamp(long timeout) {
			synchronized (this) {
				mSentTimeStamp = System.currentTimeMillis() + timeout;
				Log.d(TAG, "updateUartSentTimeStamp mSentTimeStamp="
						+ mSentTimeStamp + ", timeout=" + timeout);
			}
		}
		
		public boolean isRequestingProtocolVersion() {
			return mIsRequestingProtocolVersion;
		}
		
		public void setRequestingProtocolVersion(){
			mIsRequestingProtocolVersion = true;
		}
		
		public void resetRequestingProtocolVersion() {
			mIsRequestingProtocolVersion = false;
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

		public GlanceDeviceList.ConnectionState getConnectionState() {
			return mConnectionState;
		}

		public void setConnectionState(
				GlanceDeviceList.ConnectionState state) {
			mConnectionState = state;
		}



		public BluetoothGattService getRxService() {
			return mRxService;
		}
		
		/**
		 * The RX service and TX characteristic are filled in by callers; findGlanceDevice matches
		 * on the TX characteristic object kept here.
		 */
		public void setRxService(BluetoothGattService rxService) {
			mRxService = rxService;
		}
		
		public BluetoothGattCharacteristic getTxCharacteristic() {
			return mTxCharacteristic;
		}
		
		public void setTxCharacteristic(BluetoothGattCharacteristic txCharacteristic) {
			mTxCharacteristic = txCharacteristic;
		}

		public int getProtocolVersion() {
			return mProtocolVersion;
		}

		public void setProtocolVersion(int protocolVer) {
			mProtocolVersion = protocolVer;
		}
	}



	private int mMaxDevice = 1;
	/**
	 * Entries keep insertion order, and index-based lookups depend on it; removing an entry shifts
	 * every later index down by one.
	 */
	List<GlanceDevice> mGlanceDeviceList;

	public GlanceDeviceList(int maxDeviceNumber) {
		mMaxDevice = maxDeviceNumber;
		mGlanceDeviceList = new ArrayList<GlanceDevice>();
	}

	public int getDeviceNumber() {
		return mGlanceDeviceList.size();
	}

	/**
	 * Always appends and returns true; the address is not checked against existing entries, so a
	 * repeated address creates a second entry and address lookups return the earlier one.
	 */
	public boolean addDevice(String address) {
		GlanceDevice device = new GlanceDevice(address);
		mGlanceDeviceList.add(device);
		return true;
	}

	/**
	 * Returns false when the index is at or past the list size; otherwise removes that entry and
	 * returns true.
	 */
	public boolean removeDeviceByIndex(int index) {
		boolean result = false;
		GlanceDevice device = getGlanceDeviceByIndex(index);
		if( device == null ) {
			result = false;
		} else {
			mGlanceDeviceList.remove(device);
			result = true;
		}
		return result;
	}

	/**
	 * Removes only the first entry with a matching address and returns false when none matches.
	 */
	public boolean removeDevice(String address) {
		boolean result = false;
		GlanceDevice device = findGlanceDevice(address);
		if( device == null ) {
			result = false;
		} else {
			mGlanceDeviceList.remove(device);
			result = true;
		}
		return result;
	}
	
	/**
	 * Callers must pass a non-negative index; only indexes at or beyond the size map to null here.
	 */
	GlanceDevice getGlanceDeviceByIndex(int index) {
		if( index >= getDeviceNumber() ) return null;
		else return mGlanceDeviceList.get(index);
	}
	
	/**
	 * Linear scan that returns the first entry whose address equals the argument; d is reset to
	 * null on each miss so that running off the end yields null, and a null argument matches
	 * nothing because String.equals returns false for null.
	 */
	GlanceDevice findGlanceDevice(String address) {
		GlanceDevice d = null;
		Iterator<GlanceDevice> iterator = mGlanceDeviceList.iterator();
		while( iterator.hasNext() ) {
			d = iterator.next();
			if( d.getAddress().equals(address) ) break;
			else d = null;
		}
		return d;
	}
	
	/**
	 * Compares by reference (==), so only the exact BluetoothDevice object stored in an entry
	 * matches, not an equal device obtained elsewhere.
	 */
	GlanceDevice findGlanceDevice(BluetoothDevice device) {
		GlanceDevice d = null;
		Iterator<GlanceDevice> iterator = mGlanceDeviceList.iterator();
		while( iterator.hasNext() ) {
			d = iterator.next();
			if( d.getBluetoothDevice() == device ) break;
			else d = null;
		}
		return d;
	}
	
	/**
	 * Reference comparison again, so GATT callbacks must pass the same BluetoothGatt object the
	 * entry holds.
	 */
	GlanceDevice findGlanceDevice(BluetoothGatt gatt) {
		GlanceDevice d = null;
		Iterator<GlanceDevice> iterator = mGlanceDeviceList.iterator();
		while( iterator.hasNext() ) {
			d = iterator.next();
			if( d.getBluetoothGatt() == gatt ) break;
			else d = null;
		}
		return d;
	}
	
	/**
	 * Reference match against the characteristic stored by setTxCharacteristic; the first matching
	 * entry wins.
	 */
	GlanceDevice findGlanceDevice(BluetoothGattCharacteristic txCharacteristic) {
		GlanceDevice d = null;
		Iterator<GlanceDevice> iterator = mGlanceDeviceList.iterator();
		while( iterator.hasNext() ) {
			d = iterator.next();
			if( d.getTxCharacteristic() == txCharacteristic ) break;
			else d = null;
		}
		return d;
	}
	
	/**
	 * True when an address lookup finds any entry.
	 */
	boolean hasDevice(String address) {
		boolean result = false;
		GlanceDevice d = findGlanceDevice(address);
		if( d != null ) {
			result = true;
		}
		return result;
	}

	/**
	 * Same bounds rule as getGlanceDeviceByIndex: only indexes at or past the size return null.
	 */
	GlanceDevice getDeviceSeviceByIndex(int index) {
		if( index >= getDeviceNumber() ) return null;
		else return mGlanceDeviceList.get(index);
	}

	/**
	 * Does nothing when the index has no entry, so the caller gets no signal that the update was
	 * skipped.
	 */
	void setConnectionState(int index, GlanceDeviceList.ConnectionState state) {
		GlanceDevice service = getDeviceSeviceByIndex(index);
		if( service != null ) {
			service.setConnectionState(state);
		}
	}

	/**
	 * Updates the first entry with this address; an unknown address is silently ignored.
	 */
	void setConnectionState(String address,
			ConnectionState state) {
		GlanceDevice service = findGlanceDevice(address);
		if( service != null ) {
			service.setConnectionState(state);
		}
	}

	/**
	 * Matches the entry by BluetoothGatt reference and silently does nothing when none holds that
	 * object.
	 */
	void setConnectionState(BluetoothGatt gatt,
			ConnectionState state) {
		GlanceDevice service = findGlanceDevice(gatt);
		if( service != null ) {
			service.setConnectionState(state);
		}		
	}
	


}
