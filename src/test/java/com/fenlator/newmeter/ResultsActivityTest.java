/*
 * Drives ResultsActivity under Robolectric against a real SQLite database seeded through
 * SQLiteHandler. It checks the list and its count, the header sorting, delete-all, opening a row's
 * detail screen, and the bottom tabs. startWithResults inserts three rows before building the
 * activity, so their autoincrement IDs are 1, 2 and 3 in insertion order. Tests idle the main
 * looper after clicks so that posted work and dialog callbacks run before the assertions.
 */
package com.fenlator.newmeter;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.fenlator.newmeter.speedtest.UsageFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ResultsActivityTest {

    /**
     * Writes straight into the results table so each test controls its rows. The ID column is left
     * for SQLite to assign.
     */
    private void saveResult(String type, String date, String download, String upload, String ping) {
        ContentValues values = new ContentValues();
        values.put("type", type);
        values.put("Date", date);
        values.put("Download", download);
        values.put("Upload", upload);
        values.put("Ping", ping);
        new SQLiteHandler(RuntimeEnvironment.getApplication()).getWritableDatabase()
                .insert(SQLiteHandler.TABLE_RESULTS, null, values);
    }

    private ResultsActivity startWithResults() {
        // Insertion order fixes the IDs: this row gets 1, the mobile row 2 and the year-end row 3.
        // Date holds the date, a space, then an hh:mm AM/PM time.
        saveResult("wifi", "2020/01/05 03:07 PM", "12.0", "3.1", "20");
        saveResult("mobile", "2020/01/05 09:15 AM", "9.5", "1.2", "45");
        saveResult("wifi", "2019/12/31 11:00 PM", "30.2", "5.0", "12");
        // setup() runs create, start and resume, so the list is already filled from the seeded
        // rows when the activity is returned.
        return Robolectric.buildActivity(ResultsActivity.class).setup().get();
    }

    private static String column(ListView list, int row, int id) {
        // getChildAt counts only the list's laid-out child views, so row must be the index of a
        // visible row.
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    private static void deleteAllAndSayYes(ResultsActivity activity) {
        ListView list = activity.findViewById(R.id.listViewResults);
        ViewGroup screen = (ViewGroup) list.getParent();
        // The delete-all control is found as the sibling right after the list in its parent, not
        // by an id. Moving it in the layout breaks this helper.
        screen.getChildAt(screen.indexOfChild(list) + 1).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listsSavedResultsWithCount() {
        ResultsActivity activity = startWithResults();
        ListView list = activity.findViewById(R.id.listViewResults);

        // The header shows the count followed by RESULTS. The first row splits the stored Date at
        // its space into separate date and time columns and shows ID 1.
        assertEquals("3 RESULTS", ((TextView) activity.findViewById(R.id.resultsCount)).getText().toString());
        assertEquals(3, list.getChildCount());
        assertEquals("2020/01/05", column(list, 0, R.id.date));
        assertEquals("03:07 PM", column(list, 0, R.id.time));
        assertEquals("12.0", column(list, 0, R.id.downloadSpeed));
        assertEquals("3.1", column(list, 0, R.id.uploadSpeed));
        assertEquals("20", column(list, 0, R.id.pingSpeed));
        assertEquals("1", column(list, 0, R.id.result_ID));
    }

    @Test
    public void headersSortTheRowsAndShowTheirUnderline() {
        ResultsActivity activity = startWithResults();
        ListView list = activity.findViewById(R.id.listViewResults);

        activity.findViewById(R.id.download_speed).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After clicking the download header, rows run in ascending download order: 9.5, then
        // 12.0, with 30.2 last. That header's underline shows and the type underline hides.
        assertEquals("9.5", column(list, 0, R.id.downloadSpeed));
        assertEquals("12.0", column(list, 1, R.id.downloadSpeed));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.lineViewDownload).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.lineViewType).getVisibility());
        assertEquals(activity.getResources().getColor(R.color.colorPrimary),
                ((TextView) list.getChildAt(0).findViewById(R.id.downloadSpeed)).getCurrentTextColor());

        activity.findViewById(R.id.time).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Sorting by time puts the earlier year's result first, so the sort uses the full date and
        // time, not just hh:mm. On the shared day, 09:15 AM comes before 03:07 PM.
        assertEquals("2019/12/31", column(list, 0, R.id.date));
        assertEquals("09:15 AM", column(list, 1, R.id.time));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.lineViewTime).getVisibility());

        activity.findViewById(R.id.ping_speed).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("12", column(list, 0, R.id.pingSpeed));

        activity.findViewById(R.id.network_type).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The type sort puts the mobile row, ID 2, ahead of both wifi rows.
        assertEquals("2", column(list, 0, R.id.result_ID));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.lineViewType).getVisibility());
    }

    @Test
    public void timeSortKeepsDateOrderUnderALocaleWithOtherAmPmMarkers() {
        Locale locale = Locale.getDefault();
        // The Japanese locale's default AM/PM markers differ from the English AM and PM in the
        // stored times. The time sort must still order the rows as it does in the first sort test.
        Locale.setDefault(Locale.JAPAN);
        try {
            ResultsActivity activity = startWithResults();
            ListView list = activity.findViewById(R.id.listViewResults);

            activity.findViewById(R.id.time).performClick();
            // After two clicks the expected order is the same as after one, so a second click on
            // the same header does not reverse the sort.
            activity.findViewById(R.id.time).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("2019/12/31", column(list, 0, R.id.date));
            assertEquals("09:15 AM", column(list, 1, R.id.time));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void deleteAllEmptiesTableAndListAfterYes() {
        ResultsActivity activity = startWithResults();
        ListView list = activity.findViewById(R.id.listViewResults);

        deleteAllAndSayYes(activity);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0, list.getAdapter().getCount());
        assertEquals(0, new SQLiteHandler(activity).getResultsCount());
    }

    @Test
    public void deleteAllWithNoResultsShowsToast() {
        ResultsActivity activity = Robolectric.buildActivity(ResultsActivity.class).setup().get();

        deleteAllAndSayYes(activity);

        assertEquals("No result found .!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tappingRowShowsAdThenOpensItsDetail() {
        ResultsActivity activity = startWithResults();
        ListView list = activity.findViewById(R.id.listViewResults);

        // Clicks the second visible row, which is the mobile result with ID 2.
        list.performItemClick(list.getChildAt(1), 1, 0);
        assertEquals("Please Wait Ads is Loading", ShadowToast.getTextOfLatestToast());
        // Nothing starts yet: the toast appears first, and the detail screen starts only after a
        // delay.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Advancing the main looper by 1200 ms lets the delayed start run. The row's ID travels as
        // a string extra.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(DetailActivityResult.class.getName(), intent.getComponent().getClassName());
        assertEquals("2", intent.getStringExtra("resultId"));

        DetailActivityResult detail = Robolectric.buildActivity(DetailActivityResult.class, intent).setup().get();
        assertEquals("Type: mobile", ((TextView) detail.findViewById(R.id.resultType)).getText().toString());
        assertEquals("Date: 2020/01/05 09:15 AM", ((TextView) detail.findViewById(R.id.date)).getText().toString());
        assertEquals("Download: 9.5", ((TextView) detail.findViewById(R.id.downloadSpeed)).getText().toString());
        assertEquals("Upload: 1.2", ((TextView) detail.findViewById(R.id.uploadSpeed)).getText().toString());
        assertEquals("Ping: 45", ((TextView) detail.findViewById(R.id.pingSpeed)).getText().toString());
    }

    @Test
    public void tabsOpenTheirScreens() {
        ResultsActivity activity = Robolectric.buildActivity(ResultsActivity.class).setup().get();

        // getNextStartedActivity removes each intent as it reads it, so the checks must follow the
        // order of the clicks.
        activity.findViewById(R.id.Speed_Tab).performClick();
        assertEquals(MainAppActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.History_Tab).performClick();
        assertEquals(UsageFile.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.bottom_settings).performClick();
        assertEquals(SettingActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
