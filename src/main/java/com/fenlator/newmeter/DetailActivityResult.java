/*
 * Shows one saved speed-test result. The result's ID arrives as the "resultId" string extra, every
 * row is read through SQLiteHandler.GetResults(), and the row whose "ID" matches fills the type,
 * date, download, upload and ping views.
 */
package com.fenlator.newmeter;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import java.util.HashMap;

/**
 * Shows the saved result whose ID comes in the "resultId" extra.
 */
public class DetailActivityResult extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail_result);

        String resultId = getIntent().getStringExtra("resultId");
        for (HashMap<String, String> result : new SQLiteHandler(getBaseContext()).GetResults()) {
            // IDs are compared as text because GetResults returns every column as a string. With
            // no match, or with no extra at all, the views keep their layout text.
            if (result.get("ID").equals(resultId)) {
                ((TextView) findViewById(R.id.resultType)).setText("Type: " + result.get("type"));
                ((TextView) findViewById(R.id.date)).setText("Date: " + result.get("Date"));
                ((TextView) findViewById(R.id.downloadSpeed)).setText("Download: " + result.get("Download"));
                ((TextView) findViewById(R.id.uploadSpeed)).setText("Upload: " + result.get("Upload"));
                ((TextView) findViewById(R.id.pingSpeed)).setText("Ping: " + result.get("Ping"));
            }
        }
    }
}
