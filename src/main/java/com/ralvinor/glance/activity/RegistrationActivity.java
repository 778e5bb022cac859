/*
 * Runs the registration screen. It reads an email, password and confirmation, checks them in
 * checkInput, encrypts the password and starts CheckUserExist in the background. That task's
 * result code picks the next step: a new user is uploaded by RegUserAsyncTask and then sent to
 * MainActivity, an existing user goes to PairGlanceActivity, and errors show a message. The skip
 * link clears the registration data and goes straight to regFinish. Each task shows the shared
 * progress bar in onPreExecute, and failure paths hide it again so the user stays on this screen.
 */
package com.ralvinor.glance.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.util.Patterns;
import android.view.View;

import com.ralvinor.glance.R;
import com.ralvinor.glance.manager.PairDeviceManager;
import com.ralvinor.glance.manager.ProfileManager;
import com.ralvinor.glance.master.MasterActivity;
import com.ralvinor.glance.model.ProfileData;
import com.ralvinor.glance.ui.CustomFontEditTextView;
import com.ralvinor.glance.ui.CustomFontTextView;
import com.ralvinor.glance.util.AppLog;
import com.ralvinor.glance.util.AppPref;
import com.ralvinor.glance.util.CustomAsyncTask;
import com.ralvinor.glance.util.DBNotAvailableException;
import com.ralvinor.glance.util.Encryption;
import com.devspark.appmsg.AppMsg;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegistrationActivity extends MasterActivity {

	// UI
	private CustomFontTextView reg_btn;
	private CustomFontEditTextView reg_email;
	private CustomFontEditTextView reg_pw;
	private CustomFontEditTextView reg_confirm_pw;
	private CustomFontTextView reg_skip;
	private Context mContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_registration);

		mContext = this;

		restoreActionBar();
		initView();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * No call to super, so the back key does nothing here; the user can leave only by registering
	 * or skipping.
	 */
	@Override
	public void onBackPressed() {
	}

	private void restoreActionBar() {
		ActionBar actionbar = getSupportActionBar();
		actionbar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		actionbar.setDisplayShowTitleEnabled(true);
		// The action bar is configured and then hidden at once, so the title setting matters only
		// if something shows the bar again.
		actionbar.hide(); // hide the actionBar
	}

	private void initView() {
		// find view
		reg_btn = (CustomFontTextView) findViewById(R.id.reg_btn);

		reg_email = (CustomFontEditTextView) findViewById(R.id.reg_email);
		reg_pw = (CustomFontEditTextView) findViewById(R.id.reg_pw);
		reg_confirm_pw = (CustomFontEditTextView) findViewById(R.id.reg_confirm_pw);
		reg_skip = (CustomFontTextView) findViewById(R.id.activity_registration_skip);

		// Set click listener
		reg_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// get input
				String email = reg_email.getText().toString();
				String pw = reg_pw.getText().toString();
				String repw = reg_confirm_pw.getText().toString();

				// check data is vaild or not
				if (checkInput(email, pw, repw)) {
					// Registration starts only when every check passes; each failed check has
					// already put its error on its own field.
					procReg(email, pw);
				}
			}
		});

		// skip registration
		reg_skip.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ProfileManager.removeRegistrationInfo();
				// The current user is reset to blank strings and id 0 before either path below
				// continues.
				AppPref.setCurrentUser("", 0, "", "");

				// register finished here directly
				if (!AppPref.getIsShowLogin()) {
					regFinish(false);
				} else {
					regFinish(true);
				}
			}
		});
	}

	/**
	 * 檢查輸入的 email & password 是否符合 check sum 的規則。
	 * 
	 * @param email
	 *            輸入的信箱
	 * @param pw
	 *            輸入的密碼
	 * @param repeatPw
	 *            再次輸入的密碼
	 * @return 信箱、密碼、與重複密碼都符合規則、回傳 true;否則回傳 false。
	 */
	private boolean checkInput(String email, String pw, String repeatPw) {
		// All four checks run without short-circuiting, so every bad field shows its error at
		// once. For example, a bad email and a mismatched confirmation both get marked in one tap.
		boolean bChecked = true;
		boolean bEmailChecked = true;
		boolean bPasswordChecked = true;
		boolean bPasswordLengthChecked = true;
		boolean bConfirmPasswordChecked = true;

		// check data is vaild or not
		// email
		bEmailChecked = Patterns.EMAIL_ADDRESS.matcher(email).matches();
		if (!bEmailChecked) {
			reg_email.setError(getString(R.string.tutormode_error_check_email));
		}
		AppLog.d("Email " + bEmailChecked);

		// password
		final String checksum = "^[a-zA-Z0-9]*$";
		Pattern pattern = Pattern.compile(checksum);
		Matcher matcher = pattern.matcher(pw);
		// The pattern is anchored at both ends, so find() must match the whole password: "abc1"
		// passes and "ab-c" fails. An empty password also passes because of the *, which is why
		// length is checked separately below.
		bPasswordChecked = matcher.find();
		if (!bPasswordChecked) {
			reg_pw.setError(getString(R.string.tutormode_error_check_pwd_pattern));
		}
		AppLog.d("Password " + bPasswordChecked);

		// password length
		if (pw.length() >= 1) {
			bPasswordLengthChecked = true;
		} else {
			bPasswordLengthChecked = false;
		}
		if (!bPasswordLengthChecked) {
			reg_pw.setError(getString(R.string.tutormode_error_pwd_not_match));
		}
		AppLog.d("Password length " + bPasswordLengthChecked);

		// password repeated
		bConfirmPasswordChecked = pw.equals(repeatPw);
		if (!bConfirmPasswordChecked) {
			reg_confirm_pw.setError(getString(R.string.tutormode_error_pwd_not_match));
		}
		AppLog.d("Confirm password " + bConfirmPasswordChecked);

		// Combines the four results; one false makes the whole input invalid.
		bChecked = bChecked && bEmailChecked;
		bChecked = bChecked && bPasswordChecked;
		bChecked = bChecked && bPasswordLengthChecked;
		bChecked = bChecked && bConfirmPasswordChecked;

		return bChecked;
	}

	/**
	 * 加密密碼後，檢查使用者是否已存在。
	 * 
	 * @param userEmail 輸入的信箱
	 * @param userPass 輸入的密碼
	 */
	private void procReg(String userEmail, String userPass) {
		// encryption
		String strPassword = Encryption.doEncryption(userPass);
		// An empty encryption result counts as failure. Nothing is started, no message is shown,
		// and the result is only logged.
		if (!strPassword.isEmpty()) {
			CheckUserExist asyncTask = new CheckUserExist(this);
			String[] input = { userEmail, strPassword };
			// The array order fixes the params indexes that CheckUserExist.work reads: email at 0,
			// encrypted password at 1.
			asyncTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, input);
		} else {
			AppLog.d("encryption error.");
		}
	}

	/**
	 * 決定進入 {@link PairGlanceActivity} 或 {@link MainActivity}。
	 */
	private void regFinish(boolean isUserExist) {
		try {
			if (!isUserExist) {
				// clear cache data and save current profile to paired
				// device, and then go to MainActivity
				ProfileData profile = ProfileManager.getProfile(AppPref.getCurrentUserId());
				PairDeviceManager.removePairedDevice();
				AppPref.setAllUserProfileDirty(true);
				// re-add the paired device of the profile if it has one
				if (profile.getMac() != null && profile.getMac().length() > 0)
					PairDeviceManager.addPairedDevice(profile.getMac());
				// The upload opens the main screen when it succeeds. It runs on the serial executor,
				// so tasks run one at a time in the order they were started.
				RegUserAsyncTask asyncTask = new RegUserAsyncTask(this);
				asyncTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
			} else {
				// go to PairGlanceActivity waiting for pairing

				AppPref.setRegistrationStepTwoActivityWaitForPairing(true);
				Intent launchPairGlanceActivity = new Intent(RegistrationActivity.this, PairGlanceActivity.class);
				launchPairGlanceActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK); // Clear
																					// the
																					// existing
																					// task
				launchPairGlanceActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);// Clear
																					// all
																					// existing
																					// activities
				startActivityFadeIn(launchPairGlanceActivity);
				// Finishing this activity keeps it out of the back stack once the next screen
				// opens.
				finish();
			}
		} catch (DBNotAvailableException e) {
			e.printStackTrace();
			AppMsg.makeText(RegistrationActivity.this, getString(R.string.tutormode_error_reg_fail),
					new AppMsg.Style(AppMsg.LENGTH_SHORT, R.color.theme_gray)).show();
			findViewById(R.id.progress_bar).setVisibility(View.GONE);
		}
	}

	private void goToMainActivity() {
		Intent launchMainActivity = new Intent(RegistrationActivity.this, MainActivity.class);
		launchMainActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK); // Clear
																		// the
																		// existing
																		// task
		launchMainActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);// Clear all
																	// existing
																	// activities
		startActivityFadeIn(launchMainActivity);
		finish();
	}

	/**
	 * Takes {email, encrypted password} and returns the code from ProfileManager.checkUserExist
	 * for post() to act on.
	 */
	private class CheckUserExist extends CustomAsyncTask<String, Void, Integer> {

		public CheckUserExist(Activity activity) {
			super(activity);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);
		}

		@Override
		protected Integer work(String... params) {
			return ProfileManager.checkUserExist(params[0], params[1]);
		}

		@Override
		protected void post(Integer regUserResult) {

			// Result codes: 0 is a new user, any positive value means go to pairing, -1 means the
			// email already exists, -3 is a network failure, -4 is a server failure, and any other
			// negative value, such as -2, gets the generic failure message.
			if (regUserResult >= 0) {
				if (regUserResult == 0) {
					// switch the current user to the registering user
					AppPref.setCurrentUserId(ProfileManager.getRegisteringUserId());

					regFinish(false);

				} else {
					// go to pre-pairing page
					regFinish(true);
				}
			} else if (regUserResult == -1) {
				// Exist error
				AppMsg.makeText(RegistrationActivity.this, getString(R.string.tutormode_error_email_exist),
						new AppMsg.Style(AppMsg.LENGTH_SHORT, R.color.theme_gray)).show();
				findViewById(R.id.progress_bar).setVisibility(View.GONE);
				return;
			} else if (regUserResult == -3) {
				// network failure
				AppMsg.makeText(RegistrationActivity.this, getString(R.string.tutormode_error_connect_network_fail),
						new AppMsg.Style(AppMsg.LENGTH_SHORT, R.color.theme_gray)).show();
				findViewById(R.id.progress_bar).setVisibility(View.GONE);
				return;
			} else if (regUserResult == -4) {
				// server failure
				AppMsg.makeText(RegistrationActivity.this, getString(R.string.tutormode_error_connect_to_server_fail),
						new AppMsg.Style(AppMsg.LENGTH_SHORT, R.color.theme_gray)).show();
				findViewById(R.id.progress_bar).setVisibility(View.GONE);
				return;
			} else {
				// Register fail, stay in registration page
				AppMsg.makeText(RegistrationActivity.this, getString(R.string.tutormode_error_reg_fail),
						new AppMsg.Style(AppMsg.LENGTH_SHORT, R.color.theme_gray)).show();
				findViewById(R.id.progress_bar).setVisibility(View.GONE);
				return;
			}
		}
	}

	/**
	 * Uploads the user through ProfileManager.regUser. Only a successful result opens
	 * MainActivity.
	 */
	private class RegUserAsyncTask extends CustomAsyncTask<Void, Void, Integer> {

		public RegUserAsyncTask(Activity activity) {
			super(activity);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);
		}

		@Override
		protected Integer work(Void... params) {
			
			return ProfileManager.regUser();
		}

		@Override
		protected void post(Integer result) {
			// Only -3 and -1 keep the user here. Any other value, including other negatives, opens
			// the main screen.
			if (result == -3) {
				// network failure
				AppMsg.makeText(RegistrationActivity.this, getString(R.string.tutormode_error_connect_network_fail),
						new AppMsg.Style(AppMsg.LENGTH_SHORT, R.color.theme_gray)).show();

			} else if (result == -1) {
				AppMsg.makeText(RegistrationActivity.this, getString(R.string.tutormode_error_connect_to_server_fail),
						new AppMsg.Style(AppMsg.LENGTH_SHORT, R.color.theme_gray)).show();
				findViewById(R.id.progress_bar).setVisibility(View.GONE);

			} else {
				goToMainActivity();

			}
			
			// This runs for every result, so it also hides the spinner after the -3 branch, which
			// does not hide it itself.
			findViewById(R.id.progress_bar).setVisibility(View.GONE);
		}
	}
}
