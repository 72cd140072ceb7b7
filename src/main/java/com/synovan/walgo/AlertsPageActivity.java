package com.synovan.walgo;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.synovan.walgo.domain.Alert;
import com.synovan.walgo.ui.AlertListAdapter;
import com.synovan.walgo.ui.AlertListItemWrapper;
import com.synovan.walgo.ui.dialog.ManagedDialogsActivity;

import java.util.ArrayList;

/**
 * This class displays a simple list of Walgo Alerts
 */
public class AlertsPageActivity extends ManagedDialogsActivity {

    private static final String LOGTAG = "AlertsPageActivity";

    /**
     * A single listener instance is kept so the same object can be unregistered in onDestroy.
     */
    private final MyAlertChangeListener alertChangeListener = new MyAlertChangeListener();

    private AlertListAdapter adapter;  // adapter for the alerts list

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.child_cards_page);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // the page header is not needed
        findViewById(R.id.header).setVisibility(View.GONE);

        // create the adapter
        adapter = new AlertListAdapter(this);
        // The observer is registered before the list is filled, so every later data change is
        // seen, including the one that empties the list.
        adapter.registerDataSetObserver(new MyDataSetObserver());

        // reset the adapter list
        adapter.setCards(new ArrayList<>());

        // set the adapter to the list
        setListAdapter(adapter);

        // set filter options on the list view
        ListView listView = getListView();
        // Lets typing on the list filter its items.
        listView.setTextFilterEnabled(true);

        // add an item click listener
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows that are not AlertListItemWrapper are ignored by the click handler.
                Object item = adapter.getItem(position);

                if (item instanceof AlertListItemWrapper) {
                    showAlert((Alert) ((AlertListItemWrapper) item).getItem());
                }
            }
        });

        // Registered after the adapter exists, because change events call into the adapter.
        CardManager.getInstance().registerAlertChangeListener(alertChangeListener);
    }

    @Override
    protected void onDestroy() {
        // The listener is removed only while the session is open; once it is closed, CardManager
        // is not called.
        super.onDestroy();

        // unregister only while the session is still open
        if (!SessionManager.isSessionClosed())
            CardManager.getInstance().unregisterAlertChangeListener(alertChangeListener);
    }

    private void showAlert(Alert alert) {
        Intent intent = new Intent(this, AlertViewActivity.class);
        // "hostId" is the key AlertViewActivity reads; both sides must use the same string.
        intent.putExtra("hostId", alert.getHostId());
        // The request code lets a result from the alert view be told apart from other started
        // activities.
        startActivityForResult(intent, AppConstants.ACTIVITY_ID_ALERT_VIEW);
    }

    /**
     * The list of alerts may change dynamically... when this occurs, this class knows to refresh it
     */
    class MyAlertChangeListener implements AlertChangeListener {

        private void refreshAlerts() {
            // update the cards list on the UI thread
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adapter.setCards(new ArrayList<>());
                }
            });
        }

        @Override
        public void alertCreated(Alert alert) {
            refreshAlerts();
        }

        @Override
        public void alertDeleted(Alert alert) {
            refreshAlerts();
        }

        @Override
        public void alertUpdated(Alert alert) {
            refreshAlerts();
        }
    }

    private class MyDataSetObserver extends DataSetObserver {

        // close the page once no alerts are left
        @Override
        public void onChanged() {
            // The page exists only to show alerts, so it closes as soon as the adapter reports no
            // items.
            if (adapter.isEmpty())
                finish();
        }
    }
}
