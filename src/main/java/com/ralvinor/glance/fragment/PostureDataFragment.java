/*
 * Shows the posture records stored for the last-used device address in a list, and exports them to
 * a CSV file when the share button is pressed. setup runs from onActivityCreated: it wires the
 * share button and starts GetLogDataAsync. That task's work queries PostureLogDataManager, and its
 * post either binds a new adapter to the list or hands the rows to the existing one. AsyncGetShare
 * writes the export file on a pool thread and drives the host activity's horizontal progress bar
 * through CallBackHori callbacks. The adapter field is shared by post, setup and onDestroy, and
 * each of them releases it through free before dropping it.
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
import com.ralvinor.glance.adapter.RawPostureDataListAdaptor;
import com.ralvinor.glance.manager.PostureLogDataManager;
import com.ralvinor.glance.master.MasterFragment;
import com.ralvinor.glance.model.PostureData;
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
 * simply show posture statistics with new data
 */
public class PostureDataFragment extends MasterFragment {

  /**
   * Stays null until the first load finishes and again after onDestroy or a new view's setup; post uses that null to
   * choose between binding a new adapter and refilling the existing one.
   */
  private ListView mHistoryList;
  /**
   * Non-null once a load has built it, so later loads only swap its rows; setup and onDestroy free
   * it and set it back to null.
   */
  private RawPostureDataListAdaptor mHistoryListAdapter;
  private TextView mShareButton;

  //---------------------------- Initialization -----------------------------//
  public static PostureDataFragment newInstance() {
    return new PostureDataFragment();
  }

  //=============================< Initialization >=============================
  //---------------------------- Lifecycle -----------------------------//
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Only inflates. setup and post look views up through the activity rather than through this
    // root view, so they rely on it being in the activity's hierarchy by the time they run.
    View rootView = inflater.inflate(R.layout.fragment_raw_posture_data, container, false);
    return rootView;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // setup needs the host activity and the inflated layout, so it runs here and again each time
    // the activity is recreated.
    setup();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // The null check covers a destroy that comes before any load has reached post.
    if (mHistoryListAdapter != null) {
      mHistoryListAdapter.free();
      mHistoryListAdapter = null;
    }
  }
  //=============================< Lifecycle >=============================
  //---------------------------- Private Methods -----------------------------//

  private void setup() {
    getHomeActivity().resetToLightTheme();
    // The button is found in the activity's hierarchy; if R.id.share_button is absent, the next
    // line throws a NullPointerException.
    mShareButton = (TextView) getActivity().findViewById(R.id.share_button);
    mShareButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Each click builds a new task, because an AsyncTask instance can be executed only once.
        AsyncGetShare task = new AsyncGetShare(getActivity());
        // THREAD_POOL_EXECUTOR lets the export run alongside a load instead of queuing behind it
        // on the default serial executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
      }
    });

    // A recreated view needs a new adapter bound to its own ListView.
    if (mHistoryListAdapter != null) {
      mHistoryListAdapter.free();
      mHistoryListAdapter = null;
    }
    GetLogDataAsync task = new GetLogDataAsync(getActivity());
    // The single empty-string parameter reaches work, which ignores its params.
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

  private class GetLogDataAsync extends CustomAsyncTask<String, Void, ArrayList<PostureData>> {

    public GetLogDataAsync(Activity activity) {
      super(activity);
    }

    @Override
    protected ArrayList<PostureData> work(String... params) {
      // Stays null when the database call throws.
      ArrayList<com.ralvinor.glance.model.PostureData> postureList = null;
      try {
        postureList = PostureLogDataManager.getPostureList(AppPref.getLastMac());
      } catch (DBNotAvailableException e) {
        e.printStackTrace();
        // cancel(true) marks the task cancelled, so AsyncTask reports it through onCancelled
        // instead of onPostExecute.
        cancel(true);
      }
      return postureList;
    }

    @Override
    protected void post(ArrayList<com.ralvinor.glance.model.PostureData> postureDatas) {
      // The fragment can be detached while the query runs; the result is then dropped.
      if (getActivity() == null) {
        AppLog.e("ERROR getActivity is null in GetLogDataAsync");
        return;
      }
      // A surviving adapter takes the new rows through changeList; otherwise the list view is
      // looked up and a new adapter is bound to it.
      if (mHistoryListAdapter != null) {
        mHistoryListAdapter.changeList(postureDatas);
      } else {
        AppLog.d("Posture list in posture data fragment size:" + postureDatas.size());
        mHistoryList = (ListView) getActivity().findViewById(R.id.list_history);
        mHistoryListAdapter = new RawPostureDataListAdaptor(getActivity(), postureDatas, false);
        mHistoryList.setAdapter(mHistoryListAdapter);
      }
    }
  }

  private class AsyncGetShare extends CustomAsyncTask<Void, Integer, Void> {
    /**
     * Set in work and read in post to show where the export was saved.
     */
    File file;

    public AsyncGetShare(Activity activity) {
      super(activity);
    }

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
      // Runs on the main thread before work starts; post hides the bar again once the file is
      // written.
      getHomeActivity().showProgressBarHori(true);
    }

    @Override
    protected Void work(Void... voids) {

      // The export goes into a Share folder under Setting.GLANCE_DIR, named "posture-", then the
      // current time formatted by TimeHelper, then ".csv".
      File dir = new File(Setting.GLANCE_DIR + "/Share");
      file = new File(dir.getAbsolutePath() + "/posture-" + TimeHelper.convertUnixTimeToDefaultString(Calendar.getInstance().getTimeInMillis()) + ".csv");
      //create if the file doesn't exist
      try {
        // The boolean results of mkdirs and createNewFile are ignored; both return false when the
        // folder or file already exists, and work continues either way.
        dir.mkdirs();
        file.createNewFile();
        PostureLogDataManager.getLogPostureDataShareFormat(file, new CallBackHori() {
          @Override
          public void onUpdate() {
            // -1 marks one step done; onProgressUpdate treats any other value as the bar's
            // maximum.
            publishProgress(-1);
          }

          @Override
          public void onStart(int max) {
            // Example: onStart(250) publishes 250, which sets the bar maximum to 250, and each
            // later onUpdate publishes -1 to advance the bar by one.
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
      // If the fragment lost its host activity, the export is cancelled instead of touching the
      // progress bar.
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
      // Reached after a failed write or database call, or after a lost activity in
      // onProgressUpdate; exportFailed is inherited from MasterFragment.
      super.onCancelled();
      exportFailed();
    }

    @Override
    protected void post(Void aVoid) {
      if (getActivity() == null) {
        AppLog.e("ERROR getActivity is null in AsyncGetShare");
        return;
      }
      // The toast shows the save-to text followed by the absolute path, ending in
      // Share/posture-<formatted time>.csv.
      Toast.makeText(getHomeActivity(), getActivity().getString(R.string.toast_info_save_to) + file.getAbsolutePath(), Toast
          .LENGTH_LONG).show();
      getHomeActivity().showProgressBarHori(false);
    }
  }
}
