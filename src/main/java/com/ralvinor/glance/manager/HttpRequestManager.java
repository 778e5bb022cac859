/*
 * Routes every server call through the private request helper. Each public method picks an HTTP
 * method and path, builds an optional JSON body with json or profileJson, and passes the caller's
 * token. The oauth calls then repackage the result as an OAuthServerResponse. request opens a new
 * HttpURLConnection for each call, writes the body, reads the whole normal or error stream, and
 * maps the status or failure to a result code. Apart from sBaseUrl, which is read on each request,
 * no state is shared between calls.
 */
package com.ralvinor.glance.manager;

import com.ralvinor.glance.model.OAuthServerResponse;
import com.ralvinor.glance.model.ProRunData;
import com.ralvinor.glance.model.ProfileData;
import com.ralvinor.glance.model.ResourceServerResponse;
import com.ralvinor.glance.model.ServerSportData;
import com.ralvinor.glance.model.ServerSportSummary;
import com.ralvinor.glance.model.SleepData;
import com.ralvinor.glance.util.AppLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Scanner;

/**
 * The app's server client: every call sends one JSON request under sBaseUrl and wraps the reply
 * with an app result code: 0 for an HTTP 2xx reply, else the reply's "error_code" (101 e-mail
 * registered, 105 no such user, 400 no profile yet, ...) or 601 without one; 600 when the server
 * can't be reached. It never returns null and never throws. The access token goes in an
 * "Authorization: Bearer" header. Times in log records are seconds.
 */
public class HttpRequestManager {

    /**
     * Base URL of the server, ending in "/". A run sets it with -Dglance.server=..., a test may
     * assign it directly.
     */
    public static String sBaseUrl = System.getProperty("glance.server", "http://localhost:8080/");

    /**
     * Used for both the connect timeout and the read timeout, so a call can wait up to 15 s to
     * connect and up to 15 s for any single read.
     */
    private static final int TIMEOUT_MS = 15000;

    /**
     * The oauth calls pass a null token, so they send no Authorization header. md5pw is sent
     * unchanged as "password".
     */
    public static OAuthServerResponse GetToken(String email, String md5pw) {
        return oauth(request("POST", "oauth/token", null, json("email", email, "password", md5pw)));
    }

    public static OAuthServerResponse RevokeToken(String accessToken, String refreshToken) {
        return oauth(request("POST", "oauth/revoke", null, json("access_token", accessToken, "refresh_token", refreshToken)));
    }

    public static OAuthServerResponse UserRegistrationToOAuth(String email, String md5pw) {
        return oauth(request("POST", "oauth/register", null, json("email", email, "password", md5pw)));
    }

    public static OAuthServerResponse CheckUserExist(String email) {
        return oauth(request("POST", "oauth/exists", null, json("email", email)));
    }

    /**
     * GET calls send no body and no Content-Type, and the data comes back in the reply string.
     */
    public static ResourceServerResponse GetProfile(String token) {
        return request("GET", "profile", token, null);
    }

    /**
     * Sends the same body as UpdateProfile; only the method differs, POST here and PUT there.
     */
    public static ResourceServerResponse AddUserToResource(String token, ProfileData profile) {
        return request("POST", "profile", token, profileJson(profile));
    }

    public static ResourceServerResponse UpdateProfile(String token, ProfileData profile) {
        return request("PUT", "profile", token, profileJson(profile));
    }

    public static ResourceServerResponse getProfessionalProfile(String token) {
        return request("GET", "professionals", token, null);
    }

    /**
     * accept goes out as a JSON boolean (true/false), not as 0/1 the way profile flags do.
     */
    public static ResourceServerResponse replyInvitation(String token, String proLoginId, boolean accept) {
        return request("POST", "professionals/reply", token, json("pro_email", proLoginId, "accept", accept));
    }

    public static ResourceServerResponse SportGetLastSetTime(String token) {
        return request("GET", "logs/sport/last_set_time", token, null);
    }

    /**
     * The bounds are ints appended as query parameters, so they hold only digits and a sign and
     * need no URL encoding.
     */
    public static ResourceServerResponse SportGetData(String token, int fromSetTime, int toSetTime) {
        return request("GET", "logs/sport?from=" + fromSetTime + "&to=" + toSetTime, token, null);
    }

    public static ResourceServerResponse SportSetData(HashMap<String, ServerSportData> records, String token) {
        JSONArray data = new JSONArray();
        // Only the map's values are sent. The keys are not part of the body, and the record order
        // follows HashMap iteration.
        for (ServerSportData d : records.values()) {
            // Times are divided by 1000, from milliseconds to seconds. A null mac becomes "" so
            // the key is still sent, because json drops null values.
            data.put(json("starttime", d.startTime / 1000, "endtime", d.endTime / 1000, "mac", d.mac == null ? "" : d.mac,
                    "walk_step_count", d.walkCount, "walk_duration", d.walkDuration, "walk_calories", d.walkCalories,
                    "run_step_count", d.runCount, "run_duration", d.runDuration, "run_calories", d.runCalories,
                    "rest_duration", d.restDuration, "rest_calories", d.restCalories));
        }
        // The records go out wrapped as {"data": [...]}, and an empty map still sends an empty
        // array.
        return request("POST", "logs/sport", token, json("data", data));
    }

    public static ResourceServerResponse SportSummaryGetLastSetTime(String token) {
        return request("GET", "logs/sport_summary/last_set_time", token, null);
    }

    public static ResourceServerResponse SportSummaryGetDataBySetTimeRange(String token, int fromSetTime, int toSetTime) {
        return request("GET", "logs/sport_summary?from=" + fromSetTime + "&to=" + toSetTime, token, null);
    }

    public static ResourceServerResponse SportSummarySetData(ArrayList<ServerSportSummary> records, String token) {
        JSONArray data = new JSONArray();
        for (ServerSportSummary d : records) {
            data.put(json("starttime", d.startTime / 1000, "endtime", d.endTime / 1000, "mac", d.mac == null ? "" : d.mac,
                    "total_calories", d.totalCalories, "total_distance", d.totalDistance));
        }
        // Sent in the same {"data": [...]} wrapper as SportSetData.
        return request("POST", "logs/sport_summary", token, json("data", data));
    }

    public static ResourceServerResponse SleepGetLastSetTime(String token) {
        return request("GET", "logs/sleep/last_set_time", token, null);
    }

    public static ResourceServerResponse SleepGetData(String token, int fromSetTime, int toSetTime) {
        return request("GET", "logs/sleep?from=" + fromSetTime + "&to=" + toSetTime, token, null);
    }

    public static ResourceServerResponse SleepSetData(ArrayList<SleepData> records, String token) {
        JSONArray data = new JSONArray();
        for (SleepData d : records) {
            data.put(json("starttime", d.startTime / 1000, "endtime", d.endTime / 1000, "mac", d.mac == null ? "" : d.mac,
                    "session_idx", d.sessionIndex, "type", d.type));
        }
        return request("POST", "logs/sleep", token, json("data", data));
    }

    public static ResourceServerResponse ProrunGetLastSetTime(String token) {
        return request("GET", "logs/prorun/last_set_time", token, null);
    }

    public static ResourceServerResponse ProrunGetData(String token, int fromSetTime, int toSetTime) {
        return request("GET", "logs/prorun?from=" + fromSetTime + "&to=" + toSetTime, token, null);
    }

    public static ResourceServerResponse ProrunSetData(ArrayList<ProRunData> records, String token) {
        JSONArray data = new JSONArray();
        for (ProRunData d : records) {
            // type is listed first here, but key order carries no meaning in a JSONObject.
            data.put(json("type", d.type, "starttime", d.startTime / 1000, "endtime", d.endTime / 1000,
                    "mac", d.mac == null ? "" : d.mac, "step", d.step, "cadence", d.cadence, "sum", d.sum,
                    "avgpeak", d.avgPeak, "avgvalley", d.avgValley, "session_idx", d.sessionIndex));
        }
        return request("POST", "logs/prorun", token, json("data", data));
    }

    /**
     * The keys ResourceServerResponse.getProfile reads back: flags as 0/1, birth as yyyy-MM-dd,
     * alarms as c_alarm0..c_alarm3. ProfileData has no age getter, so c_age is not sent.
     */
    private static JSONObject profileJson(ProfileData p) {
        // A getter that returns null drops its key through json. For example, a null mac leaves
        // c_mac out, unlike the log uploads, which send "". c_birth is always present because
        // birth never returns null.
        return json("c_email", p.getEmail(), "c_name", p.getUser_name(), "c_birth", birth(p.getDob()),
                "c_gender", p.getGender(), "c_weight", p.getWeight(), "c_height", p.getHeight(),
                "c_last_update", p.getLastupdatetime(), "c_ismetric", p.isMetric() ? 1 : 0, "c_is12h", p.is12H() ? 1 : 0,
                "c_wristarise", p.isEnableWristArise() ? 1 : 0, "c_prorunautodetect", p.isProRunAutoDetectOn() ? 1 : 0,
                "c_led", p.getBrightness(), "c_stepgoal", p.getStepGoal(), "c_walkdurationgoal", p.getWalkDurationGoal(),
                "c_walkdistancegoal", p.getWalkDistanceGoal(), "c_rundurationgoal", p.getRunDurationGoal(),
                "c_rundistancegoal", p.getRunDistanceGoal(), "c_maingoal", p.getMainGoal(), "c_weightgoal", p.getWeighGoal(),
                "c_sleepgoal", p.getGoalSleep(), "c_caloriesgoal", p.getCaloriesGoal(),
                "c_alarm0", p.getAlarmString(0), "c_alarm1", p.getAlarmString(1), "c_alarm2", p.getAlarmString(2),
                "c_alarm3", p.getAlarmString(3), "c_mac", p.getMac());
    }

    /**
     * The local "MMMM dd yyyy" birth date as yyyy-MM-dd; an unreadable one is sent as the
     * reader's own default.
     */
    private static String birth(String dob) {
        // Both formats use Locale.ENGLISH so month names parse the same whatever the device
        // locale. For example, "March 05 1990" becomes "1990-03-05".
        try {
            return new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
                    .format(new SimpleDateFormat("MMMM dd yyyy", Locale.ENGLISH).parse(dob));
        } catch (Exception e) {
            // Reached on any exception, such as a dob that does not match the pattern.
            return "1991-01-01";
        }
    }

    /**
     * Builds an object from key, value pairs; a null value leaves its key out.
     */
    private static JSONObject json(Object... keysAndValues) {
        JSONObject object = new JSONObject();
        // Arguments alternate key then value, and i steps over the key positions. For example,
        // ("a", 1, "b", 2) visits i = 0 and i = 2. Keys must be Strings.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            try {
                // put rejects NaN or infinite numbers with JSONException; only that pair is
                // skipped and the remaining pairs are still added.
                object.put((String) keysAndValues[i], keysAndValues[i + 1]);
            } catch (JSONException e) {
                AppLog.e("not sent: " + keysAndValues[i] + "=" + keysAndValues[i + 1]);
            }
        }
        return object;
    }

    /**
     * Copies the code and the raw reply, so the oauth calls share request's error mapping.
     */
    private static OAuthServerResponse oauth(ResourceServerResponse response) {
        return new OAuthServerResponse(response.getRequestResult(), response.getResponse());
    }

    private static ResourceServerResponse request(String method, String path, String token, JSONObject body) {
        HttpURLConnection connection = null;
        try {
            // sBaseUrl is read on every call, so a change takes effect on the next request. path
            // may carry a query string.
            connection = (HttpURLConnection) new URL(sBaseUrl + path).openConnection();
            connection.setRequestMethod(method);
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            if (token != null) {
                connection.setRequestProperty("Authorization", "Bearer " + token);
            }
            // setDoOutput must be set before getOutputStream is called. A request without a body
            // skips writing altogether.
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                OutputStream out = connection.getOutputStream();
                out.write(body.toString().getBytes("UTF-8"));
                out.close();
            }
            // getResponseCode sends the request if it has not been sent yet and blocks until the
            // status line arrives.
            int status = connection.getResponseCode();
            // Statuses of 400 and above are read from the error stream, which can be null when the
            // server sent no body; getInputStream would throw for those statuses.
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            String reply = "{}";
            if (in != null) {
                // The \A delimiter matches only at the start of input, so next() returns the whole
                // body as one token. An empty body gives no token and leaves "{}".
                Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
                reply = scanner.hasNext() ? scanner.next() : "{}";
                scanner.close();
            }
            // Integer division groups statuses by the hundred: 204 / 100 = 2 gives result 0, while
            // 302 or 404 fall through.
            if (status / 100 == 2) {
                return new ResourceServerResponse(0, reply);
            }
            AppLog.e(method + " " + path + ": HTTP " + status + " " + reply);
            // An error body carrying "error_code" 105 yields 105, and a JSON body without that key
            // yields 601. A body that is not JSON makes JSONObject throw, which is caught below
            // and also gives 601.
            return new ResourceServerResponse(new JSONObject(reply).optInt("error_code", 601), reply);
        } catch (IOException e) {
            AppLog.e(method + " " + path + ": " + e);
            return new ResourceServerResponse(600, "{}");
        } catch (Exception e) {
            AppLog.e(method + " " + path + ": " + e);
            return new ResourceServerResponse(601, "{}");
        } finally {
            // disconnect runs on every path, including the returns above.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
