/*
 * Lists the debug log records stored for the last connected device and lets the user export them
 * as a CSV file. setup, run from onActivityCreated, wires the share button to AsyncShare and
 * starts GetLogDataAsync, which loads the records off the main thread and fills the list. The list
 * adapter is created on the first load, reused by later loads through changeList, and freed in
 * onDestroy. AsyncShare drives the home activity's horizontal progress bar from the progress that
 * the export callback publishes.
 */
package com.ralvinor.glance.fragment;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvinor.glance.R;
import com.ralvinor.glance.adapter.RawDebugDataListAdaptor;
import com.ralvinor.glance.manager.DebugLogDataManager;
import com.ralvinor.glance.master.MasterFragment;
import com.ralvinor.glance.model.DebugData;
import com.ralvinor.glance.util.AppLog;
import com.ralvinor.glance.util.AppPref;
import com.ralvinor.glance.util.CallBackHori;
import com.ralvinor.glance.util.CustomAsyncTask;
import com.ralvinor.glance.util.DBNotAvailableException;
import com.ralvinor.glance.util.Setting;
import com.ralvinor.glance.util.TimeHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;

public class DebugDataFragment extends MasterFragment {
    /**
     * Null before the first load and after onDestroy. GetLogDataAsync.post uses the null check to
     * choose between creating an adapter and calling changeList.
     */
    private RawDebugDataListAdaptor mHistoryListAdapter;
    private ListView mHistoryList;
    private TextView mShareButton;

    public static DebugDataFragment newInstance() {
        DebugDataFragment fragment = new DebugDataFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.fragment_raw_debug_data, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setup();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // release adapter
        if (mHistoryListAdapter != null) {
            mHistoryListAdapter.free();
            // Clearing the reference after free means any later post builds a new adapter instead
            // of reusing the freed one.
            mHistoryListAdapter = null;
        }
    }

    private void setup() {
        getHomeActivity().resetToLightTheme();
        mShareButton = (TextView) getActivity().findViewById(R.id.share_button);
        mShareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AsyncShare(getActivity()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });

        new GetLogDataAsync(getActivity()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
    }

    private class AsyncShare extends CustomAsyncTask<Void, Integer, Void> {

        public AsyncShare(Activity context) {
            super(context);
        }

        /**
         * Set in work and read in post to show the saved path in the toast.
         */
        File file;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The progress bar is shown before the export starts and hidden again in post once the
            // file is written.
            getHomeActivity().showProgressBarHori(true);
        }

        @Override
        protected Void work(Void... params) {
            File folder = new File(Setting.GLANCE_DIR + "/Share");
            // The file is named "debug-" plus the current time in TimeHelper's default string
            // format, with a .csv extension, inside a Share folder under Setting.GLANCE_DIR.
            file = new File(folder.getAbsolutePath() + "/debug-" + TimeHelper.convertUnixTimeToDefaultString(Calendar.getInstance().getTimeInMillis()) + ".csv");
            try {
                // mkdirs creates the Share folder if needed. createNewFile leaves an existing file
                // of the same name in place.
                folder.mkdirs();
                file.createNewFile();
                // The callback reports in two forms: onStart publishes the total count, and each
                // onUpdate publishes -1. onProgressUpdate tells the two apart by that -1.
                DebugLogDataManager.getLogDataShareFormat(file, new CallBackHori() {
                    @Override
                    public void onUpdate() {
                        publishProgress(-1);
                    }

                    @Override
                    public void onStart(int max) {
                        publishProgress(max);
                    }
                });
            } catch (IOException e) {
                e.printStackTrace();
                // Cancelling routes the task to onCancelled, which reports the failure through
                // exportFailed.
                cancel(true);
            } catch (DBNotAvailableException e) {
                e.printStackTrace();
                cancel(true);
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // If the home activity is gone, there is no progress bar to update, so the export is
            // cancelled.
            if (getHomeActivity() == null) {
                cancel(true);
            } else if (values[0] != -1) {
                getHomeActivity().setProgressBarHoriMax(values[0]);
            } else {
                getHomeActivity().updateProgressBarHori();
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            exportFailed();
        }

        @Override
        protected void post(Void aVoid) {
            // When the fragment is detached, this returns without touching any views.
            if (getActivity() == null) {
                return;
            }
            Toast.makeText(getHomeActivity(),
                    getActivity().getString(R.string.toast_info_save_to) + " " + file.getAbsolutePath(),
                    Toast.LENGTH_LONG).show();
            getHomeActivity().showProgressBarHori(false);
        }
    }

    private class GetLogDataAsync extends CustomAsyncTask<String, Void, ArrayList<DebugData>> {
        public GetLogDataAsync(Activity context) {
            super(context);
        }

        @Override
        protected ArrayList<DebugData> work(String... params) {
            // Starts as an empty list, so a failed load still returns a non-null list.
            ArrayList<DebugData> datas = new ArrayList<DebugData>();
            try {
                String macAddress = AppPref.getLastMac();
                datas = DebugLogDataManager.getDebugList(macAddress);
            } catch (Exception e) {
                e.printStackTrace();
                cancel(true);
            }
            return datas;
        }

        @Override
        protected void post(ArrayList<DebugData> debugDatas) {
            // When the fragment is detached, this only logs and leaves the list untouched.
            if (getActivity() == null) {
                AppLog.e("Error in DebugGetLogDataAsync.post, getActivity is null");
            } else if (mHistoryListAdapter != null) {
                mHistoryListAdapter.changeList(debugDatas);
            } else {
                AppLog.d("Debug list in debug data fragment size:" + debugDatas.size());
                mHistoryList = (ListView) getActivity().findViewById(R.id.list_history);
                mHistoryListAdapter = new RawDebugDataListAdaptor(getActivity(), debugDatas, false);
                mHistoryList.setAdapter(mHistoryListAdapter);
            }

        }
    }
}
