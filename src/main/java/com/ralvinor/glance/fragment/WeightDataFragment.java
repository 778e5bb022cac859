/*
 * Lists every weight record from the weight database and, on request, exports them to a
 * timestamped CSV file. setup runs from onActivityCreated. It hooks the share button to
 * AsyncGetShare and starts GetLogDataAsync, which gets the database helper from GlanceApp and
 * hands the records to a RawWeightDataListAdaptor. AsyncGetShare prepares the Share folder and
 * file and lets WeightManager fill it. It relays WeightManager's CallBackHori start and step
 * events to the host activity's horizontal progress bar. A database or I/O failure cancels either
 * task, and the export path then calls exportFailed.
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

import com.ralvinor.glance.GlanceApp;
import com.ralvinor.glance.R;
import com.ralvinor.glance.adapter.RawWeightDataListAdaptor;
import com.ralvinor.glance.data.WeightDataSQLiteHelper;
import com.ralvinor.glance.manager.WeightManager;
import com.ralvinor.glance.master.MasterFragment;
import com.ralvinor.glance.model.WeightData;
import com.ralvinor.glance.util.AppLog;
import com.ralvinor.glance.util.CallBackHori;
import com.ralvinor.glance.util.CustomAsyncTask;
import com.ralvinor.glance.util.DBNotAvailableException;
import com.ralvinor.glance.util.Setting;
import com.ralvinor.glance.util.TimeHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;

public class WeightDataFragment extends MasterFragment {

	private ListView mHistoryList;
	private RawWeightDataListAdaptor mHistoryListAdapter;
	private TextView mShareButton;

	public static WeightDataFragment newInstance() {
		WeightDataFragment fragment = new WeightDataFragment();
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_raw_weight_data,
				container, false);

		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setup();
	}

	/**
	 * Called only after the activity exists, because the share button and list are looked up
	 * through getActivity().findViewById.
	 */
	private void setup() {
		getHomeActivity().resetToLightTheme();
		mShareButton = (TextView) getActivity().findViewById(R.id.share_button);
		mShareButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				new AsyncGetShare(getActivity()).executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR);

			}
		});
		// Passes an empty string as params, which work ignores.
		new GetLogDataAsync(getActivity()).executeOnExecutor(
				AsyncTask.THREAD_POOL_EXECUTOR, "");
	}

	private class GetLogDataAsync extends
			CustomAsyncTask<String, Void, ArrayList<WeightData>> {

		public GetLogDataAsync(Activity activity) {
			super(activity);
		}

		@Override
		protected ArrayList<WeightData> work(String... params) {
			ArrayList<WeightData> temp = null;
			WeightDataSQLiteHelper dbHelper;
			try {
				// Both the helper lookup and the query sit in one try. If DBNotAvailableException
				// is thrown, temp stays null and the task cancels itself.
				dbHelper = GlanceApp.get().getWeightDbHelper();
				temp = dbHelper.getWeightDataAll();
			} catch (DBNotAvailableException e) {
				e.printStackTrace();
				this.cancel(true);
			}

			return temp;
		}

		@Override
		protected void post(ArrayList<WeightData> result) {
			// A detached fragment only logs the error, so no adapter is created and the list stays
			// empty.
			if (getActivity() == null) {
				AppLog.e("ERROR getActivity is null in GetLogDataAsync");
			} else {
				// result must be non-null here, because size() is called on it before the adapter
				// is built.
				AppLog.d("Weight list in weight data fragment size:"
						+ result.size());
				mHistoryList = (ListView) getActivity().findViewById(
						R.id.list_history);
				mHistoryListAdapter = new RawWeightDataListAdaptor(
						getActivity(), result);
				mHistoryList.setAdapter(mHistoryListAdapter);
			}
		}

	}

	private class AsyncGetShare extends CustomAsyncTask<Void, Integer, Void> {
		File file;

		public AsyncGetShare(Activity activity) {
			super(activity);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			getHomeActivity().showProgressBarHori(true);
		}

		@Override
		protected Void work(Void... params) {
			File To = new File(Setting.GLANCE_DIR + "/Share");
			// Produces GLANCE_DIR/Share/weight-<time>.csv, where <time> is the current time
			// formatted by TimeHelper.convertUnixTimeToDefaultString.
			file = new File(To.getAbsolutePath()
					+ "/weight-"
					+ TimeHelper.convertUnixTimeToDefaultString(Calendar
							.getInstance().getTimeInMillis()) + ".csv");
			try {
				// The folder must exist before createNewFile, or that call throws IOException and
				// the export is cancelled.
				To.mkdirs();
				file.createNewFile();
				
				WeightManager.getLogWeightDataShareFormat(file, new CallBackHori() {

					@Override
					public void onUpdate() {
						// -1 is the sentinel for one finished row step. onStart sends the real
						// total instead, which onProgressUpdate uses as the bar maximum.
						publishProgress(-1);
					}

					@Override
					public void onStart(int len) {
						publishProgress(len);
					}
				});
				
			} catch (IOException e) {
				e.printStackTrace();
				this.cancel(true);
			} catch (DBNotAvailableException e) {
				e.printStackTrace();
				this.cancel(true);
			}
			return null;
		}

		// Progress bar
		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			// Progress arrives on the UI thread. With no host activity left, the task cancels
			// rather than touching a missing bar.
			if (getHomeActivity() == null) {
				cancel(true);
				return;
			}
			if (values[0] != -1) {
				getHomeActivity().setProgressBarHoriMax(values[0]);
			} else {
				getHomeActivity().updateProgressBarHori();
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			// Every cancel path in this task, whether I/O, database or a lost activity, ends in
			// exportFailed.
			exportFailed();
		}

		@Override
		protected void post(Void result) {
			if (getActivity() == null) {
				return;
			}
			// The toast shows the path of the written CSV, and the progress bar is hidden
			// afterwards, but only while the fragment is still attached.
			Toast.makeText(
					getHomeActivity(),
					getActivity().getString(R.string.toast_info_save_to)
							+ file.getAbsolutePath(), Toast.LENGTH_LONG).show();
			getHomeActivity().showProgressBarHori(false);
		}

	}

}
