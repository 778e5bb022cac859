/*
 * Lists the stored sport log for the last-used device and, on request, exports the whole log to a
 * timestamped CSV file. setup, called from onActivityCreated, wires the share button and starts
 * GetLogDataAsync, whose post builds the list adapter; onDestroy later frees that adapter.
 * AsyncShare creates the Share directory and file, lets SportLogDataManager write into it, and
 * forwards its CallBackHori events to the host activity's horizontal progress bar through
 * publishProgress. Either task cancels itself on a database or I/O failure, and AsyncShare then
 * reports the failed export.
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
import com.ralvinor.glance.adapter.RawDataListAdaptor;
import com.ralvinor.glance.manager.SportLogDataManager;
import com.ralvinor.glance.master.MasterFragment;
import com.ralvinor.glance.model.SportDataAllType;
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

public class SportDataFragment extends MasterFragment {

	private ListView mHistoryList;
	private RawDataListAdaptor mHistoryListAdapter;
	private TextView mShareButton;

	public static SportDataFragment newInstance() {
		SportDataFragment fragment = new SportDataFragment();
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_raw_data, container,
				false);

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
		// The adapter exists only after GetLogDataAsync has delivered a result, so the field can
		// still be null here.
		if (mHistoryListAdapter != null) {
			mHistoryListAdapter.free();
			mHistoryListAdapter = null;
		}
	}

	/**
	 * Runs from onActivityCreated so the layout inflated in onCreateView can already be found
	 * through the activity's findViewById.
	 */
	private void setup() {
		getHomeActivity().resetToLightTheme();
		mShareButton = (TextView) getActivity().findViewById(R.id.share_button);
		mShareButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				new AsyncShare(getActivity()).executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR);

			}
		});

		// The empty string is passed as params, but work never reads it.
		new GetLogDataAsync(getActivity()).executeOnExecutor(
				AsyncTask.THREAD_POOL_EXECUTOR, "");

	}

	private class GetLogDataAsync extends
			CustomAsyncTask<String, Void, ArrayList<SportDataAllType>> {

		public GetLogDataAsync(Activity activity) {
			super(activity);
		}

		@Override
		protected ArrayList<SportDataAllType> work(String... params) {
			ArrayList<SportDataAllType> temp = null;
			try {
				// On DBNotAvailableException temp stays null and cancel(true) is requested, and
				// that null is still what work returns.
				temp = SportLogDataManager
						.getSportDataAllTypeList(AppPref.getLastMac());
			} catch (DBNotAvailableException e) {
				e.printStackTrace();
				this.cancel(true);
			}
			return temp;
		}

		@Override
		protected void post(ArrayList<SportDataAllType> result) {
			// The fragment may be detached by the time loading ends; without this check
			// findViewById would be called on a null activity.
			if (getActivity() == null) {
				return;
			}
			mHistoryList = (ListView) getActivity().findViewById(
					R.id.list_history);
			mHistoryListAdapter = new RawDataListAdaptor(getActivity(), result);
			mHistoryList.setAdapter(mHistoryListAdapter);
		}

	}

	private class AsyncShare extends CustomAsyncTask<Void, Integer, Void> {
		File file;

		public AsyncShare(Activity activity) {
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
			// The file goes to GLANCE_DIR/Share/sport-<time>.csv, where <time> is the current time
			// formatted by TimeHelper's default pattern.
			file = new File(To.getAbsolutePath()
					+ "/sport-"
					+ TimeHelper.convertUnixTimeToDefaultString(Calendar
							.getInstance().getTimeInMillis()) + ".csv");
			try {
				// mkdirs creates any missing parent folders. If createNewFile throws, the
				// IOException branch cancels the task, and onCancelled then reports the failure.
				To.mkdirs();
				file.createNewFile();
				SportLogDataManager.getLogDataShareFormat(file,
						new CallBackHori() {

							@Override
							public void onUpdate() {
								// A value of -1 marks one finished step, and any other value is
								// the total length, so onProgressUpdate tells the two apart by
								// that value.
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
			// If the host activity is gone, there is no progress bar to drive, so the export is
			// cancelled.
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
			// Reached after cancel from a database failure, an I/O failure or a lost activity.
			exportFailed();
		}

		@Override
		protected void post(Void result) {
			if (getActivity() == null) {
				return;
			}
			Toast.makeText(
					getHomeActivity(),
					getActivity().getString(R.string.toast_info_save_to)
							+ file.getAbsolutePath(), Toast.LENGTH_LONG).show();
			// The bar is hidden only while an activity is attached; the early return above leaves
			// it as it is.
			getHomeActivity().showProgressBarHori(false);
		}

	}

}
