/*
 * Lists installed apps with lock checkboxes and sets up background checking of running apps.
 * onViewCreated either opens the overlay-permission screen or starts AppCheckServices, depending
 * on the Android version, schedules a repeating broadcast to AlarmReceiver, then builds the app
 * list off the main thread in LoadSyncTask and binds it to the RecyclerView. The checked state
 * comes from checkLockedItem, which reads the static sharedPreference and context fields set in
 * onViewCreated, so the list must not be built before the view is created. The lock button asks
 * the adapter to save the selection and then goes back.
 */
package mobi.minoto.shinkenjuku.activity;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import mobi.minoto.shinkenjuku.R;
import mobi.minoto.shinkenjuku.adapter.ApplicationListAdapter;
import mobi.minoto.shinkenjuku.service.AlarmReceiver;
import mobi.minoto.shinkenjuku.service.AppCheckServices;
import mobi.minoto.shinkenjuku.utils.AppInfo;
import mobi.minoto.shinkenjuku.utils.MyLogShow;
import mobi.minoto.shinkenjuku.utils.SharedPreference;

public class MainFragment extends Fragment {
    private RecyclerView mRecyclerView;
    private RecyclerView.LayoutManager mLayoutManager;
    private ApplicationListAdapter mAdapter;
    /**
     * Static, so they are shared by all instances and by the static helpers below; each
     * onViewCreated replaces them, and context is the application context.
     */
    static SharedPreference sharedPreference;
    static Context context;
    TextView action_lock_apps;

    public static MainFragment newInstance() {
        Bundle arguments = new Bundle();
        MainFragment fragment = new MainFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_main, null);
    }

    SharedPreferences preferences;
    SharedPreferences.Editor editor;

    ProgressDialog pDialog;

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sharedPreference = new SharedPreference();
        context = getActivity().getApplicationContext();
        pDialog = new ProgressDialog(getActivity(), R.style.DialogTheme);
        pDialog.setMessage("Loading..");
        pDialog.setCancelable(false);

        // Ask for the draw-over-other-apps permission
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(getActivity())) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getActivity().getPackageName()));
                startActivityForResult(intent, 1234);
            }
        } else {
            getActivity().startService(new Intent(getActivity(), AppCheckServices.class));
        }


        // Alarm receiver for checking running apps
        try {
            Intent alarmIntent = new Intent(context, AlarmReceiver.class);
            AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // Request code 999 with flags 0 identifies this PendingIntent, and cancelling it first
            // replaces any alarm scheduled by an earlier onViewCreated instead of adding another.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 999, alarmIntent, 0);
            // Repeat interval in milliseconds; the first trigger is the current time, so the
            // receiver runs almost at once.
            int interval = 11600000;
            if (manager != null) {
                manager.cancel(pendingIntent);
            }
            manager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), interval, pendingIntent);

        } catch (Exception e) {
            e.printStackTrace();
        }
        preferences = getActivity().getSharedPreferences("mobi.minoto.shinkenjuku.MyPreferences", Context.MODE_PRIVATE);
        editor = preferences.edit();

        mRecyclerView = (RecyclerView) view.findViewById(R.id.my_recycler_view);
        mRecyclerView.setHasFixedSize(true);
        // Set before the task starts because doInBackground passes it to the adapter.
        requiredAppsType = "mobi.minoto.shinkenjuku.all_apps";
        mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);
        // mAdapter is assigned inside doInBackground, so the adapter calls in the checkbox and
        // lock listeners depend on that task having finished.
        new LoadSyncTask().execute();
        checkAll = (CheckBox) view.findViewById(R.id.checkAll);
        checkAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checking or clearing the box applies to every row in the adapter.
                if (isChecked) {
                    checkAll();
                } else {
                    uncheckAll();
                }
            }
        });
        action_lock_apps = (TextView) view.findViewById(R.id.action_lock_apps);
        action_lock_apps.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is shown for a fixed 2000 ms after setLock, and then the activity
                // goes back, unless a rotation has detached this fragment meanwhile.
                pDialog.show();
                mAdapter.setLock();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        pDialog.dismiss();
                        if (getActivity() != null) {
                            getActivity().onBackPressed();
                        }
                    }
                }, 2000);
            }
        });

    }

    CheckBox checkAll;

    /**
     * onPreExecute shows the dialog on the UI thread, doInBackground scans packages and builds the
     * adapter off it, and onPostExecute dismisses the dialog and attaches the adapter.
     */
    class LoadSyncTask extends AsyncTask<Void, Void, Void> {


        @Override
        protected Void doInBackground(Void... params) {
            // Uses getContext() from the worker thread, so the fragment must still be attached
            // when the task runs.
            mAdapter = new ApplicationListAdapter(getListOfInstalledApp(getContext()), getContext(), requiredAppsType);
            return null;
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog.show();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            pDialog.dismiss();
            mRecyclerView.setAdapter(mAdapter);
        }


        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

    }

    void checkAll() {
        mAdapter.checkAll();
    }

    void uncheckAll() {
        mAdapter.unCheckAll();
    }

    static String requiredAppsType;

    /* Get ListOf All Installed Apps */
    public static List<AppInfo> getListOfInstalledApp(Context context) {

        //get Package manager
        PackageManager packageManager = context.getPackageManager();

        //Define ArrayList in which modal is added
        List<AppInfo> installedApps = new ArrayList<>();


        //Define list of type ApplicationInfo
        List<ApplicationInfo> apps = packageManager.getInstalledApplications(0);

        // Returns null, not an empty list, when the package manager reports no apps.
        if (apps == null || apps.isEmpty()) {
            installedApps = null;
        } else {
            for (int i = 0; i < apps.size(); i++) {
                ApplicationInfo applicationInfo = apps.get(i);

                try {
                    // Looks the package up again; if it can no longer be found, the
                    // NameNotFoundException skips just that app.
                    packageManager.getApplicationInfo(applicationInfo.packageName, 0);

                    //Create Model Object and assign value...
                    AppInfo app = new AppInfo();

                    //assign app Name
                    app.setName(applicationInfo.loadLabel(packageManager).toString());

                    //assign package Name
                    app.setPackageName(applicationInfo.packageName);


                    //assign version name

                    app.setVersionName("");


                    //assign version code
                    app.setVersionCode(0);

                    app.setIcon(applicationInfo.loadIcon(packageManager));

                    // An app starts checked when its package name is in the stored locked list.
                    if (checkLockedItem(applicationInfo.packageName)) {
                        app.setChecked(true);
                    } else {
                        app.setChecked(false);
                    }

                    //Add updated system apps and non-system apps only
                    if ((applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0) {
                        //It's an updated system app
                        installedApps.add(app);

                    } else if ((applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                        //It's NOT a system app
                        installedApps.add(app);
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
        return installedApps;
    }


    /**
     * Scans the stored locked list for an exact package-name match; a null list or no match gives
     * false, and it uses the static context, so onViewCreated must have run first.
     */
    public static boolean checkLockedItem(String checkApp) {
        boolean check = false;
        List<String> locked = sharedPreference.getLocked(context);
        if (locked != null) {
            for (String lock : locked) {
                if (lock.equals(checkApp)) {
                    MyLogShow.e("APP", lock + "");
                    check = true;
                    break;
                }
            }
        }

        return check;
    }


}
