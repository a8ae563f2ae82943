package mobi.minoto.shinkenjuku.service;

import android.app.Service;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import mobi.minoto.shinkenjuku.activity.HomePageActivity;
import mobi.minoto.shinkenjuku.utils.MyLogShow;
import mobi.minoto.shinkenjuku.utils.SharedPreference;

/**
 * While it runs, checks about every second which app is in the foreground and, when that app is
 * on the locked list, brings the home screen over it.
 */
public class AppCheckServices extends Service {
    static final long INTERVAL = 1000;
    private final Handler handler = new Handler();
    private final SharedPreference sharedPreference = new SharedPreference();
    private final Runnable check = new Runnable() {
        @Override
        public void run() {
            String foreground = getForegroundApp();
            if (foreground != null && sharedPreference.checkLockedItem(AppCheckServices.this, foreground)) {
                MyLogShow.e("AppCheckServices", "locked: " + foreground);
                Intent home = new Intent(AppCheckServices.this, HomePageActivity.class);
                home.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(home);
            }
            handler.postDelayed(this, INTERVAL);
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // a second start (the next alarm) keeps one check running
        handler.removeCallbacks(check);
        handler.post(check);
        return START_STICKY;
    }

    /**
     * The package of the newest move-to-foreground event of the last minute, or null.
     */
    String getForegroundApp() {
        UsageStatsManager usageStatsManager = (UsageStatsManager) getSystemService(Context.USAGE_STATS_SERVICE);
        if (usageStatsManager == null) {
            return null;
        }
        long now = System.currentTimeMillis();
        UsageEvents events = usageStatsManager.queryEvents(now - 60 * 1000, now);
        String foreground = null;
        UsageEvents.Event event = new UsageEvents.Event();
        while (events != null && events.hasNextEvent()) {
            events.getNextEvent(event);
            if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                foreground = event.getPackageName();
            }
        }
        return foreground;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(check);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

