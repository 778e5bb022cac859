/*
 * Wraps a request result code and a JSON response body, and reads token fields from that body on
 * demand. Each accessor parses mResponse afresh. When the key is absent or the body is not valid
 * JSON, it falls back to an empty string or false, so callers never receive a JSONException.
 */
package com.ralvinor.glance.model;

import com.ralvinor.glance.util.AppLog;

import org.json.JSONException;
import org.json.JSONObject;

public class OAuthServerResponse {
    String mResponse;
    int mRequestReulst;

    public OAuthServerResponse() {
        // An empty JSON object, so every token getter returns its fallback, paired with result
        // code 300.
        mResponse = "{}";
        mRequestReulst = 300;
    }

    public int getRequestResult() {
        return mRequestReulst;
    }

    public String getResponse() {
        return mResponse;
    }

    /**
     * For a body of {"access_token":"x"}, the key access_token gives "x" and refresh_token gives
     * the empty-string fallback; a missing key is logged at debug level.
     */
    private String getStringFromResponse(String key) {
        try {
            JSONObject jsonObject = new JSONObject(mResponse);
            if (jsonObject.has(key)) {
                return jsonObject.getString(key);
            } else {
                AppLog.d(" Response " + mResponse + " missing key: " + key);
                return "";
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Same flow as getStringFromResponse, but a missing key is logged as an error and the fallback
     * is false.
     */
    private boolean getBooleanFromResponse(String key) {
        try {
            JSONObject jsonObject = new JSONObject(mResponse);
            if (jsonObject.has(key)) {
                return jsonObject.getBoolean(key);
            } else {
                AppLog.e(" Response " + mResponse + " missing key: " + key);
                return false;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    public String getAccessToken() {
        return getStringFromResponse("access_token");
    }

    public String getRefreshToken() {
        return getStringFromResponse("refresh_token");
    }

    public boolean getValidTokenResult() {
        return getBooleanFromResponse("valid_token");
    }

    public OAuthServerResponse(int result, String response) {
        mRequestReulst = result;
        mResponse = response;
    }


}
