/*
 * Wraps a request result code and a raw JSON response body, and turns that body into app model
 * objects. Public getters such as getProfile or getSleepArray read keys through the private typed
 * helpers. Each helper parses mResponse anew and falls back to a caller-given default when a key
 * is missing, null or unreadable. The array readers walk the "data" array and convert second
 * timestamps to milliseconds. For sleep and run data they also renumber server session indexes to
 * follow the last index in the matching local database. JSON errors are caught and printed rather
 * than thrown, so callers get defaults or the entries parsed so far.
 */
package com.ralvinor.glance.model;

import com.ralvinor.glance.GlanceApp;
import com.ralvinor.glance.data.ConSleepDataSQLiteHelper;
import com.ralvinor.glance.data.ProRunDataSQLiteHelper;
import com.ralvinor.glance.data.ProfileDataSQLiteHelper;
import com.ralvinor.glance.manager.ProfileManager;
import com.ralvinor.glance.util.AppLog;
import com.ralvinor.glance.util.AppPref;
import com.ralvinor.glance.util.DBNotAvailableException;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResourceServerResponse {

	/**
	 * Stores the status code and body as given; nothing is parsed until a getter is called.
	 */
	public ResourceServerResponse(int requestResult, String response){
		this.mRequestResult = requestResult;
		this.mResponse = response;
	}

	/**
	 * The body "{}" has no keys, so every scalar getter returns its default and logs a missing
	 * key, and the array getters return empty lists.
	 */
	public ResourceServerResponse(){
		mRequestResult = 300;
		mResponse = "{}";
	}

	int mRequestResult;
	String mResponse;
	
	public int getRequestResult(){
		return mRequestResult;
	}
	public String getResponse(){
		return mResponse;
	}

	/**
	 * Returns the string at key, or default_value when the key is absent (logged with the whole
	 * body), holds JSON null, or mResponse is not valid JSON. A null default is allowed, and
	 * getProfile uses it to test the alarm keys.
	 */
	private String getStringFromResponse(String key, String default_value){
		String ret = default_value;
		try {
			JSONObject response = new JSONObject(mResponse);
			if (response.has(key) ) {
				if(!response.isNull(key)) {
					ret = response.getString(key);
				}
			} else {
				AppLog.d(" Response " + mResponse + " missing key: " + key);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Same lookup as getStringFromResponse but through getInt. A value getInt cannot turn into an
	 * int throws a JSONException inside, which is caught, so the default is returned.
	 */
	private int getIntegerFromResponse(String key, int default_int){
		int ret = default_int;
		try {
			JSONObject response = new JSONObject(mResponse);
			if (response.has(key) ) {
				if(!response.isNull(key)) {
					ret = response.getInt(key);
				}
			} else {
				AppLog.d(" Response " + mResponse + " missing key: " + key);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	/**
	 * Reads the key as an int and maps 1 to true and any other number to false, so 0 or 2 both
	 * give false. A value getInt cannot read keeps the default.
	 */
	private boolean getBooleanFromResponse(String key, boolean default_value){
		boolean ret = default_value;
		try {
			JSONObject response = new JSONObject(mResponse);
			if (response.has(key) ) {
				if(!response.isNull(key)) {
				   if (response.getInt(key) == 1) {
					   ret = true;
				   } else {
					   ret = false;
				   }
				}
			} else {
				AppLog.d(" Response " + mResponse + " missing key: " + key);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Returns the array at key, or null when the key is absent, null or not an array, or when the
	 * body is not valid JSON. Unlike the scalar helpers it logs nothing for a missing key, so
	 * callers must check for null.
	 */
	private JSONArray getJSONArryFromResponse(String key){
		try {
			JSONObject response = new JSONObject(mResponse);
			if (response.has(key) ) {
				if(!response.isNull(key)) {
					return response.getJSONArray(key);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Builds a ProfileData from the c_-prefixed keys, with a fixed default for each key that is
	 * missing.
	 */
	public ProfileData getProfile(){
		ProfileData profile = new ProfileData();
		profile.setEmail(getStringFromResponse("c_email", "user@app.example"));
		// A new id, one past the last stored profile id, is assigned only when no profile with
		// this email is cached. If the database is unavailable, the id is left as ProfileData sets
		// it.
		try{
			ProfileData cached_profile = ProfileManager.getProfileByEmail(profile.getEmail());
			if (cached_profile == null) {
				ProfileDataSQLiteHelper profileDataSQLiteHelper = GlanceApp.get().getProfileSQLiteHelper();
				profile.setId(profileDataSQLiteHelper.getLastProfileId() + 1);
			}
		}catch(DBNotAvailableException e){
			e.printStackTrace();
		}
		profile.setUser_name(getStringFromResponse("c_name", "Glance"));
		
		// c_birth must be yyyy-MM-dd: substrings [0,4), [5,7) and [8,10) are the year, month and
		// day. A shorter or non-numeric value throws out of getProfile, because only
		// DBNotAvailableException is caught here.
		String sDob = getStringFromResponse("c_birth", "1991-01-01");
		Calendar cal = Calendar.getInstance();
		// Calendar months are 0-based, hence the -1. The default 1991-01-01 becomes year 1991,
		// month 0, day 1 and is formatted as January 01 1991. The time of day stays at the current
		// time, which the format drops.
		cal.set(Integer.parseInt(sDob.substring(0, 4)), 
				Integer.parseInt(sDob.substring(5, 7)) - 1,
				Integer.parseInt(sDob.substring(8, 10)));
		DateFormat df = new SimpleDateFormat("MMMM dd yyyy", Locale.ENGLISH);
		sDob = df.format(cal.getTime());
		profile.setDob(sDob);
		
		profile.setGender(getStringFromResponse("c_gender", "M"));
		profile.setWeight(getIntegerFromResponse("c_weight", 7500));
		
		// Reads c_weight a second time only to log it.
		AppLog.d("get weight:" + getIntegerFromResponse("c_weight", 7500));
		profile.setHeight(getIntegerFromResponse("c_height", 18000));
		
		// Location is not read from the response; every profile gets this fixed value.
		profile.setLocation("Hong Kong");
		profile.setLastupdatetime(getIntegerFromResponse("c_last_update", 0));
		profile.setIsMetric(getBooleanFromResponse("c_ismetric", true));
		profile.setIs12H(getBooleanFromResponse("c_is12h", false));
		profile.setBrightness(getIntegerFromResponse("c_led", 1));
		profile.setStepGoal(getIntegerFromResponse("c_stepgoal", 8000));
		profile.setWalkDurationGoal(getIntegerFromResponse("c_walkdurationgoal", 30));
		profile.setWalkDistanceGoal(getIntegerFromResponse("c_walkdistancegoal", 3000));
		profile.setRunDurationGoal(getIntegerFromResponse("c_rundurationgoal", 30));
		profile.setRunDistanceGoal(getIntegerFromResponse("c_rundistancegoal", 5000));
		profile.setMainGoal(getIntegerFromResponse("c_maingoal", 0));
		profile.setWeighGoal(getIntegerFromResponse("c_weightgoal", 7500));
		profile.setGoalSleep(getIntegerFromResponse("c_sleepgoal", 480));
		profile.setCaloriesGoal(getIntegerFromResponse("c_caloriesgoal", 2200));
		profile.setAge(getIntegerFromResponse("c_age", 25));

		// Each alarm key is parsed twice. Any non-null string is stored as is; otherwise the
		// default comes from com.ralvinor.glance.util.Setting. That name is fully qualified because it
		// would otherwise resolve to the model Setting in this package.
		if (getStringFromResponse("c_alarm0", null) != null) {
			profile.setAlarmString(0, getStringFromResponse("c_alarm0", null));
		} else {
			profile.setAlarm(0, com.ralvinor.glance.util.Setting.DEFAULT_ALARM1);
		}

		if (getStringFromResponse("c_alarm1", null) != null) {
			profile.setAlarmString(1, getStringFromResponse("c_alarm1", null));
		} else {
			profile.setAlarm(1, com.ralvinor.glance.util.Setting.DEFAULT_ALARM2);
		}

		if (getStringFromResponse("c_alarm2", null) != null) {
			profile.setAlarmString(2, getStringFromResponse("c_alarm2", null));
		} else {
			profile.setAlarm(2, com.ralvinor.glance.util.Setting.DEFAULT_ALARM3);
		}

		if (getStringFromResponse("c_alarm3", null) != null) {
			profile.setAlarmString(3, getStringFromResponse("c_alarm3", null));
		} else {
			profile.setAlarm(3, com.ralvinor.glance.util.Setting.DEFAULT_ALARM4);
		}

		profile.setisEnableWristArise(getBooleanFromResponse("c_wristarise", true));
		
		profile.setIsProRunAutoDetectOn(getBooleanFromResponse("c_prorunautodetect", true));

		// The MAC address defaults to an empty string, not null.
		profile.setMac(getStringFromResponse("c_mac", ""));
		return profile;
	}

	/**
	 * A body without last_set_time gives 0.
	 */
	public int getLastSetTime(){
		return getIntegerFromResponse("last_set_time", 0);
	}

	/**
	 * Converts each element of "data" into a ServerSportData. Any missing or mistyped field throws
	 * a JSONException that ends the loop; elements already added are returned, and a missing
	 * "data" array gives an empty list.
	 */
	public ArrayList<ServerSportData> getSportDataArray(){
		ArrayList<ServerSportData> datas = new ArrayList<ServerSportData>();
		JSONArray data_array = getJSONArryFromResponse("data");
		if (data_array != null) {
			try {
				for(int i=0; i!=data_array.length(); i++) {
					JSONObject obj = data_array.getJSONObject(i);
					ServerSportData data = new ServerSportData();
					// Server times are in seconds and become milliseconds, so 60 becomes 60000;
					// the multiplication is done in long.
					data.startTime = obj.getLong("starttime") * 1000l;
					data.endTime = obj.getLong("endtime") * 1000l;
					data.mac = obj.getString("mac");
					data.walkCount = obj.getInt("walk_step_count");
					data.walkDuration = obj.getInt("walk_duration");
					data.walkCalories = obj.getDouble("walk_calories");
					data.runCount = obj.getInt("run_step_count");
					data.runDuration = obj.getInt("run_duration");
					data.runCalories = obj.getDouble("run_calories");
					data.restDuration = obj.getInt("rest_duration");
					data.restCalories = obj.getDouble("rest_calories");
					data.setTime = obj.getInt("set_time");
					datas.add(data);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return datas;
	}

	/**
	 * Same walk as getSportDataArray, but it reads only the per-interval totals. totalDistance is
	 * read as an int and widened into the double field.
	 */
	public ArrayList<ServerSportSummary> getSportSummaryArray(){
		ArrayList<ServerSportSummary> datas = new ArrayList<ServerSportSummary>();
		JSONArray data_array = getJSONArryFromResponse("data");
		if (data_array != null) {
			try {
				for(int i=0; i!=data_array.length(); i++) {
					JSONObject obj = data_array.getJSONObject(i);
					ServerSportSummary data = new ServerSportSummary();
					data.startTime = obj.getLong("starttime") * 1000l;
					data.endTime = obj.getLong("endtime") * 1000l;
					data.mac = obj.getString("mac");
					data.setTime = obj.getInt("set_time");
					data.totalCalories = obj.getDouble("total_calories");
					data.totalDistance = obj.getInt("total_distance");
					datas.add(data);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return datas;
	}

	/**
	 * Parses sleep entries and gives each distinct server session a new local index. If getting
	 * the helper or its last index throws, the catch is reached before any element is read and the
	 * list is empty.
	 */
	public ArrayList<SleepData> getSleepArray(){
		ArrayList<SleepData> datas = new ArrayList<SleepData>();
		JSONArray data_array = getJSONArryFromResponse("data");
		// server session indexes are remapped to new local ones after the last stored session
		HashMap<Long, Integer> session_map = new HashMap<Long, Integer>();
		try {
			ConSleepDataSQLiteHelper helper = GlanceApp.get().getConSleepDbHelper();
			int last_session_id = helper.getLastSessionIndex();
			if (data_array != null) {
				for(int i=0; i!=data_array.length(); i++) {
					JSONObject obj = data_array.getJSONObject(i);
					SleepData data = new SleepData();
					data.startTime = obj.getLong("starttime") * 1000l;
					data.endTime = obj.getLong("endtime") * 1000l;
					data.mac = obj.getString("mac");
					data.sessionIndex = obj.getLong("session_idx");
					// Numbering follows first appearance: with a last stored index of 5 and server
					// indexes 12, 12, 13, the map holds 12 to 6 and 13 to 7.
					if (!session_map.containsKey(data.sessionIndex)) {
						session_map.put(data.sessionIndex, ++last_session_id);
					}
					data.type = obj.getInt("type");
					// The owner is the current user from preferences, not a field of the response.
					data.user = AppPref.getCurrentUserEmail();
					datas.add(data);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Entries parsed before a failure are kept, as in getSportDataArray, and remapped too.
		for (int j=0; j!=datas.size(); j++) {
			SleepData data = datas.get(j);
			data.sessionIndex = session_map.get(data.sessionIndex);
			datas.set(j, data);
		}
		return datas;
	}

	/**
	 * Same session renumbering as getSleepArray, but counted from the last index in the run
	 * database, so sleep and run numbering are independent.
	 */
	public ArrayList<ProRunData> getProrunArray(){
		ArrayList<ProRunData> datas = new ArrayList<ProRunData>();
		JSONArray data_array = getJSONArryFromResponse("data");
		// server session indexes are remapped to new local ones after the last stored session
		HashMap<Long, Integer> session_map = new HashMap<Long, Integer>();
		try {
			ProRunDataSQLiteHelper helper = GlanceApp.get().getProRunDbHelper();
			int last_session_id = helper.getLastSessionIndex();
			if (data_array != null) {
				for (int i = 0; i != data_array.length(); i++) {
					JSONObject obj = data_array.getJSONObject(i);
					ProRunData data = new ProRunData();
					data.type = obj.getInt("type");
					data.startTime = obj.getLong("starttime")*1000l;
					data.endTime = obj.getLong("endtime")*1000l;
					data.mac = obj.getString("mac");
					data.user = AppPref.getCurrentUserEmail();
					data.step = obj.getLong("step");
					data.cadence = obj.getLong("cadence");
					data.sum = obj.getLong("sum");
					data.avgPeak = obj.getLong("avgpeak");
					data.avgValley = obj.getLong("avgvalley");
					data.sessionIndex = obj.getLong("session_idx");
					if (!session_map.containsKey(data.sessionIndex)) {
						session_map.put(data.sessionIndex, ++last_session_id);
					}
					datas.add(data);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Entries parsed before a failure are kept and remapped too.
		for (int j=0; j!=datas.size(); j++) {
			ProRunData data = datas.get(j);
			data.sessionIndex = session_map.get(data.sessionIndex);
			datas.set(j, data);
		}
		return datas;
	}


	/**
	 * Parses linked professional entries; userId does not come from the response and is copied
	 * into every entry. A missing "data" array or field throws a JSONException, caught here, so
	 * the list holds the entries parsed before it, possibly none.
	 */
	public ArrayList<ProfessionalProfileData> getProfessionalData(int userId) {
		ArrayList<ProfessionalProfileData> proList = new ArrayList<ProfessionalProfileData>();
		try {
			JSONObject dataObject = new JSONObject(mResponse);
			JSONArray array = dataObject.getJSONArray("data");
			for (int i = 0; i != array.length(); i++){
				JSONObject  object = array.getJSONObject(i);
				ProfessionalProfileData data = new ProfessionalProfileData();
				data.mClientLocalId = userId;
				data.mProName = object.getString("name");
				data.mCompanyName = object.getString("company_name");
				data.mProLoginId = object.getString("pro_email");
				data.mQualification = object.getString("pro_qualification");
				data.mYearOfPractice = object.getString("pro_year_of_practice");
				data.mSpecialty = object.getString("pro_specialty");
				data.mAddress = object.getString("pro_address");
				data.mOfficeContact = object.getString("pro_office_contact");
				data.mPhotoHash = object.getString("pro_photohash");
				data.mBindingStatus = object.getString("binding_status");
				proList.add(data);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return proList;
	}

	/**
	 * Reads set_time at the top level, defaulting to 0; getSportDataArray reads a key of the same
	 * name from each element instead.
	 */
	public int getSetTime(){
		return getIntegerFromResponse("set_time", 0);
	}
}
