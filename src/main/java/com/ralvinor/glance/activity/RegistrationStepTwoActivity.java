/*
 * Second registration screen: it shows the in-progress registration profile held by ProfileManager
 * (name, birthday, gender, height, weight), lets the user edit each field through dialogs that
 * write back into that profile, and then submits it. The unit system and 12-hour setting come from
 * the device locale's country when the views are built. Every height and weight label shows the
 * profile's stored value divided by 100. The register and skip buttons both open the disclaimer
 * dialog, whose cancel listener either runs the registration task or returns to login. The task's
 * result selects an error message, or on success an optional watch profile push and then the main
 * screen.
 */
package com.ralvinor.glance.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ralvinor.glance.GlanceApp;
import com.ralvinor.glance.R;
import com.ralvinor.glance.dialog.DOBRegisterActivityDialog;
import com.ralvinor.glance.dialog.DisclamerDialog;
import com.ralvinor.glance.dialog.HeightDialog;
import com.ralvinor.glance.dialog.HeightFtInchDialog;
import com.ralvinor.glance.dialog.WeightDialog;
import com.ralvinor.glance.manager.BleManager;
import com.ralvinor.glance.manager.CaloriesManager;
import com.ralvinor.glance.manager.ProfileManager;
import com.ralvinor.glance.manager.SportLogDataManager;
import com.ralvinor.glance.master.MasterActivity;
import com.ralvinor.glance.ui.CustomFontTextView;
import com.ralvinor.glance.util.AppLog;
import com.ralvinor.glance.util.AppPref;
import com.ralvinor.glance.util.CallBack;
import com.ralvinor.glance.util.ConvertUnit;
import com.ralvinor.glance.util.CountryHelper;
import com.ralvinor.glance.util.CustomAsyncTask;
import com.devspark.appmsg.AppMsg;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class RegistrationStepTwoActivity extends MasterActivity {

    /**
     * Both hold this activity; mContext is passed to the edit dialogs and used for the unit
     * strings in initView.
     */
    private Context mContext;
    private Activity mActivity;

    private CustomFontTextView name, birthday, height, weight, reg_btn, skip_btn;
    private ImageView male_btn, female_btn;
    private int selectedCountry = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = this;
        mActivity = this;
        setContentView(R.layout.activity_registration_step_two);
        // The action bar must exist before the layout is bound to views; it is configured and then
        // hidden, so this screen shows none.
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
     * Without a call to super, a back press does nothing, so the user leaves only through the
     * disclaimer outcome reached from register or skip.
     */
    @Override
    public void onBackPressed() {
    }

    private void restoreActionBar() {
        final ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar() must not return null here, or this call throws.
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.hide();
    }

    /**
     * View initialize
     */
    private void initView() {
        name = (CustomFontTextView) findViewById(R.id.name);
        birthday = (CustomFontTextView) findViewById(R.id.birthday);
        height = (CustomFontTextView) findViewById(R.id.height);
        weight = (CustomFontTextView) findViewById(R.id.weight);
        reg_btn = (CustomFontTextView) findViewById(R.id.reg_btn);
        male_btn = (ImageView) findViewById(R.id.male_btn);
        female_btn = (ImageView) findViewById(R.id.female_btn);

        name.setText(ProfileManager.getRegProfile().getUser_name());

        // Location is the default locale's country name, rendered in the app locale. It must be
        // set before the next two lines, which look up the metric and 12-hour settings by that
        // name.
        ProfileManager.getRegProfile().setLocation(Locale.getDefault().getDisplayCountry(GlanceApp.getAppLocale()));
        ProfileManager.getRegProfile().setIsMetric(CountryHelper.isMetric(ProfileManager.getRegProfile().getLocation()));
        ProfileManager.getRegProfile().setIs12H(CountryHelper.is12Hr(ProfileManager.getRegProfile().getLocation()));
        String dob = ProfileManager.getRegProfile().getDob();
        // The stored birthday is read with the English "MMMM dd yyyy" pattern, for example "March
        // 05 1990", and shown again with Chinese month names. If parsing fails, theDate stays null
        // and the original string is shown unchanged.
        if (Locale.getDefault().getLanguage().equals("zh")) {
            SimpleDateFormat formatter = new SimpleDateFormat("MMMM dd yyyy", Locale.ENGLISH); //default used EN pattern string for parsing date
            Date theDate = null;
            try {
                theDate = formatter.parse(dob);
                System.out.println("Date parsed = " + formatter.format(theDate));
            } catch (ParseException e) {
                e.printStackTrace();
            }

            if (theDate != null) {
                SimpleDateFormat formatter2 = new SimpleDateFormat("MMMM dd yyyy", Locale.CHINESE);
                System.out.println("Date formated = " + formatter2.format(theDate));
                dob = formatter2.format(theDate);
            }
        }
        birthday.setText(dob);

        // These initial labels are replaced right away by setWeight() and setHeight(), which put a
        // space before the unit. For imperial height, setHeight() does not round the feet and inch
        // parts. Example: a stored height of 17550 is 175.5 cm, which rounds to 176.
        if (ProfileManager.getRegProfile().isMetric()) {
            // metric init
            weight.setText(((int) Math.round(ProfileManager.getRegProfile().getWeight() / 100.0)) + mContext.getString(R.string.unit_kg));
            height.setText(((int) Math.round(ProfileManager.getRegProfile().getHeight() / 100.0)) + mContext.getString(R.string.unit_cm));
        } else {
            // imperial init
            weight.setText(((int) Math.round(ConvertUnit.convertKGtoLBS(ProfileManager.getRegProfile().getWeight() / 100.0))) + mContext.getString(R.string.unit_lbs));
            height.setText(Math.round(ConvertUnit.convertCMSplitFeet(ProfileManager.getRegProfile().getHeight() / 100.0)) + " "
                    + mContext.getString(R.string.unit_ft) + " " + Math.round(ConvertUnit.convertCMSplitInch(ProfileManager.getRegProfile().getHeight() / 100.0)) + " " + mContext.getString(R.string.unit_in));
        }
        setWeight();
        setHeight();
        reg_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nextPressed();
            }
        });


        // Each gender image is highlighted only when the stored gender is exactly "M" or "F". A
        // click selects one image, clears the other and writes the letter back.
        male_btn.setSelected(ProfileManager.getRegProfile().getGender().equals("M"));
        male_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                male_btn.setSelected(true);
                female_btn.setSelected(false);
                // setGender returns the profile, so the updated object is stored again through
                // setRegProfile.
                ProfileManager.setRegProfile(ProfileManager.getRegProfile().setGender("M"));
            }
        });

        female_btn.setSelected(ProfileManager.getRegProfile().getGender().equals("F"));
        female_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                male_btn.setSelected(false);
                female_btn.setSelected(true);
                ProfileManager.setRegProfile(ProfileManager.getRegProfile().setGender("F"));
            }
        });

        // Skip runs the same nextPressed() as register, so skipping still passes through the
        // disclaimer and registration.
        skip_btn = (CustomFontTextView) findViewById(R.id.skip_btn);
        skip_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nextPressed();
            }
        });

        birthday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new DOBRegisterActivityDialog(RegistrationStepTwoActivity.this.mContext, birthday);
            }
        });
        name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showUserNameInputDialog();
            }
        });

        weight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog starts from the raw stored weight. Its callback delivers a Double,
                // which is truncated to int before it is saved.
                Dialog mWeightDialog = new WeightDialog(mContext, R.style.DialogSlideAnim, new CallBack() {
                    @Override
                    public void onSuccess(Object callbackValue) {
                        double value = (Double) callbackValue;
                        ProfileManager.setRegProfileWeight((int) value);
                    }
                }, ProfileManager.getRegProfile().getWeight());
                // The weight label is redrawn here on cancel, not in onSuccess. Cancel also turns
                // off the request-weight-from-device preference.
                mWeightDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        AppPref.setRequestWeightFromDevice(false);
                        setWeight();
                    }
                });
                // Showing a dialog on a finishing activity can fail because its window is going
                // away, so each show is guarded.
                if (!isFinishing())
                    mWeightDialog.show();
            }
        });
        height.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Metric profiles get the centimetre dialog and others get the feet/inch dialog.
                // Both receive the raw stored height and store the callback value as int.
                if (ProfileManager.getRegProfile().isMetric()) {
                    Dialog mHeightDialog = new HeightDialog(mContext, R.style.DialogSlideAnim, new CallBack() {
                        @Override
                        public void onSuccess(Object callbackValue) {
                            double value = (Double) callbackValue;
                            ProfileManager.setRegProfile(ProfileManager.getRegProfile().setHeight((int) value));
                        }
                    }, ProfileManager.getRegProfile().getHeight());
                    mHeightDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            AppPref.setRequestHeightFromDevice(false);
                            setHeight();
                        }
                    });
                    if (!isFinishing())
                        mHeightDialog.show();

                } else {
                    Dialog mHeightFtInchDialog = new HeightFtInchDialog(mContext, R.style.DialogSlideAnim, new CallBack() {
                        @Override
                        public void onSuccess(Object callbackValue) {
                            double value = (Double) callbackValue;
                            ProfileManager.setRegProfile(ProfileManager.getRegProfile().setHeight((int) value));
                        }
                    }, ProfileManager.getRegProfile().getHeight());
                    // Imperial cancel only refreshes the label and leaves the
                    // request-height-from-device preference as it is.
                    mHeightFtInchDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            setHeight();
                        }
                    });
                    if (!isFinishing())
                        mHeightFtInchDialog.show();
                }
            }
        });
    }

    /**
     * The dialog is prefilled with the current name, with the cursor placed at its end.
     */
    private void showUserNameInputDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        final EditText input = new EditText(this);
        input.setMaxEms(99);
        input.setLines(1);
        input.setSingleLine();
        input.setText(name.getText().toString());
        input.setSelection(name.getText().length());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        input.setLayoutParams(lp);
        alert.setView(input);
        alert.setTitle(R.string.dialog_username_enter);

        alert.setPositiveButton(R.string.dialog_common_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String n = input.getText().toString();
                // Empty input is ignored, so neither the label nor the profile name changes.
                if (n.length() > 0) {
                    name.setText(n);
                    ProfileManager.setRegProfile(ProfileManager.getRegProfile().setUser_name(n));
                }
            }
        });

        alert.setNegativeButton(R.string.dialog_common_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        if (!isFinishing()) {
            alert.show();
        }
    }

    /**
     * Submits the registration profile, keeps the progress bar visible while it runs, and routes
     * the user by the integer result.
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
            // The result is a status code: -3 and -1 are mapped to failure messages below, and any
            // other value is handled as success.
            return ProfileManager.regUser();
        }

        @Override
        protected void post(Integer aInt) {
            // -3 shows the network failure message and -1 the server failure message. Both keep
            // the user on this screen.
            if (aInt == -3)
                AppMsg.makeText(RegistrationStepTwoActivity.this, getString(R.string.tutormode_error_connect_network_fail), new AppMsg.Style(3000, R.color.theme_gray)).show();
            else if (aInt == -1) {
                AppMsg.makeText(RegistrationStepTwoActivity.this, getString(R.string.tutormode_error_connect_to_server_fail), new AppMsg.Style(3000, R.color.theme_gray)).show();
                findViewById(R.id.progress_bar).setVisibility(View.GONE);
            } else {
                // The watch profile is pushed once registration has saved it, and only when a
                // last MAC is stored and non-empty. The dirty flag is set before the push so that
                // push picks it up.
                if (AppPref.getLastMac() != null && AppPref.getLastMac().length() != 0) {
                    AppPref.setUserDataProfileDirty(AppPref.getLastMac(), true);
                    BleManager.setUserDataProfile();
                }
                goToMainActivity();
            }

            // This runs for every result, including success after goToMainActivity() has already
            // started the main screen and finished this one.
            findViewById(R.id.progress_bar).setVisibility(View.GONE);
            // A log data fetch is started with true and 0L whatever the registration outcome.
            SportLogDataManager.startGetLogData(true, 0L);
        }
    }

    /**
     * Converts the stored weight to kilograms by dividing by 100, for example 7000 to 70.0. Metric
     * shows the rounded kilograms; otherwise the kilograms go through convertKGtoLBS and are
     * rounded to whole pounds.
     */
    private void setWeight() {
        if (ProfileManager.getRegProfile().isMetric()) {
            weight.setText((int) Math.round(ProfileManager.getRegProfile().getWeight() / 100.0) + " " + getString(R.string.unit_kg));
        } else {
            double weightInKg = ProfileManager.getRegProfile().getWeight() / 100.0;
            weightInKg = ConvertUnit.convertKGtoLBS(weightInKg);
            weight.setText((int) Math.round(weightInKg) + " " + getString(R.string.unit_lbs));
        }
    }

    private void setHeight() {
        // The stored height divided by 100 is treated as centimetres for both unit branches.
        double heightInCM = ProfileManager.getRegProfile().getHeight() / 100.0;
        AppLog.d("profile height in cm" + heightInCM);
        String heightText;

        if (ProfileManager.getRegProfile().isMetric()) {
            heightText = (int) Math.round(heightInCM) + " " + getString(R.string.unit_cm);
        } else {
            // The feet and inch parts are appended exactly as ConvertUnit returns them, without
            // rounding here.
            heightText = ConvertUnit.convertCMSplitFeet(heightInCM) + " " + getString(R.string.unit_ft) + " " + ConvertUnit.convertCMSplitInch(heightInCM) + " " + getString(R.string.unit_in);
        }
        height.setText(heightText);
    }

    /**
     * Both register and skip arrive here. The next step depends only on how the disclaimer dialog
     * ends.
     */
    private void nextPressed() {


        final Dialog mDisclamerDialog = new DisclamerDialog(this, R.style.Base_Theme_AppCompat_Dialog);
        if (!isFinishing())
            mDisclamerDialog.show();
        // These are set after show(). They stop back presses and outside touches from dismissing
        // the dialog, so the flow continues only through the cancel listener below.
        mDisclamerDialog.setCancelable(false);
        mDisclamerDialog.setCanceledOnTouchOutside(false);
        mDisclamerDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // With the fixed agreement flag set, registration proceeds. Otherwise the user is
                // sent to login and this screen finishes.
                if (AppPref.getFixedIsAgreeDisclaimer()) {
                    if (ProfileManager.isInRegistrationFlow()) {
                        // The calories goal is computed from the finished profile before
                        // submission, and only while ProfileManager reports the registration flow.
                        ProfileManager.getRegProfile().setCaloriesGoal(CaloriesManager.getCalculateGoalWithProfile(ProfileManager.getRegProfile()));
                    }
                    RegUserAsyncTask asyncTask = new RegUserAsyncTask(RegistrationStepTwoActivity.this);
                    // SERIAL_EXECUTOR runs tasks one at a time in order, so repeated submissions
                    // are queued rather than run in parallel.
                    asyncTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                } else {
                    login();
                }
            }
        });
    }

    private void login() {
        // Clear-top and clear-task flags are added, the screen is started with MasterActivity's
        // fade, and finish() removes this activity.
        Intent intent = new Intent(this, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivityFadeIn(intent);
        this.finish();
    }

    private void pairGlance() {
        Intent intent = new Intent(this, PairGlanceActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivityFadeIn(intent);
        this.finish();
    }

    /**
     * Go to user dashboard (first page)
     */
    private void goToMainActivity() {
        // Uses the same flags, fade start and finish() as login(), so this registration screen is
        // gone once the main screen opens.
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivityFadeIn(intent);
        this.finish();
    }
}
