/*
 * Holds the value types that carry results read from a BLE wearable: version numbers, identifiers,
 * battery state, date and time, alarms, user profile and goals, calibration, sensor readings and
 * several kinds of downloaded logs. Each holder that has an ErrorResponse mRet starts it at
 * ERROR_UNKNOWN, so whatever fills the holder must set mRet before a caller can trust the values.
 * The log holders keep transfer bookkeeping (counts, CRC, sequence, retry) beside their raw record
 * lists and decoded lists. The sleep, pro-run and posture holders also have post-processing
 * methods that regroup flat, already-decoded records into one list per session. Apart from
 * SensorData and the enums, every nested type is an inner class, so creating one needs an
 * enclosing GlanceStatus instance, and serializing one also writes that outer instance.
 */
package com.ralvinor.bleframework;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class GlanceStatus implements Serializable {
	/**
	 * Only the outer class declares a serialVersionUID; each serializable nested class gets one
	 * computed from its structure, so changing a nested class's fields changes its serialized
	 * identity.
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * Lookup from an index 0..15 to a value: indices 0..10 map to themselves, then 11 gives 15, 12
	 * gives 20, 13 gives 30, 14 gives 45 and 15 gives 60; any other index throws
	 * ArrayIndexOutOfBoundsException.
	 */
	protected static final int[] SPORT_TIME_INTERVAL_MAP = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9,
			10, 15, 20, 30, 45, 60 };

	/**
	 * Nine-entry lookup table, so valid indices are 0..8; for example, index 2 gives 4 and index 3
	 * gives -30.
	 */
	protected static final int[] TXPOWER_DB_MAP = { -1, 0, 4, -30, -20, -16, -12, -8, -4 };

	/**
	 * Pairs a protocol version number with its status; mProtocolVersion is 0 until assigned.
	 */
	protected class ProtocolVersionResult {
		int mProtocolVersion;
		ErrorResponse mRet = ErrorResponse.ERROR_UNKNOWN;
	}
	
	/**
	 * Version numbers all start at 0; isBootLoaderUpdated records whether either bootloader setter
	 * has run, and toString uses it to decide whether to print the bootloader fields.
	 */
	public class FirmwareVersion implements Serializable {
		int firmwareMinorVersion = 0;
		int firmwareMajorVersion = 0;
		int buildNumber = 0;
		int algorithmMinorNumber = 0;
		int algorithmMajorNumber = 0;
		int bootLoaderMinorNumber = 0;
		int bootLoaderMajorNumber = 0;

		/**
		 * Set only by the two bootloader setters and never cleared, so once set it stays true for
		 * the life of the object.
		 */
		boolean isBootLoaderUpdated = false;

		public int getFirmwareMinorVersion() {
			return firmwareMinorVersion;
		}

		public int getFirmwareMajorVersion() {
			return firmwareMajorVersion;
		}

		public int getBuildNumber() {
			return buildNumber;
		}

		public int getAlgorithmMinorNumber() {
			return algorithmMinorNumber;
		}

		public int getAlgorithmMajorNumber() {
			return algorithmMajorNumber;
		}

		public int getBootLoaderMinorNumber() {
			return bootLoaderMinorNumber;
		}

		public int getBootloaderMajorNumber() {
			return bootLoaderMajorNumber;
		}

		public void setFirmwareMinorVersion(int firmwareMinorVersion) {
			this.firmwareMinorVersion = firmwareMinorVersion;
		}

		public void setFirmwareMajorVersion(int firmwareMajorVersion) {
			this.firmwareMajorVersion = firmwareMajorVersion;
		}

		public void setBuildNumber(int buildNumber) {
			this.buildNumber = buildNumber;
		}

		public void setAlgorithmMinorNumber(int algorithmMinorNumber) {
			this.algorithmMinorNumber = algorithmMinorNumber;
		}

		public void setAlgorithmMajorNumber(int algorithmMajorNumber) {
			this.algorithmMajorNumber = algorithmMajorNumber;
		}

		public void setBootloaderMinorNumber(int bootLoaderMinorNumber) {
			// The flag is raised before the value is stored and regardless of the value, so
			// setting 0 still makes toString print the bootloader numbers.
			this.isBootLoaderUpdated = true;
			this.bootLoaderMinorNumber = bootLoaderMinorNumber;
		}

		public void setBootloaderMajorNumber(int bootLoaderMajorNumber) {
			this.isBootLoaderUpdated = true;
			this.bootLoaderMajorNumber = bootLoaderMajorNumber;
		}

		@Override
		public String toString() {
			// Prints major before minor. For example, 2.5 build 300 with algorithm 1.0 gives
			// "firmwareMajorVersion:2, firmwareMinorVersion:5, buildNumber:300,
			// algorithmMajorNumber:1, algorithmMinorNumber:0".
			StringBuilder sb = new StringBuilder();

			sb.append("firmwareMajorVersion:").append(
					Integer.toString(firmwareMajorVersion));
			sb.append(", firmwareMinorVersion:").append(
					Integer.toString(firmwareMinorVersion));
			sb.append(", buildNumber:").append(Integer.toString(buildNumber));
			sb.append(", algorithmMajorNumber:").append(
					Integer.toString(algorithmMajorNumber));
			sb.append(", algorithmMinorNumber:").append(
					Integer.toString(algorithmMinorNumber));
			// Without a bootloader setter call, the bootloader fields are left out of the output
			// rather than printed as 0.
			if (isBootLoaderUpdated) {
				sb.append(", bootLoaderMajorNumber:").append(
						Integer.toString(bootLoaderMajorNumber));
				sb.append(", bootLoaderMinorNumber:").append(
						Integer.toString(bootLoaderMinorNumber));
			}

			return sb.toString();
		}
	}

	/**
	 * mFirmwareVersion stays null until assigned, so callers should check mRet before
	 * dereferencing it.
	 */
	protected class FirmwareVersionResult {
		FirmwareVersion mFirmwareVersion;
		ErrorResponse mRet = ErrorResponse.ERROR_UNKNOWN;
	}

	protected class IntegerArrayResult {
		/**
		 * Null rather than empty until filled.
		 */
		int[] mIntegerArray = null;
		ErrorResponse mRet = ErrorResponse.ERROR_UNKNOWN;
	}

	protected class IntegerResult {
		int mValue = 0;
		ErrorResponse mRet = ErrorResponse.ERROR_UNKNOWN;
	}

	protected class UnitOfMeasureResult {
		/**
		 * Starts at UNIT_TOTAL, the last constant of the enum, rather than at a real unit.
		 */
		UnitOfMeasure mUnitOfMeasure = UnitOfMeasure.UNIT_TOTAL;
		ErrorResponse mRet = ErrorResponse.ERROR_UNKNOWN;
	}

	protected class TimeFormatResult {
		/**
		 * Starts at TIME_FORMAT_TOTAL, the last constant of the enum, rather than at a real
		 * format.
		 */
		TimeFormat mTimeFormat = TimeFormat.TIME_FORMAT_TOTAL;
		ErrorResponse mRet = ErrorResponse.ERROR_UNKNOWN;
	}

	public class BLEID implements Serializable {
		byte[] bleId = null;
		ErrorResponse mRet = ErrorResponse.ERROR_UNKNOWN;

		/**
		 * Returns the held array itself, so changes made by the caller show up in this holder;
		 * null until filled.
		 */
		public byte[] getByte() {
			return bleId;
		}
	}
	
	public class DeviceName implements Serializable {
		byte[] deviceName = null;
		ErrorResponse mRet = ErrorResponse.ERROR_UNKNOWN;

		public byte[] getByte() {
			return deviceName;
		}

		/**
		 * Decodes the bytes as UTF-8, which every Java platform must support, so the empty-string
		 * fallback is never used in practice; malformed bytes become replacement characters. A
		 * null deviceName throws NullPointerException here.
		 */
		public String getString() {
			String name = "";

			try {
				name = new String(deviceName, "UTF-8");
			} catch (UnsupportedEncodingException e) {

			}
			return name;
		}
	}

	public class ByteArrayResult implements Serializable {
		byte[] byteArray = null;
		ErrorResponse mRet = ErrorResponse.ERROR_UNKNOWN;

		public byte[] getByte() {
			return byteArray;
		}

		/**
		 * Same decoding as DeviceName.getString: UTF-8 with replacement of malformed bytes, and a
		 * null byteArray throws NullPointerException.
		 */
		public String getString() {
			String name = "";

			try {
				name = new String(byteArray, "UTF-8");
			} catch (UnsupportedEncodingException e) {

			}
			return name;
		}
	}

	/**
	 * The year is stored as an offset from 2016 and the month is clamped; day, hour, minute and
	 * second are stored without any range check. The no-argument constructor gives 2016-01-01
	 * 00:00:00.
	 */
	public class DateTime implements Serializable {
		int mYear = 0;
		int mMonth = 1;
		int mDay = 1;
		int mHour = 0;
		int mMin = 0;
		int mSecond = 0;
		ErrorResponse mRet = ErrorResponse.ERROR_UNKNOWN;

		public DateTime() {

		}

		/**
		 * Example: (2019, 14, 31, 25, 0, 0) stores mYear 3 and mMonth 12, keeps day 31 and hour 25
		 * as given, and getYear returns 2019.
		 */
		public DateTime(int year, int month, int day, int hour, int min, int second) {
			// Any year before 2016, including 0 or a negative value, is stored as offset 0, so
			// getYear then reports 2016.
			if (year < 2016) {
				this.mYear = 0;
			} else {
				this.mYear = year - 2016;
			}
			// Month 0 or below becomes 1, and anything above 12 becomes 12.
			if (month <= 0) {
				month = 1;
			} else if (month > 12) {
				month = 12;
			}

			this.mMonth = month;
			this.mDay = day;
			this.mHour = hour;
			this.mMin = min;
			this.mSecond = second;
		}

		public int getYear() {
			// Adds the 2016 base back to the stored offset.
			return mYear + 2016;
		}

		public int getMonth() {
			return mMonth;
		}

		public int getDay() {
			return mDay;
		}

		public int getHour() {
			return mHour;
		}

		public int getMin() {
			return mMin;
		}

		public int getSecond() {
			return mSecond;
		}

		/**
		 * Same clamping as the constructor: 2015 is stored as 0, and 2020 is stored as 4.
		 */
		public void setYear(int year) {
			if (year < 2016) {
				this.mYear = 0;
			} else {
				this.mYear = year - 2016;
			}
		}

		public void setMonth(int month) {
			if (month <= 0) {
				month = 1;
			} else if (month > 12) {
				month = 12;
			}

			this.mMonth = month;
		}

		public void setDay(int day) {
			this.mDay = day;
		}

		public void setHour(int hour) {
			this.mHour = hour;
		}

		public void setMin(int min) {
			this.mMin = min;
		}

		public void setSecond(int min) {
			this.mSecond = min;
		}
	}

	/**
	 * batteryLevel is -1 until filled, which sets it apart from a real level of 0.
	 */
	public class BatteryResult implements Serializable {
		int batteryLevel = -1;
		BatteryStatus batteryStatus = BatteryStatus.NOT_CHARGING;
		ErrorResponse mRet = ErrorResponse.ERROR_UNKNOWN;

		public int getBatteryLevel() {
			return batteryLevel;
		}

		public BatteryStatus getBatteryStatus() {
			return batteryStatus;
		}
	}

	public enum BatteryStatus implements Serializable {
		NOT_CHARGING, LOW_BATTERY_LEVEL, CHARGING_NOT_FULL, CHARGING_FULL
	}

	/**
	 * One received packet: its sequence number and payload bytes.
	 */
	public class RawData implements Serializable {
		int mSeq = 0;
		byte[] rawData = null;
	}

	/**
	 * One decoded activity record; the count, duration, calories and distance start at 0 through
	 * Java's defaults, and mSportType stays null until set.
	 */
	public class SportData implements Serializable {
		SportType mSportType;
		long mStartUTCTime = 0;
		long mEndUTCTime = 0;
		int mCount;
		int mDuration;
		int mCalories;
		int mDistance;

		public long getLogStartUTCTime() {
			return mStartUTCTime;
		}

		public long getLogEndUTCTime() {
			return mEndUTCTime;
		}

		public int getCount() {
			return mCount;
		}

		public int getDuration() {
			return mDuration;
		}

		public int getCalories() {
			return mCalories;
		}

		public int getDistance() {
			return mDistance;
		}
	}

	/**
	 * Collects an activity-log download. The counters and the -1 markers are only stored here; the
	 * code that receives packets updates them. Decoded records go into three lists that start
	 * empty rather than null.
	 */
	public class LogData implements Serializable {
		int mTotalCount = 0;
		int mCrc16 = 0;
		int mCurrentLogIndex = 0;
		int mCurrentSeq = -1;
		int mPartialSeqTotalCount = 0;
		int mPartialSeqCrc16 = 0;
		int mPartialSeqLogIndex = -1;
		int mMissedSeq = -1;
		int mRetry = 0;
		ErrorResponse mRet = ErrorResponse.ERROR_UNKNOWN;
		ArrayList<RawData> RawDataArray = null;
		ArrayList<RawData> PartialRawDataArray = null;
		ArrayList<SportData> mWalkSportDataArray = new ArrayList<SportData>();
		ArrayList<SportData> mRunSportDataArray = new ArrayList<SportData>();
		ArrayList<SportData> mSummaryDataArray = new ArrayList<SportData>();

		public ArrayList<SportData> getWalkData() {
			return mWalkSportDataArray;
		}

		public ArrayList<SportData> getRunData() {
			return mRunSportDataArray;
		}

		public ArrayList<SportData> getSummaryCaloriesData() {
			return mSummaryDataArray;
		}
		
		/**
		 * Clears only RawDataArray; PartialRawDataArray and the decoded walk, run and summary
		 * lists are kept.
		 */
		void resetRawData() {
			RawDataArray = null;
		}
	}

	public enum SportType implements Serializable {
		WALK, RUN, CALORIES, SUMMARY
	}

	public enum SleepStatus implements Serializable {
		RESTFUL, LIGHT, AWAKE
	}

	public class SleepData implements Serializable {
		long mStartUTCTime = 0;
		long mEndUTCTime = 0;

		SleepStatus mSleepStatus = SleepStatus.AWAKE;
		long mMovementCountValue = 0;
		long mScoreValue = 0;
		long mAvgRmsValue = 0;
		long mMaxRmsValue = 0;
		boolean mFirstRecordInSession = false;
		boolean mEndRecordInSession = false;

		public long getLogStartUTCTime() {
			return mStartUTCTime;
		}

		public long getLogEndUTCTime() {
			return mEndUTCTime;
		}

		/**
		 * Stores the two RMS values; mSleepStatus is not touched here and is assigned later by
		 * postProcessSleepData. The average goes into mMovementCountValue and mAvgRmsValue, and
		 * the maximum goes into mScoreValue and mMaxRmsValue.
		 */
		void setSleepStatus(long avgRms, long maxRms) {
			this.mMovementCountValue = avgRms; // rms value
			this.mScoreValue = maxRms; // rms value
			this.mAvgRmsValue = avgRms;
			this.mMaxRmsValue = maxRms;
		}

		/**
		 * Returns mMovementCountValue, which postProcessSleepData reads but never writes, so it
		 * stays the average RMS.
		 */
		public long getDebugAvgRms() {
			return this.mMovementCountValue;
		}

		/**
		 * Returns mScoreValue, which postProcessSleepData overwrites with the smoothed score, so
		 * this gives the raw maximum only before post-processing; mMaxRmsValue keeps the original.
		 */
		public long getDebugMaxRms() {
			return this.mScoreValue;
		}

		public SleepStatus getSleepStatus() {
			return mSleepStatus;
		}
	}

	/**
	 * Holds a sleep-log download. postProcessSleepData reads mSleepSportDataArray, writes a score
	 * and status into each record, and rebuilds mSleep2DArray.
	 */
	public class SleepLogData implements Serializable {
		int mTotalCount = 0;
		int mCrc16 = 0;
		int mCurrentLogIndex = 0;
		int mCurrentSeq = -1;
		int mPartialSeqTotalCount = 0;
		int mPartialSeqCrc16 = 0;
		int mPartialSeqLogIndex = -1;
		int mMissedSeq = -1;
		int mRetry = 0;
		ErrorResponse mRet = ErrorResponse.ERROR_UNKNOWN;
		ArrayList<RawData> RawDataArray = null;
		ArrayList<RawData> PartialRawDataArray = null;
		ArrayList<SleepData> mSleepSportDataArray = new ArrayList<SleepData>();
		ArrayList<ArrayList<SleepData>> mSleep2DArray = new ArrayList<ArrayList<SleepData>>();
		/**
		 * A rounded score of 7 or below is RESTFUL, 8 to 18 is LIGHT, and above 18 is AWAKE,
		 * because both comparisons are strict.
		 */
		static final int LIGHT_THREADHOLD = 7;
		static final int AWAKE_THREADHOLD = 18;
		/**
		 * The three weights add up to 1.0. At a session edge, the weight of the missing neighbour
		 * is added to the current record, so the weights still add up to 1.0.
		 */
		static final float PREVIOUS_PT_RATIO = 0.2f;
		static final float CURRENT_PT_RATIO = 0.6f;
		static final float NEXT_PT_RATIO = 0.2f;

		public ArrayList<SleepData> getSleepData() {
			return mSleepSportDataArray;
		}

		public ArrayList<ArrayList<SleepData>> getSleep2dData() {
			return mSleep2DArray;
		}

		void resetRawData() {
			RawDataArray = null;
		}

		/**
		 * The first pass smooths each record's movement value with its neighbours in the same
		 * session and classifies the result. The second pass merges consecutive records with equal
		 * status into segments, one list per session. Precondition: the first record must have
		 * mFirstRecordInSession set, otherwise the second pass meets a null mTmpSleep or
		 * localSleepData.
		 */
		void postProcessSleepData() {
			float computeScore = 0.0f;

			for (int i = 0; i < mSleepSportDataArray.size(); i++) {
				// Index 0 is treated as a session start even when its flag is clear.
				if (i == 0 || mSleepSportDataArray.get(i).mFirstRecordInSession) {
					// With no following record in the same session, the raw average RMS is the
					// score. The i == size - 1 test keeps get(i + 1) from running past the end of
					// the list.
					if (mSleepSportDataArray.size() == 1 || i == mSleepSportDataArray.size() - 1
							|| mSleepSportDataArray.get(i + 1).mFirstRecordInSession) {
						computeScore = mSleepSportDataArray.get(i).mMovementCountValue;
					} else {
						// Start of a session with a following record: 0.8 times the current value
						// plus 0.2 times the next. For values 5 then 20, that is 4 + 4 = 8, which
						// is LIGHT.
						computeScore = (PREVIOUS_PT_RATIO + CURRENT_PT_RATIO)
								* (float) mSleepSportDataArray.get(i).mMovementCountValue
								+ NEXT_PT_RATIO
								* (float) mSleepSportDataArray.get(i + 1).mMovementCountValue;
					}
				} else if (i == mSleepSportDataArray.size() - 1
						|| mSleepSportDataArray.get(i + 1).mFirstRecordInSession) {
					// Last record of a session, or of the whole list: 0.2 times the previous value
					// plus 0.8 times the current. For 20 then 10, that is 4 + 8 = 12, which is
					// LIGHT.
					computeScore = PREVIOUS_PT_RATIO
							* (float) mSleepSportDataArray.get(i - 1).mMovementCountValue
							+ (CURRENT_PT_RATIO + NEXT_PT_RATIO)
							* (float) mSleepSportDataArray.get(i).mMovementCountValue;
				} else {
					// Interior record, weighted 0.2/0.6/0.2. For 5, 20, 10, that is 1 + 12 + 2 =
					// 15, which is LIGHT.
					computeScore = PREVIOUS_PT_RATIO
							* (float) mSleepSportDataArray.get(i - 1).mMovementCountValue
							+ CURRENT_PT_RATIO
							* (float) mSleepSportDataArray.get(i).mMovementCountValue
							+ NEXT_PT_RATIO
							* (float) mSleepSportDataArray.get(i + 1).mMovementCountValue;
				}

				// round to the nearest whole number (10.49999f -> 10, 10.5f -> 11)
				mSleepSportDataArray.get(i).mScoreValue = (Math.round(computeScore));

				// Classifies from the rounded score just stored, not from the unrounded float, so
				// 7.4 rounds to 7 and is RESTFUL.
				if (mSleepSportDataArray.get(i).mScoreValue > AWAKE_THREADHOLD) {
					mSleepSportDataArray.get(i).mSleepStatus = SleepStatus.AWAKE;
				} else if (mSleepSportDataArray.get(i).mScoreValue > LIGHT_THREADHOLD) {
					mSleepSportDataArray.get(i).mSleepStatus = SleepStatus.LIGHT;
				} else {
					mSleepSportDataArray.get(i).mSleepStatus = SleepStatus.RESTFUL;
				}
			}

			// localSleepData is the segment being extended, lastSleepStatus is its status, and
			// mTmpSleep is the current session's segment list; all three carry over from one loop
			// iteration to the next.
			SleepData localSleepData = null;
			ArrayList<SleepData> mTmpSleep = null;
			SleepStatus lastSleepStatus = SleepStatus.AWAKE;

			// Replaced on each call, so calling it again rebuilds the grouping rather than
			// appending to it. Segments are new SleepData objects holding only times and status,
			// so their scores stay 0.
			mSleep2DArray = new ArrayList<ArrayList<SleepData>>();
			for (int i = 0; i < mSleepSportDataArray.size(); i++) {
				// A session start that is also the list's last record becomes a one-segment
				// session at once, because no later record will close it.
				if (mSleepSportDataArray.get(i).mFirstRecordInSession
						&& i == mSleepSportDataArray.size() - 1) {
					mTmpSleep = new ArrayList<SleepData>();
					localSleepData = new SleepData();
					localSleepData.mStartUTCTime = mSleepSportDataArray.get(i).mStartUTCTime;
					localSleepData.mEndUTCTime = mSleepSportDataArray.get(i).mEndUTCTime;
					localSleepData.mSleepStatus = mSleepSportDataArray.get(i).mSleepStatus;
					lastSleepStatus = localSleepData.mSleepStatus;
					mTmpSleep.add(localSleepData);

					mSleep2DArray.add(mTmpSleep);
				} else if (mSleepSportDataArray.get(i).mFirstRecordInSession
						&& mSleepSportDataArray.get(i).mEndRecordInSession) {
					mTmpSleep = new ArrayList<SleepData>();
					localSleepData = new SleepData();
					localSleepData.mStartUTCTime = mSleepSportDataArray.get(i).mStartUTCTime;
					localSleepData.mEndUTCTime = mSleepSportDataArray.get(i).mEndUTCTime;
					localSleepData.mSleepStatus = mSleepSportDataArray.get(i).mSleepStatus;
					lastSleepStatus = localSleepData.mSleepStatus;
					mTmpSleep.add(localSleepData);

					mSleep2DArray.add(mTmpSleep);
				} else if (mSleepSportDataArray.get(i).mEndRecordInSession) {
					if (mSleepSportDataArray.get(i).mSleepStatus == lastSleepStatus) {
						localSleepData.mEndUTCTime = mSleepSportDataArray.get(i).mEndUTCTime;
						mTmpSleep.add(localSleepData);
					} else {
						mTmpSleep.add(localSleepData);
						localSleepData = new SleepData();

						localSleepData.mStartUTCTime = mSleepSportDataArray.get(i).mStartUTCTime;
						localSleepData.mEndUTCTime = mSleepSportDataArray.get(i).mEndUTCTime;
						localSleepData.mSleepStatus = mSleepSportDataArray.get(i).mSleepStatus;
						lastSleepStatus = localSleepData.mSleepStatus;
						mTmpSleep.add(localSleepData);
					}
					mSleep2DArray.add(mTmpSleep);

				} else if (mSleepSportDataArray.get(i).mFirstRecordInSession) {
					mTmpSleep = new ArrayList<SleepData>();
					localSleepData = new SleepData();
					localSleepData.mStartUTCTime = mSleepSportDataArray.get(i).mStartUTCTime;
					localSleepData.mEndUTCTime = mSleepSportDataArray.get(i).mEndUTCTime;
					localSleepData.mSleepStatus = mSleepSportDataArray.get(i).mSleepStatus;
					lastSleepStatus = localSleepData.mSleepStatus;
				} else {
					if (mSleepSportDataArray.get(i).mSleepStatus == lastSleepStatus) {
						localSleepData.mEndUTCTime = mSleepSportDataArray.get(i).mEndUTCTime;
					} else {
						mTmpSleep.add(localSleepData);
						localSleepData = new SleepData();
						localSleepData.mStartUTCTime = mSleepSportDataArray.get(i).mStartUTCTime;
						localSleepData.mEndUTCTime = mSleepSportDataArray.get(i).mEndUTCTime;
						localSleepData.mSleepStatus = mSleepSportDataArray.get(i).mSleepStatus;
						lastSleepStatus = localSleepData.mSleepStatus;
					}
					// Data that ends without an end-flagged record still closes the open session
					// here, so its segments are not lost.
					if (i == mSleepSportDataArray.size() - 1) {
						mTmpSleep.add(localSleepData);
						mSleep2DArray.add(mTmpSleep);
					}
				}
			}
		}

	}

	/**
	 * One pro-run record. mSessionId decides which group postProcessProRunData puts it in, and
	 * mSportType is UNDEFINED until setValues runs.
	 */
	public class ProRunData implements Serializable {
		long mStartUTCTime = 0;
		long mEndUTCTime = 0;
		ProRunSportType mSportType = ProRunSportType.UNDEFINED;
		long mStep = 0;
		long mCadence = 0;
		long mSum = 0;
		long mAvgPeak = 0;
		long mAvgValley = 0;
		boolean mFirstRecordInSession = false;
		boolean mEndRecordInSession = false;
		int mSessionId = 0;

		public long getLogStartUTCTime() {
			return mStartUTCTime;
		}

		public long getLogEndUTCTime() {
			return mEndUTCTime;
		}

		/**
		 * Sets the sport type and the five measurements; the times, session flags and session id
		 * are set elsewhere.
		 */
		void setValues(ProRunSportType sporttype, long step, long cadence, long sum,
				long avgPeak, long avgValley) {
			mSportType = sporttype;
			mStep = step;
			mCadence = cadence;
			mSum = sum;
			mAvgPeak = avgPeak;
			mAvgValley = avgValley;
		}

		public ProRunSportType getSportType() {
			return mSportType;
		}

		public long getStep() {
			return mStep;
		}

		public long getCadence() {
			return mCadence;
		}

		public long getSum() {
			return mSum;
		}

		public long getAvgPeak() {
			return mAvgPeak;
		}

		public long getAvgValley() {
			return mAvgValley;
		}
	}

	/**
	 * Holds a pro-run download with separate walk and run lists; postProcessProRunData merges them
	 * into groups by session id.
	 */
	public class ProRunLogData implements Serializable {
		int mTotalCount = 0;
		int mCrc16 = 0;
		int mCurrentLogIndex = 0;
		int mCurrentSeq = -1;
		int mPartialSeqTotalCount = 0;
		int mPartialSeqCrc16 = 0;
		int mPartialSeqLogIndex = -1;
		int mMissedSeq = -1;
		int mRetry = 0;
		ErrorResponse mRet = ErrorResponse.ERROR_UNKNOWN;
		ArrayList<RawData> RawDataArray = null;
		ArrayList<RawData> PartialRawDataArray = null;
		ArrayList<ProRunData> mWalkProRunDataArray = new ArrayList<ProRunData>();
		ArrayList<ProRunData> mRunProRunDataArray = new ArrayList<ProRunData>();

		ArrayList<ArrayList<ProRunData>> mProRunData2dArray = new ArrayList<ArrayList<ProRunData>>();

		public ArrayList<ProRunData> getWalkProRunData() {
			return mWalkProRunDataArray;
		}

		public ArrayList<ProRunData> getRunProRunData() {
			return mRunProRunDataArray;
		}

		public ArrayList<ArrayList<ProRunData>> getProRun2dData() {
			return mProRunData2dArray;
		}

		void resetRawData() {
			RawDataArray = null;
		}

		/**
		 * Groups by mSessionId, starting at 0 and counting up, and stops at the first id that
		 * matches no record, so ids must be consecutive from 0. Records with ids past a gap, or
		 * with negative ids, are left out. Example: run ids {0,0,1} and walk ids {1,3} give [run0,
		 * run0] and [run1, walk1], and walk3 is dropped. Each group holds the same objects as the
		 * source lists, with run records before walk records.
		 */
		void postProcessProRunData() {
			int sessionCounter = -1;
			boolean findSession = false;

			mProRunData2dArray = new ArrayList<ArrayList<ProRunData>>();

			do {
				sessionCounter++;

				findSession = false;
				ArrayList<ProRunData> mTmpProRun = new ArrayList<ProRunData>();
				for (int i = 0; i < mRunProRunDataArray.size(); i++) {
					if (mRunProRunDataArray.get(i).mSessionId == sessionCounter) {
						findSession = true;
						mTmpProRun.add(mRunProRunDataArray.get(i));
					}
				}
				for (int j = 0; j < mWalkProRunDataArray.size(); j++) {
					if (mWalkProRunDataArray.get(j).mSessionId == sessionCounter) {
						findSession = true;
						mTmpProRun.add(mWalkProRunDataArray.get(j));
					}
				}

				// Keeps the empty group found at the stopping id out of the result.
				if (mTmpProRun.size() > 0) {
					mProRunData2dArray.add(mTmpProRun);
				}
			} while (findSession);
		}
	}

	/**
	 * Sixteen per-record counters, one for each posture slot; indices run 0..15.
	 */
	public class PostureData implements Serializable {
		long mStartUTCTime = 0;
		long mEndUTCTime = 0;
		int[] mPostureSecondCount = new int[16];

		boolean mFirstRecordInSession = false;
		boolean mEndRecordInSession = false;
		int mSessionId = 0;

		public long getLogStartUTCTime() {
			return mStartUTCTime;
		}

		public long getLogEndUTCTime() {
			return mEndUTCTime;
		}

		/**
		 * Reads the first 16 bytes as unsigned values 0..255, so byte 0xFF becomes 255 rather than
		 * -1. The array needs at least 16 entries, and any further bytes are ignored.
		 */
		void setValue(byte[] bytes) {
			for (int i = 0; i != 16; ++i) {
				mPostureSecondCount[i] = (bytes[i] & 0xFF);
			}
		}

		/**
		 * An index outside 0..15 throws ArrayIndexOutOfBoundsException.
		 */
		public int getPostureSecondCount(int _index) {
			return mPostureSecondCount[_index];
		}
	}

	public class PostureLogData implements Serializable {
		int mTotalCount = 0;
		int mCrc16 = 0;
		int mCurrentLogIndex = 0;
		int mCurrentSeq = -1;
		int mPartialSeqTotalCount = 0;
		int mPartialSeqCrc16 = 0;
		int mPartialSeqLogIndex = -1;
		int mMissedSeq = -1;
		int mRetry = 0;
		ErrorResponse mRet = ErrorResponse.ERROR_UNKNOWN;
		ArrayList<RawData> mRawDataArray = null;
		ArrayList<RawData> mPartialRawDataArray = null;
		ArrayList<PostureData> mPostureDataArray = new ArrayList<PostureData>();
		ArrayList<ArrayList<PostureData>> mPostureData2DArray = new ArrayList<ArrayList<PostureData>>();

		/**
		 * Clears only mRawDataArray; the partial buffer and the decoded posture lists stay.
		 */
		public void resetRawData() {
			mRawDataArray = null;
		}

		public ArrayList<PostureData> getPostureSecondCountArray() {
			return mPostureDataArray;
		}

		public ArrayList<ArrayList<PostureData>> getPostureData2DArray() {
			return mPostureData2DArray;
		}

		/**
		 * Uses the same consecutive-session-id grouping as postProcessProRunData: it stops at the
		 * first unused id, and each group shares objects with mPostureDataArray.
		 */
		void postProcessPostureData() {
			int sessionCounter = -1;
			boolean findSession = false;

			mPostureData2DArray = new ArrayList<ArrayList<PostureData>>();

			do {
				sessionCounter++;

				findSession = false;
				ArrayList<PostureData> mTmpPosture = new ArrayList<PostureData>();
				for (int i = 0; i < mPostureDataArray.size(); i++) {
					if (mPostureDataArray.get(i).mSessionId == sessionCounter) {
						findSession = true;
						mTmpPosture.add(mPostureDataArray.get(i));
					}
				}

				if (mTmpPosture.size() > 0) {
					mPostureData2DArray.add(mTmpPosture);
				}
			} while (findSession);
		}
	}

	public class VoltageData implements Serializable {
		int mMonth = 0;
		int mDay = 0;
		int mHour = 0;
		int mADC = 0;
		int mMilliVoltage = 0;

		public int getMonth() {
			return mMonth;
		}

		public int getDay() {
			return mDay;
		}

		public int getHour() {
			return mHour;
		}

		public int getADC() {
			return mADC;
		}

		public int getMilliVoltage() {
			return mMilliVoltage;
		}
	}

	/**
	 * isDone is only stored here; the code that fills the list sets it.
	 */
	public class VoltageLogData implements Serializable {
		boolean isDone = false;
		ErrorResponse mRet = ErrorResponse.ERROR_UNKNOWN;

		ArrayList<VoltageData> mVoltageLogDataArray = new ArrayList<VoltageData>();

		public ArrayList<VoltageData> getVoltageData() {
			return mVoltageLogDataArray;
		}
	}

	public class DebugData implements Serializable {
		long mRcvTimestamp = 0;
		int mBuildNumber = 0;
		int mErrorCode = 0;
		int mLineNumber = -1;
		String mFilename = "";
		int mBootupTime = 0;

		public void setRcvTimeStamp(long rcvTimestamp) {
			mRcvTimestamp = rcvTimestamp;
		}

		public long getRcvTimeStamp() {
			return mRcvTimestamp;
		}

		public void setBuildNumber(int buildNumber) {
			mBuildNumber = buildNumber;
		}

		public int getBuildNumber() {
			return mBuildNumber;
		}

		public void setErrorCode(int errorCode) {
			mErrorCode = errorCode;
		}

		public int getErrorCode() {
			return mErrorCode;
		}

		public void setLineNumber(int lineNumber) {
			mLineNumber = lineNumber;
		}

		public int getLineNumber() {
			return mLineNumber;
		}

		public void setFileName(String fileName) {
			mFilename = fileName;
		}

		public String getFileName() {
			return mFilename;
		}

		public void setBootupTime(int bootupTime) {
			mBootupTime = bootupTime;
		}

		public int getBootupTime() {
			return mBootupTime;
		}
	}

	public class DebugLogData implements Serializable {
		boolean isDone = false;
		int mTotalCount = 0;
		int mCrc16 = 0;
		int mCurrentLogIndex = 0;
		int mCurrentSeq = -1;
		int mPartialSeqTotalCount = 0;
		int mPartialSeqCrc16 = 0;
		int mPartialSeqLogIndex = -1;
		int mMissedSeq = -1;
		int mRetry = 0;
		ErrorResponse mRet = ErrorResponse.ERROR_UNKNOWN;
		ArrayList<RawData> RawDataArray = null;
		ArrayList<RawData> PartialRawDataArray = null;
		ArrayList<DebugData> mDebugLogDataArray = new ArrayList<DebugData>();

		public ArrayList<DebugData> getDebugData() {
			return mDebugLogDataArray;
		}

		void resetRawData() {
			RawDataArray = null;
		}
	}

	/**
	 * Holds sensor configuration; the defaults (low power, gyro present, 32, 8, 500) stay in place
	 * until filled, so check mRet before relying on them.
	 */
	public class MpuConfigResult implements Serializable {
		boolean mIsLowPower = true;

		boolean mHasGyro = true;
		int mFrequency = 32;
		int mAccelScale = 8;
		int mGyroScale = 500;

		ErrorResponse mRet = ErrorResponse.ERROR_UNKNOWN;

		public int getFrequency() {
			return mFrequency;
		}

		public int getAccelScale() {
			return mAccelScale;
		}

		public int getGyroScale() {
			return mGyroScale;
		}

		public boolean hasGyro() {
			return mHasGyro;
		}

		public boolean isLowPower() {
			return mIsLowPower;
		}
	}

	/**
	 * Offsets and scales are 0 and mIsCalibrated is false until filled.
	 */
	public class CalibrationData implements Serializable {
		short mOffsetX = 0;
		short mOffsetY = 0;
		short mOffsetZ = 0;

		short mScaleX = 0;
		short mScaleY = 0;
		short mScaleZ = 0;

		boolean mIsCalibrated = false;

		ErrorResponse mRet = ErrorResponse.ERROR_UNKNOWN;

		public short getOffsetX() {
			return mOffsetX;
		}

		public short getOffsetY() {
			return mOffsetY;
		}

		public short getOffsetZ() {
			return mOffsetZ;
		}

		public short getScaleX() {
			return mScaleX;
		}

		public short getScaleY() {
			return mScaleY;
		}

		public short getScaleZ() {
			return mScaleZ;
		}

		public boolean isCalibrated() {
			return mIsCalibrated;
		}

		@Override
		public String toString() {
			// Example: a calibrated result with offsets 1, -2, 3 and scales 100, 100, 100 prints
			// "isCalibrated=Yes, OffsetX=1, OffsetY=-2, OffsetZ=3,  ScaleX=100, ScaleY=100,
			// ScaleZ=100".
			return String
					.format("isCalibrated=%s, OffsetX=%d, OffsetY=%d, OffsetZ=%d,  "
							+ "ScaleX=%d, ScaleY=%d, ScaleZ=%d", mIsCalibrated ? "Yes" : "No",
							mOffsetX, mOffsetY, mOffsetZ, mScaleX, mScaleY, mScaleZ);
		}
	}

	public class CalibrationFaceResult implements Serializable {
		short mAvgX = 0;
		short mAvgY = 0;
		short mAvgZ = 0;
		short mDeviationX = 0;
		short mDeviationY = 0;
		short mDeviationZ = 0;
		short mOperateResult = 0;
		short mFaceNumber = 0;

		ErrorResponse mRet = ErrorResponse.ERROR_UNKNOWN;

		public short getAvgX() {
			return mAvgX;
		}

		public short getAvgY() {
			return mAvgY;
		}

		public short getAvgZ() {
			return mAvgZ;
		}

		public short getDeviationX() {
			return mDeviationX;
		}

		public short getDeviationY() {
			return mDeviationY;
		}

		public short getDeviationZ() {
			return mDeviationZ;
		}

		/**
		 * Only the exact value 1 counts as success; 0, 2 or -1 all return false.
		 */
		public boolean getOperateResult() {
			if (mOperateResult == 1)
				return true;
			else
				return false;
		}

		public short getFaceNumber() {
			return mFaceNumber;
		}

		@Override
		public String toString() {
			// Uses the same rule as getOperateResult: 1 prints "Success" and any other value
			// prints "Fail".
			return String
					.format("AvgX=%d, AvgY=%d, AvgZ=%d,  DeviationX=%d, DeviationY=%d, DeviationZ=%d, FaceNumber=%d, OperateResult=%s",
							mAvgX, mAvgY, mAvgZ, mDeviationX, mDeviationY, mDeviationZ,
							mFaceNumber, mOperateResult == 1 ? "Success" : "Fail");
		}
	}

	public class UserData1AlarmResult implements Serializable {
		/**
		 * Built with an AlarmResult that already holds four Alarm objects, so the getter never
		 * returns null.
		 */
		AlarmResult mAlarmResult = new AlarmResult();

		ErrorResponse mRet = ErrorResponse.ERROR_UNKNOWN;

		public AlarmResult getAlarmResult() {
			return mAlarmResult;
		}

	}

	/**
	 * The enable state is kept as an int 0 or 1; the boolean setter writes only those two values.
	 */
	public class Alarm implements Serializable {
		int mHour = 0;
		int mMin = 0;
		int mSecond = 0;
		int mEnable = 0;
		int mIndex = 0;

		public void setHour(int hour) {
			mHour = hour;
		}

		public int getHour() {
			return mHour;
		}

		public void setMin(int min) {
			mMin = min;
		}

		public int getMin() {
			return mMin;
		}

		public void setSecond(int second) {
			mSecond = second;
		}

		public int getSecond() {
			return mSecond;
		}

		public void setEnable(boolean enable) {
			mEnable = enable ? 1 : 0;
		}

		/**
		 * Only the value 1 reads as enabled.
		 */
		public boolean getEnable() {
			if (mEnable == 1)
				return true;
			else
				return false;
		}

		public void setIndex(int index) {
			mIndex = index;
		}

		public int getIndex() {
			return mIndex;
		}

		@Override
		public String toString() {
			// Pads each time part to two digits. For example, 7:05:00, disabled, at index 0 prints
			// "Alarm clock : 07:05:00, enable : no, index : 0".
			return String.format("Alarm clock : %02d:%02d:%02d, enable : %s, index : %d",
					mHour, mMin, mSecond, mEnable == 1 ? "yes" : "no", mIndex);
		}
	}

	/**
	 * Exactly four slots, each filled by the constructor. getAlarm1 to getAlarm4 map to array
	 * positions 0 to 3.
	 */
	public class AlarmResult implements Serializable {
		Alarm[] mAlarm = null;

		public AlarmResult() {
			mAlarm = new Alarm[4];
			mAlarm[0] = new Alarm();
			mAlarm[1] = new Alarm();
			mAlarm[2] = new Alarm();
			mAlarm[3] = new Alarm();
		}

		public Alarm getAlarm1() {
			return mAlarm[0];
		}

		public Alarm getAlarm2() {
			return mAlarm[1];
		}

		public Alarm getAlarm3() {
			return mAlarm[2];
		}

		public Alarm getAlarm4() {
			return mAlarm[3];
		}

		/**
		 * Zero-based: 0 gives the first alarm and 4 gives null. This is the array position, not
		 * each Alarm's mIndex, and mIndex stays 0 in every slot the constructor creates.
		 */
		public Alarm getAlarmByIndex(int index) {
			if (index < 0 || index > 3) {
				return null;
			}
			return mAlarm[index];
		}
	}

	public class UserData2ProfileResult implements Serializable {
		/**
		 * Created with the profile defaults, so the getter returns a usable object before any
		 * read.
		 */
		UserData2Profile mUserData2Profile = new UserData2Profile();

		ErrorResponse mRet = ErrorResponse.ERROR_UNKNOWN;

		public UserData2Profile getUserData2Profile() {
			return mUserData2Profile;
		}
	}

	/**
	 * Profile values kept as plain ints with defaults; the setters store them without checking
	 * range.
	 */
	public class UserData2Profile implements Serializable {
		int mWeight = 7500;
		int mHeight = 18000;
		int mAge = 25;
		int mGender = 1;
		int mUnit = 1; // 0 us, 1 uk
		int mTimeFormat = 1; // 0 12hr, 1 24hr

		int mViewWatch = 1;

		int mOledBrightness = 3;
		int mAutoDetectProrun = 1;

		int mMainGoal = 0;

		int mCaloriesGoal = 2200;
		int mStepGoal = 8000;

		public void setWeight(int weight) {
			mWeight = weight;
		}

		public int getWeight() {
			return mWeight;
		}

		public void setHeight(int height) {
			mHeight = height;
		}

		public int getHeight() {
			return mHeight;
		}

		public void setAge(int age) {
			mAge = age;
		}

		public int getAge() {
			return mAge;
		}

		public void setGender(int gender) {
			mGender = gender;
		}

		public int getGender() {
			return mGender;
		}

		public void setUnit(int unit) {
			mUnit = unit;
		}

		public int getUnit() {
			return mUnit;
		}

		public void setTimeFormat(int timeFormat) {
			mTimeFormat = timeFormat;
		}

		public int getTimeFormat() {
			return mTimeFormat;
		}

		public void setViewWatch(int viewWatch) {
			mViewWatch = viewWatch;
		}

		public int getViewWatch() {
			return mViewWatch;
		}

		public void setOledBrightness(int oledBrightness) {
			mOledBrightness = oledBrightness;
		}

		public int getOledBrightness() {
			return mOledBrightness;
		}

		public void setAutoDetectProrun(int autoDetectProrun) {
			mAutoDetectProrun = autoDetectProrun;
		}

		public int getAutoDetectProrun() {
			return mAutoDetectProrun;
		}

		public void setMainGoal(int mainGoal) {
			mMainGoal = mainGoal;
		}

		public int getMainGoal() {
			return mMainGoal;
		}

		public void setCaloriesGoal(int caloriesGoal) {
			mCaloriesGoal = caloriesGoal;
		}

		public int getCaloriesGoal() {
			return mCaloriesGoal;
		}

		public void setStepGoal(int stepGoal) {
			mStepGoal = stepGoal;
		}

		public int getStepGoal() {
			return mStepGoal;
		}
	}

	public class UserData3GoalResult implements Serializable {
		/**
		 * Created with the goal defaults, so the getter never returns null.
		 */
		UserData3Goal mUserData3Goal = new UserData3Goal();

		ErrorResponse mRet = ErrorResponse.ERROR_UNKNOWN;

		public UserData3Goal getUserData3Goal() {
			return mUserData3Goal;
		}
	}

	/**
	 * Goal values kept as plain ints with defaults; the setters do not check range.
	 */
	public class UserData3Goal implements Serializable {
		int mWalkDistanceGoal = 3000;
		int mWalkDurationGoal = 30;
		int mRunDistanceGoal = 5000;
		int mRunDurationGoal = 30;

		public void setWalkDistanceGoal(int walkDistanceGoal) {
			mWalkDistanceGoal = walkDistanceGoal;
		}

		public int getWalkDistanceGoal() {
			return mWalkDistanceGoal;
		}

		public void setWalkDurationGoal(int walkDurationGoal) {
			mWalkDurationGoal = walkDurationGoal;
		}

		public int getWalkDurationGoal() {
			return mWalkDurationGoal;
		}

		public void setRunDistanceGoal(int runDistanceGoal) {
			mRunDistanceGoal = runDistanceGoal;
		}

		public int getRunDistanceGoal() {
			return mRunDistanceGoal;
		}

		public void setRunDurationGoal(int runDurationGoal) {
			mRunDurationGoal = runDurationGoal;
		}

		public int getRunDurationGoal() {
			return mRunDurationGoal;
		}
	}

	public class SupportedStreamModeResult implements Serializable {
		/**
		 * Starts empty rather than null, so callers can iterate over it before it is filled.
		 */
		ArrayList<StreamMode> mSupportedList = new ArrayList<StreamMode>();

		ErrorResponse mRet = ErrorResponse.ERROR_UNKNOWN;

		public ArrayList<StreamMode> getSupportedList() {
			return mSupportedList;
		}
	}

	/**
	 * A static nested class, so it needs no GlanceStatus instance; unlike the other holders, it
	 * does not implement Serializable.
	 */
	public static class SensorData {
		protected short[] shortArray = null;

		public SensorData() {

		}

		public short[] getByte() {
			return shortArray;
		}

		/**
		 * Returns 0 when the array is null or too short, which cannot be told apart from a real
		 * zero reading on that axis.
		 */
		public short getX() {
			return shortArray != null && shortArray.length > 0 ? shortArray[0] : 0;
		}

		public short getY() {
			return shortArray != null && shortArray.length > 1 ? shortArray[1] : 0;
		}

		public short getZ() {
			return shortArray != null && shortArray.length > 2 ? shortArray[2] : 0;
		}
	}

	public enum StreamMode implements Serializable {
		DEPRECATED_NO_NOR_ACCEL_GYRO_STREAM_32HZ, DEPRECATED_NO_NOR_ACCEL_GYRO_STREAM_250HZ_500DPS, DEPRECATED_NO_NOR_ACCEL_GYRO_STREAM_125HZ_16G_2000DPS, NOR_ACCEL_GYRO_STREAM_32HZ, NOR_LP_ACCEL_STREAM_32HZ, NOR_ACCEL_STREAM_32HZ, NOR_ACCEL_GYRO_STREAM_100HZ, NOR_ACCEL_GYRO_STREAM_100HZ_16G, NOR_LP_ACCEL_STREAM_50HZ
	}
	
	/**
	 * A standalone count of 6; StreamMode declares nine constants, so this is not its size.
	 */
	public static final int BasicStreamModeNumber = 6;

	public enum StreamType implements Serializable {
		UNDEFINED, RAW
	}

	public enum ProRunSportType implements Serializable {
		UNDEFINED, WALK, RUN, CYCLE
	}

	public enum MotionState implements Serializable {
		UNKNOWN, CHARGING, PRERUNWALK, WALKING, MAYBEWALKING, RUNNING, MAYBERUNNING, PRESLEEP, 
		SLEEP, MAYBESLEEP, PREFREESTYLE, FREESTYLE, MAYBEFREESTYLE, PREFROGSTYLE, 
		FROGSTYLE, MAYBEFROGSTYLE, PREBASKETBALL, BASKETBALL, MAYBEBASKETBALL
	}

	public enum UnitOfMeasure implements Serializable {
		UNIT_US, UNIT_UK, UNIT_TOTAL,
	}

	public enum TimeFormat implements Serializable {
		TIME_FORMAT_12_HR, TIME_FORMAT_24_HR, TIME_FORMAT_TOTAL,
	}

	/**
	 * ERROR_NONE marks success, and ERROR_UNKNOWN is the starting value of every mRet field in
	 * this file.
	 */
	public enum ErrorResponse implements Serializable {
		ERROR_NONE, ERROR_INCORRECT_RESPONSE_LEN, ERROR_INCORRECT_CHECKSUM, ERROR_VALUE_OUT_OF_RANGE, ERROR_UNKNOWN, ERROR_LOW_BATTERY, ERROR_COMMAND_NOT_SUPPORTED, ERROR_INVALID_STATE, ERROR_INVALID_DATA, ERROR_BT_CONN_EVENT_FAIL, ERROR_DEVICE_BUSY
	}
}
