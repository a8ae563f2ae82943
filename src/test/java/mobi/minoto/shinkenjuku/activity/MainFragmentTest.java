/*
 * Tests the app-lock list, the stored lock list, and the alarm-driven check that brings the app
 * forward over a locked app. Before each test, three packages are installed in Robolectric's
 * package manager and com.example.two is saved as locked through SharedPreference. row finds a
 * list row by comparing a package's label with the row's appName text, so it only sees rows the
 * RecyclerView has laid out.
 */
package mobi.minoto.shinkenjuku.activity;

import android.app.AlarmManager;
import android.app.Application;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;

import java.time.Duration;
import java.util.Arrays;

import mobi.minoto.shinkenjuku.AppTest;
import mobi.minoto.shinkenjuku.R;
import mobi.minoto.shinkenjuku.service.AlarmReceiver;
import mobi.minoto.shinkenjuku.service.AppCheckServices;
import mobi.minoto.shinkenjuku.utils.SharedPreference;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainFragmentTest extends AppTest {
    Application app = RuntimeEnvironment.getApplication();
    SharedPreference locks = new SharedPreference();

    @Before
    public void threeAppsOneLocked() {
        for (String name : new String[]{"one", "two", "three"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = "com.example." + name;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = info.packageName;
            // The name is set so getApplicationLabel returns it, for example "two", and row
            // matches rows by that label.
            info.applicationInfo.name = name;
            shadowOf(app.getPackageManager()).installPackage(info);
        }
        // Only the second package starts out locked, so the list must open with it ticked and the
        // other two unticked.
        locks.saveLocked(app, Arrays.asList("com.example.two"));
    }

    CheckBox row(RecyclerView list, String packageName) {
        // Only children that are currently laid out are searched. The test waits for at least
        // three before calling this.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Rows are matched by label rather than by position, so the list's order does not
            // matter.
            if (app.getPackageManager().getApplicationLabel(appInfo(packageName)).equals(
                    ((android.widget.TextView) row.findViewById(R.id.appName)).getText().toString())) {
                return row.findViewById(R.id.appCheck);
            }
        }
        throw new AssertionError("no row for " + packageName);
    }

    /**
     * The checked exception is wrapped so row can call this inside lambdas and assertions.
     */
    ApplicationInfo appInfo(String packageName) {
        try {
            return app.getPackageManager().getApplicationInfo(packageName, 0);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void listShowsUserAppsWithLockedTickedAndLockSavesTheTickedOnes() throws Exception {
        logIn(newUser(), "password1");
        // setup opens the report. openMainFragment then switches the container to the lock list,
        // and idle commits that transaction.
        ActivityController<HomePageActivity> controller = Robolectric.buildActivity(HomePageActivity.class).setup();
        HomePageActivity home = controller.get();
        home.openMainFragment();
        shadowOf(Looper.getMainLooper()).idle();
        final View screen = home.getSupportFragmentManager().findFragmentById(R.id.container).getView();
        final RecyclerView list = screen.findViewById(R.id.my_recycler_view);
        // Both an adapter and at least three laid-out rows are awaited before any row is read.
        waitFor(() -> list.getAdapter() != null && list.getChildCount() >= 3);
        assertTrue(row(list, "com.example.two").isChecked());
        assertTrue(!row(list, "com.example.one").isChecked());

        CheckBox checkAll = screen.findViewById(R.id.checkAll);
        // The first checkAll click must tick every row, and the second must untick every row,
        // including the one saved as locked.
        checkAll.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(row(list, "com.example.one").isChecked() && row(list, "com.example.three").isChecked());
        checkAll.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(!row(list, "com.example.two").isChecked());

        // Starting from all rows unticked, ticking one and three must make them the only locked
        // apps as soon as lock is pressed, in the order asserted.
        row(list, "com.example.one").performClick();
        row(list, "com.example.three").performClick();
        screen.findViewById(R.id.action_lock_apps).performClick();
        assertEquals(Arrays.asList("com.example.one", "com.example.three"), locks.getLocked(app));
        // the screen rotates while the lock's dialog shows
        controller.recreate();
        // The looper is advanced two seconds of Robolectric time, so work the lock posted with a
        // delay runs on the recreated activity before the alarm is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The next scheduled alarm must repeat at the exact interval asserted and fire a broadcast
        // whose saved intent targets AlarmReceiver.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertEquals(11600000, alarm.getIntervalMs());
        assertEquals(AlarmReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void removeLockedDropsTheAppWhateverItsCase() {
        // Three entries go in, two of them the same package in different case. Removing the
        // lower-case name must drop both and keep com.example.two.
        locks.saveLocked(app, Arrays.asList("com.example.one", "com.example.two", "COM.EXAMPLE.ONE"));
        locks.removeLocked(app, "com.example.one");
        assertEquals(Arrays.asList("com.example.two"), locks.getLocked(app));
    }

    @Test
    public void alarmStartsTheServiceWhichBringsHomeOverALockedAppOnly() {
        // The broadcast is delivered through the main looper, so idling lets AlarmReceiver run and
        // start the service.
        app.sendBroadcast(new Intent(app, AlarmReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(AppCheckServices.class.getName(), started.getComponent().getClassName());

        // The service is created, then started with flags 0 and start id 1.
        Robolectric.buildService(AppCheckServices.class, started).create().startCommand(0, 1);
        UsageStatsManager usage = (UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE);
        long now = System.currentTimeMillis();
        // Events are stamped shortly before now. After an unlocked app comes to the foreground, a
        // second of looper time must pass with no activity started.
        shadowOf(usage).addEvent("com.example.one", now - 2000, UsageEvents.Event.MOVE_TO_FOREGROUND);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(shadowOf(app).getNextStartedActivity());

        // Once the locked package comes to the foreground, HomePageActivity must be started within
        // a second. It needs FLAG_ACTIVITY_NEW_TASK because it is started from a service rather
        // than from an activity.
        shadowOf(usage).addEvent("com.example.two", now - 1000, UsageEvents.Event.MOVE_TO_FOREGROUND);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent home = shadowOf(app).getNextStartedActivity();
        assertEquals(HomePageActivity.class.getName(), home.getComponent().getClassName());
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
