/*
 * Turns stored and device-reported activity records into calorie figures. Step counts become
 * active calories through fixed per-type formulas scaled by the user's weight from WeightManager.
 * That weight is looked up at each record's time and cached while it stays valid. Rest calories
 * come from a sex-specific baseline built from height, weight and age in ProfileManager, spread
 * over 24 hours and multiplied by 1.1 for each hour not spent walking or running.
 * computeRestCalories is the shared core, and callers turn its -1 result into 0. Some methods
 * throw DBNotAvailableException, while the rest-calorie methods catch it and fall back to a weight
 * of 7500.
 */
package com.ralvinor.glance.manager;

import android.util.Log;

import com.ralvinor.bleframework.GlanceStatus;
import com.ralvinor.glance.GlanceApp;
import com.ralvinor.glance.data.SportDataSQLiteHelper;
import com.ralvinor.glance.manager.SportLogDataManager.DATA_TYPE;
import com.ralvinor.glance.model.ProfileData;
import com.ralvinor.glance.model.SportData;
import com.ralvinor.glance.model.SportDataAllType;
import com.ralvinor.glance.util.AppLog;
import com.ralvinor.glance.util.AppPref;
import com.ralvinor.glance.util.DBNotAvailableException;

import java.util.ArrayList;
import java.util.Calendar;

public class CaloriesManager {

    /**
     * Reads every sport record of the last connected device (AppPref.getLastMac) in the time range
     * and sums their active calories.
     */
    public static int calculateCalories(long startTime, long endTime) throws DBNotAvailableException {
        SportDataSQLiteHelper sportDataSQLiteHelper = GlanceApp.get().getSportDbHelper();
        ArrayList<SportData> sportDatas = sportDataSQLiteHelper.getAllSportDatas(AppPref.getLastMac(), startTime, endTime);

        int cal = calculateLogic(sportDatas);
        // The fetched list is emptied once the total is computed, since only the number is
        // returned.
        sportDatas.clear();
        return cal;
    }

    /**
     * Same as the range overload, but the helper query returns only records of the given type.
     */
    public static int calculateCalories(DATA_TYPE type, long startTime, long endTime) throws DBNotAvailableException {
        SportDataSQLiteHelper sportDataSQLiteHelper = GlanceApp.get().getSportDbHelper();
        ArrayList<SportData> sportDatas = sportDataSQLiteHelper.getSportData(type, AppPref.getLastMac(), startTime, endTime);

        int cal = calculateLogic(sportDatas);
        sportDatas.clear();
        return cal;
    }

    /**
     * Converts the current hour's count for one type using the weight from
     * WeightManager.getWeight(). REST and any other type give 0.
     */
    public static int getCurrentHourCalories(DATA_TYPE type) throws DBNotAvailableException {
        int returnCalories = 0;
        switch (type) {
            case WALK:
                returnCalories = computeWalkCalFromStep(
                        SportLogDataManager.getCurrentHourCount(DATA_TYPE.WALK),
                        WeightManager.getWeight());
                break;
            case RUN:
                returnCalories = computeRunCalFromStep(
                        SportLogDataManager.getCurrentHourCount(DATA_TYPE.RUN),
                        WeightManager.getWeight());
                break;
            case CYCLE:
                returnCalories = computeCycleCalFromStep(
                        SportLogDataManager.getCurrentHourCount(DATA_TYPE.CYCLE),
                        WeightManager.getWeight());
                break;
        }
        return returnCalories;
    }

    public static int getCurrentHourCalories() throws DBNotAvailableException {
        return getCurrentHourCalories(DATA_TYPE.WALK) +
                getCurrentHourCalories(DATA_TYPE.RUN) +
                getCurrentHourCalories(DATA_TYPE.CYCLE);
    }

    /**
     * Sums active calories over a record list. Each record's type holds a DATA_TYPE ordinal: types
     * other than WALK, RUN and CYCLE add nothing, and an ordinal outside the enum throws.
     */
    public static int calculateLogic(ArrayList<SportData> sportDatas) throws DBNotAvailableException {
        int cal = 0;
        int currentWeight = 0;
        long currentWeightValidUntil = 0;
        boolean lastWeightReached = false;
        for (SportData sportData : sportDatas) {
            // The weight is fetched again only once a record starts after the cached validity end.
            // When getWeightValidUntil returns a time before the record's own start,
            // lastWeightReached freezes that weight for all later records. Before the first lookup
            // the weight is 0.
            if (currentWeightValidUntil < sportData.startTime && !lastWeightReached) {
                currentWeight = WeightManager.getWeight(sportData.startTime);
                currentWeightValidUntil = WeightManager.getWeightValidUntil(sportData.startTime);
                if (currentWeightValidUntil < sportData.startTime) {
                    lastWeightReached = true;
                }
            }
            switch (DATA_TYPE.values()[sportData.type]) {
                case WALK:
                    cal += computeWalkCalFromStep(sportData.count, currentWeight);
                    break;
                case RUN:
                    cal += computeRunCalFromStep(sportData.count, currentWeight);
                    break;
                case CYCLE:
                    cal += computeCycleCalFromStep(sportData.count, currentWeight);
                    break;
            }
        }
        return cal;
    }

    /**
     * Builds one output record per input with the same time span. The summed walk, run and cycle
     * calories go into count, not into calories.
     */
    public static ArrayList<SportData> calculateLogicList(ArrayList<SportDataAllType> sportDataAllTypes) throws DBNotAvailableException {
        int currentWeight = 0;
        long currentWeightValidUntil = 0;
        boolean lastWeightReached = false;
        ArrayList<SportData> returnList = new ArrayList<>();
        for (SportDataAllType sportDataAllType : sportDataAllTypes) {
            if (currentWeightValidUntil < sportDataAllType.startTime && !lastWeightReached) {
                currentWeight = WeightManager.getWeight(sportDataAllType.startTime);
                currentWeightValidUntil = WeightManager.getWeightValidUntil(sportDataAllType.startTime);
                if (currentWeightValidUntil < sportDataAllType.startTime) {
                    lastWeightReached = true;
                }
            }
            SportData sportData = new SportData();
            sportData.startTime = sportDataAllType.startTime;
            sportData.endTime = sportDataAllType.endTime;
            sportData.count = computeWalkCalFromStep(sportDataAllType.walkCount, currentWeight)
                    + computeRunCalFromStep(sportDataAllType.runCount, currentWeight)
                    + computeCycleCalFromStep(sportDataAllType.cycleCount, currentWeight);
            returnList.add(sportData);
        }
        return returnList;
    }

    /**
     * Like the all-type list version but for one type, again storing the converted value in count.
     * For a type other than WALK, RUN or CYCLE, count is left unset.
     */
    public static ArrayList<SportData> calculateLogicList(DATA_TYPE type, ArrayList<SportData> sportDatas) throws DBNotAvailableException {
        int currentWeight = 0;
        long currentWeightValidUntil = 0;
        boolean lastWeightReached = false;
        ArrayList<SportData> returnList = new ArrayList<>();
        for (SportData sportData : sportDatas) {
            if (currentWeightValidUntil < sportData.startTime && !lastWeightReached) {
                currentWeight = WeightManager.getWeight(sportData.startTime);
                currentWeightValidUntil = WeightManager.getWeightValidUntil(sportData.startTime);
                if (currentWeightValidUntil < sportData.startTime) {
                    lastWeightReached = true;
                }
            }
            SportData outputsportData = new SportData();
            outputsportData.startTime = sportData.startTime;
            outputsportData.endTime = sportData.endTime;

            switch (type) {
                case WALK:
                    outputsportData.count = computeWalkCalFromStep(sportData.count, currentWeight);
                    break;
                case RUN:
                    outputsportData.count = computeRunCalFromStep(sportData.count, currentWeight);
                    break;
                case CYCLE:
                    outputsportData.count = computeCycleCalFromStep(sportData.count, currentWeight);
                    break;
            }

            returnList.add(outputsportData);
            AppLog.d("!@#!@#," + outputsportData.count);
        }
        return returnList;
    }

    /**
     * Example: 1000 steps at weight 7500 give 1000*7500*3 = 22,500,000. Divided by 612000 that is
     * 36.76, truncated to 36. The long cast keeps the product from overflowing int.
     */
    public static int computeWalkCalFromStep(int walkStep, int weight) {
        return (int)(walkStep * (long) weight * 3 / 612000);
    }

    /**
     * Example: 1000 steps at weight 7500 give 67,500,000 / 972000 = 69.44, truncated to 69.
     */
    public static int computeRunCalFromStep(int runStep, int weight) {
        return (int)(runStep * (long) weight * 9 / 972000);
    }

    /**
     * Returns 0 for every input, so cycling adds no active calories anywhere in these sums.
     */
    public static int computeCycleCalFromStep(int cycleStep, int weight) {
        return 0;
    }

    /**
     * MET BaseLine
     * MET: Men: 13.75 * (intWeight / 100) + 5.0 * (intHeight / 100) - 6.76 * (intAge) + 66
     * MET: Women: 9.56 * (intWeight / 100) + 1.85 * (intHeight / 100) - 4.68 * (intAge) + 655
     * @param intHeight int
     * @param intWeight int
     * @param intAge int Unit: age
     * @param isMale boolean
     * @return float MET
     */
    private static float computeMETBase(int intHeight, int intWeight, int intAge, boolean isMale) {
        // Weight and height are divided by 100 first, so a weight of 7500 enters as 75. Example,
        // male, weight 7500, height 17000, age 30: 1031.25 + 850 - 202.8 + 66 = 1744.45.
        float intResult = 0;
        if(isMale) {
            intResult = 13.75f * (intWeight / 100f) + 5f * (intHeight / 100f) - 6.76f * (intAge) + 66f;
        }
        else {
            intResult = 9.56f * (intWeight / 100f) + 1.85f * (intHeight / 100f) - 4.68f * (intAge) + 655f;
        }
        return intResult;
    }

    /**
     * computeRunMET
     * @param speedInKMH double Unit: Km/h
     * @return double MET
     */
    private static double computeRunMET(double speedInKMH) {
        // Piecewise linear in speed. Anything below 1.932 km/h, including zero or negative speed,
        // gets the rest value 1.1. Example: 10 km/h falls in the 8.372 to 14.49 band, giving
        // 0.62*10 + 3.8 = 10.0.
        double ret = 0;
        if(speedInKMH >= 1.932f && speedInKMH < 3.22f) {
            ret = 0.7f * speedInKMH - 0.25;
        }
        else if(speedInKMH >= 3.22f && speedInKMH < 4.025f) {
            ret = 1.24f * speedInKMH - 2.0;
        }
        else if(speedInKMH >= 4.025f && speedInKMH < 4.83f) {
            ret = 0.62f * speedInKMH + 0.5;
        }
        else if(speedInKMH >= 4.83f && speedInKMH < 6.44f) {
            ret = 0.93f * speedInKMH - 1.0;
        }
        else if(speedInKMH >= 6.44f && speedInKMH < 8.372f) {
            ret = 1.55f * speedInKMH - 4.0;
        }
        else if(speedInKMH >= 8.372f && speedInKMH < 14.49f) {
            ret = 0.62f * speedInKMH + 3.8f;
        }
        else if(speedInKMH >= 14.49f && speedInKMH < 17.71f) {
            ret = 0.99f * speedInKMH - 1.6f;
        }
        else if(speedInKMH >= 17.71f) {
            ret = 1.45f * speedInKMH - 9.67f;
        }
        else {
            ret = 1.1f;
        }

        return ret;
    }

    /**
     * Compute Rest Calories
     * @param intHour int
     * @param intMinute int
     * @param intDailyWalkTimeInHour float
     * @param intDailyRunTimeInHour float
     * @param intHeight int
     * @param intWeight int
     * @param intAge int
     * @param isMale boolean
     * @return float rest calories
     */
    public static float computeRestCalories(int intHour, int intMinute, float intDailyWalkTimeInHour, float intDailyRunTimeInHour,
                                            int intHeight, int intWeight, int intAge, boolean isMale) {
        float intRestHrs = 0;
        // Total hours are hour plus minute/60. When that total is 0, the rest hours stay 0 and the
        // result is 0.
        float intTtlHrs = intHour + ((float)intMinute) / 60f;
        if(intTtlHrs > 0)
        {
            if(intTtlHrs >= (intDailyWalkTimeInHour + intDailyRunTimeInHour)) {
                intRestHrs = intTtlHrs - intDailyWalkTimeInHour - intDailyRunTimeInHour;
            }
            else  {
                // Returned as a marker when walk plus run hours exceed the elapsed total; callers
                // clamp it to 0.
                return -1f;
            }
        }

        float intMETBase = computeMETBase(intHeight, intWeight, intAge, isMale);
        float intMETRest = 1.1f;
        // Example: a base of 1744.45 over one hour with 0.25 h walking leaves 0.75 rest hours, so
        // 1744.45/24*1.1*0.75 ≈ 59.97.
        float intResult = intMETBase / 24f * (intMETRest * intRestHrs);
        Log.d("GlanceAppLog", "computeRestCalories " +
                "intHour=" + intHour +
                ",intMinute=" + intMinute +
                ",intDailyWalkTimeInHour=" + intDailyWalkTimeInHour +
                ",intDailyRunTimeInHour=" + intDailyRunTimeInHour +
                ",intHeight=" + intHeight +
                ",intWeight=" + intWeight +
                ",intAge=" + intAge +
                ",isMale=" + isMale +
                ",intMETBase=" + intMETBase +
                ",intResult=" + intResult+ "(int)" + (int)intResult);
        return intResult;
    }

    /**
     * Copies each device record into a SportData tagged with the type, taking count, duration and
     * calories as the device reported them. No weight-based calculation happens here. Null or
     * empty input gives an empty list.
     */
    public static ArrayList<SportData> calculateCalories(DATA_TYPE type, ArrayList<GlanceStatus.SportData> incomeSportDatas) throws DBNotAvailableException {
        ArrayList<SportData> returnList = new ArrayList<>();

        if(incomeSportDatas == null || incomeSportDatas.size() == 0) { return returnList; }
        for (GlanceStatus.SportData sportData : incomeSportDatas) {
            SportData outputsportData = new SportData();
            outputsportData.type = type.ordinal();
            outputsportData.startTime = sportData.getLogStartUTCTime();
            outputsportData.endTime = sportData.getLogEndUTCTime();
            outputsportData.count = sportData.getCount();
            outputsportData.duration = sportData.getDuration();

            outputsportData.calories = sportData.getCalories();
            returnList.add(outputsportData);
        }
        return returnList;
    }

    /**
     * Calculate Rest calories per walking segment data
     * @param walkDatas ArrayList<GlanceStatus.SportData>
     * @param runDatas ArrayList<GlanceStatus.SportData>
     * @return ArrayList<SportData>
     */
    public static ArrayList<SportData> calculateRestCaloriesList(ArrayList<GlanceStatus.SportData> walkDatas, ArrayList<GlanceStatus.SportData> runDatas) {
        // 7500 is the fallback weight used when the database cannot be read.
        int currentWeight = 7500;
        long currentWeightValidUntil = 0;
        boolean lastWeightReached = false;
        ArrayList<SportData> returnList = new ArrayList<>();
        if(walkDatas == null) { return returnList; }
        for (GlanceStatus.SportData sportData : walkDatas) {

            SportData restSportData = new SportData();
            restSportData.type = DATA_TYPE.REST.ordinal();
            restSportData.startTime = sportData.getLogStartUTCTime();
            restSportData.endTime = sportData.getLogEndUTCTime();
            // A run record counts only when its start and end match the walk record exactly.
            // Otherwise the run time is taken as 0.
            GlanceStatus.SportData runData = getRunDataFromTime(runDatas, sportData.getLogStartUTCTime(), sportData.getLogEndUTCTime());
            // Durations are treated as minutes within a one-hour slot. Example: walk 15 and run 10
            // leave 35 rest minutes, and any total over 60 is clamped to 0.
            restSportData.duration = 60 - sportData.getDuration() - ((runData != null)? runData.getDuration() : 0);
            if(restSportData.duration < 0) { restSportData.duration = 0f; }

            boolean isMale = ProfileManager.getGenderFromProfile();
            int intAge = ProfileManager.getAgeFromProfile();
            // Same weight caching as calculateLogic, but a database failure keeps the previous or
            // fallback weight instead of throwing.
            if(currentWeightValidUntil < sportData.getLogStartUTCTime() && !lastWeightReached) {
                try {
                    currentWeight = WeightManager.getWeight(sportData.getLogStartUTCTime());
                    currentWeightValidUntil = WeightManager.getWeightValidUntil(sportData.getLogStartUTCTime());
                } catch (DBNotAvailableException e) {
                    e.printStackTrace();
                }
                // If the lookup threw, the validity end is still 0 here, so lastWeightReached is
                // set and the current weight is kept for all later records.
                if (currentWeightValidUntil < sportData.getLogStartUTCTime()) {
                    lastWeightReached = true;
                }
            }
            int intHeight = ProfileManager.getHeightFromProfile();

            // Evaluated as one full hour. With walk 15 and run 10 minutes, the rest share is 1 -
            // 0.25 - 0.1667 = 0.5833 h. Walk plus run over 60 minutes makes computeRestCalories
            // return -1, which becomes 0 below.
            restSportData.calories = computeRestCalories(1, 0,
                    sportData.getDuration()/60f,
                    ((runData != null)? runData.getDuration() : 0)/60f,
                    intHeight, currentWeight, intAge, isMale);
            if(restSportData.calories == -1f) { restSportData.calories = 0f;}

            returnList.add(restSportData);
        }

        return returnList;
    }

    /**
     * Single-slot form of the list version: durations are minutes within one hour starting at
     * startTime, and the weight is looked up once with the 7500 fallback.
     */
    public static float calculateRestCaloriesList(long startTime, long walkDuration, long runDuration) {

        int currentWeight = 7500;
        long currentWeightValidUntil = 0;
        boolean lastWeightReached = false;

        boolean isMale = ProfileManager.getGenderFromProfile();
        int intAge = ProfileManager.getAgeFromProfile();
        if(currentWeightValidUntil < startTime && !lastWeightReached) {
            try {
                currentWeight = WeightManager.getWeight(startTime);
                currentWeightValidUntil = WeightManager.getWeightValidUntil(startTime);
            } catch (DBNotAvailableException e) {
                e.printStackTrace();
            }
        }
        int intHeight = ProfileManager.getHeightFromProfile();

        float calories = computeRestCalories(1, 0,
                walkDuration/60f,
                runDuration/60f,
                intHeight, currentWeight, intAge, isMale);
        if(calories == -1f) { calories = 0f;}

        return calories;

    }

    /**
     * Linear search for a run record with exactly the same start and end. Returns null for a null
     * list or when nothing matches.
     */
    private static GlanceStatus.SportData getRunDataFromTime(ArrayList<GlanceStatus.SportData> runDatas, long startTime, long endTime) {
        if(runDatas != null) {
            for (GlanceStatus.SportData sportData : runDatas) {
                if (sportData.getLogStartUTCTime() == startTime && sportData.getLogEndUTCTime() == endTime) {
                    return sportData;
                }
            }
        }
        return null;
    }

    /**
     * Get Today Rest Calories (Up to this minute)
     * @param todayWalkDurationTTL int Unit: min
     * @param todayRunDurationTTL int Unit: min
     * @return float rest calories
     */
    public static float getTodayRestCaloriesUpToNow(int todayWalkDurationTTL, int todayRunDurationTTL) {

        int currentWeight = 7500;
        boolean isMale = ProfileManager.getGenderFromProfile();
        int intAge = ProfileManager.getAgeFromProfile();
        int intHeight = ProfileManager.getHeightFromProfile();
        try {
            // Uses the weight valid now. If the database is unavailable, the 7500 fallback stays.
            currentWeight = WeightManager.getWeight(Calendar.getInstance().getTimeInMillis());
        } catch (DBNotAvailableException e) {
            e.printStackTrace();
        }
        // Elapsed hours today come from the current clock. Example: at 14:30 with 60 walk and 30
        // run minutes, 14.5 - 1.0 - 0.5 = 13.0 rest hours remain.
        float calories = computeRestCalories(Calendar.getInstance().get(Calendar.HOUR_OF_DAY),
                                            Calendar.getInstance().get(Calendar.MINUTE),
                                            todayWalkDurationTTL/60f,
                                            todayRunDurationTTL/60f,
                                            intHeight, currentWeight, intAge, isMale);
        // Any negative result, including the -1 marker for activity longer than elapsed time,
        // becomes 0.
        if(calories < 0f) { calories = 0f;}

        return calories;
    }

    /**
     * get Hourly Rest Calories (Up to this minute)
     * @param hourWalkDuration float Unit: min
     * @param hourRunDuration float Unit: min
     * @return float rest calories
     */
    public static float getHourlyRestCaloriesUpToThisMinute(float hourWalkDuration, float hourRunDuration) {

        int currentWeight = 7500;
        boolean isMale = ProfileManager.getGenderFromProfile();
        int intAge = ProfileManager.getAgeFromProfile();
        int intHeight = ProfileManager.getHeightFromProfile();
        try {
            currentWeight = WeightManager.getWeight(Calendar.getInstance().getTimeInMillis());
        } catch (DBNotAvailableException e) {
            e.printStackTrace();
        }
        // Hour 0 means only the minutes of the current hour count. At minute 0 the total is 0, so
        // the result is 0 whatever the activity.
        float calories = computeRestCalories(0,
                Calendar.getInstance().get(Calendar.MINUTE),
                hourWalkDuration/60f,
                hourRunDuration/60f,
                intHeight, currentWeight, intAge, isMale);
        if(calories < 0f) { calories = 0f;}

        return calories;
    }

    /**
     * Get Whole Day Rest calories
     * @return float rest calories
     */
    public static float getWholeDayRestCalories() {

        int currentWeight = 7500;
        boolean isMale = ProfileManager.getGenderFromProfile();
        int intAge = ProfileManager.getAgeFromProfile();
        int intHeight = ProfileManager.getHeightFromProfile();
        try {
            currentWeight = WeightManager.getWeight(Calendar.getInstance().getTimeInMillis());
        } catch (DBNotAvailableException e) {
            e.printStackTrace();
        }
        // 23 h 59 min, about 23.98 hours, all spent at rest.
        float calories = computeRestCalories(23,
                59,
                0,
                0,
                intHeight, currentWeight, intAge, isMale);
        if(calories < 0f) { calories = 0f;}
        return calories;
    }

    /**
     * getProRunCaloriesPerProRunData
     * @param speedInKMH double Unit: Km/hr
     * @param durationInSec long Unit: sec
     * @return double Calories
     */
    public static double getProRunCaloriesPerProRunData(double speedInKMH, long durationInSec) {

        final int SEC_PER_MIN = 60;

        double ret = 0;

        // Only records of at most one minute are scored; longer ones return 0.
        if (durationInSec > SEC_PER_MIN) {
            return ret;
        }

        int currentWeight = 7500;
        boolean isMale = ProfileManager.getGenderFromProfile();
        int intAge = ProfileManager.getAgeFromProfile();
        int intHeight = ProfileManager.getHeightFromProfile();
        try {
            currentWeight = WeightManager.getWeight(Calendar.getInstance().getTimeInMillis());
        } catch (DBNotAvailableException e) {
            e.printStackTrace();
        }

        double METRun = computeRunMET(speedInKMH);
        // The baseline uses the weight valid now, not the time of the record.
        float intMETBase = computeMETBase(intHeight, currentWeight, intAge, isMale);
        float intMETRest = 1.1f;

        int SEC_PER_DAY = (SEC_PER_MIN * 60 * 24);

        // Blends the run MET for durationInSec seconds with the 1.1 rest MET for the rest of the
        // minute, scaled by the daily baseline per second. Example: base 1744.45 at 10 km/h (MET
        // 10.0) for 60 s gives 1744.45/86400*600 ≈ 12.11.
        double calories = intMETBase / SEC_PER_DAY * ((durationInSec * METRun) + ( (SEC_PER_MIN - durationInSec) * intMETRest) );

        ret = calories;

        return ret;
    }

    public static int getCalculateGoalWithProfile(ProfileData mData) {

        double result = 0;
        // Any gender value other than "M" takes the second formula.
        if (mData.getGender().equals("M")) {// 男
            result = (13.75 * mData.getWeight() / 100) + (5 *
                    mData.getHeight() / 100.0) - (6.76 * ProfileManager.getAgeFromDob(mData.getDob())) + 66;
        } else {// 女
            result = (9.56 * mData.getWeight() / 100) + (1.85 *
                    mData.getHeight() / 100) - (4.68 * ProfileManager.getAgeFromDob(mData.getDob())) + 655;

        }
        // The baseline times 1.2, rounded down to a multiple of 10. Example: 1744.45*1.2 =
        // 2093.34, then /10 floors to 209, so the goal is 2090.
        int goal = (int) (Math.floor((result * 1.2) / 10) * 10);

        return goal;
    }

}
