/*
 * Login screen that first clears any previous session: it removes stored registration info,
 * disconnects the BLE device if connected, resets the current user and forgets the paired device.
 * Its four buttons lead to registration, a store page in the browser, a login attempt, or skipping
 * login. A login attempt is validated locally, then LoginCustomAsyncTask sends the email and an
 * encrypted password through ProfileManager.login. Its result code either restores the paired
 * device from the profile and opens the main screen, or shows a matching error message and hides
 * the progress bar.
 */
package com.ralvinor.glance.fragment.tutorMode;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Browser;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ralvinor.glance.GlanceApp;
import com.ralvinor.glance.R;
import com.ralvinor.glance.activity.MainActivity;
import com.ralvinor.glance.activity.PairGlanceActivity;
import com.ralvinor.glance.activity.RegistrationActivity;
import com.ralvinor.glance.activity.RegistrationStepTwoActivity;
import com.ralvinor.glance.manager.BleManager;
import com.ralvinor.glance.manager.PairDeviceManager;
import com.ralvinor.glance.manager.ProfileManager;
import com.ralvinor.glance.master.MasterFragment;
import com.ralvinor.glance.ui.CustomFontEditTextView;
import com.ralvinor.glance.ui.CustomFontTextView;
import com.ralvinor.glance.util.AppLog;
import com.ralvinor.glance.util.AppPref;
import com.ralvinor.glance.util.CustomAsyncTask;
import com.ralvinor.glance.util.Encryption;
import com.devspark.appmsg.AppMsg;
import com.squareup.picasso.Picasso;

public class LoginFragment extends MasterFragment {

    private ImageView bg_iv;
    private CustomFontTextView signup_btn;
    private CustomFontTextView login_btn;
    private CustomFontTextView store_btn;
    private CustomFontTextView skip_btn;
    private CustomFontEditTextView email_et;
    private CustomFontEditTextView password_et;
    /**
     * Shown when a login attempt starts and hidden again on every failure branch.
     */
    private View progressBar;

    public static LoginFragment newInstance() {
        return new LoginFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_login_page, container, false);
        bg_iv = (ImageView) v.findViewById(R.id.bg_iv);
        signup_btn = (CustomFontTextView) v.findViewById(R.id.signup_btn);
        login_btn = (CustomFontTextView) v.findViewById(R.id.login_btn);
        store_btn = (CustomFontTextView) v.findViewById(R.id.store_btn);
        skip_btn = (CustomFontTextView) v.findViewById(R.id.skip_btn);
        email_et = (CustomFontEditTextView) v.findViewById(R.id.email);
        password_et = (CustomFontEditTextView) v.findViewById(R.id.password);
        progressBar = v.findViewById(R.id.progress_bar);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        init();
    }


    private void init() {
        // Background image is loaded fitted and centre-cropped, with a small dark placeholder
        // shown until it is ready.
        GlanceApp.get().getPicasso();
        Picasso.with(getActivity())
                .load(R.drawable.login_bg)
                .fit()
                .centerCrop()
                .placeholder(R.drawable.bg_dark_small)
                .into(bg_iv);

        // Runs each time the screen is set up, so arriving here always starts from a logged-out
        // state with no paired device.
        ProfileManager.removeRegistrationInfo();
        if (BleManager.getConnected()) {
            BleManager.disconnect();
        }
        // On opening, the user id is reset to -1; skipping login sets it to 0 instead.
        AppPref.setCurrentUser("", -1, "", "");
        PairDeviceManager.removePairedDevice();
        signup_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToRegActivity();
            }
        });
        login_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loginProcess();
            }
        });
        store_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoStoreProcess();
            }
        });
        skip_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Skip marks all profile data dirty and flags registration step two as waiting for
                // pairing before the next screen opens.
                AppPref.setAllUserProfileDirty(true);
                AppPref.setRegistrationStepTwoActivityWaitForPairing(true);
                AppPref.setCurrentUser("", 0, "", "");
                // AppPref.getIsShowLogin decides the skip destination: the pairing screen when
                // true, otherwise straight to the main screen.
                if (AppPref.getIsShowLogin()) {
                    pairGlance();
                }
                else {
                    skipAllAndGoMainActivity();
                }
            }
        });
    }

    private void loginProcess() {
        String email = email_et.getText().toString();
        String pw = password_et.getText().toString();
        // Invalid input stops here with a short message, and no network call is made.
        if (!checkInput(email, pw)) {
            AppMsg.makeText(getActivity(),
                    getActivity().getResources().getString(R.string.tutormode_error_check_input),
                    new AppMsg.Style(AppMsg.LENGTH_SHORT, R.color.theme_gray)).show();
            return;
        }
        LoginCustomAsyncTask asyncTask = new LoginCustomAsyncTask(getActivity());
        // The serial executor runs repeated login taps one after another rather than in parallel.
        asyncTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, email);
    }

    private void gotoStoreProcess() {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.shop.example/store"));
        // Passing the package name as the application id lets the browser reuse its window for
        // links opened by this app.
        browserIntent.putExtra(Browser.EXTRA_APPLICATION_ID, getContext().getPackageName());
        startActivity(browserIntent);
    }

    private void pairGlance() {
        // Navigation helpers start the target screen with clear-top and clear-task flags and
        // finish the hosting activity, so back does not return to login.
        Intent intent = new Intent(getActivity(), PairGlanceActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        getActivity().finish();
    }

    private void goToReg2Activity() {
        Intent intent = new Intent(getActivity(), RegistrationStepTwoActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        getActivity().finish();
    }

    private void skipAllAndGoMainActivity() {
        Intent intent = new Intent(getActivity(), MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        getActivity().finish();
    }

    private void goToRegActivity() {
        Intent intent = new Intent(getActivity(), RegistrationActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        getActivity().finish();
    }

    /**
     * Both checks always run, so the email and password fields can show errors at the same time.
     */
    private boolean checkInput(String email, String pw) {
        boolean isEmailVaild = Patterns.EMAIL_ADDRESS.matcher(email).matches();
        if (!isEmailVaild) {
            email_et.setError(getActivity().getResources().getString(R.string.tutormode_error_check_email));
        }
        AppLog.d("Email " + isEmailVaild);
        // The password only has to be non-empty; its length and content are not checked further.
        boolean isPasswordVaild = (pw.length() > 0);
        if (!isPasswordVaild) {
            password_et.setError(getActivity().getResources().getString(R.string.tutormode_error_check_pwd));
        }
        return isEmailVaild && isPasswordVaild;
    }

    private class LoginCustomAsyncTask extends CustomAsyncTask<String, Void, Integer> {

        public LoginCustomAsyncTask(Activity con) {
            super(con);
        }

        @Override
        protected void onPreExecute() {
            // Progress bar appears before the superclass's own pre-execute step.
            progressBar.setVisibility(View.VISIBLE);
            super.onPreExecute();
        }

        @Override
        protected Integer work(String... params) {
            // Only the email arrives as a parameter; the password is read from its field when this
            // runs and encrypted with Encryption.doEncryption before login.
            return ProfileManager.login(params[0], Encryption.doEncryption(password_et.getText().toString()));
        }

        @Override
        protected void post(Integer result) {
            // Any non-negative code counts as success; negative codes select an error message
            // below.
            if (result >= 0) {
                // The paired device is cleared first, then re-added only if the profile holds a
                // non-empty MAC, which is also saved as the last MAC and marks the user as an old
                // user.
                PairDeviceManager.removePairedDevice();
                if (ProfileManager.getMacFromProfile() != null && ProfileManager.getMacFromProfile().length() > 0) {
                    AppPref.setLastMac(ProfileManager.getMacFromProfile());
                    PairDeviceManager.addPairedDevice(ProfileManager.getMacFromProfile());
                    AppPref.setIsOldUser(true);
                }
                // The progress bar is not hidden on success because the activity finishes here.
                skipAllAndGoMainActivity();
            }
            //login connect internet fail
            else if (result == -2) {
                AppMsg.makeText(getActivity(),
                        getActivity().getResources().getString(R.string.tutormode_error_connect_network_fail),
                        new AppMsg.Style(AppMsg.LENGTH_SHORT, R.color.theme_gray)).show();
                progressBar.setVisibility(View.GONE);
            }
            //login fail
            else if (result == -3) {
                AppMsg.makeText(getActivity(),
                        getActivity().getResources().getString(R.string.tutormode_error_login_fail),
                        new AppMsg.Style(AppMsg.LENGTH_SHORT, R.color.theme_gray)).show();
                progressBar.setVisibility(View.GONE);
            }
            //connect server fail
            else if (result == -4) {
                AppMsg.makeText(getActivity(),
                        getActivity().getResources().getString(R.string.tutormode_error_connect_to_server_fail),
                        new AppMsg.Style(AppMsg.LENGTH_SHORT, R.color.theme_gray)).show();
                progressBar.setVisibility(View.GONE);
            }
            //user not exist
            else if (result == -5) {
                AppMsg.makeText(getActivity(),
                        getActivity().getResources().getString(R.string.tutormode_error_user_not_exist),
                        new AppMsg.Style(AppMsg.LENGTH_SHORT, R.color.theme_gray)).show();
                progressBar.setVisibility(View.GONE);
            }
            //login fail
            else {
                AppMsg.makeText(getActivity(),
                        getActivity().getResources().getString(R.string.tutormode_error_login_fail),
                        new AppMsg.Style(AppMsg.LENGTH_SHORT, R.color.theme_gray)).show();
                progressBar.setVisibility(View.GONE);
            }
        }
    }
}
