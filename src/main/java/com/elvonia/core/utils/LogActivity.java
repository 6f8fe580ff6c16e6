/*
 * Lists the activity entries and then the web console entries, read through DbLogger into one
 * ArrayAdapter. Clearing either type through the menu rebuilds the list.
 */
package com.elvonia.core.utils;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.elvonia.core.AppResources;
import com.elvonia.core.DbLogger;

import java.util.ArrayList;

/**
 * Shows the log table: the activity log (type "0") and then the web console log (type "1").
 * The menu clears either of them.
 */
public class LogActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.LayoutResources.activitylog);
        showLogs();
    }

    private void showLogs() {
        // Copied into a new list so the second type can be appended after the first.
        ArrayList<String> logs = new ArrayList<String>(DbLogger.readLogs("0"));
        logs.addAll(DbLogger.readLogs("1"));
        ((ListView) findViewById(android.R.id.list)).setAdapter(
                new ArrayAdapter<String>(this, AppResources.LayoutResources.log_table, logs));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(AppResources.MenuResources.log_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == AppResources.IdResources.action_del_log) {
            DbLogger.clearLogs("0");
        } else if (item.getItemId() == AppResources.IdResources.action_del_web_log) {
            DbLogger.clearLogs("1");
        } else {
            // Items other than the two clear actions go to the default handling and leave the list
            // untouched.
            return super.onOptionsItemSelected(item);
        }
        // The adapter is replaced with a fresh read, so the cleared type disappears at once.
        showLogs();
        return true;
    }
}
