/*
 * Shows saved speed-test results in a list that can be sorted by connection type, date, download,
 * upload or ping, and opens a detail screen for a tapped row. onCreate loads rows from
 * SQLiteHandler.GetResults into resultsArray, a list of string maps keyed "type", "Date",
 * "Download", "Upload", "Ping" and "ID", and hands that same list to DataAdapter. Each header
 * click sorts resultsArray in place with one of the three comparators, sets highLight and
 * refreshes the list. DataAdapter.getView and setLineView both read highLight to color the sorted
 * column and move the underline. A row tap either opens the detail screen at once or, when a
 * full-screen ad is loaded, shows the ad first and opens the screen from the ad's close callback.
 */
package com.fenlator.newmeter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.startapp.android.publish.adsCommon.StartAppAd;
import com.fenlator.newmeter.speedtest.UsageFile;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class ResultsActivity extends AppCompatActivity {
    /**
     * Used for the initial load, the count shown in totalResults and the delete-all; resultsArray
     * is read from it only once, in onCreate.
     */
    SQLiteHandler db;
    ListView listView;
    ListAdapter adapter;
    TextView totalResults;
    View lineViewType, lineViewTime, lineViewDownload, lineViewUpload, lineViewPing;
    /**
     * Index of the sorted column, read by getView and setLineView: 0 type, 1 date, 2 download, 3
     * upload, 4 ping. It starts at 0, so the type column is underlined on first display.
     */
    int highLight = 0;
    private DataAdapter dataAdapter;
    /**
     * Loaded in onCreate and reloaded after each close; its isLoaded state decides whether a row
     * tap goes through the ad.
     */
    InterstitialAd mInterstitialAd;
    /**
     * Id text of the row tapped while an ad was ready, kept so onAdClosed can choose where to go.
     */
    String tappedResultId = null;
    /**
     * Shared with DataAdapter as the same list object. Sorting or clearing it in place is what the
     * adapter shows after notifyDataSetChanged.
     */
    ArrayList resultsArray;

    /**
     * Wires the header and bottom-bar clicks, so it must run after setContentView because every
     * view is looked up by id here. The five header handlers share one pattern: sort resultsArray
     * in place, record the column in highLight, redraw the rows, then move the underline.
     */
    private void initialization() {
        LinearLayout contype = findViewById(R.id.network_type);
        contype.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The guard keeps an empty list away from dataAdapter, which is null in that case,
                // so notifyDataSetChanged would otherwise throw.
                if (resultsArray != null && !resultsArray.isEmpty()) {
                    Collections.sort(resultsArray, new MapComparatorTypes("type"));
                    highLight = 0;
                    // invalidateViews makes the visible rows rebuild, so getView re-applies the
                    // colors for the new highLight as well as the new order.
                    listView.invalidateViews();
                    dataAdapter.notifyDataSetChanged();
                    setLineView();
                }

            }
        });

        LinearLayout time = findViewById(R.id.time);
        time.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (resultsArray != null && !resultsArray.isEmpty()) {
                    // Dates are parsed rather than compared as text: for "2020/01/05 11:00 AM" and
                    // "2020/01/05 01:30 PM", text order puts 01:30 PM first, but parsed times give
                    // 11:00 before 13:30.
                    Collections.sort(resultsArray, new MapComparatorDate("Date"));
                    highLight = 1;
                    listView.invalidateViews();
                    dataAdapter.notifyDataSetChanged();
                    setLineView();
                }

            }
        });
        LinearLayout ping_speed = findViewById(R.id.ping_speed);
        ping_speed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (resultsArray != null && !resultsArray.isEmpty()) {
                    // Ascending numeric order, so the lowest ping is at the top.
                    Collections.sort(resultsArray, new MapComparator("Ping"));
                    highLight = 4;
                    listView.invalidateViews();
                    dataAdapter.notifyDataSetChanged();
                    setLineView();
                }

            }
        });

        LinearLayout Speed_Tab = findViewById(R.id.Speed_Tab);
        Speed_Tab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This activity is not finished, so it stays in the back stack under the new
                // screen.
                startActivity(new Intent(ResultsActivity.this, MainAppActivity.class));
            }
        });
        LinearLayout History_Tab = findViewById(R.id.History_Tab);
        History_Tab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(ResultsActivity.this, UsageFile.class));
            }
        });

        LinearLayout download_speed = findViewById(R.id.download_speed);
        download_speed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (resultsArray != null && !resultsArray.isEmpty()) {
                    // Ascending by the parsed number, so the slowest download is at the top.
                    Collections.sort(resultsArray, new MapComparator("Download"));

                    highLight = 2;
                    listView.invalidateViews();
                    dataAdapter.notifyDataSetChanged();
                    setLineView();
                }

            }
        });
        LinearLayout upload_speed = findViewById(R.id.upload_speed);
        upload_speed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (resultsArray != null && !resultsArray.isEmpty()) {
                    // Same numeric order as download, lowest upload first.
                    Collections.sort(resultsArray, new MapComparator("Upload"));
                    highLight = 3;
                    listView.invalidateViews();
                    dataAdapter.notifyDataSetChanged();
                    setLineView();
                }

            }
        });

        LinearLayout bottom_settings = findViewById(R.id.bottom_settings);
        bottom_settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(ResultsActivity.this, SettingActivity.class));
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Every findViewById below depends on activity_results having just been set; the five line
        // views are kept so setLineView can toggle them.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_results);
        db = new SQLiteHandler(getBaseContext());
        listView = findViewById(R.id.listViewResults);
        totalResults = findViewById(R.id.resultsCount);
        lineViewType = findViewById(R.id.lineViewType);
        lineViewTime = findViewById(R.id.lineViewTime);
        lineViewDownload = findViewById(R.id.lineViewDownload);
        lineViewUpload = findViewById(R.id.lineViewUpload);
        lineViewPing = findViewById(R.id.lineViewPing);

        // A StartAppAd ad is requested on each creation of this screen, apart from the
        // interstitial set up below.
        StartAppAd.showAd(this);

        //=======================================Admob=====================================

        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getResources().getString(R.string.admob_interstitial_id));
        // The first ad is requested now so it may be loaded by the time a row is tapped.
        mInterstitialAd.loadAd(new AdRequest.Builder().build());
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                // tappedResultId is only set by a row tap. If it is still null, the ad was closed
                // without one, and the usage screen opens instead.
                if (tappedResultId == null) {
                    startActivity(new Intent(ResultsActivity.this, UsageFile.class));
                } else {
                    // The stored id goes under the same "resultId" extra the direct path uses, so
                    // the detail screen gets the same input either way.
                    Intent intent = new Intent(ResultsActivity.this, DetailActivityResult.class);
                    intent.putExtra("resultId", tappedResultId);
                    startActivity(intent);
                }

                // Requests a fresh ad so that later taps can again take the ad path.
                mInterstitialAd.loadAd(new AdRequest.Builder().build());
                super.onAdClosed();
            }
        });

        // Both a null and an empty result are handled below, leaving dataAdapter unset.
        resultsArray = db.GetResults();

        // The adapter is only created when there are results, so dataAdapter stays null otherwise.
        // Every handler that touches it checks resultsArray or dataAdapter first.
        if (resultsArray != null && !resultsArray.isEmpty()) {
            dataAdapter = new DataAdapter(this, resultsArray);
            listView.setAdapter(dataAdapter);
        }

        listView.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // When an interstitial is ready, navigation is deferred. The tapped id is stored
                // in tappedResultId, the ad is shown after 1200 ms, and onAdClosed opens the
                // detail screen. When no ad is ready, the detail screen opens at once.
                if (mInterstitialAd.isLoaded()) {
                    Toast toast = Toast.makeText(ResultsActivity.this, "Please Wait Ads is Loading", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    // The Handler is created on the UI thread inside the click callback, so the
                    // delayed show runs on that same thread.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mInterstitialAd.show();
                        }
                    }, 1200);
                    // Set after the show is scheduled but well before the 1200 ms delay ends, so
                    // onAdClosed sees this tap's id.
                    tappedResultId = ((TextView) view.findViewById(R.id.result_ID)).getText().toString();
                } else {
                    // result_ID is a row text view that getView fills from the map's "ID" value;
                    // reading it back from the tapped view gives this row's id.
                    String id_result = ((TextView) view.findViewById(R.id.result_ID)).getText().toString();
                    Intent intent = new Intent(ResultsActivity.this, DetailActivityResult.class);
                    intent.putExtra("resultId", id_result);
                    startActivity(intent);
                }

            }
        });

        // The count comes from the database, not from resultsArray.size(); for example, 7 stored
        // rows show as "7 RESULTS".
        totalResults.setText(String.format("%s RESULTS", String.valueOf(db.getResultsCount())));

        initialization();
        // Draws the underline for the initial highLight of 0.
        setLineView();
    }

    @Override
    protected void onResume() {
        // Redraws the rows from the current in-memory resultsArray; db is not queried again here.
        if (listView != null && dataAdapter != null) {
            listView.invalidateViews();
            dataAdapter.notifyDataSetChanged();
        }
        super.onResume();
    }

    /**
     * Takes a View so it can serve as a click handler; v isn't read. Deletion runs only from the
     * dialog's positive button.
     */
    public void deleteAllResults(View v) {
        new AlertDialog.Builder(this)
                .setTitle("Delete All entries")
                .setMessage("Are you sure you want to delete all the entries?")
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // dataAdapter is non-null only if there were results when the screen was
                        // created, so deletion is skipped when the list started empty.
                        if (listView != null && dataAdapter != null) {
                            if (resultsArray.isEmpty()) {
                                Toast.makeText(getApplicationContext(), "No result found .!", Toast.LENGTH_SHORT).show();
                            }
                            // Rows are removed from the database first, then the count is read
                            // again so the label shows what the database now holds.
                            db.deleteAllResults();
                            totalResults.setText(String.format("%s RESULTS", String.valueOf(db.getResultsCount())));
                            dialog.dismiss();
                            // Clearing the shared list in place empties what the adapter sees too;
                            // assigning a new list to resultsArray would leave the adapter holding
                            // the old one.
                            resultsArray.clear();
                            listView.invalidateViews();
                            dataAdapter.notifyDataSetChanged();
                        } else {
                            Toast.makeText(getApplicationContext(), "No result found .!", Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Renders each map in the shared list as one row, reusing recycled row views through
     * ViewHolder. It reads the activity's highLight and resources directly, which is why it is a
     * non-static inner class.
     */
    private class DataAdapter extends BaseAdapter {
        ArrayList arrayList;
        Context mContext;
        private LayoutInflater layoutInflater;

        /**
         * Keeps the given list by reference, so the activity's in-place sort and clear show up
         * here after notifyDataSetChanged.
         */
        public DataAdapter(Context mContext, ArrayList<HashMap<String, String>> arrayList) {
            this.mContext = mContext;
            this.arrayList = arrayList;
            layoutInflater = (LayoutInflater) this.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) throws IllegalArgumentException {
            ViewHolder holder = null;
            View view;

            HashMap map = (HashMap) arrayList.get(position);

            // A new row is inflated and its child views cached in a ViewHolder tag only when
            // ListView offers no recycled view; otherwise the cached lookups are reused.
            if (convertView == null) {
                holder = new ViewHolder();
                view = layoutInflater.inflate(R.layout.resultslist_adapter, parent, false);
                holder.contype = view.findViewById(R.id.contype);
                holder.date = view.findViewById(R.id.date);
                holder.time = view.findViewById(R.id.time);
                holder.downloadSpeed = view.findViewById(R.id.downloadSpeed);
                holder.uploadSpeed = view.findViewById(R.id.uploadSpeed);
                holder.pingSpeed = view.findViewById(R.id.pingSpeed);
                holder.result_ID = view.findViewById(R.id.result_ID);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ViewHolder) view.getTag();
            }

            // Any type other than "wifi" gets the mobile data icon, and the filled variant marks
            // the type column as the sorted one. A missing "type" key throws here, since equals is
            // called on the map value.
            if (((String) map.get("type")).equals("wifi")) {
                if (highLight == 0) {
                    holder.contype.setImageDrawable(getResources().getDrawable(R.drawable.wifi_fill));
                } else {
                    holder.contype.setImageDrawable(getResources().getDrawable(R.drawable.wifi));
                }
            } else {
                if (highLight == 0) {
                    holder.contype.setImageDrawable(getResources().getDrawable(R.drawable.mobile_data_fill));
                } else {
                    holder.contype.setImageDrawable(getResources().getDrawable(R.drawable.mobile_data));
                }

            }
            // A stored value such as "2020/01/05 03:07 PM" splits into three parts, giving date
            // "2020/01/05" and time "03:07 PM"; a two-part value uses its second part as the time.
            // A one-part value or a missing key throws inside the try, is caught, and the row's
            // other fields are still filled.
            try {
                String[] dateTime = ((String) map.get("Date")).split(" ");
                holder.date.setText(dateTime[0]);

                if (dateTime.length > 2) {
                    holder.time.setText(String.format("%s%s", dateTime[1] + " ", dateTime[2]));
                } else {
                    holder.time.setText(dateTime[1]);
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // Every case sets all four colors because a recycled row keeps the colors of the row
            // it last showed; only the sorted column gets colorPrimary.
            switch (highLight) {
                case 0:
                    holder.date.setTextColor(getResources().getColor(R.color.colorGray));
                    holder.downloadSpeed.setTextColor(getResources().getColor(R.color.colorGray));
                    holder.uploadSpeed.setTextColor(getResources().getColor(R.color.colorGray));
                    holder.pingSpeed.setTextColor(getResources().getColor(R.color.colorGray));
                    break;
                case 1:
                    holder.date.setTextColor(getResources().getColor(R.color.colorPrimary));
                    holder.downloadSpeed.setTextColor(getResources().getColor(R.color.colorGray));
                    holder.uploadSpeed.setTextColor(getResources().getColor(R.color.colorGray));
                    holder.pingSpeed.setTextColor(getResources().getColor(R.color.colorGray));
                    break;
                case 2:
                    holder.date.setTextColor(getResources().getColor(R.color.colorGray));
                    holder.downloadSpeed.setTextColor(getResources().getColor(R.color.colorPrimary));
                    holder.uploadSpeed.setTextColor(getResources().getColor(R.color.colorGray));
                    holder.pingSpeed.setTextColor(getResources().getColor(R.color.colorGray));
                    break;
                case 3:
                    holder.date.setTextColor(getResources().getColor(R.color.colorGray));
                    holder.downloadSpeed.setTextColor(getResources().getColor(R.color.colorGray));
                    holder.uploadSpeed.setTextColor(getResources().getColor(R.color.colorPrimary));
                    holder.pingSpeed.setTextColor(getResources().getColor(R.color.colorGray));
                    break;
                case 4:
                    holder.date.setTextColor(getResources().getColor(R.color.colorGray));
                    holder.downloadSpeed.setTextColor(getResources().getColor(R.color.colorGray));
                    holder.uploadSpeed.setTextColor(getResources().getColor(R.color.colorGray));
                    holder.pingSpeed.setTextColor(getResources().getColor(R.color.colorPrimary));
                    break;
            }
            // These are also set on each call, including the result_ID text that the tap handler
            // reads back.
            holder.downloadSpeed.setText((CharSequence) map.get("Download"));
            holder.uploadSpeed.setText((CharSequence) map.get("Upload"));
            holder.pingSpeed.setText((CharSequence) map.get("Ping"));
            holder.result_ID.setText((CharSequence) map.get("ID"));
            return view;
        }
    }

    /**
     * Shows the underline under the column that matches highLight and hides the other four;
     * INVISIBLE keeps each line's space, so the header doesn't shift. A value outside 0 to 4
     * changes nothing.
     */
    private void setLineView() {
        switch (highLight) {
            case 0:
                lineViewType.setVisibility(View.VISIBLE);
                lineViewTime.setVisibility(View.INVISIBLE);
                lineViewDownload.setVisibility(View.INVISIBLE);
                lineViewUpload.setVisibility(View.INVISIBLE);
                lineViewPing.setVisibility(View.INVISIBLE);
                break;
            case 1:
                lineViewType.setVisibility(View.INVISIBLE);
                lineViewTime.setVisibility(View.VISIBLE);
                lineViewDownload.setVisibility(View.INVISIBLE);
                lineViewUpload.setVisibility(View.INVISIBLE);
                lineViewPing.setVisibility(View.INVISIBLE);
                break;
            case 2:
                lineViewType.setVisibility(View.INVISIBLE);
                lineViewTime.setVisibility(View.INVISIBLE);
                lineViewDownload.setVisibility(View.VISIBLE);
                lineViewUpload.setVisibility(View.INVISIBLE);
                lineViewPing.setVisibility(View.INVISIBLE);
                break;
            case 3:
                lineViewType.setVisibility(View.INVISIBLE);
                lineViewTime.setVisibility(View.INVISIBLE);
                lineViewDownload.setVisibility(View.INVISIBLE);
                lineViewUpload.setVisibility(View.VISIBLE);
                lineViewPing.setVisibility(View.INVISIBLE);
                break;
            case 4:
                lineViewType.setVisibility(View.INVISIBLE);
                lineViewTime.setVisibility(View.INVISIBLE);
                lineViewDownload.setVisibility(View.INVISIBLE);
                lineViewUpload.setVisibility(View.INVISIBLE);
                lineViewPing.setVisibility(View.VISIBLE);
                break;
        }

    }

    //==========================View Holder===============================================================
    private class ViewHolder {
        /**
         * Child views of one row, looked up once at inflation and stored as the row's tag.
         */
        private ImageView contype;
        private TextView date;
        private TextView time;
        private TextView downloadSpeed;
        private TextView uploadSpeed;
        private TextView pingSpeed;
        private TextView result_ID;
    }

    /**
     * Orders maps by the value at key parsed as a double, ascending. Parsing gives numeric order,
     * so "9.3" comes before "12.5", while as text "12.5" would come first. A value that isn't a
     * number makes Double.valueOf throw NumberFormatException out of Collections.sort.
     */
    class MapComparator implements Comparator<Map<String, String>> {
        private final String key;

        private MapComparator(String key) {
            this.key = key;
        }

        public int compare(Map<String, String> first,
                           Map<String, String> second) {
            return Double.valueOf(first.get(key)).compareTo(Double.valueOf(second.get(key)));
        }
    }

    class MapComparatorDate implements Comparator<Map<String, String>> {
        private final String key;

        private MapComparatorDate(String key) {
            this.key = key;
        }

        public int compare(Map<String, String> first,
                           Map<String, String> second) {
            // Must match how "Date" strings are stored, e.g. "2020/01/05 03:07 PM", where hh is
            // the 12-hour clock and a is the English AM/PM marker, whatever the default locale.
            String DATE_FORMAT = "yyyy/MM/dd hh:mm a";
            DateFormat sdf = new SimpleDateFormat(DATE_FORMAT, Locale.US);
            try {
                Date date1 = sdf.parse(first.get(key));
                Date date2 = sdf.parse(second.get(key));

                // Ascending, so the oldest result comes first.
                return date1.compareTo(date2);

            } catch (ParseException e) {
                e.printStackTrace();
            }
            // When either date fails to parse, the date strings are compared as they are, so the
            // order stays the same whichever entry comes first.
            return first.get(key).compareTo(second.get(key));
        }
    }

    /**
     * Plain case-sensitive string order on the value at key, so "wifi" rows come after any type
     * that compares lower, such as one starting with "m". A missing key throws
     * NullPointerException, since compareTo is called on the first value.
     */
    class MapComparatorTypes implements Comparator<Map<String, String>> {
        private final String key;

        private MapComparatorTypes(String key) {
            this.key = key;
        }

        public int compare(Map<String, String> first,
                           Map<String, String> second) {
            return first.get(key).compareTo(second.get(key));

        }
    }
}
