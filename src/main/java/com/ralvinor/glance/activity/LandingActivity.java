/*
 * Splash screen that decides whether the sleep database must be migrated before the app continues.
 * setup loads the full-screen background image. It then either runs AsyncMigrateData or starts a
 * two-second countdown, and the countdown opens the login or main screen. Migration progress comes
 * from upgradeDb through a callback and is shown on a horizontal bar. Two preference flags mark
 * when a migration starts and when it ends, so an interrupted run is restarted on the next launch.
 * Static flags let other code see whether a migration is running, and onPause/onResume cancel the
 * migration and, if needed, start it again.
 */
package com.ralvinor.glance.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.ActionBar;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvinor.glance.GlanceApp;
import com.ralvinor.glance.R;
import com.ralvinor.glance.manager.SleepLogDataManager;
import com.ralvinor.glance.manager.SportLogDataManager;
import com.ralvinor.glance.master.MasterActivity;
import com.ralvinor.glance.model.SleepData;
import com.ralvinor.glance.util.AppLog;
import com.ralvinor.glance.util.AppPref;
import com.ralvinor.glance.util.CallBack;
import com.ralvinor.glance.util.CustomAsyncTask;
import com.ralvinor.glance.util.DBNotAvailableException;

import java.util.ArrayList;

public class LandingActivity extends MasterActivity {
	public static final String EXTRA_IS_RESTART = "EXTRA_IS_RESTART";
	public static final String EXTRA_IGNORE_TASK_ROOT_CHECK = "EXTRA_IGNORE_TASK_ROOT_CHECK";
	private ProgressBar pb;
	private ImageView iv;
	private AsyncTask asyncTask;
	/**
	 * Set true when a migration starts and cleared when a cancelled migration reports progress or
	 * finishes. onResume also sets it from whether the database still needs upgrading.
	 */
	public static Boolean shouldContinue = true;
	/**
	 * True from the migration task's onPreExecute until its post.
	 */
	public static Boolean sIsMigratingDatabase = false;

	/**
	 * Fires once after 2000 ms; because the interval equals the total, onTick has nothing to do. A
	 * user id of -1 is replaced by 0 before the next screen is chosen.
	 */
	CountDownTimer countDownTimer = new CountDownTimer(2000, 2000) {
		@Override
		public void onTick(long millisUntilFinished) {
		}

		@Override
		public void onFinish() {
			if (AppPref.getCurrentUserId() == -1)
				AppPref.setCurrentUserId(0);

			if (AppPref.getShowTutorPage() || AppPref.getIsShowLogin())
				startActivity(new Intent(LandingActivity.this,
						LoginActivity.class));
			else
				startActivity(new Intent(LandingActivity.this,
						MainActivity.class));
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		boolean isRestart = getIntent().getBooleanExtra(EXTRA_IS_RESTART,
				false);
		boolean ignore_task_root_check = getIntent().getBooleanExtra(
				EXTRA_IGNORE_TASK_ROOT_CHECK, false);
		
		// When launched on top of an existing task without the restart or override extra, the
		// activity closes at once instead of showing the splash again.
		if (!isTaskRoot() && !isRestart && !ignore_task_root_check) {
			AppLog.i("Splash Activity is not task root, finish");
			finish();
			return;
		}
		GlanceApp.get().setAppOpenFromSplashActivity(true);
		setContentView(R.layout.activity_landing);

		restoreActionBar();

		setup();
	}

	public void restoreActionBar() {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
			actionBar.hide();
		else
			AppLog.e("Action bar null in LandingActivity");
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A task still running is left alone: writing shouldContinue here would stop its upgrade.
		if (asyncTask != null && !asyncTask.isCancelled())
			return;
		try {
			shouldContinue = !GlanceApp.get().getConSleepDbHelper()
					.needUpgradeDb();
			if (!shouldContinue) {
				asyncTask = new AsyncMigrateData(this).executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR);
				return;
			}
		} catch (DBNotAvailableException e) {
			e.printStackTrace();
		}
	}

	private void setup() {

		pb = (ProgressBar) findViewById(R.id.progress_bar_hori);
		iv = (ImageView) findViewById(R.id.image);

		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

		int height = displaymetrics.heightPixels;
		int width = displaymetrics.widthPixels;
		GlanceApp.get().getPicasso().load(R.drawable.landing_bright)
				.resize(width, height).centerCrop().into(iv);

		// The started flag is written when migration work begins, and the ended flag only when a
		// run finishes without being cancelled. So started-but-not-ended means the last run was
		// interrupted, and the session index is reset before running it again.
		if (AppPref.getMigrateStarted() && !AppPref.getMigrateEnded()) {
			// Resume an unfinished migration.
			try {
				GlanceApp.get().getConSleepDbHelper().resetSessionIndex();
				asyncTask = new AsyncMigrateData(this).executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR);
			} catch (DBNotAvailableException e) {
				e.printStackTrace();
			}
		} else {
			try {
				// Otherwise it either migrates or goes straight to the two-second countdown. A
				// database error leaves neither one running.
				if (GlanceApp.get().getConSleepDbHelper().needUpgradeDb())
					asyncTask = new AsyncMigrateData(this)
							.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				else
					countDownTimer.start();
			} catch (DBNotAvailableException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Cancelling here lets onResume see a cancelled task and decide again whether to restart
		// the migration.
		if (asyncTask != null)
			asyncTask.cancel(true);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ImageView iv = (ImageView) findViewById(R.id.image);
		if (iv != null)
			iv.setImageBitmap(null);

		// Cancelling the timer keeps it from opening the next screen after this one is gone.
		if (countDownTimer != null)
			countDownTimer.cancel();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();

		if (countDownTimer != null)
			countDownTimer.cancel();

		finish();
	}

	/**
	 * Shows or hides the progress frame, keeps the screen on only while the frame is shown, and
	 * resets the progress to 0.
	 */
	public void showProgressBarHori(boolean show) {
		if (findViewById(R.id.progress_bar_hori_frame) != null)
			findViewById(R.id.progress_bar_hori_frame).setVisibility(
					show ? View.VISIBLE : View.GONE);
		findViewById(R.id.progress_bar_hori_frame).setKeepScreenOn(show);
		if (findViewById(R.id.progress_bar_hori) != null)
			((ProgressBar) findViewById(R.id.progress_bar_hori)).setProgress(0);
	}

	public void showProgressBarHoriMsg(boolean show) {
		if (findViewById(R.id.progress_bar_hori_msg) != null)
			((TextView) findViewById(R.id.progress_bar_hori_msg))
					.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	public void setProgressBarHoriMax(int max) {
		if (findViewById(R.id.progress_bar_hori) != null)
			((ProgressBar) findViewById(R.id.progress_bar_hori)).setMax(max);
	}

	public void updateProgressBarHori() {
		if (findViewById(R.id.progress_bar_hori) != null)
			((ProgressBar) findViewById(R.id.progress_bar_hori))
					.incrementProgressBy(1);
	}

	private class AsyncMigrateData extends CustomAsyncTask<Void, Integer, Void> {
		public AsyncMigrateData(Activity activity) {
			super(activity);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			Toast.makeText(getApplicationContext(),
					getString(R.string.toast_info_migrating_data),
					Toast.LENGTH_SHORT).show();
			showProgressBarHori(true);
			showProgressBarHoriMsg(true);
			sIsMigratingDatabase = true;
			// Stop the sleep log auto sync timer during migration.
			if (SleepLogDataManager.sAutoSyncTimer != null) {
				SleepLogDataManager.sAutoSyncTimer.cancel();
				SleepLogDataManager.sAutoSyncTimer = null;
			}
		}

		@Override
		protected Void work(Void... params) {
			shouldContinue = true;
			AppPref.setMigrateStarted(true);

			try {
				CallBack cb = new CallBack() {
					@Override
					public void onSuccess(Object data) {
						// Progress values from upgradeDb are passed to onProgressUpdate. If the
						// task has been cancelled, shouldContinue is cleared instead.
						if (isCancelled())
							shouldContinue = false;
						else {
							int progress = (Integer) data;
							publishProgress(progress);
						}
					}
				};
				GlanceApp.get().getConSleepDbHelper().upgradeDb(cb);
			} catch (DBNotAvailableException e) {
				e.printStackTrace();
			}

			// The ended flag is set only for a run that was not cancelled, so setup resumes an
			// interrupted migration next time.
			if (isCancelled())
				shouldContinue = false;
			else
				AppPref.setMigrateEnded(true);

			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			// A value of -1 means one more step, and any other value sets the total. For example,
			// 40 followed by forty -1 values takes the bar from 0 of 40 to 40 of 40.
			if (values[0] != -1)
				setProgressBarHoriMax(values[0]);
			else
				updateProgressBarHori();
		}

		@Override
		protected void post(Void result) {
			showProgressBarHori(false);
			showProgressBarHoriMsg(false);
			countDownTimer.start();
			sIsMigratingDatabase = false;
			// Rebuild the auto sync timer.
			SportLogDataManager.rebuildAutoSyncTimer();
		}
	}

	/**
	 * onSuccess ignores its argument.
	 */
	private class CustomCallBack implements CallBack {

		@Override
		public void onSuccess(Object obj) {
			;
		}
	}

	private class CheckNeedMigrate extends CustomAsyncTask<Void, Void, Boolean> {
		public CheckNeedMigrate(Activity activity) {
			super(activity);
		}

		@Override
		protected Boolean work(Void... params) {
			boolean needMigration = false;
			try {
				ArrayList<SleepData> conSleepDatas = GlanceApp.get()
						.getConSleepDbHelper().getSleepData();
				ArrayList<SleepData> sleepDatas = GlanceApp.get()
						.getSleepDbHelper().getSleepData();
				if (conSleepDatas.size() == 0 && sleepDatas.size() != 0) {
					needMigration = true;
					conSleepDatas.clear();
					sleepDatas.clear();
				}else{
					if (conSleepDatas != null)
						conSleepDatas.clear();
					if (sleepDatas != null)
						sleepDatas.clear();
				}
			} catch (DBNotAvailableException e) {
				e.printStackTrace();
			} 
			return needMigration;
		}

		@Override
		protected void post(Boolean needMigration) {
			if (needMigration) {
				asyncTask = new AsyncMigrateData(LandingActivity.this)
						.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else
				countDownTimer.start();
		}
	}

}
