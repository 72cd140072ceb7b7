/*
 * Shows a dialog listing countries, or groups headed by an "All" entry, taken from JSON strings in
 * ApplicationSettings for either rewards or cards, as chosen by the intent extra. Choosing an
 * entry stores its code, clears the state code, resets the issuer list version and deletes cached
 * issuers. It then reloads issuers using a filter type based on whether groups or states are set.
 */
package com.synovan.walgo;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.synovan.walgo.dao.DbContext;

import org.json.me.JSONArray;
import org.json.me.JSONException;
import org.json.me.JSONObject;

public class SetResultsFilterActivity extends OnDemandBaseActivity {

    public static final String REWARDS_KEY = "REWARDS";
    private static final String LOGTAG = "SetResultsFilterActivity";

    private boolean rewards;
    private boolean filterModified;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.set_results_filter_page);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Selects which settings and which issuer DAO this screen works on; it defaults to false.
        rewards = getIntent().getBooleanExtra(REWARDS_KEY, false);

        setupCountrySelect();
        setupSubRegionSelect();
    }

    private void setupCountrySelect() {
        ListView primaryListView = (ListView) findViewById(R.id.primary_filter_list);

        // The return value is ignored; the call stores "" when no country code is set yet.
        getCountryCode();
        final JSONArray jsCountryCodes = getCountryCodes();

        primaryListView.setVisibility(View.VISIBLE);

        // No dialog appears when no list is stored or its JSON fails to parse.
        if (jsCountryCodes != null) {
            final String countryNames[] = new String[jsCountryCodes.length()];

            for (int i = 0; i < countryNames.length; i++) {
                JSONObject jo = jsCountryCodes.getJSONObject(i);
                // Each entry needs country_name; in group lists, name and code are both the group
                // string.
                countryNames[i] = jo.getString("country_name");
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getResources().getString(R.string.issuer_select_country));
            builder.setItems(countryNames, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    Toast.makeText(getApplicationContext(), countryNames[item],
                            Toast.LENGTH_SHORT).show();
                    // The state code is cleared because the old sub-region does not apply to a
                    // newly chosen country.
                    ApplicationSettings.getInstance().setStateCode(null);
                    ApplicationSettings.getInstance().setCountryCode(jsCountryCodes.getJSONObject(item).getString("country_code"));

                    Log.d(LOGTAG, "Country selection changed");


                    // An empty version plus deleting all cached issuers makes getIssuers work from
                    // a fresh list for the new filter.
                    ApplicationSettings.getInstance().setIssuerListVersion(rewards, "");
                    DbContext.getIssuerDao(rewards).deleteAll();

                    // A group filter wins over a state filter, which wins over a country filter.
                    getIssuers(rewards ? OFFER_OR_NOTIFICATION : CARD, isFilteredByGroup() ? IssuerFilterType.GROUP : isFilteredByState() ? IssuerFilterType.REGION : IssuerFilterType.COUNTRY);

                }
            });

            AlertDialog alert = builder.create();
            alert.show();
        }
        return;
    }

    private void changeCountry() {

    }

    private void setupSubRegionSelect() {

    }

    private boolean isFilteredByGroup() {
        return ApplicationSettings.getInstance().getGroups(rewards) != null;
    }

    private boolean isFilteredByState() {
        return ApplicationSettings.getInstance().getStates(rewards) != null;
    }

    @SuppressWarnings("unused")
    private String getCountryCode() {
        String countryCode = ApplicationSettings.getInstance().getCountryCode();
        if (countryCode == null) {
            if (countryCode == null) {
                countryCode = "";
            }

            ApplicationSettings.getInstance().setCountryCode(countryCode);
        }
        return countryCode;
    }

    private JSONArray getCountryCodes() {
        JSONArray cc = null;
        String groups = ApplicationSettings.getInstance().getGroups(rewards);
        String states = ApplicationSettings.getInstance().getStates(rewards);

        // With groups set, the list is "All" with code "" followed by each group; for example,
        // ["A","B"] gives All, A, B. A parse error may leave the list null or partly filled.
        if (groups != null) {
            try {
                JSONArray a = new JSONArray(groups);
                cc = new JSONArray();
                JSONObject o = new JSONObject();
                o.put("country_name", "All");
                o.put("country_code", "");
                cc.put(o);

                for (int i = 0; i < a.length(); i++) {
                    String g = a.getString(i);
                    o = new JSONObject();
                    o.put("country_name", g);
                    o.put("country_code", g);
                    cc.put(o);
                }
            } catch (JSONException ex) {
            }

        } else {
            // Otherwise the stored country JSON array is used as-is; a parse failure is logged and
            // null returned.
            String countries = ApplicationSettings.getInstance().getCountries(rewards);
            if (countries != null)
            {
                try {
                    cc = new JSONArray(countries);
                } catch (JSONException ex) {
                    Log.e(LOGTAG, "failed to parse country JSON", ex);
                }
            }

        }
        return cc;
    }

    @SuppressWarnings("unused")
    private JSONArray getSubRegionCodes() {
        JSONArray sc = null;

        // Returns the parsed state array, or null when none is stored or it fails to parse.
        String states = ApplicationSettings.getInstance().getStates(rewards);
        if (states != null)
        {
            try {
                sc = new JSONArray(states);
            } catch (JSONException ex) {
                Log.e(LOGTAG, "failed to parse state JSON", ex);
            }
        }

        return sc;
    }
}
