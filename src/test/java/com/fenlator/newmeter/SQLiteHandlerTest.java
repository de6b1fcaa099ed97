/*
 * Checks the one-row-per-date use of SQLiteHandler's usage table. Two dates are inserted and one
 * is updated in place, then GetData's split keys and deleteUsage are verified.
 */
package com.fenlator.newmeter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SQLiteHandlerTest {

    @Test
    public void usageRowsKeepOneRowADate() {
        SQLiteHandler db = new SQLiteHandler(RuntimeEnvironment.getApplication());
        db.saveUsage("100MB", "20MB", "120MB", "05-January-2020");
        db.saveUsage("7MB", "1MB", "8MB", "06-January-2020");
        // Updating by Date replaces the first row's values instead of adding a row. The count for
        // that date stays at one, and the rows keep their insertion order.
        db.updateUsage("150MB", "30MB", "180MB", "05-January-2020");

        assertEquals(1, db.getRowCount("05-January-2020"));
        List<HashMap<String, String>> rows = db.GetData();
        assertEquals(2, rows.size());
        assertEquals("150MB", rows.get(0).get("Wifi"));
        assertEquals("30MB", rows.get(0).get("ThreeG"));
        assertEquals("05", rows.get(0).get("Day"));
        assertEquals("January", rows.get(0).get("Month"));
        assertEquals("2020", rows.get(0).get("Year"));
        assertEquals("7MB", rows.get(1).get("Wifi"));

        db.deleteUsage();
        assertTrue(db.GetData().isEmpty());
        assertEquals(0, db.getRowCount("05-January-2020"));
    }
}
