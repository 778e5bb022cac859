/*
 * Shows and edits the user's profile (name, gender, birth date, weight, height and country) and
 * mirrors the Bluetooth device's connection, sync and battery state in a header row. The header
 * views are bound in onCreateView, and the profile views are bound in initView once the activity
 * exists. setupValue fills those views from ProfileManager and WeightManager. Each click handler
 * opens a dialog whose confirm step saves the value, then either pushes it with
 * BleManager.setUserDataProfile or marks the profile dirty in AppPref when no device is connected.
 * onResume registers the fragment with GlanceApp's listener slots and onPause removes it, so
 * device callbacks arrive only while it is resumed.
 */
package com.ralvinor.glance.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Browser;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralvinor.bleframework.GlanceStatus;
import com.ralvinor.glance.GlanceApp;
import com.ralvinor.glance.R;
import com.ralvinor.glance.dialog.HeightDialog;
import com.ralvinor.glance.dialog.HeightFtInchDialog;
import com.ralvinor.glance.dialog.WeightDialog;
import com.ralvinor.glance.listener.BatteryLevelReceivedListener;
import com.ralvinor.glance.listener.GetUserDataReceivedListener;
import com.ralvinor.glance.listener.OnSyncFinishListener;
import com.ralvinor.glance.listener.UpdateConnectionStatusListener;
import com.ralvinor.glance.manager.BleManager;
import com.ralvinor.glance.manager.ProfileManager;
import com.ralvinor.glance.manager.SportLogDataManager;
import com.ralvinor.glance.manager.WeightManager;
import com.ralvinor.glance.master.MasterFragment;
import com.ralvinor.glance.ui.CustomFontTextView;
import com.ralvinor.glance.util.AppLog;
import com.ralvinor.glance.util.AppPref;
import com.ralvinor.glance.util.CallBack;
import com.ralvinor.glance.util.ConvertUnit;
import com.ralvinor.glance.util.CountryHelper;
import com.ralvinor.glance.util.CustomAsyncTask;
import com.ralvinor.glance.util.DBNotAvailableException;
import com.ralvinor.glance.util.TimeHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Takes four roles: it receives sync start/finish events, connection changes, battery updates and
 * device user-data reads, and each one refreshes the matching header or profile views.
 */
public class ProfileFragment extends MasterFragment implements OnSyncFinishListener, UpdateConnectionStatusListener, BatteryLevelReceivedListener, GetUserDataReceivedListener {

    private TextView emailText;
    private View emailLayout;
    private TextView name;
    private ImageView male;
    private ImageView female;
    private TextView birth;
    private TextView weight;
    private TextView height;
    private TextView location;
    private TextView appVersion;
    private CustomFontTextView logout, gotoStore;
    /**
     * Progress view that LogoutCustomAsyncTask shows before the logout work and hides when it
     * finishes.
     */
    private View mProgressBar;

    /**
     * Index into CountryHelper.getCountries() that is preselected when the country dialog opens.
     * It starts at 0 and afterwards keeps the last choice for the fragment's lifetime; it is not
     * read back from the saved location.
     */
    private int selectedCountry = 0; // default country

    //region =========================================   Monitor Connection State  ===================================================================
    private TextView mConnectionStatus;
    /**
     * Shown in place of mConnectionStatus while a sync runs.
     */
    private ProgressBar mSyncStatusProgressBar;
    /**
     * Toggled opposite to mBattery: whenever the battery icon is visible this spacer is gone, and
     * the other way round, so the header keeps its right-hand spacing.
     */
    private View mRightPadding;
    private ImageView mBattery;
    //endregion


    //maintain a reference to activity host
    private OnProfileListener mOnProfileListener = null;

    /**
     * Plain factory that takes no arguments and sets nothing beyond the constructor.
     */
    public static ProfileFragment newInstance() {

        return new ProfileFragment();
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.fragment_profile,
                container, false);


        //region =========================================   Monitor Connection State  ===================================================================
        mConnectionStatus = (TextView) v.findViewById(R.id.profile_tv_conn);
        // Starts with blank status text and a hidden battery icon; onResume fills in the real
        // state once the fragment is visible.
        mConnectionStatus.setText("");
        mRightPadding = v.findViewById(R.id.profile_padding);
        mRightPadding.setVisibility(View.VISIBLE);
        mBattery = (ImageView) v.findViewById(R.id.profile_battery_icon);
        mBattery.setVisibility(View.GONE);
        mSyncStatusProgressBar = (ProgressBar) v.findViewById(R.id.profile_sync_status_progress_bar);
        //endregion

        mProgressBar = v.findViewById(R.id.progress_bar);

        return v;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // If the database is unavailable the exception is only printed. initView then stops
        // partway, so setupOnClick is never reached and the profile views get no click handlers.
        try {
            initView();
        } catch (DBNotAvailableException e) {
            e.printStackTrace();
        }
    }

    /**
     * Needs getView() to be non-null, so it can only run after onCreateView. It binds the profile
     * views, shows the version and login state, then fills the values and finally wires the click
     * handlers.
     */
    private void initView() throws  DBNotAvailableException {

        getHomeActivity().resetToLightTheme();

        emailText = (TextView) getView().findViewById(R.id.profile_email_text);
        emailLayout = getView().findViewById(R.id.profile_email_layout);
        name = (TextView) getView().findViewById(R.id.fragment_profile_name);
        male = (ImageView) getView().findViewById(R.id.male);
        female = (ImageView) getView().findViewById(R.id.female);
        birth = (TextView) getView().findViewById(R.id.fragment_profile_birth);
        weight = (TextView) getView().findViewById(R.id.fragment_profile_weight);
        height = (TextView) getView().findViewById(R.id.fragment_profile_height);
        location = (TextView) getView().findViewById(R.id.fragment_profile_location);
        logout = (CustomFontTextView) getView().findViewById(R.id.logout);
        gotoStore = (CustomFontTextView) getView().findViewById(R.id.store_btn);

        // version string
        appVersion = (TextView) getView().findViewById(R.id.profile_app_version_text);
        // If the package lookup fails, the version label keeps whatever text the layout gives it.
        try {
            PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            appVersion.setText(pInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Preselects a gender icon straight away; setupValue calls setGender again afterwards with
        // the stored value.
        if (ProfileManager.getProfile().getGender()== "M") {
            male.setSelected(true);
            female.setSelected(false);
        }
        else {
            male.setSelected(false);
            female.setSelected(true);
        }

        // A positive user id counts as signed in, so the button reads logout; otherwise it reads
        // login. Both labels run the same logout task on click.
        if (AppPref.getCurrentUserId() > 0) {
            logout.setText(R.string.profile_title_logout);
        }
        else {
            logout.setText(R.string.profile_title_login);
        }

        setupValue();
        setupOnClick();
    }

    private void setupOnClick() {
        // Listeners are not attached when the host activity is gone or finishing.
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //region ==============================  Check BLE sync   ======================================
                if(!BleManager.getConnecting()){
                    LogoutCustomAsyncTask asyncTask = new LogoutCustomAsyncTask(getActivity());
                    // The serial executor makes repeated taps run one task after another rather
                    // than at the same time.
                    asyncTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                }
                //endregion
            }
        });

        gotoStore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = "https://www.shop.example/store";
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                // EXTRA_APPLICATION_ID tags the browser request with this app's package, so the
                // browser can reuse one window for repeated taps.
                browserIntent.putExtra(Browser.EXTRA_APPLICATION_ID, getContext().getPackageName());
                startActivity(browserIntent);
            }
        });

        name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showUserNameInputDialog();
            }
        });

        male.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setGender("M");
            }
        });

        female.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setGender("F");
            }
        });

        birth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDOBDialog();
            }
        });

        weight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                    // The dialog returns a double, which is compared with the stored weight. Only
                    // a different value is rounded to an int and saved; for example 7049.6 is
                    // saved as 7050.
                    Dialog weightDialog = new WeightDialog(getHomeActivity(), R.style.DialogSlideAnim, new CallBack() {
                        @Override
                        public void onSuccess(Object obj) {
                            double weightInKg = (double) obj;
                            try {

                                if (WeightManager.getWeight() != weightInKg) {
                                    try {
                                        WeightManager.setWeight((int)Math.round(weightInKg));
                                    } catch (DBNotAvailableException e) {
                                        e.printStackTrace();
                                        // Returning here means that when the save fails, nothing
                                        // is sent to the device and nothing is marked dirty.
                                        return;
                                    }
                                    // With no device connected, the profile is flagged dirty for
                                    // the last device address instead of being sent right away.
                                    if (!BleManager.getConnected()) {
                                        AppPref.setUserDataProfileDirty(AppPref.getLastMac(), true);
                                    } else {
                                        BleManager.setUserDataProfile();
                                    }
                                }

                            } catch (DBNotAvailableException e) {
                                e.printStackTrace();
                            }

                        }
                    });

                    // Cancelling clears the request-weight-from-device flag and redraws the stored
                    // weight, which drops anything the dialog showed.
                    weightDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            AppPref.setRequestWeightFromDevice(false);
                            setWeight();
                        }
                    });

                    // Checked again just before show because a dialog cannot be shown on an
                    // activity that is gone or finishing.
                    if (getActivity() == null || getActivity().isFinishing()) {
                        return;
                    }

                    weightDialog.show();
            }
        });


        height.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                    // The profile's unit setting picks the dialog: a centimeter picker for metric,
                    // a feet/inch picker for imperial. Both callbacks deliver a height in
                    // centimeters.
                    if (ProfileManager.getUnitMetricFromProfile()) {
                        // Metric Unit

                        HeightDialog heightDialog = new HeightDialog(getHomeActivity(), R.style.DialogSlideAnim, new CallBack() {
                            @Override
                            public void onSuccess(Object obj) {
                                double heightInCm = (double) obj;
                                if (ProfileManager.getHeightFromProfile() != heightInCm) {
                                    // The cast truncates rather than rounds, so 175.9 is saved as
                                    // 175.
                                    ProfileManager.setHeightGoalToProfile((int) heightInCm);
                                    if (!BleManager.getConnected()) {
                                        AppPref.setUserDataProfileDirty(AppPref.getLastMac(), true);
                                    } else {
                                        BleManager.setUserDataProfile();
                                    }

                                }
                            }
                        });

                        heightDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                AppPref.setRequestHeightFromDevice(false);
                                setHeight();
                            }
                        });

                        if (getActivity() == null || getActivity().isFinishing()) {
                            return;
                        }

                        heightDialog.show();

                    } else {
                        // Imperial Unit

                        HeightFtInchDialog mHeightFtInchDialog = new HeightFtInchDialog(getHomeActivity(), R.style.DialogSlideAnim, new CallBack() {
                            @Override
                            public void onSuccess(Object obj) {
                                double heightInCm = (double) obj;
                                if (ProfileManager.getHeightFromProfile() != heightInCm) {
                                    ProfileManager.setHeightGoalToProfile((int) heightInCm);
                                    if (!BleManager.getConnected()) {
                                        AppPref.setUserDataProfileDirty(AppPref.getLastMac(), true);
                                    } else {
                                        BleManager.setUserDataProfile();
                                    }
                                }
                            }
                        });

                        // Unlike the metric branch, cancelling here only redraws the stored height
                        // and leaves the request-height flag untouched.
                        mHeightFtInchDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                                                    @Override
                                                                    public void onCancel(DialogInterface dialog) {
                                                                        setHeight();
                                                                    }
                                                                }
                        );

                        if (getActivity() == null || getActivity().isFinishing()) {
                            return;
                        }

                        mHeightFtInchDialog.show();

                    }

            }
        });


        location.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCountryDialog();
            }
        });

    }

    /**
     * Fills every profile view from stored data. The device callbacks call it again, so it must be
     * safe to repeat. The null checks cover views that were not bound, and the DB exception
     * propagates to the caller.
     */
    private void setupValue() throws DBNotAvailableException {

        // setGender also clears the request-gender flag, and it pushes to the device only if this
        // value differs from the stored one.
        setGender(ProfileManager.getProfile().getGender());

        // EMAIL
        if (ProfileManager.getProfile().getId() != 0) {
            if (emailText != null) {
                emailText.setText(ProfileManager.getProfile().getEmail());
            }
            if (emailLayout != null) {
                emailLayout.setVisibility(View.VISIBLE);
            }
        }
        else {
            if (emailText != null) {
                emailText.setText("");
            }
            if (emailLayout != null) {
                emailLayout.setVisibility(View.GONE);
            }
        }

        // NAME
        if (name != null) {
            name.setText(ProfileManager.getProfile().getUser_name());
        }


        if (birth != null) {
            String dob = ProfileManager.getProfile().getDob();

            AppLog.d("AppLocale: " + GlanceApp.getAppLocale());

            // The birth date is stored as English text in the form "MMMM dd yyyy". On a
            // Chinese-language device it is parsed and re-rendered with Chinese month names. If
            // parsing fails, the stored text is shown as is.
            if (Locale.getDefault().getLanguage().equals("zh")) {
                SimpleDateFormat formatter = new SimpleDateFormat("MMMM dd yyyy", Locale.ENGLISH);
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

            birth.setText(dob);
        }


        setWeight();
        setHeight();

        if (location != null) {
            location.setText(ProfileManager.getProfile().getLocation());
        }

    }

    /**
     * Shows an edit box prefilled with the current name label; confirming a non-empty value saves
     * it.
     */
    private void showUserNameInputDialog()
    {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        final EditText input = new EditText(getActivity());
        input.setMaxEms(99);
        input.setLines(1);
        input.setSingleLine();
        // Prefilled with the label text, with the cursor placed at the end.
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

                // An empty entry is ignored. Otherwise the label is updated first, then the
                // profile is saved, and the drawer is rebuilt even if the save failed.
                if (n.length() > 0) {
                    name.setText(n);
                    try {
                        ProfileManager.setProfile(ProfileManager.getProfile().setUser_name(n));
                    } catch (DBNotAvailableException e) {
                        e.printStackTrace();
                        AppLog.e(e.toString());
                    }
                    getHomeActivity().reInitDrawer();
                }
            }
        });

        alert.setNegativeButton(R.string.dialog_common_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

            }
        });

        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        alert.show();
    }

    /**
     * Seeds a DatePicker from the birth label and, on confirm, saves the new date and possibly a
     * new age goal.
     */
    private void showDOBDialog() {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final DatePicker picker = new DatePicker(getActivity());

        // Below API 21 only the spinners are shown, without the calendar view.
        if (Build.VERSION.SDK_INT < 21) {
            picker.setCalendarViewShown(false); //this will show spinner with no calendar
            picker.setSpinnersShown(true); //this will show both
        }

        // The label must split on spaces into exactly three tokens: month name, day and year. For
        // example "March 05 1990" gives month 3, and the call becomes updateDate(1990, 2, 5).
        // Otherwise the picker keeps its default date.
        String dob = birth.getText().toString();
        String[] items = dob.split(" ");

        if (items.length == 3) {

            int month = TimeHelper.convertMonthFullNameToInt(items[0]);
            // A month result of 0 is passed through unchanged, which puts the picker on the first
            // month.
            if (month != 0) {
                picker.updateDate(Integer.parseInt(items[2]), month - 1, Integer.parseInt(items[1]));
            } else {
                picker.updateDate(Integer.parseInt(items[2]), month, Integer.parseInt(items[1]));
            }

        }

        builder.setTitle(R.string.dialog_dob_select_bday);
        builder.setView(picker);

        builder.setNegativeButton(R.string.dialog_common_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        builder.setPositiveButton(R.string.dialog_common_set, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The DatePicker month is 0-based and Calendar.set uses the same base, so the
                // value passes through without adjustment.
                int day = picker.getDayOfMonth();
                int month = picker.getMonth();
                int year = picker.getYear();

                Calendar calendar = Calendar.getInstance();
                calendar.set(year, month, day);

                String dob;

                AppLog.d("AppLocale: " + GlanceApp.getAppLocale());

                Date bodDate =  calendar.getTime();
                // The stored form is always English "MMMM dd yyyy", which lets setupValue and this
                // dialog parse it back. The Chinese form below is used only for the label.
                SimpleDateFormat finalFormatter = new SimpleDateFormat("MMMM dd yyyy", Locale.ENGLISH);
                dob = finalFormatter.format(bodDate);
                // The old age is read before the new birth date is saved, so the comparison below
                // can detect a change.
                int oldAge = ProfileManager.getAgeFromProfile();
                ProfileManager.setDobToProfile(dob);

                if (Locale.getDefault().getLanguage().equals("zh")) {
                    finalFormatter = new SimpleDateFormat("MMMM dd yyyy", Locale.CHINESE);
                    dob = finalFormatter.format(bodDate);
                }

                birth.setText(dob);


                //update age goal to device
                int age = TimeHelper.getAge(year, month, day);
                // Ages below 5 or 99 and above are not sent to the device, but the new birth date
                // is still saved and shown. For example, an age of 3 returns here.
                if(age < 5 || age >= 99){
                    return;
                }

                // The age goal is updated and the device profile sent only when the age actually
                // changed.
                if(oldAge != age) {
                    ProfileManager.setAgeGoalToProfile(age);
                    BleManager.setUserDataProfile();
                }

            }
        });

        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        builder.show();

    }

    /**
     * Single-choice list of countries; OK saves whichever index selectedCountry holds at that
     * moment.
     */
    private void showCountryDialog() {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        final CharSequence[] countries = CountryHelper.getCountries();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dialog_location_title);

        builder.setSingleChoiceItems(countries, selectedCountry, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only records the choice; nothing is saved until OK is pressed.
                selectedCountry = which;
            }
        });

        builder.setPositiveButton(R.string.dialog_common_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // If the user presses OK without tapping an item, the previously held index is
                // saved, which is the first country on first use.
                location.setText(countries[selectedCountry]);
                try {
                    ProfileManager.setProfile(ProfileManager.getProfile().setLocation(countries[selectedCountry].toString()));
                } catch (DBNotAvailableException e) {
                    e.printStackTrace();
                    AppLog.e(e.toString());
                }
            }
        });

        builder.setNegativeButton(R.string.dialog_common_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        builder.create().show();
    }

    /**
     * Any value other than "F" selects the male icon. getGenderFromProfile is compared with
     * gender.equals("M"), so it is treated as true for male, and the profile is saved and pushed
     * only when they differ.
     */
    private void setGender(String gender){
        try {
            // Cleared before anything else, so a local choice replaces any pending request to take
            // gender from the device.
            AppPref.setRequestGenderFromDevice(false);
            if(gender.equals("F")){
                male.setSelected(false);
                female.setSelected(true);
            }else {
                male.setSelected(true);
                female.setSelected(false);
            }
            if (ProfileManager.getGenderFromProfile() != gender.equals("M")) {
                ProfileManager.setProfile(ProfileManager.getProfile().setGender(gender));
                BleManager.setUserDataProfile();
            }
        } catch (DBNotAvailableException e) {
            e.printStackTrace();
        }
    }

    /**
     * The stored value is divided by 100 and rounded for display; for example 7050 becomes 70.5,
     * which shows as "71 kg". The imperial path first converts the raw stored value with
     * convertKGtoLBS, then divides it the same way.
     */
    private void setWeight() {
        try {
            String weightUnit;
            if (ProfileManager.getUnitMetricFromProfile()) {
                weightUnit = getActivity().getString(R.string.unit_kg);
                weight.setText(((int)Math.round((WeightManager.getWeight()/100.0)) + " " + weightUnit));
            } else{
                weightUnit = getActivity().getString(R.string.unit_lbs);
                double weightInKg = WeightManager.getWeight();
                double weightInLb = ConvertUnit.convertKGtoLBS(weightInKg);
                weight.setText(((int)Math.round((weightInLb/100.0)) + " " + weightUnit));
            }
        } catch (DBNotAvailableException e) {
            e.printStackTrace();
        }
    }

    /**
     * The profile height is divided by 100 to get centimeters; for example 17550 becomes 175.5,
     * which shows as 176 in metric mode. The imperial mode splits the same value into feet and
     * inches through ConvertUnit.
     */
    private void setHeight() {
        String heightText;

        try {
            double currentHeightCM = ProfileManager.getProfile().getHeight() / 100.0;
            AppLog.d("profile height in cm" + currentHeightCM);

            // Update UI based on UNIT
            if (ProfileManager.getUnitMetricFromProfile()) {
                // cm
                heightText = (int) Math.round(currentHeightCM) + getActivity().getString(R.string.unit_cm);
            } else {

                // feet
                heightText = ConvertUnit.convertCMSplitFeet(currentHeightCM) + " " + getActivity().getString(R.string.unit_ft) + " " +
                        ConvertUnit.convertCMSplitInch(currentHeightCM) + " " + getActivity().getString(R.string.unit_in);
            }

            height.setText(heightText);


        } catch (DBNotAvailableException e) {
            e.printStackTrace();
        }
    }


    /**
     * Inner task, so it can reach mProgressBar. onPreExecute shows the progress view, work calls
     * ProfileManager.logout, and post hides the view again.
     */
    private class LogoutCustomAsyncTask extends CustomAsyncTask<Void, Void, Void> {

        public LogoutCustomAsyncTask(Activity activity) {
            super(activity);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void work(Void... voids) {

            ProfileManager.logout();

            return null;
        }

        @Override
        protected void post(Void preRet) {
            mProgressBar.setVisibility(View.GONE);

        }
    }

    /**
     * Device profile data that arrives successfully refreshes every field; any other result is
     * ignored.
     */
    @Override
    public void onGetUserDataProfileReceived(GlanceStatus.ErrorResponse result) {

        if(result == GlanceStatus.ErrorResponse.ERROR_NONE){
            try {
                setupValue();
            } catch (DBNotAvailableException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Same refresh as the profile callback, triggered by a successful device goal read.
     */
    @Override
    public void onGetUserDataGoalReceived(GlanceStatus.ErrorResponse result) {

        if(result == GlanceStatus.ErrorResponse.ERROR_NONE){
            try {
                setupValue();
            } catch (DBNotAvailableException e) {
                e.printStackTrace();
            }
        }

    }


    public interface OnProfileListener {
        void onClickSaveProfile();
        void onClickSkipProfile();
    }



    public void setOnProfileListener(OnProfileListener listener) {
        this.mOnProfileListener = listener;
    }


    /**
     * Reacts only while connected. Low, charging and full each set their own icon, and any other
     * status hides the icon and restores the spacer.
     */
    @Override
    public void onBatteryLevelUpdated(int level, GlanceStatus.BatteryStatus status) {

        if (BleManager.getConnected()) {

            if (status == GlanceStatus.BatteryStatus.LOW_BATTERY_LEVEL) {
                mBattery.setImageResource(R.drawable.icon_battery_vlow);
                mBattery.setVisibility(View.VISIBLE);
                mRightPadding.setVisibility(View.GONE);

            } else if (status == GlanceStatus.BatteryStatus.CHARGING_NOT_FULL) {
                mBattery.setImageResource(R.drawable.icon_battery_vcharging_t);
                mBattery.setVisibility(View.VISIBLE);
                mRightPadding.setVisibility(View.GONE);

            } else if (status == GlanceStatus.BatteryStatus.CHARGING_FULL) {
                mBattery.setImageResource(R.drawable.icon_battery_vfull_t);
                mBattery.setVisibility(View.VISIBLE);
                mRightPadding.setVisibility(View.GONE);

            } else {
                mBattery.setVisibility(View.GONE);
                mRightPadding.setVisibility(View.VISIBLE);
            }
        }

    }

    /**
     * When a sync ends, the progress bar is swapped back for the status text.
     */
    @Override
    public void onSyncFinished(boolean success) {
        if (mConnectionStatus != null) {
            mConnectionStatus.setVisibility(View.VISIBLE);
        }
        if (mSyncStatusProgressBar != null) {
            mSyncStatusProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * INVISIBLE rather than GONE keeps the status text's space, so the header does not shift while
     * the progress bar shows.
     */
    @Override
    public void onSyncStarted() {
        if (mConnectionStatus != null) {
            mConnectionStatus.setVisibility(View.INVISIBLE);
        }
        if (mSyncStatusProgressBar != null) {
            mSyncStatusProgressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Checks states in order: connected, then connecting, then scanning, then idle. Only the idle
     * case hides the battery icon here; in the connected case the icon is left to battery events.
     */
    @Override
    public void onConnectionStatusUpdated() {
        if (BleManager.getConnected()) {
            mConnectionStatus.setText(R.string.connection_status_connected);
        } else if (BleManager.getConnecting()) {
            mConnectionStatus.setText(R.string.connection_status_connecting);
        } else if (BleManager.getScanState()) {
            mConnectionStatus.setText(R.string.connection_status_scanning);
        } else if (!BleManager.getConnected() && !BleManager.getConnecting() && !BleManager.getScanState()) {
            mConnectionStatus.setText("");
            mBattery.setVisibility(View.GONE);
            mRightPadding.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The static slot is cleared only if it still points to this fragment, so a listener
     * registered later by another screen is not unhooked.
     */
    @Override
    public void onPause() {
        super.onPause();

        // Cancel monitor connection
        if (GlanceApp.sGetUserDataReceivedListener == this) {
            GlanceApp.sGetUserDataReceivedListener = null;
        }

        GlanceApp.removeOnSyncListener(this);
        GlanceApp.removeConnectionStatusListener(this);
        GlanceApp.removeBatteryReceivedListener(this);
    }

    /**
     * Registers for device events, then rebuilds the header from current state, because any events
     * sent while paused were missed.
     */
    @Override
    public void onResume() {
        super.onResume();

        GlanceApp.sGetUserDataReceivedListener = this;

        //region =========================================   Monitor Connection State  ===================================================================
        GlanceApp.insertOnSyncListener(this);
        GlanceApp.insertConnectionStatusListener(this);
        GlanceApp.insertBatteryReceivedListener(this);

        // Sync progress
        if (mSyncStatusProgressBar != null) {
            // A log download still in progress means a sync is running, so the progress bar
            // replaces the status text.
            if (SportLogDataManager.isGettingLogData) {
                mSyncStatusProgressBar.setVisibility(View.VISIBLE);
                mConnectionStatus.setVisibility(View.INVISIBLE);
            } else {
                mSyncStatusProgressBar.setVisibility(View.GONE);
                mConnectionStatus.setVisibility(View.VISIBLE);
            }
        }

        if (BleManager.getConnected()) {
            mConnectionStatus.setText(R.string.connection_status_connected);
            int status = AppPref.getBatteryStatus();
            // The saved battery status is an int compared with enum ordinals, so it must have been
            // stored as a BatteryStatus ordinal.
            if (status == GlanceStatus.BatteryStatus.LOW_BATTERY_LEVEL.ordinal()) {
                mBattery.setImageResource(R.drawable.icon_battery_vlow);
                mBattery.setVisibility(View.VISIBLE);
                mRightPadding.setVisibility(View.GONE);
            } else if (status == GlanceStatus.BatteryStatus.CHARGING_NOT_FULL.ordinal()) {
                mBattery.setImageResource(R.drawable.icon_battery_vcharging_t);
                mBattery.setVisibility(View.VISIBLE);
                mRightPadding.setVisibility(View.GONE);
            } else if (status == GlanceStatus.BatteryStatus.CHARGING_FULL.ordinal()) {
                mBattery.setImageResource(R.drawable.icon_battery_vfull_t);
                mBattery.setVisibility(View.VISIBLE);
                mRightPadding.setVisibility(View.GONE);
            } else { // Unknown
                mBattery.setVisibility(View.GONE);
                mRightPadding.setVisibility(View.VISIBLE);
            }

        } else if (BleManager.getConnecting()) {
            mConnectionStatus.setText(R.string.connection_status_connecting);

        } else if (BleManager.getScanState()) {
            mConnectionStatus.setText(R.string.connection_status_scanning);

        } else if (!BleManager.getConnected() && !BleManager.getConnecting() && !BleManager.getScanState()) {
            mConnectionStatus.setText("");
            mBattery.setVisibility(View.GONE);
            mRightPadding.setVisibility(View.VISIBLE);

        }
        //endregion

    }

}
