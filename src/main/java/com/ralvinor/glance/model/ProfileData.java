/*
 * Holds one user's profile, goals, display settings and four alarms as a mutable bean whose
 * setters return the same object so calls can be chained. Each alarm is kept as a JSON string:
 * setAlarm turns a five-int array into that string through convertAlarmToJson, and getAlarm parses
 * it back through convertJsonToAlarm. getAlarmString and setAlarmString read and write the raw
 * string without conversion. prepareForLocalDb copies the id and the upload-time counters from
 * another instance onto this one and leaves every other field as it is.
 */
package com.ralvinor.glance.model;

import com.ralvinor.glance.util.AppLog;
import com.ralvinor.glance.util.Encryption;
import com.ralvinor.glance.util.Setting;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileData {
    /**
     * Defaults kept until a setter replaces them. No setter in this class checks, clamps or trims
     * the value it receives, so any range rules must be enforced by the caller.
     */
    private String user_name = "Glance";
    private String gender = "M";
    private String dob = "JANUARY 01 1991";
    private int weight = 7500;
    private int height = 18000;
    private String location = "Hong Kong";
    private int id = 0;
    private int age = 25;

    /**
     * Zero until setLastupdatetime is called. It is printed by toString but is not compared or
     * updated anywhere else in this class.
     */
    private long lastupdatetime = 0;
    private boolean isMetric = true;
    private boolean is12H = false;
    private int brightness = 1;
    private String email = "user@profile.example";
    /**
     * Initialised with the result of Encryption.doEncryption, so getPw returns that processed form
     * rather than the literal text. setPw stores whatever it is given without passing it through
     * the same call.
     */
    private String pw = Encryption.doEncryption("DEFAULT_PASSWORD_PLACEHOLDER");
    private boolean isWristAriseOn = true;
    private int weightGoal = 7500;
    private int sleepGoal = 480;
    private int sleepStart = 1320;
    private int sleepEnd = 480;
    private int caloriesGoal = 2200;
    private int stepGoal = 8000;
    private int walkDurationGoal = 30;
    private int walkDistanceGoal = 3000;
    private int runDurationGoal = 30;
    private int runDistanceGoal = 5000;
    private int mainGoal = 0;
    /**
     * The five upload-time fields have no initialiser and so start at 0. They are left out of
     * toString, and together with id they are the fields that prepareForLocalDb carries over from
     * another profile.
     */
    private int sportSummaryUploadTime;
    private int sportLogUploadTime;
    private int sleepLogUploadTime;
    private int weightLogUploadTime;
    private int prorunLogUploadTime;
    private boolean proRunAutoDetect = true;
    /**
     * Each default alarm is serialised once per instance when the object is built. If a Setting
     * default does not have exactly five elements, the field is left as an empty string, and
     * getAlarm then falls back to all zeros plus the slot index.
     */
    private String alarm1 = convertAlarmToJson(Setting.DEFAULT_ALARM1);
    private String alarm2 = convertAlarmToJson(Setting.DEFAULT_ALARM2);
    private String alarm3 = convertAlarmToJson(Setting.DEFAULT_ALARM3);
    private String alarm4 = convertAlarmToJson(Setting.DEFAULT_ALARM4);
    /**
     * Empty rather than null by default, so getMac returns a usable string even before setMac is
     * called.
     */
    private String mac="";
    public ProfileData() {
    }

    /**
     * Copies only id and the five upload-time counters from p, overwriting this object's values.
     * Name, goals, alarms and all other settings stay as they were on this instance. Passing null
     * throws a NullPointerException at the first field read.
     */
    public void prepareForLocalDb(ProfileData p) {
        id = p.id;
        sportLogUploadTime = p.sportLogUploadTime;
        sleepLogUploadTime = p.sleepLogUploadTime;
        prorunLogUploadTime = p.prorunLogUploadTime;
        sportSummaryUploadTime = p.sportSummaryUploadTime;
        weightLogUploadTime = p.weightLogUploadTime;
    }
    
    @Override
    public String toString() {

        // Builds a comma-prefixed key=value list, so the result starts with a comma. id, pw,
        // proRunAutoDetect and the upload times are not included, while each alarm appears as its
        // stored JSON text.
        return ",user_name=" + user_name + ",gender=" + gender
                + ",dob=" + dob
                + ",weight=" + weight
                + ",weightGoal=" + weightGoal
                + ",height=" + height
                + ",location=" + location
                + ",lastupdatetime=" + lastupdatetime
                + ",isMetric=" + isMetric
                + ",is12H=" + is12H
                + ",brightness=" + brightness
                + ",email=" + email
                + ",isWristAriseOn=" + isWristAriseOn
                + ",sleepGoal=" + sleepGoal
                + ",sleepStart=" + sleepStart
                + ",caloriesGoal=" + caloriesGoal
                + ",sleepEnd=" + sleepEnd
                + ",stepGoal=" + stepGoal
                + ",walkDurationGoal=" + walkDurationGoal
                + ",walkDistanceGoal=" + walkDistanceGoal
                + ",runDurationGoal=" + runDurationGoal
                + ",runDistanceGoal=" + runDistanceGoal
                + ",mainGoal=" + mainGoal
                + ",age=" + age
                + ",alarm1="+alarm1
                + ",alarm2="+alarm2
                + ",alarm3="+alarm3
                + ",alarm4="+alarm4
                + ",mac="+mac;
    }

    public String getUser_name() {
        return user_name;
    }

    /**
     * Like every setter here, this returns this so that several settings can be applied in one
     * chained expression, e.g. new ProfileData().setUser_name(n).setGender(g).
     */
    public ProfileData setUser_name(String user_name) {
        this.user_name = user_name;
        return this;
    }

    public String getGender() {
        return gender;
    }

    public ProfileData setGender(String gender) {
        this.gender = gender;
        return this;
    }

    /**
     * Besides returning the stored date string, this writes it to standard output on every call.
     */
    public String getDob() {
        System.out.println("DOB: " + dob);
        return dob;
    }

    /**
     * The value is stored as given with no parsing or format check, and it is also echoed to
     * standard output.
     */
    public ProfileData setDob(String dob) {
        this.dob = dob;
        System.out.println("this Date:" + this.dob);
        return this;
    }

    public int getWeight() {
        return weight;
    }

    public ProfileData setWeight(int weight) {
        this.weight = weight;
        return this;
    }

    public int getHeight() {
        return height;
    }

    public ProfileData setHeight(int height) {
        this.height = height;
        return this;
    }

    public String getLocation() {
        return location;
    }

    public ProfileData setLocation(String location) {
        this.location = location;
        return this;
    }

    public int getId() {
        return id;
    }

    public ProfileData setId(int id) {
        this.id = id;
        return this;
    }

    public long getLastupdatetime() {
        return lastupdatetime;
    }

    public ProfileData setLastupdatetime(long lastupdatetime) {
        this.lastupdatetime = lastupdatetime;
        return this;
    }

    public boolean isMetric() {
        return isMetric;
    }

    public ProfileData setIsMetric(boolean isMetric) {
        this.isMetric = isMetric;
        return this;
    }

    public boolean is12H() {
        return is12H;
    }

    public ProfileData setIs12H(boolean is12H) {
        this.is12H = is12H;
        return this;
    }

    public int getBrightness() {
        return brightness;
    }

    public ProfileData setBrightness(int brightness) {
        this.brightness = brightness;
        return this;
    }

    public String getEmail() {
        return email;
    }

    public ProfileData setEmail(String email) {
        this.email = email;
        return this;
    }

    public String getPw() {
        return pw;
    }

    public ProfileData setPw(String pw) {
        this.pw = pw;
        return this;
    }

    public boolean isEnableWristArise() {
        return isWristAriseOn;
    }

    public ProfileData setisEnableWristArise(boolean isWristAriseOn) {
        this.isWristAriseOn = isWristAriseOn;
        return this;
    }

    public int getStepGoal() {
        return stepGoal;
    }

    public ProfileData setStepGoal(int goal) {
        this.stepGoal = goal;
        return this;
    }

    /**
     * There is no matching getter, so the stored age is only surfaced through toString.
     */
    public ProfileData setAge(int age) {
        this.age = age;
        return this;
    }

    public int getWalkDurationGoal() {
        return walkDurationGoal;
    }

    public ProfileData setWalkDurationGoal(int walkDurationGoal) {
        this.walkDurationGoal = walkDurationGoal;
        return this;
    }

    public int getRunDurationGoal() {
        return runDurationGoal;
    }

    public ProfileData setRunDurationGoal(int runDurationGoal) {
        this.runDurationGoal = runDurationGoal;
        return this;
    }

    public int getWalkDistanceGoal() {
        return walkDistanceGoal;
    }

    public ProfileData setWalkDistanceGoal(int walkDistanceGoal) {
        this.walkDistanceGoal = walkDistanceGoal;
        return this;
    }

    public int getRunDistanceGoal() {
        return runDistanceGoal;
    }

    public ProfileData setRunDistanceGoal(int runDistanceGoal) {
        this.runDistanceGoal = runDistanceGoal;
        return this;
    }

    public int getMainGoal() {
        return mainGoal;
    }

    public ProfileData setMainGoal(int mainGoal) {
        this.mainGoal = mainGoal;
        return this;
    }

    public int getGoalSleep() {
        return sleepGoal;
    }

    public ProfileData setGoalSleep(int goalSleep) {
        this.sleepGoal = goalSleep;
        return this;
    }

    public int getSleepStart() {
        return sleepStart;
    }

    public ProfileData setSleepStart(int sleepStart) {
        this.sleepStart = sleepStart;
        return this;
    }

    public int getSleepEnd() {
        return sleepEnd;
    }

    public ProfileData setSleepEnd(int sleepEnd) {
        this.sleepEnd = sleepEnd;
        return this;
    }

    public int getCaloriesGoal() {
        return caloriesGoal;
    }

    public ProfileData setCaloriesGoal(int calGoals) {
        this.caloriesGoal = calGoals;
        return this;
    }

    public int getWeighGoal() {
        return weightGoal;
    }

    public ProfileData setWeighGoal(int weightGoal) {
        this.weightGoal = weightGoal;
        return this;
    }

    public boolean isProRunAutoDetectOn() {
        return proRunAutoDetect;
    }

    public ProfileData setIsProRunAutoDetectOn(boolean proRunAutoDetect) {
        this.proRunAutoDetect = proRunAutoDetect;
        return this;
    }


    /**
     * Returns the stored JSON text without parsing it. Indexes 0 to 3 map to alarm1 to alarm4, and
     * any other index, including a negative one, returns alarm1.
     */
    public String getAlarmString(int index) {
        switch (index) {
            case 0:
                return alarm1;
            case 1:
                return this.alarm2;
            case 2:
                return this.alarm3;
            case 3:
                return this.alarm4;
            default:
                return this.alarm1;
        }
    }
    /**
     * Stores the string as is, without checking that convertJsonToAlarm can parse it. An index
     * outside 0 to 3 matches no case and changes nothing.
     */
    public void setAlarmString(int index, String alarm) {
        switch (index) {
            case 0: this.alarm1 = alarm; break;
            case 1: this.alarm2 = alarm; break;
            case 2: this.alarm3 = alarm; break;
            case 3: this.alarm4 = alarm; break;
        }
    }

    /**
     * Parses the selected slot into a five-element array of hour, minute, second, enable and
     * index. It passes the slot number so that a failed parse still reports the right slot.
     */
    public int[] getAlarm(int index) {
        switch (index) {
            case 0:
                return convertJsonToAlarm(this.alarm1,index);
            case 1:
                return convertJsonToAlarm(this.alarm2,index);
            case 2:
                return convertJsonToAlarm(this.alarm3,index);
            case 3:
                return convertJsonToAlarm(this.alarm4,index);
            default:
                // An out-of-range index reads alarm1 and uses 0 as the fallback slot, so
                // getAlarm(7) behaves exactly like getAlarm(0).
                return convertJsonToAlarm(this.alarm1,0);
        }
    }

    /**
     * Serialises the array and stores it in the chosen slot. For example, setAlarm(1, new int[]{7,
     * 30, 0, 1, 1}) stores a JSON object with hour 7, minute 30, second 0, enable 1 and index 1 in
     * alarm2. An index outside 0 to 3 is ignored, and an array whose length is not five stores an
     * empty string.
     */
    public ProfileData setAlarm(int index, int[] alarm) {
        switch (index) {
            case 0:
                this.alarm1 = convertAlarmToJson(alarm);
                break;
            case 1:
                this.alarm2 = convertAlarmToJson(alarm);
                break;
            case 2:
                this.alarm3 = convertAlarmToJson(alarm);
                break;
            case 3:
                this.alarm4 = convertAlarmToJson(alarm);
                break;
        }
        return this;
    }


    /**
     * Maps array positions 0 to 4 onto the keys hour, minute, second, enable and index, which are
     * the same keys convertJsonToAlarm reads back.
     */
    private String convertAlarmToJson(int[] alarm) {
        String str = "";
        // Any length other than five yields an empty string, and a null array throws a
        // NullPointerException here.
        if(alarm.length ==5) {
            try {
                JSONObject json = new JSONObject();
                json.put("hour", alarm[0]);
                json.put("minute", alarm[1]);
                json.put("second", alarm[2]);
                json.put("enable", alarm[3]);
                json.put("index", alarm[4]);
                str = json.toString();
                AppLog.d("convertAlarmToJson jsonStr=" + str);
            } catch (JSONException e) {
                // A put failure is only printed, and the method then returns the empty string it
                // started with.
                e.printStackTrace();
            }
        }
        return str;
    }

    /**
     * Never returns null. It starts from zeros plus the caller's slot index and overwrites
     * positions in order. For example, JSON holding hour 6 and minute 15 but no second gives {6,
     * 15, 0, 0, index}.
     */
    private int[] convertJsonToAlarm(String jsonStr, int index) {
        int[] alarm = new int[]{0, 0, 0, 0, index};
        try {
            AppLog.d("convertJsonToAlarm jsonStr=" + jsonStr);
            // An empty or malformed string throws here before any key is read, so the result is
            // {0, 0, 0, 0, index}.
            JSONObject json = new JSONObject(jsonStr);
            alarm[0] = json.getInt("hour");
            alarm[1] = json.getInt("minute");
            alarm[2] = json.getInt("second");
            alarm[3] = json.getInt("enable");
            // The stored index replaces the caller's slot number. A string copied with
            // setAlarmString from another slot therefore keeps its original index value.
            alarm[4] = json.getInt("index");
        } catch (JSONException e) {
            // unparsable alarm: keep the values read so far
        }
        return alarm;
    }

    public String getMac(){
        return mac;
    }

    public ProfileData setMac(String mac){
        this.mac=mac;
        return this;
    }

    /**
     * These counters are plain ints stored without conversion. They are the values
     * prepareForLocalDb copies from another profile.
     */
    public int getProrunLogUploadTime() {
        return prorunLogUploadTime;
    }

    public ProfileData setProrunLogUploadTime(int prorunLogUploadTime) {
        this.prorunLogUploadTime = prorunLogUploadTime;
        return this;
    }

    public int getSleepLogUploadTime() {
        return sleepLogUploadTime;
    }

    public int getSportLogUploadTime() {
        return sportLogUploadTime;
    }

    public int getSportSummaryUploadTime() {
        return sportSummaryUploadTime;
    }

    public int getWeightLogUploadTime() {
        return weightLogUploadTime;
    }

    public ProfileData setSleepLogUploadTime(int sleepLogUploadTime) {
        this.sleepLogUploadTime = sleepLogUploadTime;
        return this;
    }

    public ProfileData setSportLogUploadTime(int sportLogUploadTime) {
        this.sportLogUploadTime = sportLogUploadTime;
        return this;
    }

    public ProfileData setSportSummaryUploadTime(int sportSummaryUploadTime) {
        this.sportSummaryUploadTime = sportSummaryUploadTime;
        return this;
    }

    public ProfileData setWeightLogUploadTime(int weightLogUploadTime) {
        this.weightLogUploadTime = weightLogUploadTime;
        return this;
    }
}
