/*
 * Drives the UsageFile screen under Robolectric, with a netstats binder service registered before
 * each test so that network statistics queries are answered from the traffic each test records.
 * The tests cover the daily list and its totals, the usage-access prompt, the live rate and its
 * daily rows in SQLiteHandler, the connectivity icons and the bottom tabs. The AppOpsManager
 * shadow grants or withholds usage access, and ShadowTrafficStats feeds the since-boot byte
 * counters. Moving the default time zone crosses a day boundary without waiting.
 */
package com.fenlator.newmeter.speedtest;

import android.app.AppOpsManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.INetworkStatsService;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenlator.newmeter.MainAppActivity;
import com.fenlator.newmeter.R;
import com.fenlator.newmeter.ResultsActivity;
import com.fenlator.newmeter.SQLiteHandler;
import com.fenlator.newmeter.SettingActivity;
import com.fenlator.newmeter.stubs.NetworkStatsStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowTrafficStats;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.HashMap;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UsageFileTest {
    /**
     * 60 × 60 × 1000 = 3,600,000 ms, one hour; records are placed a number of hours before now.
     */
    private static final long HOUR = 3600000;
    /**
     * JUnit builds a fresh test object for each test method, so recorded traffic never carries
     * over between tests.
     */
    private final NetworkStatsStandIn networkStats = new NetworkStatsStandIn();

    @Before
    public void registerNetworkStats() {
        // This must run before any activity is built, so that its statistics queries reach the
        // recorded traffic.
        ShadowServiceManager.addBinderService("netstats", INetworkStatsService.class, networkStats.service());
    }

    private static String text(UsageFile activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String rowText(ListView list, int row, int id) {
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    private static int drawableOf(UsageFile activity, int id) {
        // getCreatedFromResId gives the resource the drawable was loaded from, so icons are
        // compared by resource id.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static void denyUsageAccess() {
        // MODE_IGNORED for OPSTR_GET_USAGE_STATS makes usage access appear switched off to the
        // app.
        shadowOf((AppOpsManager) RuntimeEnvironment.getApplication().getSystemService(AppOpsManager.class))
                .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(),
                        RuntimeEnvironment.getApplication().getPackageName(), AppOpsManager.MODE_IGNORED);
    }

    @Test
    public void listsDailyUsageWithTotals() {
        long now = System.currentTimeMillis();
        // Wifi an hour ago totals 1536 + 512 = 2048 bytes, which is 2.0KB today. Mobile 60 hours
        // ago totals 2 MiB + 1 MiB, expected as 3.0MB on the third row. The wifi record 40 days
        // back stays out of the wifi total, which remains 2.0KB.
        networkStats.record(ConnectivityManager.TYPE_WIFI, now - HOUR, 1536, 512);
        networkStats.record(ConnectivityManager.TYPE_MOBILE, now - 60 * HOUR, 2 * 1024 * 1024, 1024 * 1024);
        networkStats.record(ConnectivityManager.TYPE_WIFI, now - 40 * 24 * HOUR, 1000, 0);

        UsageFile activity = Robolectric.buildActivity(UsageFile.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = activity.findViewById(R.id.dataUsageList);

        // The list holds one row per day, 31 in all, with today first.
        assertEquals(31, list.getAdapter().getCount());
        HashMap<String, String> today = (HashMap<String, String>) list.getAdapter().getItem(0);
        assertEquals("2.0KB", today.get("Wifi"));
        // Days without traffic read 0.0B. Sizes use one decimal and 1024-byte steps through B, KB
        // and MB.
        assertEquals("0.0B", today.get("ThreeG"));
        HashMap<String, String> thirdDay = (HashMap<String, String>) list.getAdapter().getItem(2);
        assertEquals("3.0MB", thirdDay.get("ThreeG"));
        assertEquals("0.0B", thirdDay.get("Wifi"));
        assertEquals("2.0KB", rowText(list, 0, R.id.wifi));
        assertEquals(R.drawable.custum_adapter_line_pink,
                shadowOf(list.getChildAt(0).findViewById(R.id.sideline).getBackground()).getCreatedFromResId());
        assertEquals("2.0KB", text(activity, R.id.totalDataWifi));
        assertEquals("3.0MB", text(activity, R.id.tvTotalDataUsageMobile));
        // The delete-all control is expected to be GONE when usage comes from network statistics.
        assertEquals(android.view.View.GONE, activity.findViewById(R.id.deleteAllData).getVisibility());
    }

    @Test
    public void missingUsageAccessAsksForIt() {
        denyUsageAccess();
        ActivityController<UsageFile> controller = Robolectric.buildActivity(UsageFile.class).setup();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The prompt is an appcompat AlertDialog, so its title is read from appcompat's alertTitle
        // view.
        assertEquals("permission needed", ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, settings.getAction());

        shadowOf((AppOpsManager) controller.get().getSystemService(AppOpsManager.class))
                .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(),
                        controller.get().getPackageName(), AppOpsManager.MODE_ALLOWED);
        // Coming back from settings runs restart and resume. With access now allowed, the 31-day
        // list is built at that point.
        controller.pause().stop().restart().start().resume();
        assertEquals(31, ((ListView) controller.get().findViewById(R.id.dataUsageList)).getAdapter().getCount());

        denyUsageAccess();
        UsageFile refused = Robolectric.buildActivity(UsageFile.class).setup().get();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(refused.isFinishing());
    }

    @Test
    public void liveRateShowsOnCurrentNetworkAndSavesEachDay() {
        TimeZone zone = TimeZone.getDefault();
        // POSIX-style names invert the sign: Etc/GMT+12 is twelve hours behind UTC. The later
        // switch to Etc/GMT-14, fourteen hours ahead, moves the calendar to the next day.
        TimeZone.setDefault(TimeZone.getTimeZone("Etc/GMT+12"));
        try {
            // Since-boot counters: 3 MiB received and 1 MiB sent in total, of which 1 MiB received
            // is mobile.
            ShadowTrafficStats.setTotalRxBytes(3 * 1024 * 1024);
            ShadowTrafficStats.setTotalTxBytes(1024 * 1024);
            ShadowTrafficStats.setMobileRxBytes(1024 * 1024);
            ShadowTrafficStats.setMobileTxBytes(0);
            ActivityController<UsageFile> controller = Robolectric.buildActivity(UsageFile.class).setup();
            controller.pause().resume();
            UsageFile activity = controller.get();

            // One second later the totals have grown by 2000 + 500 = 2500 bytes. That is about 2.4
            // KB, shown as 2 KB/s on the mobile rate, while the wifi rate stays 0 Kb/s.
            ShadowTrafficStats.setTotalRxBytes(3 * 1024 * 1024 + 2000);
            ShadowTrafficStats.setTotalTxBytes(1024 * 1024 + 500);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

            assertEquals("2 KB/s", text(activity, R.id.averageDataMobile));
            assertEquals("0 Kb/s", text(activity, R.id.averageDataWifi));
            String today = new SimpleDateFormat("dd-MMMM-yyyy").format(Calendar.getInstance().getTime());
            SQLiteHandler db = new SQLiteHandler(activity);
            assertEquals(1, db.getRowCount(today));
            // Today's row stores Wifi as total less mobile, 4 MiB − 1 MiB = 3MB, and ThreeG as
            // mobile's 1 MiB, both in whole MB.
            assertEquals("3MB", db.GetData().get(0).get("Wifi"));
            assertEquals("1MB", db.GetData().get(0).get("ThreeG"));

            // The next day, the row holds only that day's traffic, not the count since boot.
            TimeZone.setDefault(TimeZone.getTimeZone("Etc/GMT-14"));
            // Totals rise by 2 MiB, one of which is mobile. The new day's row therefore expects
            // 1MB wifi and 1MB mobile: the change since the previous day, not the since-boot
            // count.
            ShadowTrafficStats.setTotalRxBytes(5 * 1024 * 1024 + 2000);
            ShadowTrafficStats.setMobileRxBytes(2 * 1024 * 1024);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertEquals(2, db.GetData().size());
            assertEquals("1MB", db.GetData().get(1).get("Wifi"));
            assertEquals("1MB", db.GetData().get(1).get("ThreeG"));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void connectivityChangeMovesIconAndRateToWifi() {
        UsageFile activity = Robolectric.buildActivity(UsageFile.class).setup().get();
        assertEquals(R.drawable.mobile_data_fill, drawableOf(activity, R.id.mobileImageView));
        assertEquals(R.drawable.wifi, drawableOf(activity, R.id.wifiImageView));

        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(ConnectivityManager.class);
        // The screen reacts to an active wifi NetworkInfo followed by the CONNECTIVITY_CHANGE
        // broadcast.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        activity.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertEquals(R.drawable.wifi_fill, drawableOf(activity, R.id.wifiImageView));
        assertEquals(R.drawable.mobile_data, drawableOf(activity, R.id.mobileImageView));
        assertEquals("0 Kb/s", text(activity, R.id.averageDataMobile));
        // With the counters unchanged, both rates are expected to read zero, in the units each
        // view uses after the switch.
        assertEquals("0 B/s", text(activity, R.id.averageDataWifi));
    }

    @Test
    public void tabsOpenTheirScreens() {
        UsageFile activity = Robolectric.buildActivity(UsageFile.class).setup().get();

        activity.findViewById(R.id.Speed_Tab).performClick();
        assertEquals(MainAppActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.bottom_result).performClick();
        assertEquals(ResultsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.bottom_settings).performClick();
        assertEquals(SettingActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
