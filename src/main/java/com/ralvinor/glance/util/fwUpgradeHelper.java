/*
 * Keeps the app's private data folder in step with firmware bundled in the assets: a JSON
 * catalogue of firmware entries, plus the update files those entries name. copyFirmwareIfNewer is
 * the entry point. It asks canCopyFromAssets2Data whether the assets hold a newer version or a new
 * firmware id, and if so replaces the catalogue and deletes and recopies every update file the new
 * catalogue lists. Parsing the data catalogue through FwInfo.parseJson also rebuilds the shared
 * GlanceApp.firmwareVersionList, and getUpdateFile and isUpdateFileExist read that list
 * afterwards, so the parse must run before those lookups. getFwInfo returns the parsed catalogue
 * only when the catalogue and all of its update files are on disk.
 */
package com.ralvinor.glance.util;

import android.content.Context;
import android.content.res.AssetManager;

import com.ralvinor.glance.GlanceApp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class fwUpgradeHelper {

    /**
     * Copies files only when canCopyFromAssets2Data says so, but always ends by resetting and
     * rebuilding GlanceApp.firmwareVersionList from whatever catalogue sits in the data folder, so
     * callers get a filled list even when nothing was copied.
     */
    static public void copyFirmwareIfNewer(Context context){
        /**
         * check if json file already exist or is existing version older? If not existing, copy 
         * from assets to data folder then update device firmware list
         */
        if (context == null || context.getAssets() == null || context.getPackageName() == null) {
            AppLog.e("fwUpgradeHelper copyFirmwareIfNewer context is null");
            return;
        }
        String mFwInfoFilePath;
        String mUpdateFilePath;
        mFwInfoFilePath  = "/data/data/" + context.getPackageName() + "/fwinfo_v2.json";
        // Both paths start at the catalogue; mUpdateFilePath is later reused for each update file
        // path in turn.
        mUpdateFilePath = "/data/data/" + context.getPackageName() + "/fwinfo_v2.json";
        if(canCopyFromAssets2Data(context)==true){

            /**
             * delete older json file before copying newest json file
             */
            File mOlderFile;
            mOlderFile = new File(mUpdateFilePath);
            if (mOlderFile != null && mOlderFile.exists()) {
                // The old catalogue is removed first so the copy below writes a fresh file instead
                // of one left over from before.
                mOlderFile.delete();
            }
            if (copyAsset(context.getAssets(), "fwinfo_v2.json", mUpdateFilePath)) {

                /**
                 * delete older firmware files before copying newest firmware
                 */
                FwInfo fwInfoData = null;
                // Reads the catalogue just copied. Passing through parseFwInfo also rebuilds the
                // global firmware list as a side effect.
                fwInfoData = fwUpgradeHelper.parseFwInfo(mFwInfoFilePath);
                if (fwInfoData != null && fwInfoData.mFwInfoTable != null) {
                    // Deletes the update files named in the new catalogue, which are the same
                    // names recopied in the loop below, so every listed file is written from
                    // scratch.
                    for (String FWID : fwInfoData.mFwInfoTable.keySet()) {
                        mUpdateFilePath = "/data/data/" + context.getPackageName() + "/" + fwInfoData.getUpdateFile(FWID);
                        mOlderFile = new File(mUpdateFilePath);
                        if (mOlderFile != null && mOlderFile.exists()) {
                            mOlderFile.delete();
                        }
                    }
                }

                if (fwInfoData != null && fwInfoData.mFwInfoTable != null) {
                    for (String FWID : fwInfoData.mFwInfoTable.keySet()) {
                        mUpdateFilePath = "/data/data/" + context.getPackageName() + "/" + fwInfoData.getUpdateFile(FWID);
                        AppLog.d("fwUpgradeHelper copyFirmwareIfNewer " + mUpdateFilePath);
                        // The boolean from copyAsset is ignored here; a failed copy leaves that
                        // update file missing, which isUpdateFileExist then reports as false.
                        copyAsset(context.getAssets(), fwInfoData.getUpdateFile(FWID), mUpdateFilePath);
                    }
                }
            }
        }


        /**
         * initialize device list if not updated yet which need count of device supported in json file
         */
        GlanceApp.firmwareVersionList = new HashMap<String,GlanceApp.firmwareVersion>() ;
        // If the catalogue is missing, unreadable or has no firmware_list, parseFwInfo swallows
        // the failure and the list stays the empty map set just above.
        parseFwInfo(mFwInfoFilePath);

    }


    /**
     * Returns "" without reading when the context or its assets are null. A missing asset makes
     * open throw, and the exception goes to the caller.
     */
    private static String getStringFromAssetsFile (Context context, String filePath) throws Exception
    {
        String ret = "";
        if(context==null || context.getAssets() == null) {
            AppLog.e("fwUpgradeHelper getStringFromAssetsFile context or getAssets() is null");
            return ret;
        }
        InputStream fin = context.getAssets().open(filePath);
        ret = FileHelper.convertStreamToString(fin);
//Make sure you close all streams.
        fin.close();
        return ret;
    }

    /**
     * Never returns null. When reading or parsing fails, the exception is logged and the result
     * has a null table, or a partial one if parsing stopped midway. Passing true makes parseJson
     * rebuild GlanceApp.firmwareVersionList.
     */
    private static FwInfo parseFwInfo(String filePath) {
        FwInfo fwInfo = new FwInfo();
        File sourceFile = new File(filePath);
        try {
            String jsonString = FileHelper.getStringFromFile(filePath);
            fwInfo.parseJson(jsonString, true);
        } catch (Exception ex) {
            AppLog.e("fwUpgradeHelper parseFwInfo " + filePath + " exception:" + ex.toString());
        }
        return fwInfo;
    }

    /**
     * Passes false so reading the assets copy leaves GlanceApp.firmwareVersionList untouched;
     * failures are logged at debug level and yield an FwInfo whose table may be null.
     */
    private static FwInfo parseFwInfoFromAssets(Context context, String filePath) {
        FwInfo fwInfo = new FwInfo();
        try {
            String jsonString = getStringFromAssetsFile(context, filePath);
            fwInfo.parseJson(jsonString, false);
        } catch (Exception ex) {
            AppLog.d("fwUpgradeHelper parseFwInfo exception:" + ex.toString());
        }
        return fwInfo;
    }


    /**
     * Compares the packed major, minor and build numbers from getFullVersionStringNumber. For
     * example, assets 1.3.0 gives 1003000 and data 1.2.3 gives 1002003, so the result is true;
     * equal versions give false. An id missing from one side counts as version 0.0.0 there. With
     * each part below 1000, the nine-digit string fits in an int.
     */
    private static boolean isNewerInAssets (FwInfo fwInfoInAssets, FwInfo fwInfoInData, String FWID) {
        boolean bRet = false;
        int versionNoInAssets;
        int versionNoInData;
        versionNoInAssets = Integer.parseInt(fwInfoInAssets.getFullVersionStringNumber(FWID));
        versionNoInData = Integer.parseInt(fwInfoInData.getFullVersionStringNumber(FWID));
        if (versionNoInAssets > versionNoInData) {
            // Newer in assets
            bRet = true;
        }

        return bRet;
    }

    /**
     * Returns true when the data catalogue is absent, when some entry whose update file exists in
     * data is older than the assets entry, or when the assets list an id the data catalogue lacks.
     * If the data catalogue parses with no table, the result is false.
     */
    private static boolean canCopyFromAssets2Data(Context context) {
        boolean ret = false;

        String mFwInfoFilePath = "/data/data/" + context.getPackageName() + "/fwinfo_v2.json";
        File mFwInfoFile = new File(mFwInfoFilePath);
        if (!mFwInfoFile.exists()) {
            AppLog.d("fwUpgradeHelper canCopyFromAssets2Data is true due fwinfo_v2.json not exists.");
            ret = true;
        } else {
            //From this point, the data folder already has json file so need to check json file in assets
            //If line item in assets is newer, then need copy json and update files from assets to data.
            //If something not exist in either side, then need to copy json and update files from assets to data
            FwInfo fwInfoData = fwUpgradeHelper.parseFwInfo(mFwInfoFilePath);
            // Read only from assets, so the global firmware list keeps what the data catalogue
            // parse above put there.
            FwInfo fwInfoInAssets = fwUpgradeHelper.parseFwInfoFromAssets(context, "fwinfo_v2.json");
            AppLog.d("fwUpgradeHelper canCopyFromAssets2Data start verifying the existence of update files");
            if (fwInfoData.mFwInfoTable != null) {
                for (String fwid : fwInfoData.mFwInfoTable.keySet()) {
                    String mUpdateFilePath;
                    FwInfo fwInfoInData;
                    AppLog.d("fwUpgradeHelper fwid=" + fwid);
                    // Values in the table are never null because parseJson only stores FwDetail
                    // objects it created.
                    mUpdateFilePath = "/data/data/" + context.getPackageName() + "/" + fwInfoData.mFwInfoTable.get(fwid).mUpdateFile;
                    File mUpdateFile = new File(mUpdateFilePath);
                    // Entries whose update file is not on disk are skipped, so they cannot trigger
                    // a copy through the version check.
                    if (!mUpdateFile.exists()) continue;
                    else {
                        // Re-reads the same data catalogue as fwInfoData for each entry checked.
                        fwInfoInData = fwUpgradeHelper.parseFwInfo(mFwInfoFilePath);
                        AppLog.d("fwUpgradeHelper fwInfoInData:" + ((fwInfoInData != null) ? fwInfoInData.toString() : ""));
                        AppLog.d("fwUpgradeHelper fwInfoInAssets:" + ((fwInfoInAssets != null) ? fwInfoInAssets.toString() : ""));
                        if (fwInfoInData != null && fwInfoInAssets != null && isNewerInAssets(fwInfoInAssets, fwInfoInData, fwid)) {
                            AppLog.d("fwUpgradeHelper canCopyFromAssets2Data is true due new version in Assets assets ver:" + fwInfoInAssets.getFullVersionStringNumber(fwid)
                                    + ", data ver:" + fwInfoInData.getFullVersionStringNumber(fwid));
                            ret = true;
                            break;
                        } else {
                            AppLog.d("fwUpgradeHelper canCopyFromAssets2Data is false due to older assets ver:" + fwInfoInAssets.getFullVersionStringNumber(fwid)
                                    + ", data ver:" + fwInfoInData.getFullVersionStringNumber(fwid));
                        }
                    }
                }
                // The second pass runs only when no newer version was found; any firmware id
                // present in assets but absent from the data table is enough to require a copy.
                if (ret == false && fwInfoInAssets != null && fwInfoInAssets.mFwInfoTable != null) {
                    for(String newFWID : fwInfoInAssets.mFwInfoTable.keySet()) {
                        FwInfo.FwDetail inFWDetail;
                        // fwInfoData.mFwInfoTable is non-null here because the enclosing check
                        // already tested it.
                        inFWDetail = fwInfoData.mFwInfoTable.get(newFWID);
                        if (inFWDetail == null) {
                            ret = true;
                            break;
                        }
                    }
                }
            }
        }
        return ret;

    }

    /**
     * Returns true only after the whole asset has been copied and both streams closed. Any
     * exception is printed and turns into false, and the finally block closes whichever stream is
     * still open.
     */
    private static boolean copyAsset(AssetManager assetManager,
                              String fromAssetPath, String toPath) {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = assetManager.open(fromAssetPath);
            (new File(toPath)).createNewFile();
            out = new FileOutputStream(toPath);
            copyFile(in, out);
            in.close();
            in = null;
            out.flush();
            out.close();
            // Reaching this point means the flush and close succeeded, so the copy counts as
            // complete.
            out = null;
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try { if (in != null) in.close(); } catch (IOException e) { }
            try { if (out != null) out.close(); } catch (IOException e) { }
        }
        return false;
    }

    /**
     * Copies in 1024-byte chunks until read returns -1 at end of stream. Only the bytes actually
     * read are written, so a short final chunk is not padded.
     */
    private static void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    /**
     * Returns null unless isUpdateFileExist confirms the catalogue and every update file it lists.
     * The parse also rebuilds the global firmware list.
     */
    public static FwInfo getFwInfo(Context context){
        FwInfo fwInfo = null;
        if(fwUpgradeHelper.isUpdateFileExist(context)){
            fwInfo = parseFwInfo(getFwInfoFile(context));
        }
        return fwInfo;
    }

    /**
     * False for a null context, a missing catalogue, a catalogue with no table, or any listed
     * update file not on disk. A catalogue whose table is empty returns true.
     */
    private static boolean isUpdateFileExist(Context context){
        boolean bRet = false;

        if(context == null){
            AppLog.e("fwUpgradeHelper isUpdateFileExist context is null");
            return bRet;
        }

        String mFwInfoFilePath = getFwInfoFile(context);
        String mUpdateFilePath;

        File mFwInfoFile = new File(mFwInfoFilePath);
        if(mFwInfoFile.exists()){
            // This parse rebuilds GlanceApp.firmwareVersionList from the same catalogue, so the
            // getUpdateFile lookups below find the keys iterated here.
            FwInfo mFwInfo = fwUpgradeHelper.parseFwInfo(getFwInfoFile(context));
            if (mFwInfo.mFwInfoTable == null) return bRet;
            for(String key : mFwInfo.mFwInfoTable.keySet()){
                mUpdateFilePath = fwUpgradeHelper.getUpdateFile(context, key);
                File mUpdateFile = new File(mUpdateFilePath);
                if(!mUpdateFile.exists())
                    return bRet;
            }
            // Reached only after every listed update file was found.
            bRet = true;
        }

        return bRet;
    }

    /**
     * Returns null for a null context. Otherwise it resolves the file name through
     * GlanceApp.firmwareVersionList, so the list must already be filled by a parse of the data
     * catalogue.
     */
    public static String getUpdateFile(Context context, String fwid){
        String updateFile =null;

        if(context == null){
            AppLog.e("fwUpgradeHelper getUpdateFile context is null");
            return updateFile;
        }

        // Returns "" when fwid has no list entry. Otherwise the path is built from its entry.
        if(GlanceApp.firmwareVersionList.get(fwid)==null) {
            AppLog.d("showUpdateConfirmDialog, Firmware update not suppose this FWID:" + fwid);
            updateFile = "";
        }
        else{
            updateFile = "/data/data/" + context.getPackageName() + "/" + GlanceApp.firmwareVersionList.get(fwid).updateFileName;
        }

        return updateFile;
    }

    /**
     * Returns "" instead of a path when the context is null; otherwise it returns the same
     * data-folder catalogue path used throughout this class.
     */
    public static String getFwInfoFile(Context context){
        String fwInfoFile = null;
        if(context == null){
            AppLog.e("fwUpgradeHelper getFwInfoFile context is null");
            fwInfoFile = "";
        }else{
            fwInfoFile  = "/data/data/" + context.getPackageName() + "/fwinfo_v2.json";
        }

        return fwInfoFile;
    }

    /**
     * Holds one parsed catalogue keyed by firmware id. Every getter returns 0 or "" when the table
     * is null or the id is absent, so callers can query ids that the catalogue does not list.
     */
    public static class FwInfo {

        /**
         * Stays null until parseJson finds a firmware_list key; code that iterates it checks for
         * null first.
         */
        HashMap<String, FwDetail> mFwInfoTable;

        public int getFirmwareMajorVersion(String FWID) {
            return (mFwInfoTable!=null && mFwInfoTable.get(FWID)!=null)?mFwInfoTable.get(FWID).mFirmwareMajorVersion:0;
        }

        public int getFirmwareMinorVersion(String FWID) {
            return (mFwInfoTable!=null && mFwInfoTable.get(FWID)!=null)?mFwInfoTable.get(FWID).mFirmwareMinorVersion:0;
        }

        public int getFirmwareBuildVersion(String FWID) {
            return (mFwInfoTable!=null && mFwInfoTable.get(FWID)!=null)?mFwInfoTable.get(FWID).mFirmwareBuildVersion:0;
        }

        public int getAlgorithmMajorVersion(String FWID) {
            return (mFwInfoTable!=null && mFwInfoTable.get(FWID)!=null)?mFwInfoTable.get(FWID).mAlgorithmMajorVersion:0;
        }

        public int getAlgorithmMinorVersion(String FWID) {
            return (mFwInfoTable!=null && mFwInfoTable.get(FWID)!=null)?mFwInfoTable.get(FWID).mAlgorithmMinorVersion:0;
        }

        public int getBootloaderMajorVersion(String FWID) {
            return (mFwInfoTable!=null && mFwInfoTable.get(FWID)!=null)?mFwInfoTable.get(FWID).mBootloaderMajorVersion:0;
        }

        public int getBootloaderMinorVersion(String FWID) {
            return (mFwInfoTable!=null && mFwInfoTable.get(FWID)!=null)?mFwInfoTable.get(FWID).mBootloaderMinorVersion:0;
        }

        public String getUpdateFile(String FWID) {
            return (mFwInfoTable!=null && mFwInfoTable.get(FWID)!=null)?mFwInfoTable.get(FWID).mUpdateFile:"";
        }

        public String getChanges(String FWID) {
            return (mFwInfoTable!=null && mFwInfoTable.get(FWID)!=null)?mFwInfoTable.get(FWID).mChanges:"";
        }

        public String getDescription(String FWID) {
            return (mFwInfoTable!=null && mFwInfoTable.get(FWID)!=null)?mFwInfoTable.get(FWID).mDescription:"";
        }

        /**
         * Each part is zero-padded to three digits so the number compares major, then minor, then
         * build. For example 1.2.3 gives "001002003", which parses to 1002003, and 1.10.0 gives
         * 1010000, so it ranks higher. This holds only while each part stays below 1000. Like
         * the other getters, it gives zero parts when the table is null or FWID is absent.
         */
        public String getFullVersionStringNumber(String FWID) {
            if (mFwInfoTable == null || mFwInfoTable.get(FWID) == null) return String.format("%03d%03d%03d", 0, 0, 0);
            return String.format("%03d%03d%03d",
                    mFwInfoTable.get(FWID).mFirmwareMajorVersion,
                    mFwInfoTable.get(FWID).mFirmwareMinorVersion,
                    mFwInfoTable.get(FWID).mFirmwareBuildVersion);
        }
        /**
         * Holds the numbers and strings of one catalogue entry.
         */
        private class FwDetail{
            int mFirmwareMajorVersion;
            int mFirmwareMinorVersion;
            int mFirmwareBuildVersion;
            int mAlgorithmMajorVersion;
            int mAlgorithmMinorVersion;
            int mBootloaderMajorVersion;
            int mBootloaderMinorVersion;
            String mUpdateFile;
            String mChanges;
            String mDescription;

            /**
             * Defaults every field to 0 or "" so that keys missing from the JSON read as zero
             * versions or empty text.
             */
            public FwDetail(){
                mFirmwareMajorVersion = 0;
                mFirmwareMinorVersion = 0;
                mFirmwareBuildVersion = 0;
                mAlgorithmMajorVersion = 0;
                mAlgorithmMinorVersion = 0;
                mBootloaderMajorVersion = 0;
                mBootloaderMinorVersion = 0;
                mUpdateFile = "";
                mChanges = "";
                mDescription = "";
            }
        }


        /**
         * Throws when the text is not valid JSON, and the callers catch it. With
         * updateFirmwareVersionList true, GlanceApp.firmwareVersionList is replaced and filled
         * with the firmware version and update file name of each entry that has firmware_info.
         */
        private void parseJson(String strJson, boolean updateFirmwareVersionList) throws Exception{
            JSONObject reader = new JSONObject(strJson);
            if(!reader.has("firmware_list")){
                // Without firmware_list, the table stays null and the global list is left as it
                // was.
                return ;
            }

            JSONArray firmware_list = reader.getJSONArray("firmware_list") ;

            // Assigned before the loop, so an exception on a later item leaves the entries parsed
            // so far in place.
            mFwInfoTable = new HashMap<String, FwDetail>();

            if(firmware_list != null) {
                if (updateFirmwareVersionList) {
                    GlanceApp.firmwareVersionList = new HashMap<String, GlanceApp.firmwareVersion>();
                }
                for(int i = 0; i != firmware_list.length(); i++){
                    GlanceApp.firmwareVersion fw_ver = new GlanceApp.firmwareVersion();
                    JSONObject firmware_item = firmware_list.getJSONObject(i);
                    // An item with no firmware_id is stored under "", so several such items
                    // overwrite one another.
                    String firmware_id = "";
                    fwUpgradeHelper.FwInfo.FwDetail fwDetail = new FwInfo.FwDetail();

                    if(firmware_item.has("firmware_id"))        firmware_id = firmware_item.getString("firmware_id");

                    // Items without firmware_info are skipped entirely and appear in neither map.
                    if(firmware_item.has("firmware_info")){
                        JSONObject firmware_info = firmware_item.getJSONObject("firmware_info");

                        if(firmware_info.has("firmware")){
                            JSONObject firmware = firmware_info.getJSONObject("firmware");

                            if(firmware.has("major_version")) {
                                fwDetail.mFirmwareMajorVersion = firmware.getInt("major_version");
                                fw_ver.firmwareMajorVer = fwDetail.mFirmwareMajorVersion;
                            }
                            if(firmware.has("minor_version")) {
                                fwDetail.mFirmwareMinorVersion = firmware.getInt("minor_version");
                                fw_ver.firmwareMinorVer = fwDetail.mFirmwareMinorVersion;
                            }
                            if(firmware.has("build_number")) {
                                fwDetail.mFirmwareBuildVersion = firmware.getInt("build_number");
                                fw_ver.firmwareBuildNumber = fwDetail.mFirmwareBuildVersion;
                            }
                        }

                        if(firmware_info.has("algorithm")){
                            JSONObject algorithm = firmware_info.getJSONObject("algorithm");
                            if(algorithm != null ){
                                if(algorithm.has("major_version"))
                                    fwDetail.mAlgorithmMajorVersion = algorithm.getInt("major_version");
                                if(algorithm.has("minor_version"))
                                    fwDetail.mAlgorithmMinorVersion = algorithm.getInt("minor_version");
                            }

                        }

                        if(firmware_info.has("bootloader")){
                            JSONObject bootloader = firmware_info.getJSONObject("bootloader");
                            if(bootloader != null ){
                                if(bootloader.has("major_version")) fwDetail.mBootloaderMajorVersion = bootloader.getInt("major_version");
                                if(bootloader.has("minor_version")) fwDetail.mBootloaderMinorVersion = bootloader.getInt("minor_version");
                            }

                        }

                        if(firmware_info.has("update_file")) {
                            fwDetail.mUpdateFile = firmware_info.getString("update_file");
                            fw_ver.updateFileName = fwDetail.mUpdateFile;
                        }

                        if (updateFirmwareVersionList) {
                            // Put before changes and description are read; the global list only
                            // carries the firmware version and update file name.
                            GlanceApp.firmwareVersionList.put(firmware_id, fw_ver);
                        }

                        if(firmware_info.has("changes")) fwDetail.mChanges = firmware_info.getString("changes");
                        if(firmware_info.has("description")) fwDetail.mDescription = firmware_info.getString("description");

                        // A repeated firmware_id replaces the earlier entry, in this table and in
                        // the global list alike.
                        mFwInfoTable.put(firmware_id, fwDetail);
                    }
                }

            }

        }
        /**
         * Concatenates every field of each entry for logging. Entries appear in HashMap iteration
         * order, and the firmware id itself is not included.
         */
        @Override
        public String toString() {
            String result = "";

            if(mFwInfoTable != null) {
                for (String key : mFwInfoTable.keySet()) {
                    FwDetail fw_detail = mFwInfoTable.get(key);

                    result += "firmwareMajorVersion:" + Integer.toString(fw_detail.mFirmwareMajorVersion)
                            + ", firmwareMinorVersion:" + Integer.toString(fw_detail.mFirmwareMinorVersion)
                            + ", buildNumber:" + Integer.toString(fw_detail.mFirmwareBuildVersion)
                            + ", algorithmMajorVersion:" + Integer.toString(fw_detail.mAlgorithmMajorVersion)
                            + ", algorithmMinorVersion:" + Integer.toString(fw_detail.mAlgorithmMinorVersion)
                            + ", bootLoaderMajorVersion:" + Integer.toString(fw_detail.mBootloaderMajorVersion)
                            + ", bootLoaderMinorVersion:" + Integer.toString(fw_detail.mBootloaderMinorVersion)
                            + ", updateFile:" + fw_detail.mUpdateFile
                            + ", changes:" + fw_detail.mChanges
                            + ", description:" + fw_detail.mDescription;
                }
            }

            return result;
        }
    }
}
