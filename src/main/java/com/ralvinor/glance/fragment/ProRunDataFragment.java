/*
 * Lists the pro-run records stored for the last-used device address, and exports them to a CSV
 * file when the share button is pressed. setup, called from onActivityCreated, wires the share
 * button and starts GetLogDataAsync. Its work queries ProRunLogDataManager. Its post builds the
 * adapter on the first result and afterwards reuses it, rebinding it whenever the activity now
 * holds a different list view. AsyncGetShare writes the export file on a pool thread, feeding the
 * host activity's horizontal progress bar through a CallBackHori. It then reports the saved path,
 * or calls exportFailed when cancelled. The adapter field carries state across loads until
 * onDestroy frees it.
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
import com.ralvinor.glance.adapter.RawProRunDataListAdaptor;
import com.ralvinor.glance.manager.ProRunLogDataManager;
import com.ralvinor.glance.master.MasterFragment;
import com.ralvinor.glance.model.ProRunData;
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
 * simply show prorun statistics with new data
 */
public class ProRunDataFragment extends MasterFragment {

  /**
   * The list view the adapter was last set on; post compares it with the activity's current list
   * to detect a recreated view.
   */
  private ListView mHistoryList;
  /**
   * Built by the first load's post and reused by every later load until onDestroy frees it and
   * sets it to null.
   */
  private RawProRunDataListAdaptor mHistoryListAdapter;
  private TextView mShareButton;


  //---------------------------- Initialization -----------------------------//
  public static ProRunDataFragment newInstance() {
    return new ProRunDataFragment();
  }

  //=============================< Initialization >=============================
  //---------------------------- Lifecycle -----------------------------//
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Only inflates; setup and post find views through the activity once this layout is attached.
    View rootView = inflater.inflate(R.layout.fragment_raw_prorun_data, container, false);
    return rootView;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // Runs on every activity creation, so the share listener is attached again and a fresh load
    // starts each time.
    setup();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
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
    mShareButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        AsyncGetShare task = new AsyncGetShare(getActivity());
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
      }
    });
    // An adapter left from an earlier view is kept here; post moves it to the new list view
    // instead of rebuilding it.
    GetLogDataAsync task = new GetLogDataAsync(getActivity());
    // The empty-string parameter is ignored by work.
    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{""});

  }

  //=============================< Private Methods >=============================
  //---------------------------- Click Handler -----------------------------//
  private View.OnClickListener onClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      GetLogDataAsync task = new GetLogDataAsync(getActivity());
      task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{""});
    }
  };

  //=============================< Click Handler >=============================
  //--------------------------------- Get History Data Asyncn task ------------------------------//

  private class GetLogDataAsync extends CustomAsyncTask<String, Void, ArrayList<ProRunData>> {

    public GetLogDataAsync(Activity activity) {
      super(activity);
    }

    @Override
    protected ArrayList<ProRunData> work(String... params) {
      // Stays null if the database call throws.
      ArrayList<ProRunData> proRunList = null;
      try {
        proRunList = ProRunLogDataManager.getProRunList(AppPref.getLastMac());
      } catch (DBNotAvailableException e) {
        e.printStackTrace();
        // cancel(true) makes AsyncTask report through onCancelled rather than onPostExecute.
        cancel(true);
      }
      return proRunList;
    }

    @Override
    protected void post(ArrayList<ProRunData> proRunDatas) {
      // The fragment may have lost its activity while the query ran; the result is then dropped.
      if (getActivity() == null) {
        AppLog.e("ERROR getActivity is null in GetLogDataAsync");
        return;
      }
      if (mHistoryListAdapter != null) {
        // changeList updates the rows before the binding check, so the new data is in place
        // whichever list view ends up showing it.
        mHistoryListAdapter.changeList(proRunDatas);
        ListView currentList = (ListView) getActivity().findViewById(R.id.list_history);
        // Example: after the view is recreated, mHistoryList still points at the old ListView
        // while findViewById returns the new one. The references differ, so the reused adapter is
        // set on the new list.
        if (currentList != mHistoryList) {
          mHistoryList = currentList;
          mHistoryList.setAdapter(mHistoryListAdapter);
        }
      } else {
        AppLog.d("ProRun list in prorun data fragment size:" + proRunDatas.size());
        mHistoryList = (ListView) getActivity().findViewById(R.id.list_history);
        // The false flag is passed to the adaptor's constructor unchanged.
        mHistoryListAdapter = new RawProRunDataListAdaptor(getActivity(), proRunDatas, false);
        mHistoryList.setAdapter(mHistoryListAdapter);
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
      // Shown on the main thread before work runs; post hides it after a successful export.
      getHomeActivity().showProgressBarHori(true);
    }

    @Override
    protected Void work(Void... voids) {

      File dir = new File(Setting.GLANCE_DIR + "/Share");
      // The file name is "prorun-", then the current time formatted by TimeHelper, then ".csv",
      // inside the Share folder under Setting.GLANCE_DIR.
      file = new File(dir.getAbsolutePath() + "/prorun-" + TimeHelper.convertUnixTimeToDefaultString(Calendar.getInstance().getTimeInMillis()) + ".csv");
      //create if the file doesn't exist
      try {
        // The results of mkdirs and createNewFile are ignored; both return false when the target
        // already exists, and the export goes on.
        dir.mkdirs();
        file.createNewFile();
        // The manager writes into the given file and reports progress only through the callback.
        ProRunLogDataManager.getLogProRunDataShareFormat(file, new CallBackHori() {
          @Override
          public void onUpdate() {
            // -1 means one step finished; any other value is taken as the bar's maximum.
            publishProgress(-1);
          }
          @Override
          public void onStart(int max) {
            // Example: onStart(80) publishes 80 and sets the bar maximum to 80; each later
            // onUpdate advances the bar by one.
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
    protected void onProgressUpdate(Integer... values) {
      super.onProgressUpdate(values);
      // Without a host activity there is no bar to update, so the export is cancelled.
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
    protected void onCancelled() {
      super.onCancelled();
      // Runs after an IOException, a DBNotAvailableException or a lost activity, since each of
      // these calls cancel(true).
      exportFailed();
    }

    @Override
    protected void post(Void aVoid) {
      if (getActivity() == null) {
        AppLog.e("ERROR getActivity is null in AsyncGetShare");
        return;
      }
      // Appends the absolute path of the new CSV file to the save-to text.
      Toast.makeText(getHomeActivity(), getActivity().getString(R.string.toast_info_save_to) + file.getAbsolutePath(), Toast
          .LENGTH_LONG).show();
      getHomeActivity().showProgressBarHori(false);
    }
  }
}
