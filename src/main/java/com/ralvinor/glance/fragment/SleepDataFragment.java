/*
 * Lists the sleep records stored for the last-used device address, switching between all records
 * and consecutive ones, and exports data through
 * SleepLogDataManager.getLogConSleepDataShareFormat. setup starts in show-all mode, wires the
 * share and consecutive buttons and starts a load; each click on the consecutive button flips
 * isShowAllData and starts another load. Every GetLogDataAsync copies the mode when created and
 * records itself in mLoadTask. Its post applies a result only if the view still exists and the
 * task is still the newest, so a late older load cannot overwrite a newer one. AsyncGetShare
 * writes the CSV on a pool thread and drives the host's horizontal progress bar.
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
import com.ralvinor.glance.adapter.RawSleepDataListAdaptor;
import com.ralvinor.glance.manager.SleepLogDataManager;
import com.ralvinor.glance.master.MasterFragment;
import com.ralvinor.glance.model.SleepData;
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

/**
 * simply show sleep statistics with new data
 */
public class SleepDataFragment extends MasterFragment {

  private ListView mHistoryList;
  /**
   * Freed and cleared in both onDestroyView and onDestroy, so the first load of each new view
   * builds a fresh adapter for that view's own list.
   */
  private RawSleepDataListAdaptor mHistoryListAdapter;
  /**
   * true lists every sleep record, false only consecutive ones; each load copies it when created,
   * and that copy selects both the query in work and the toast and label in post.
   */
  private boolean isShowAllData;
  private TextView mShareButton;
  /**
   * Toggles the listing mode; post sets its text to match the mode that was just loaded.
   */
  private TextView mConButton;
  /**
   * The newest load task, overwritten by each GetLogDataAsync constructor. Example: two quick
   * clicks create A and then B; if A finishes after B, A's post sees this != mLoadTask and
   * discards its result.
   */
  private GetLogDataAsync mLoadTask;

  //---------------------------- Initialization -----------------------------//
  public static SleepDataFragment newInstance() {
    return new SleepDataFragment();
  }

  //=============================< Initialization >=============================
  //---------------------------- Lifecycle -----------------------------//
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View rootView = inflater.inflate(R.layout.fragment_raw_sleep_data, container, false);
    return rootView;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    setup();
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    if (mHistoryListAdapter != null) {
      // Releasing here keeps a later load from refilling an adapter still tied to the discarded
      // ListView.
      mHistoryListAdapter.free();
      mHistoryListAdapter = null;
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Usually already null after onDestroyView; the check keeps a second release from happening.
    if (mHistoryListAdapter != null) {
      mHistoryListAdapter.free();
      mHistoryListAdapter = null;
    }
  }
  //=============================< Lifecycle >=============================
  //---------------------------- Private Methods -----------------------------//

  private void setup() {
    getHomeActivity().resetToLightTheme();
    mShareButton = (TextView) getActivity().findViewById(R.id.share_button);
    mConButton = (TextView) getActivity().findViewById(R.id.consecutive);
    mShareButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        AsyncGetShare task = new AsyncGetShare(getActivity());
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
      }
    });
    mConButton.setOnClickListener(onClickListener);
    // Each setup starts again in show-all mode, whatever mode was active before the view was
    // recreated.
    isShowAllData = true;
    GetLogDataAsync task = new GetLogDataAsync(getActivity());
    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{""});

  }

  //=============================< Private Methods >=============================
  //---------------------------- Click Handler -----------------------------//
  private View.OnClickListener onClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      // toggle between all and consecutive sleep data, then reload
      isShowAllData = !isShowAllData;
      // The new task copies the flipped value into its showAll field when it is constructed.
      GetLogDataAsync task = new GetLogDataAsync(getActivity());
      task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{""});
    }
  };

  //=============================< Click Handler >=============================
  //--------------------------------- Get History Data Asyncn task ------------------------------//

  private class GetLogDataAsync extends CustomAsyncTask<String, Void, ArrayList<SleepData>> {

    /**
     * Field initializers run during construction on the calling thread, so a later toggle cannot
     * change the query of a load already started.
     */
    private final boolean showAll = isShowAllData;

    public GetLogDataAsync(Activity activity) {
      super(activity);
      // Registration happens at creation rather than at completion, so the latest task created
      // wins even if an older one finishes last.
      mLoadTask = this;
    }

    @Override
    protected ArrayList<SleepData> work(String... params) {
      // Stays null if either query throws.
      ArrayList<SleepData> sleepList = null;
      try {
        // The mode copied when this task was created picks the query.
        sleepList = showAll ? SleepLogDataManager.getSleepList(AppPref.getLastMac()) : SleepLogDataManager
            .getConSleepList(AppPref.getLastMac());
      } catch (DBNotAvailableException e) {
        e.printStackTrace();
        // cancel(true) makes AsyncTask report through onCancelled instead of onPostExecute.
        cancel(true);
      }
      return sleepList;
    }

    @Override
    protected void post(ArrayList<SleepData> sleepDatas) {
      // The fragment may have been detached while the query ran.
      if (getActivity() == null) {
        AppLog.e("ERROR getActivity is null in GetLogDataAsync");
        return;
      }
      // getView is null once the view is destroyed, and a task that is no longer mLoadTask carries
      // an older mode; both results are skipped.
      if (getView() == null || this != mLoadTask) {
        return;
      }
      if (mHistoryListAdapter != null) {
        mHistoryListAdapter.changeList(sleepDatas);
        // Toast and button label use the mode this load queried, so they match the list shown.
        Toast.makeText(getHomeActivity(), showAll ? getActivity().getString(R.string.toast_info_dev_sleep_show_all) : getActivity
            ().getString(R.string.toast_info_dev_sleep_show_consecutive), Toast.LENGTH_SHORT).show();
        mConButton.setText(showAll ? getActivity().getString(R.string.dev_sleep_all) : getActivity().getString(R.string
            .dev_sleep_consecutive));
      } else {

        // First result for this view: find the list, build the adapter and bind it; later loads
        // take the branch above.
        AppLog.d("Sleep list in sleep data fragment size:" + sleepDatas.size());
        mHistoryList = (ListView) getActivity().findViewById(R.id.list_history);
        mHistoryListAdapter = new RawSleepDataListAdaptor(getActivity(), sleepDatas);
        mHistoryList.setAdapter(mHistoryListAdapter);
        Toast.makeText(getHomeActivity(), showAll ? getActivity().getString(R.string.toast_info_dev_sleep_show_all) : getActivity
            ().getString(R.string.toast_info_dev_sleep_show_consecutive), Toast.LENGTH_SHORT).show();
        mConButton.setText(showAll ? getActivity().getString(R.string.dev_sleep_all) : getActivity().getString(R.string
            .dev_sleep_consecutive));
      }
    }
  }

  private class AsyncGetShare extends CustomAsyncTask<Void, Integer, Void> {
    /**
     * Assigned in work and read in post for the toast path.
     */
    File file;

    public AsyncGetShare(Activity activity) {
      super(activity);
    }

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
      // Shown on the main thread before the export starts; post hides it on success.
      getHomeActivity().showProgressBarHori(true);
    }


    @Override
    protected Void work(Void... voids) {

      // The file is named "sleep-", then the current time formatted by TimeHelper, then ".csv", in
      // the Share folder under Setting.GLANCE_DIR.
      File dir = new File(Setting.GLANCE_DIR + "/Share");
      file = new File(dir.getAbsolutePath() + "/sleep-" + TimeHelper.convertUnixTimeToDefaultString(Calendar.getInstance().getTimeInMillis()) + ".csv");
      //create if the file doesn't exist
      try {
        // The results of mkdirs and createNewFile are ignored; both return false when the folder
        // or file already exists.
        dir.mkdirs();
        file.createNewFile();
        // The export does not read isShowAllData; it always uses getLogConSleepDataShareFormat,
        // whatever mode the list is showing.
        SleepLogDataManager.getLogConSleepDataShareFormat(file, new CallBackHori() {
          @Override
          public void onUpdate() {
            // -1 signals one finished step; any other value sets the bar's maximum.
            publishProgress(-1);
          }

          @Override
          public void onStart(int max) {
            // Example: onStart(120) publishes 120, so the bar maximum becomes 120, and each
            // onUpdate after that advances it by one.
            publishProgress(max);
          }
        });
      } catch (IOException e) {
        e.printStackTrace();
        cancel(true);
      } catch (DBNotAvailableException e) {
        e.printStackTrace();
        cancel(true);
      }
      return null;
    }

    @Override
    protected void onCancelled(Void aVoid) {
      super.onCancelled(aVoid);
      exportFailed();
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
      super.onProgressUpdate(values);
      // A lost host activity cancels the export, which then ends in exportFailed.
      if (getHomeActivity() == null) {
        cancel(true);
        return;
      }
      if (values[0] != -1) {
        getHomeActivity().setProgressBarHoriMax(values[0]);
      } else if (values[0] == -1) {
        getHomeActivity().updateProgressBarHori();
      }

    }

    @Override
    protected void post(Void aVoid) {
      // Both are checked because the toast context and the progress bar call both use the host
      // activity.
      if (getActivity() == null || getHomeActivity() == null) {
        return;
      }
      // The toast shows the save-to text followed by the full path of the new CSV file.
      Toast.makeText(getHomeActivity(), getActivity().getString(R.string.toast_info_save_to) + file.getAbsolutePath(), Toast.LENGTH_LONG).show();
      getHomeActivity().showProgressBarHori(false);
    }
  }
}
