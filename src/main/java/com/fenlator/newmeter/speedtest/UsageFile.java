/*
 * Shows a phone's data use per day on Wi-Fi and mobile networks, plus a live traffic rate
 * refreshed every second. On API level M and above it asks the system's network statistics for 31
 * back-to-back 24-hour windows ending now, turns each window into a row map and adds up the
 * totals. Without usage access it sends the user to the settings screen, and the next resume
 * queries again once access is granted. Below M it works out today's megabytes from the boot-time
 * TrafficStats counters, saves them in the SQLite table keyed by date and lists the stored rows. A
 * one-second handler loop, started in onResume and removed in onStop, measures traffic since the
 * previous tick, keeps today's database row current and writes the rate to the label of the active
 * network type, which checkIsWifi and a connectivity receiver track through isWifi.
 */
package com.fenlator.newmeter.speedtest;

import android.annotation.SuppressLint;
import android.app.AppOpsManager;
import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.provider.Settings;
import android.support.annotation.RequiresApi;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.startapp.android.publish.adsCommon.StartAppAd;
import com.fenlator.newmeter.MainAppActivity;
import com.fenlator.newmeter.R;
import com.fenlator.newmeter.ResultsActivity;
import com.fenlator.newmeter.SQLiteHandler;
import com.fenlator.newmeter.SettingActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

public class UsageFile extends AppCompatActivity implements View.OnClickListener {
    /**
     * TrafficStats totals since boot at the previous tick; each tick subtracts them from fresh
     * readings to get the bytes moved in about one second.
     */
    long mStartRX;
    long mStartTX;
    TextView tvTotalDataUsageMobile;
    SQLiteHandler db;
    TextView averageDataWifi;
    TextView totalDataWifi;
    TextView tvSupported;
    TextView averageDataMobile;
    ListView listView;
    /**
     * Row maps with keys Wifi, ThreeG, Day, Month and Year, newest day first on API M and above;
     * the adapter keeps this same list object, so adding to it changes what the list holds.
     */
    ArrayList usageArray;
    DataAdapter dataAdapter;
    String dataUnit = "MB";
    Handler handler;
    ImageView wifiImageView;
    ImageView mobileImageView;
    /**
     * Byte sums over every window getNetworkUsageForDate has queried in this activity; they are
     * only ever added to, never reset.
     */
    long totalWifi;
    long totalMobile;
    /**
     * Bytes received and sent during the last tick, passed to updateValuesTextViews.
     */
    long rxBytes;
    long txBytes;
    private long dataUsageTotalLast = 0;

    /**
     * Picks which speed label shows the live rate; starts true and changes only when the active
     * network is Wi-Fi or mobile.
     */
    boolean isWifi = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_usagdata);

        db = new SQLiteHandler(getBaseContext());

        tvTotalDataUsageMobile = findViewById(R.id.tvTotalDataUsageMobile);
        totalDataWifi = findViewById(R.id.totalDataWifi);
        mobileImageView = findViewById(R.id.mobileImageView);
        wifiImageView = findViewById(R.id.wifiImageView);

        // Must follow the two image lookups above, since it sets their drawables.
        checkIsWifi();
        StartAppAd.showAd(this);

        averageDataMobile = findViewById(R.id.averageDataMobile);
        averageDataWifi = findViewById(R.id.averageDataWifi);
        listView = findViewById(R.id.dataUsageList);
        usageArray = new ArrayList();


        // Usage access and NetworkStatsManager queries are used only from M on, so older devices
        // take the TrafficStats and database path below.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (havePermission()) {

                // The millisecond value does not depend on the calendar's time zone, so the
                // windows end at the current instant whatever zone is set.
                Calendar rightNow = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                long endTime = rightNow.getTimeInMillis();
                // Each pass covers one 24-hour window ending at the current end time, so the first
                // window is the last day up to now.
                long startTime = endTime - DateUtils.DAY_IN_MILLIS;
                // querySummaryForDevice() Takes total data usage for a network type
                // in a specified time range.


                for (int days = 0; days <= 30; days++) {
                    // Runs 31 times, days 0 through 30, each call appending one row; the window
                    // then slides back so the next one ends where this one began.
                    getNetworkUsageForDate(startTime, endTime);
                    endTime = startTime;
                    startTime -= DateUtils.DAY_IN_MILLIS;

                }
                // Totals come from the byte sums the queries accumulated, not from the row
                // strings.
                if (usageArray != null && !usageArray.isEmpty()) {

                    totalDataWifi.setText(getHumanReadableSizeSecond(totalWifi));
                    tvTotalDataUsageMobile.setText(getHumanReadableSizeSecond(totalMobile));
                    dataAdapter = new DataAdapter(UsageFile.this, usageArray);
                    listView.setAdapter(dataAdapter);
                }
            } else {
               requestPermission();
            }
            // Rows here come from system statistics rather than the table, so the delete button is
            // hidden.
            findViewById(R.id.deleteAllData).setVisibility(View.GONE);


        }else{
            // Refreshes today's stored row before the table is read, so the read sees the current
            // day's usage so far.
            updateRowsFirst();

            usageArray = db.GetData();

            if (usageArray != null && !usageArray.isEmpty()) {

                // The stored values are whole megabytes, so the totals are summed as MB and
                // converted back for display; 3 and 4 give 7, shown as 7.0MB.
                totalDataWifi.setText(getHumanReadableSize(getWifiTotal()));
                tvTotalDataUsageMobile.setText(getHumanReadableSize(getMobileTotal()));
                dataAdapter = new DataAdapter(UsageFile.this, usageArray);
                listView.setAdapter(dataAdapter);
            }
        }




        findViewById(R.id.Speed_Tab).setOnClickListener(this);
        findViewById(R.id.bottom_result).setOnClickListener(this);
        findViewById(R.id.History_Tab).setOnClickListener(this);
        findViewById(R.id.bottom_settings).setOnClickListener(this);
        findViewById(R.id.deleteAllData).setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Baselines for the first tick; the rate is measured from here.
        mStartRX = TrafficStats.getTotalRxBytes();
        mStartTX = TrafficStats.getTotalTxBytes();


        // A resume without a stop finds the loop of the last resume still running; it is ended so
        // that only one loop resets the baselines.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        // Posted to the main looper, so each tick runs on the UI thread and may touch views
        // directly.
        handler = new Handler(getMainLooper());
        handler.postDelayed(new Runnable() {

            public void run() {
                // Difference from the last baseline, about one second of traffic since the loop
                // reposts every 1000 ms.
                rxBytes = TrafficStats.getTotalRxBytes() - mStartRX;
                txBytes = TrafficStats.getTotalTxBytes() - mStartTX;



                if (usageArray != null && !usageArray.isEmpty()) {
                    // Keeps today's database row current on every API level while rows are shown.
                    updateRowsManually();
                }
                updateValuesTextViews(txBytes, rxBytes);

                // Reset after use so the next tick measures only its own second.
                mStartRX = TrafficStats.getTotalRxBytes();
                mStartTX = TrafficStats.getTotalTxBytes();
                handler.removeCallbacks(null);
                // Reposts this same runnable, so the loop continues until onStop removes it.
                handler.postDelayed(this, 1000);

            }
        }, 1000);
        // The receiver field is assigned at construction, so this registers on each resume; onStop
        // unregisters it.
        if (networkStateReceiver != null) {
            registerReceiver(networkStateReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
        }


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {

            // An empty list here means the rows were not built yet, for example when access was
            // just granted in settings, so they are built now.
            if(usageArray.isEmpty()) {
                if (havePermission()) {

                    Calendar rightNow = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                    long endTime = rightNow.getTimeInMillis();
                    long startTime = endTime - DateUtils.DAY_IN_MILLIS;
                    // querySummaryForDevice() Takes total data usage for a network type
                    // in a specified time range.


                    for (int days = 0; days <= 30; days++) {
                        getNetworkUsageForDate(startTime, endTime);
                        endTime = startTime;
                        startTime -= DateUtils.DAY_IN_MILLIS;

                    }
                    if (usageArray != null && !usageArray.isEmpty()) {

                        totalDataWifi.setText(getHumanReadableSizeSecond(totalWifi));
                        tvTotalDataUsageMobile.setText(getHumanReadableSizeSecond(totalMobile));
                        dataAdapter = new DataAdapter(UsageFile.this, usageArray);
                        listView.setAdapter(dataAdapter);
                    }
                }
                findViewById(R.id.deleteAllData).setVisibility(View.GONE);
            }
        }

    }

    @Override
    protected void onStop() {
        // Relies on onResume having created the handler and registered the receiver; ending the
        // loop here stops ticks and database writes while the screen is hidden.
        handler.removeCallbacksAndMessages(null);
        unregisterReceiver(networkStateReceiver);
        super.onStop();
    }

    @Override
    public void onClick(View v) {
        // Speed, result and settings tabs open their screens; History_Tab is registered but has no
        // case, so tapping it does nothing here.
        switch (v.getId()) {

            case R.id.Speed_Tab:
                Intent intent = new Intent(UsageFile.this, MainAppActivity.class);
                startActivity(intent);
                break;

            case R.id.bottom_result:
                intent = new Intent(this, ResultsActivity.class);
                startActivity(intent);
                break;

            case R.id.bottom_settings:

                startActivity(new Intent(this, SettingActivity.class));
                break;


            case R.id.deleteAllData:
                new AlertDialog.Builder(v.getContext())
                        .setTitle("Delete All")
                        .setMessage("Are you sure you want to delete all usage data?")
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Deletes the stored rows only; usageArray and the adapter are
                                // left unchanged.
                                db.deleteUsage();
                                dialog.dismiss();

                            }
                        })
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
        }
    }


    /**
     * Binds each row map to a list item showing the date, both amounts, a highlight line for
     * today's row and filled icons for non-zero amounts.
     */
    private class DataAdapter extends BaseAdapter {

        Context mContext;
        ArrayList<HashMap<String, String>> arrayList;
        private LayoutInflater layoutInflater;
        /**
         * Read once when the adapter is built, so the day used to mark today's row is the day of
         * construction.
         */
        Calendar calendar = Calendar.getInstance();

        public DataAdapter(Context context, ArrayList<HashMap<String, String>> arraylist) {
            mContext = context;
            arrayList = arraylist;
            layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return arrayList.size();
        }

        @Override
        public Object getItem(int position) {
            return arrayList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) throws IllegalArgumentException {

            // Each map must hold all five keys, since the Day check and both icon checks use the
            // values directly.
            final HashMap<String, String> item = (HashMap<String, String>) getItem(position);
            ViewHolder viewHolder = null;

            // A new item view is inflated and its child views cached in a ViewHolder tag; a
            // recycled one reuses that tag and skips the lookups.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = layoutInflater.inflate(R.layout.usagelist_adapter, parent, false);
                viewHolder.year = convertView.findViewById(R.id.year);
                viewHolder.sideline = convertView.findViewById(R.id.sideline);
                viewHolder.wifi = convertView.findViewById(R.id.wifi);
                viewHolder.data = convertView.findViewById(R.id.data);
                viewHolder.day = convertView.findViewById(R.id.day);
                viewHolder.month = convertView.findViewById(R.id.month);
                viewHolder.mobileImageView = convertView.findViewById(R.id.mobileImageView);
                viewHolder.wifiImageView = convertView.findViewById(R.id.wifiImageView);

                convertView.setTag(viewHolder);

            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            viewHolder.wifi.setText(item.get("Wifi"));
            viewHolder.data.setText(item.get("ThreeG"));
            viewHolder.day.setText(item.get("Day"));
            viewHolder.month.setText(item.get("Month"));
            viewHolder.year.setText(item.get("Year"));
            int currentDay = calendar.get(Calendar.DAY_OF_MONTH);

            // This compares the stored two-digit day text with today's day of the month, to mark
            // today's row.
            if (item.get("Day").equals(String.format("%02d", currentDay))) {
                viewHolder.sideline.setBackgroundResource(R.drawable.custum_adapter_line_pink);
            } else {
                viewHolder.sideline.setBackgroundResource(R.drawable.custum_adapter_line_gray);

            }

            // A zero amount, such as "0.0B" or "0MB", starts with a zero digit, while any other
            // amount, such as "1.5KB" or "12MB", gets the filled icon.
            if (Character.digit(item.get("Wifi").charAt(0), 10) != 0) {
                viewHolder.wifiImageView.setImageDrawable(getResources().getDrawable(R.drawable.wifi_fill));
            } else {
                viewHolder.wifiImageView.setImageDrawable(getResources().getDrawable(R.drawable.wifi));
            }
            if (Character.digit(item.get("ThreeG").charAt(0), 10) != 0) {
                viewHolder.mobileImageView.setImageDrawable(getResources().getDrawable(R.drawable.mobile_data_fill));
            } else {
                viewHolder.mobileImageView.setImageDrawable(getResources().getDrawable(R.drawable.mobile_data));
            }
            return convertView;
        }

    }

    /**
     * Holds a row's child views so getView looks them up once per inflated item.
     */
    private class ViewHolder {
        private TextView year, wifi, data, day, month;
        private LinearLayout sideline;
        private ImageView mobileImageView;
        private ImageView wifiImageView;
    }

    /**
     * Each ThreeG value must be a whole number followed by two unit characters; dropping them from
     * "12MB" adds 12. The sum is in whatever unit the strings use, megabytes for the rows
     * updateRowsFirst writes.
     */
    private long getMobileTotal() {
        if (usageArray == null)
            return 0;
        long mobileTotal = 0;
        for (Object item : usageArray) {
            HashMap<String, String> map = (HashMap<String, String>) item;
            String data = map.get("ThreeG");
            mobileTotal += Long.parseLong(data.substring(0, data.length() - 2));
        }
        return mobileTotal;
    }

    /**
     * Sums the Wifi values the same way; an empty or missing list gives 0.
     */
    private long getWifiTotal() {
        if (usageArray == null || usageArray.isEmpty())
            return 0;
        long wifiTotal = 0;
        for (Object item : usageArray) {
            HashMap<String, String> map = (HashMap<String, String>) item;

            String data = map.get("Wifi");

            wifiTotal += Long.parseLong(data.substring(0, data.length() - 2));
        }
        return wifiTotal;
    }

    /**
     * Builds today's stored row from TrafficStats, which reports UNSUPPORTED when the device lacks
     * these counters; nothing is written then.
     */
    private void updateRowsFirst() {

        if (TrafficStats.getTotalRxBytes() != TrafficStats.UNSUPPORTED && TrafficStats.getTotalTxBytes() != TrafficStats.UNSUPPORTED) {

            // The date string, with the full month name, is the one key per calendar day used both
            // to find and to write the row.
            String date = new SimpleDateFormat("dd-MMMM-yyyy").format(Calendar.getInstance().getTime());
            // get the total mobile and totel network data usage of this day
            long totalTraffic = sinceDayStart("Total", TrafficStats.getTotalRxBytes() + TrafficStats.getTotalTxBytes(), date) / 1024 / 1024;
            // Integer division truncates to whole megabytes, so 5,500,000 bytes gives 5 MB. Wi-Fi
            // is taken as total minus mobile.
            long totalMobile = sinceDayStart("Mobile", TrafficStats.getMobileRxBytes() + TrafficStats.getMobileTxBytes(), date) / 1024 / 1024;

            // Inserts on the day's first call and updates after that, so each date holds one row.
            if (db.getRowCount(date) == 0) {
                db.saveUsage(totalTraffic - totalMobile + "MB", totalMobile + "MB", totalTraffic + "MB", date);

            } else {
                db.updateUsage(totalTraffic - totalMobile + "MB", totalMobile + "MB", totalTraffic + "MB", date);
            }
        }
    }

    /**
     * Same steps as updateRowsFirst, run from the one-second loop; each call also moves the
     * SharedPreferences counters forward.
     */
    private void updateRowsManually() {
        if (TrafficStats.getTotalRxBytes() != TrafficStats.UNSUPPORTED && TrafficStats.getTotalTxBytes() != TrafficStats.UNSUPPORTED) {

            String date = new SimpleDateFormat("dd-MMMM-yyyy").format(Calendar.getInstance().getTime());
            // get the total mobile and totel network data usage of this day
            long totalTraffic = sinceDayStart("Total", TrafficStats.getTotalRxBytes() + TrafficStats.getTotalTxBytes(), date) / 1024 / 1024;
            long totalMobile = sinceDayStart("Mobile", TrafficStats.getMobileRxBytes() + TrafficStats.getMobileTxBytes(), date) / 1024 / 1024;
            if (db.getRowCount(date) == 0) {
                db.saveUsage(totalTraffic - totalMobile + "MB", totalMobile + "MB", totalTraffic + "MB",date);

            } else {
                db.updateUsage(totalTraffic - totalMobile + "MB", totalMobile + "MB", totalTraffic + "MB", date);
            }
        }
    }

    /**
     * The system counters run from boot, so this keeps each counter's reading at the start of the
     * day (its last reading on an earlier day) and returns the bytes counted since then.
     */
    private long sinceDayStart(String counter, long bytes, String date) {
        SharedPreferences counters = getSharedPreferences("usageCounters", MODE_PRIVATE);
        long last = counters.getLong(counter + "Last", 0);
        long dayStart = counters.getLong(counter + "DayStart", 0);
        // The stored date defaults to today, so the very first call keeps dayStart 0 and counts
        // everything since boot. On a new day the day starts at the last reading: Last 500 and a
        // reading of 700 return 200.
        if (!date.equals(counters.getString(counter + "Date", date))) {
            dayStart = last;
        }
        // A reading below the last one means the device restarted and the counter began at 0.
        if (bytes < last) {
            // Subtracting the old reading keeps the day's earlier count: DayStart 100, Last 500
            // and a reading of 50 give dayStart -400 and return 450, the 400 before restart plus
            // 50.
            dayStart -= last;
        }
        // Stored under the counter name, so Total and Mobile keep separate state.
        counters.edit().putString(counter + "Date", date).putLong(counter + "DayStart", dayStart)
                .putLong(counter + "Last", bytes).apply();
        return bytes - dayStart;
    }

    /**
     * Takes whole megabytes and converts back to bytes, so the result is either 0.0B or at least
     * 1.0MB: 5 gives 5.0MB and 2048 gives 2.00GB.
     */
    private String getHumanReadableSize(long sizeInMb) {
        String hrSize = null;
        long size = sizeInMb * 1024 * 1024;
        Log.i("getHumanReadableSize", "getHumanReadableSize: " + size);


        if (size < 1024) {
            hrSize = String.format("%.1f", (double) size) + "B";
        } else if (size < Math.pow(1024, 2)) {
            hrSize = String.format("%.1f", (double) size / 1024) + "KB";
        } else if (size < Math.pow(1024, 3)) {
            hrSize = String.format("%.1f", size / Math.pow(1024, 2)) + "MB";
        } else {
            hrSize = String.format("%.2f", size / Math.pow(1024, 3)) + "GB";
        }
        Log.i("getHumanReadableSize", "getHumanReadableSize: " + hrSize);
        return hrSize;
    }

    /**
     * Steps by 1024: 1536 gives 1.5KB and 512 gives 512.0B, and GB keeps two decimals.
     * String.format uses the default locale, so the decimal mark may be a comma.
     */
    private String getHumanReadableSizeSecond(long bytes) {
        double size = bytes;
        Log.i("getHumanSeond", "getHumanSeond: " + bytes);
        String hrSize;
        if (size < 1024) {
            hrSize = String.format("%.1f", size) + "B";
        } else if (size < Math.pow(1024, 2)) {
            hrSize = String.format("%.1f", size / 1024) + "KB";
        } else if (size < Math.pow(1024, 3)) {
            hrSize = String.format("%.1f", size / Math.pow(1024, 2)) + "MB";
        } else {
            hrSize = String.format("%.2f", size / Math.pow(1024, 3)) + "GB";
        }

        return hrSize;
    }


    /**
     * Sets isWifi and the header icons from the active network; with no network or another type
     * only the icons change and isWifi keeps its value.
     */
    private void checkIsWifi() {
        ConnectivityManager cm = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

        if (activeNetwork != null && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
            isWifi = true;
            wifiImageView.setImageDrawable(getResources().getDrawable(R.drawable.wifi_fill));
            mobileImageView.setImageDrawable(getResources().getDrawable(R.drawable.mobile_data));
        } else if (activeNetwork != null && activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
            isWifi = false;
            wifiImageView.setImageDrawable(getResources().getDrawable(R.drawable.wifi));
            mobileImageView.setImageDrawable(getResources().getDrawable(R.drawable.mobile_data_fill));
        } else {
            wifiImageView.setImageDrawable(getResources().getDrawable(R.drawable.wifi));
            mobileImageView.setImageDrawable(getResources().getDrawable(R.drawable.mobile_data));
        }
    }

    @SuppressLint("SetTextI18n")
    private void updateValuesTextViews(Long currentTxSpeed, Long currentRxSpeed) {
        // Both counts cover about one second, so their sum is a rate in bytes per second; 1000 or
        // more is divided by 1000 with integer division, so 2500 shows as 2 KB/s.
        long currentTotalSpeed = currentTxSpeed + currentRxSpeed;
        String units = " B/s";
        if (currentTotalSpeed < 1000) {
            units = " B/s";
        } else {
            units = " KB/s";
            currentTotalSpeed = currentTotalSpeed / 1000;
        }

        // The rate goes to the label of the current network type, and the other label shows zero.
        if (isWifi) {
            averageDataWifi.setText(currentTotalSpeed + units);
            averageDataMobile.setText("0 Kb/s");
        } else {
            averageDataWifi.setText("0 Kb/s");
            averageDataMobile.setText(currentTotalSpeed + units);
        }
    }


    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private boolean havePermission() {
        // Checks the usage-stats app op for this app's uid; only MODE_ALLOWED counts, so a default
        // or ignored mode returns false.
        AppOpsManager appOps = (AppOpsManager) getSystemService(Context.APP_OPS_SERVICE);
        int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                android.os.Process.myUid(), getPackageName());
        return mode == AppOpsManager.MODE_ALLOWED;
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void requestPermission() {
        // Enable opens the usage access settings, after which the next onResume queries again;
        // declining closes the activity.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("permission needed")
                .setMessage("Please enable the usage access permission in settings ! it is necessary to display the required result")
                .setPositiveButton("Enable it", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick( DialogInterface dialogInterface, int i )
                    {
                        dialogInterface.dismiss();
                        startActivity( new Intent( Settings.ACTION_USAGE_ACCESS_SETTINGS ) );
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                })
                .show();
    }


    @RequiresApi(api = Build.VERSION_CODES.M)
    private void getNetworkUsageForDate(long startTime, long endTime) {
        long total3g = 0;
        long totalWifi = 0;
        NetworkStatsManager networkStatsManager = getSystemService(NetworkStatsManager.class);

        try {
            HashMap<String, String> item = new HashMap<>();


            NetworkStats.Bucket bucket = networkStatsManager.querySummaryForDevice(ConnectivityManager.TYPE_MOBILE, null, startTime, endTime);


            NetworkStats.Bucket bucketWifi = networkStatsManager.querySummaryForDevice(ConnectivityManager.TYPE_WIFI, null, startTime, endTime);
            // The local totalWifi hides the field; this.totalWifi below is the running sum.
            totalWifi = totalWifi + (bucketWifi.getRxBytes() + bucketWifi.getTxBytes());

            this.totalWifi = this.totalWifi + totalWifi;

            total3g = total3g + (bucket.getRxBytes() + bucket.getTxBytes());

            totalMobile = totalMobile + total3g;
            item.put("Wifi", getHumanReadableSizeSecond(totalWifi));
            item.put("ThreeG", getHumanReadableSizeSecond(total3g));


            SimpleDateFormat sdf = new SimpleDateFormat("dd/MMM/yyyy");
            // One second before the window's end dates the row, so a window ending exactly at
            // midnight is labelled with the day before. The date uses the default time zone, and
            // the windows are rolling 24-hour spans, not calendar days.
            String dateString = sdf.format(new Date(endTime - 1000));
            // Splits the dd/MMM/yyyy text into its three parts for the Day, Month and Year keys.
            String[] strSplit = dateString.split("/");
            item.put("Day", strSplit[0]);
            item.put("Month", strSplit[1]);
            item.put("Year", strSplit[2]);
            usageArray.add(item);

        } catch (RemoteException e) {
            // If either query fails, this window adds neither a row nor anything to the totals,
            // since both queries run before any sum changes.
            e.printStackTrace();
        }
    }

    /**
     * Repeats checkIsWifi's logic on each connectivity broadcast while registered, between
     * onResume and onStop.
     */
    private BroadcastReceiver networkStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

            if (activeNetwork != null && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                isWifi = true;
                wifiImageView.setImageDrawable(getResources().getDrawable(R.drawable.wifi_fill));
                mobileImageView.setImageDrawable(getResources().getDrawable(R.drawable.mobile_data));
            } else if (activeNetwork != null && activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
                isWifi = false;
                wifiImageView.setImageDrawable(getResources().getDrawable(R.drawable.wifi));
                mobileImageView.setImageDrawable(getResources().getDrawable(R.drawable.mobile_data_fill));
            } else {
                wifiImageView.setImageDrawable(getResources().getDrawable(R.drawable.wifi));
                mobileImageView.setImageDrawable(getResources().getDrawable(R.drawable.mobile_data));
            }
        }
    };


}
