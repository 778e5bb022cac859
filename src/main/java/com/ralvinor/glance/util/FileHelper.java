package com.ralvinor.glance.util;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;

public class FileHelper {

    /**
     * Throws when the file cannot be read or is not a JSON object.
     */
    public static JSONObject loadJSONFromData(String absolutePath) throws Exception {
        return new JSONObject(getStringFromFile(absolutePath));
    }

    static String convertStreamToString(InputStream is) throws Exception
    {
        // Uses the default charset. Every line, including the last, gets a trailing newline, which
        // the JSON parser ignores.
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));

        StringBuilder sb = new StringBuilder();
        String line = null;
        while ((line = reader.readLine()) != null)
        {
            sb.append(line).append("\n");
        }
        reader.close();

        return sb.toString();
    }

    /**
     * Throws when the file does not exist; fwUpgradeHelper.parseFwInfo turns that into an empty
     * result.
     */
    static String getStringFromFile (String filePath) throws Exception
    {
        File fl = new File(filePath);
        FileInputStream fin = new FileInputStream(fl);
        String ret = convertStreamToString(fin);
//Make sure you close all streams.
        fin.close();
        return ret;
    }
}
