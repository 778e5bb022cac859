/*
 * Turns six per-face accelerometer calibration readings, plus per-axis zero offsets and scales,
 * into one calibration score and a flat row of formatted strings. init zeroes every accumulator
 * and copies the face averages, deviations, offsets and scales out of a CalibrationData into
 * mRawData, mGZero and mGScale, and calculate reads only those copies. calculate works out each
 * face's scaled gravity magnitude, raw magnitude and tilt angle, then sums the deviations per
 * axis. It folds angle and vibration into two errors and two sub-scores and keeps the smaller
 * sub-score as mCalScore. It then writes every value into mExcel at its OFFSET_ position and logs
 * each entry, and init must run before each calculate because calculate adds onto sums that only
 * init resets.
 */
package com.ralvinor.glance.util;

import com.ralvinor.bleframework.GlanceStatus;

import java.util.Arrays;

public class ScoreBoard {

	// Each row of mRawData holds one face: avg X, avg Y, avg Z, deviation X, deviation Y, deviation Z
	private static final int NUMBER_OF_DICE_FACE = 6;
	/**
	 * Per-face results of calculate, indexed like the rows of mRawData: scaled magnitude times
	 * 9.81, raw magnitude from the zero point, and tilt angle in degrees.
	 */
	double[] intGravityMagnitude = new double[NUMBER_OF_DICE_FACE];
	double[] intMagnitude =new double[NUMBER_OF_DICE_FACE];
	double[] intThetaErrorTemp =new double[NUMBER_OF_DICE_FACE];
	/**
	 * Per-axis totals of the six faces' deviations; calculate adds to them with +=, and only init
	 * sets them back to zero.
	 */
	float intXerr,intYerr,intZerr;
	/**
	 * Slots 0-2 hold the X, Y and Z deviation totals, and slots 3-5 hold how far each total
	 * exceeds its limit (3000, 3000 and 7200), or 0 when it does not.
	 */
	float[] mVibration = new float[NUMBER_OF_DICE_FACE];
	/**
	 * Running sums of squares; like the deviation totals, they are reset only by init.
	 */
	float intScoreVibrationError, intScoreThetaError;
	float intXtemp,intYtemp,intZtemp;
	/**
	 * Index 0 is the root of the summed squared angles and index 1 the root of the summed squared
	 * vibration excesses.
	 */
	double[] mError = new double[2];
	double[] mVibrationScore = new double[2];
	public double mCalScore = 0;
	/**
	 * Rows hold faces in the order 4, 2, 5, 6, 1, 3, and calculate compares row i against scale
	 * axis i / 2.
	 */
	float[][] mRawData = new float[NUMBER_OF_DICE_FACE][NUMBER_OF_DICE_FACE];
	float[] mGZero = new float[3];
	float[] mGScale = new float[3];
	boolean bVibrationCrazy = false;
	
	/**
	 * Start positions in mExcel, packed without gaps: 18 face averages from 3, three zeros, three
	 * scales, 18 deviations, six values each for gravity magnitude, magnitude, angle and
	 * vibration, then two errors, two sub-scores and the score in the last slot, 73.
	 */
	public final static int OFFSET_DATE					= 0;
	public final static int OFFSET_TIME					= 1;
	public final static int OFFSET_DEVICE_ADDRESS		= 2;
	public final static int OFFSET_X_AVG				= 3;
	public final static int OFFSET_X_ZERO				= 21;
	public final static int OFFSET_X_SCALE				= 24;
	public final static int OFFSET_DEVIATION			= 27;
	public final static int OFFSET_GRIVATY_MAGNITUDE	= 45;		//sqrt(pow((x - X_Zero)/X_Scale, 2) + pow((y - Y_Zero)/Y_Scale, 2) + pow((z - Z_Zero)/Z_Scale, 2)) * 9.81
	public final static int OFFSET_MAGNITUDE			= 51;		//sqrt(pow((x - X_Zero), 2) + pow((y - Y_Zero), 2) + pow((z - Z_Zero), 2))
	public final static int OFFSET_THETHA_ERROR			= 57;
	public final static int OFFSET_VIBRATION			= 63;
	public final static int OFFSET_ERROR				= 69;
	public final static int OFFSET_VIBRATION_SCORE		= 71;
	public final static int OFFSET_SCORE				= 73;
	public String[] mExcel;

	public ScoreBoard(){
		// Sized OFFSET_SCORE + 1 = 74 so the highest offset is the last slot; entries stay null
		// until calculate fills them.
		mExcel = new String[OFFSET_SCORE + 1];
	}

	public CalibrationData mCalibration;

	/**
	 * Input bundle for init, which dereferences all six face results and mCalibrationData without
	 * checks, so they must be non-null; mDate, mTime and mSerial are copied into mExcel as they
	 * are.
	 */
	public static class CalibrationData{
		public String mDate     = "";           // Date
		public String mTime     = "";           // Time
		public String mSerial   = "";   		// BT Address
		public GlanceStatus.CalibrationFaceResult mCalibrationFace1Result; // Calibration Face 1 Result
		public GlanceStatus.CalibrationFaceResult mCalibrationFace2Result; // Calibration Face 2 Result
		public GlanceStatus.CalibrationFaceResult mCalibrationFace3Result; // Calibration Face 3 Result
		public GlanceStatus.CalibrationFaceResult mCalibrationFace4Result; // Calibration Face 4 Result
		public GlanceStatus.CalibrationFaceResult mCalibrationFace5Result; // Calibration Face 5 Result
		public GlanceStatus.CalibrationFaceResult mCalibrationFace6Result; // Calibration Face 6 Result
		public boolean mCalibrationResult = false; 	            // Calibration Result (True/ False)
		public GlanceStatus.CalibrationData mCalibrationData = null;         // Calibration Data
	}

	public void init(CalibrationData calibration){
		intXerr			= 0;
		intYerr 		= 0;
		intZerr 		= 0;
		intScoreVibrationError = 0;
		intScoreThetaError = 0;
		intXtemp = 0;
		intYtemp = 0;
		intZtemp = 0;
		Arrays.fill(intGravityMagnitude, 0);
		Arrays.fill(intMagnitude, 0);
		Arrays.fill(intThetaErrorTemp, 0);
		Arrays.fill(mVibration, 0);
		Arrays.fill(mError, 0);
		Arrays.fill(mVibrationScore, 0);
		bVibrationCrazy = false;
		mCalibration = calibration;
		// The face order 4, 2, 5, 6, 1, 3 pairs rows 0-1 with scale X, rows 2-3 with Y and rows
		// 4-5 with Z in the angle step, which indexes mGScale[i / 2].
		mRawData[0][0] = mCalibration.mCalibrationFace4Result.getAvgX();	
		mRawData[0][1] = mCalibration.mCalibrationFace4Result.getAvgY(); 	
		mRawData[0][2] = mCalibration.mCalibrationFace4Result.getAvgZ(); 	
		mRawData[0][3] = mCalibration.mCalibrationFace4Result.getDeviationX(); 	
		mRawData[0][4] = mCalibration.mCalibrationFace4Result.getDeviationY(); 	
		mRawData[0][5] = mCalibration.mCalibrationFace4Result.getDeviationZ(); 	
		mRawData[1][0] = mCalibration.mCalibrationFace2Result.getAvgX();	
		mRawData[1][1] = mCalibration.mCalibrationFace2Result.getAvgY(); 	
		mRawData[1][2] = mCalibration.mCalibrationFace2Result.getAvgZ(); 	
		mRawData[1][3] = mCalibration.mCalibrationFace2Result.getDeviationX(); 	
		mRawData[1][4] = mCalibration.mCalibrationFace2Result.getDeviationY(); 	
		mRawData[1][5] = mCalibration.mCalibrationFace2Result.getDeviationZ(); 	
		mRawData[2][0] = mCalibration.mCalibrationFace5Result.getAvgX();	
		mRawData[2][1] = mCalibration.mCalibrationFace5Result.getAvgY(); 	
		mRawData[2][2] = mCalibration.mCalibrationFace5Result.getAvgZ(); 	
		mRawData[2][3] = mCalibration.mCalibrationFace5Result.getDeviationX(); 	
		mRawData[2][4] = mCalibration.mCalibrationFace5Result.getDeviationY(); 	
		mRawData[2][5] = mCalibration.mCalibrationFace5Result.getDeviationZ();
		mRawData[3][0] = mCalibration.mCalibrationFace6Result.getAvgX();	
		mRawData[3][1] = mCalibration.mCalibrationFace6Result.getAvgY(); 	
		mRawData[3][2] = mCalibration.mCalibrationFace6Result.getAvgZ(); 	
		mRawData[3][3] = mCalibration.mCalibrationFace6Result.getDeviationX();
		mRawData[3][4] = mCalibration.mCalibrationFace6Result.getDeviationY();
		mRawData[3][5] = mCalibration.mCalibrationFace6Result.getDeviationZ();                
		mRawData[4][0] = mCalibration.mCalibrationFace1Result.getAvgX();  
		mRawData[4][1] = mCalibration.mCalibrationFace1Result.getAvgY();  
		mRawData[4][2] = mCalibration.mCalibrationFace1Result.getAvgZ();  
		mRawData[4][3] = mCalibration.mCalibrationFace1Result.getDeviationX();  
		mRawData[4][4] = mCalibration.mCalibrationFace1Result.getDeviationY();  
		mRawData[4][5] = mCalibration.mCalibrationFace1Result.getDeviationZ();  
		mRawData[5][0] = mCalibration.mCalibrationFace3Result.getAvgX();  
		mRawData[5][1] = mCalibration.mCalibrationFace3Result.getAvgY();  
		mRawData[5][2] = mCalibration.mCalibrationFace3Result.getAvgZ();  
		mRawData[5][3] = mCalibration.mCalibrationFace3Result.getDeviationX();  
		mRawData[5][4] = mCalibration.mCalibrationFace3Result.getDeviationY();  
		mRawData[5][5] = mCalibration.mCalibrationFace3Result.getDeviationZ();
		mGZero[0]  = mCalibration.mCalibrationData.getOffsetX();	
		mGZero[1]  = mCalibration.mCalibrationData.getOffsetY(); 
		mGZero[2]  = mCalibration.mCalibrationData.getOffsetZ();
		mGScale[0] = mCalibration.mCalibrationData.getScaleX(); 
		mGScale[1] = mCalibration.mCalibrationData.getScaleY(); 
		mGScale[2] = mCalibration.mCalibrationData.getScaleZ();                
	}

	public void calculate(){
		for( int i = 0; i< NUMBER_OF_DICE_FACE; i++ ) {

			// A zero scale makes that axis contribute 0 instead of dividing by zero.
			if(mGScale[0] == 0) {
				intXtemp = 0;
			}
			else{
				intXtemp = (mRawData[i][0] - mGZero[0]) / mGScale[0];
			}
			if(mGScale[1] == 0) {
				intYtemp = 0;
			}
			else{
				intYtemp = (mRawData[i][1] - mGZero[1]) / mGScale[1];
			}
			if(mGScale[2] == 0) {
				intZtemp = 0;
			}
			else{
				intZtemp = (mRawData[i][2] - mGZero[2]) / mGScale[2];
			}
			// Example: scaled components (0, 0, 1) give 1 * 9.81 = 9.81.
			intGravityMagnitude[i] = Math.sqrt((intXtemp * intXtemp) + (intYtemp * intYtemp) + (intZtemp * intZtemp)) * 9.81;
		}

		// Check every position's Magnitude
		for( int i = 0; i< NUMBER_OF_DICE_FACE; i++ ) {
			// Same distance from the zero point but without dividing by the scale.
			intXtemp = (mRawData[i][0] - mGZero[0]);
			intYtemp = (mRawData[i][1] - mGZero[1]);
			intZtemp = (mRawData[i][2] - mGZero[2]);
			intMagnitude[i] = Math.sqrt((intXtemp * intXtemp) + (intYtemp * intYtemp) + (intZtemp * intZtemp));
		}
		// Cal. Error
		for( int i = 0; i< NUMBER_OF_DICE_FACE; i++ ){
			// The smaller of scale and magnitude is divided by the larger, so for positive values
			// the acos argument stays in 0..1 and the angle in 0..90 degrees; scale 1000 with
			// magnitude 1020 gives acos(0.980), about 11.4 degrees.
			if( mGScale[i/2] < intMagnitude[i] ){
				if(intMagnitude[i] == 0){
					intThetaErrorTemp[i] = 0;
				}
				else{
					intThetaErrorTemp[i] = Math.toDegrees(Math.acos(mGScale[i/2] / intMagnitude[i]));
				}
			} else {
				// A zero scale with zero magnitude ends up here and yields 0 instead of computing
				// 0/0.
				if(mGScale[i/2] == 0){
					intThetaErrorTemp[i] = 0;
				}
				else {
					intThetaErrorTemp[i] = Math.toDegrees(Math.acos(intMagnitude[i] / mGScale[i / 2]));
				}
			}
		}
		// Cal vibration default
		for( int i = 0; i< NUMBER_OF_DICE_FACE; i++ ){
			// Adds the deviation columns 3-5 of all six faces onto the totals left by init.
			intXerr += mRawData[i][3]; //vibration x
			intYerr += mRawData[i][4]; //vibration y
			intZerr += mRawData[i][5]; //vibration z
		}

		// Cal. vibration error
		mVibration[0] = intXerr;
		mVibration[1] = intYerr;
		mVibration[2] = intZerr;

		// Example: an X total of 3500 leaves an excess of 500, and a total of 3000 or less leaves
		// 0.
		mVibration[3] = intXerr > 3000 ? intXerr - 3000 : 0;
		mVibration[4] = intYerr > 3000 ? intYerr - 3000 : 0;
		mVibration[5] = intZerr > 2 * 3600 ? intZerr - 2 * 3600 : 0;

		// Cal. Error
		for( int i = 0; i< NUMBER_OF_DICE_FACE; i++ ){
			// Squares of all six angles; a single face tilted 30 degrees adds 900.
			intScoreThetaError += intThetaErrorTemp[i] * intThetaErrorTemp[i];
		}
		mError[0] = Math.sqrt(intScoreThetaError);

		// Cal. vibration error
		for( int i = NUMBER_OF_DICE_FACE/2; i< NUMBER_OF_DICE_FACE; i++ ){
			// Only slots 3-5, the excesses, enter this error; the raw totals in 0-2 are written to
			// mExcel but never scored.
			intScoreVibrationError += mVibration[i] * mVibration[i];
		}
		mError[1] = Math.sqrt(intScoreVibrationError);

		// Maps angle error linearly from 100 at 0 down to 0 at 40 or above; an error of 20 gives
		// 50.
		mVibrationScore[0] = (mError[0]<40) ? 2.5 * (40 - mError[0]) : 0;
		// Same as sqrt((20000 - e) / 2): 100 at 0, about 63.2 at 12000, and 0 at 20000 or above,
		// so both sub-scores top out at 100.
		mVibrationScore[1] = (mError[1]<20000) ? Math.sqrt(20000 - mError[1])/Math.sqrt(2) : 0;

		// Cal. score
		mCalScore = Math.min(mVibrationScore[0], mVibrationScore[1]);

		// Store results to mExcel

		mExcel[OFFSET_DATE] 			= mCalibration.mDate;
		mExcel[OFFSET_TIME]				= mCalibration.mTime;
		mExcel[OFFSET_DEVICE_ADDRESS]	= mCalibration.mSerial;

		for( int i = 0 ; i< NUMBER_OF_DICE_FACE ; i++){
			// Face i fills the three slots from 3 + 3 * i, so row 1 lands in 6-8; "%.00f" prints a
			// rounded value with no decimals.
			mExcel[OFFSET_X_AVG + (i*3)]		= String.format("%.00f", mRawData[i][0]);
			mExcel[OFFSET_X_AVG + 1 + (i*3)]	= String.format("%.00f", mRawData[i][1]);
			mExcel[OFFSET_X_AVG + 2 + (i*3)]	= String.format("%.00f", mRawData[i][2]);
		}

		// Both this loop and the next use mGZero.length, which is 3 like mGScale.length.
		for( int i = 0 ; i< mGZero.length ; i++){
			mExcel[i + OFFSET_X_ZERO] = String.format("%.00f", mGZero[i]);
		}

		for( int i = 0 ; i< mGZero.length ; i++){
			mExcel[i + OFFSET_X_SCALE] = String.format("%.00f", mGScale[i]);
		}

		for( int i = 0 ; i< NUMBER_OF_DICE_FACE ; i++){
			// Deviations follow the same three-slots-per-face layout, starting at 27.
			mExcel[i * 3 + OFFSET_DEVIATION + 0] = String.format("%.00f", mRawData[i][3]);
			mExcel[i * 3 + OFFSET_DEVIATION + 1] = String.format("%.00f", mRawData[i][4]);
			mExcel[i * 3 + OFFSET_DEVIATION + 2] = String.format("%.00f", mRawData[i][5]);
		}

		for( int i = 0 ; i< intGravityMagnitude.length ; i++) {
			// Printed with three decimals, while magnitude, angle, errors and sub-scores use two.
			mExcel[i + OFFSET_GRIVATY_MAGNITUDE] = String.format("%.03f", intGravityMagnitude[i]);
		}

		for( int i = 0 ; i< intMagnitude.length ; i++) {
			mExcel[i + OFFSET_MAGNITUDE] = String.format("%.02f", intMagnitude[i]);
		}

		for( int i = 0 ; i< intThetaErrorTemp.length ; i++) {
			mExcel[i + OFFSET_THETHA_ERROR] = String.format("%.02f", intThetaErrorTemp[i]);
		}

		for( int i = 0 ; i< mVibration.length ; i++) {
			mExcel[i + OFFSET_VIBRATION] = String.format("%.00f", mVibration[i]);
		}

		for( int i = 0 ; i< mError.length ; i++) {
			mExcel[i + OFFSET_ERROR] = String.format("%.02f", mError[i]);
		}

		for( int i = 0 ; i< mVibrationScore.length ; i++) {
			mExcel[i + OFFSET_VIBRATION_SCORE] = String.format("%.02f", mVibrationScore[i]);
		}

		// The final score is rounded to a whole number, although the two sub-scores it comes from
		// are printed with two decimals.
		mExcel[OFFSET_SCORE] = String.format("%.00f", mCalScore);
		
		for( int i = 0 ; i< mExcel.length ; i++){
			// Appending "" turns a null entry into the text "null" before it reaches AppLog.d.
			AppLog.d(mExcel[i]+"");
		}
	}
}
