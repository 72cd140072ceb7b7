package com.synovan.walgo;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.synovan.walgo.dao.DbContext;
import com.synovan.walgo.domain.Issuer;
import com.synovan.walgo.ui.IssuerListAdapter;

import java.util.Collections;
import java.util.List;

import org.json.me.JSONArray;

/**
 * Lists the issuers of cards, or of offers when REWARDS is set, from the issuer table that the
 * issuer request fills. Picking an issuer fetches its programs and continues in
 * SelectProgramActivity.
 */
public class SelectIssuerActivity extends MenuActivity {

	private static final String LOGTAG = "SelectIssuerActivity";

	public static final String REWARDS_KEY = "REWARDS";
	/** Set when the screen is opened on its own rather than from its drawer entry. */
	public static final String NO_TAB_KEY = "NO_TAB";

	private boolean rewards;
	private IssuerListAdapter adapter;

	/**
	 * The issuer whose programs were requested, passed on to SelectProgramActivity.
	 */
	private Issuer issuer;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Read before super.onCreate, which asks getMenuTitle for the toolbar title.
		rewards = getIntent().getBooleanExtra(REWARDS_KEY, false);
		super.onCreate(savedInstanceState);
		getLayoutInflater().inflate(R.layout.select_issuer_page, frameLayout);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		if (savedInstanceState != null) {
			issuer = (Issuer) savedInstanceState.getSerializable("issuer");
		}

		adapter = new IssuerListAdapter(this);
		setListAdapter(adapter);

		ListView listView = getListView();
		listView.setEmptyView(findViewById(R.id.empty));
		listView.setTextFilterEnabled(true);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				issuer = adapter.getItem(position);
				// The issuer is kept before the request, so statusCompletedOk can pass it on with
				// the programs.
				getIssuerPrograms(issuer.getHostId(), -1, getArtifactType());
			}
		});

		findViewById(R.id.filterBtn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(SelectIssuerActivity.this, SetResultsFilterActivity.class);
				// The filter screen gets the same flag, so it edits the settings for this list.
				intent.putExtra(SetResultsFilterActivity.REWARDS_KEY, rewards);
				startActivity(intent);
			}
		});

		// Ways to a card that is not in the list; offers have none.
		if (!rewards && !Config.instance().isRequestCardDisabled()) {
			View requestCardBtn = findViewById(R.id.requestCardBtn);
			requestCardBtn.setVisibility(View.VISIBLE);
			requestCardBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					startActivity(new Intent(SelectIssuerActivity.this, OtherCardRequestForm.class));
				}
			});
		}
		if (!rewards && Config.instance().isShowCreateCameraCard()) {
			View cameraCardBtn = findViewById(R.id.cameraCardBtn);
			cameraCardBtn.setVisibility(View.VISIBLE);
			cameraCardBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					startActivity(new Intent(SelectIssuerActivity.this, PhotoCardActivity.class));
				}
			});
		}

		// Only the first creation asks the server. After recreation, onStart shows the stored
		// table.
		if (savedInstanceState == null) {
			// The stored issuer_list_version lets the server answer with changes only.
			getIssuers(getArtifactType(), getFilterType());
		}
	}

	@Override
	protected String getMenuTitle() {
		return getString(rewards ? R.string.tabs_add_offer : R.string.tabs_add);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Reloaded on every start, so a list refetched by SetResultsFilterActivity shows on return.
		showIssuers();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (issuer != null) {
			outState.putSerializable("issuer", issuer);
		}
	}

	@Override
	public void onBackPressed() {
		// Opened on its own, back closes the screen. Otherwise MenuActivity's back handling
		// applies.
		if (getIntent().getBooleanExtra(NO_TAB_KEY, false)) {
			finish();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void statusCompletedOk(OnDemandTask onDemandTask) {
		switch (onDemandTask.getRequestType()) {
		case TYPE_GET_ISSUERS:
			Log.d(LOGTAG, "issuers received: " + onDemandTask.getIssuerCount());
			// The request has already stored the issuers, so the list is read back from the table.
			showIssuers();
			break;
		case TYPE_GET_ISSUER_PROGRAMS:
			JSONArray jsPrograms = onDemandTask.getJsPrograms();
			// A null or empty program list keeps the user on this screen with a message.
			if (jsPrograms == null || jsPrograms.length() <= 0) {
				showErrorToast(R.string.no_programs_for_issuer);
			} else {
				Intent intent = new Intent(this, SelectProgramActivity.class);
				intent.putExtra(SelectProgramActivity.PROGRAMS_EXTRA_KEY, jsPrograms);
				intent.putExtra(SelectProgramActivity.ISSUER_EXTRA_KEY, issuer);
				intent.putExtra(SelectProgramActivity.LOGO_EXTRA_KEY, onDemandTask.getLogo());
				// The artifact type comes from the finished request, not from this screen's flag.
				intent.putExtra(SelectProgramActivity.ARTIFACT_TYPE_KEY, onDemandTask.artifactType);
				startActivity(intent);
			}
			break;
		default:
			super.statusCompletedOk(onDemandTask);
			break;
		}
	}

	private void showIssuers() {
		List<Issuer> issuers = DbContext.getIssuerDao(rewards).getAll();
		// Sorted in place by Issuer's natural order.
		Collections.sort(issuers);
		adapter.setIssuers(issuers);
		// setIssuers empties the filtered rows; the text typed into the list is applied again.
		adapter.getFilter().filter(getListView().getTextFilter());

		// The filter offers the countries or groups the last issuer response listed.
		ApplicationSettings settings = ApplicationSettings.getInstance();
		// Only countries and groups decide whether the filter button is shown.
		boolean filterAvailable = settings.getCountries(rewards) != null || settings.getGroups(rewards) != null;
		findViewById(R.id.filterBtn).setVisibility(filterAvailable ? View.VISIBLE : View.GONE);
	}

	/**
	 * Offers are asked for as type 4, which covers rewards and notifications.
	 */
	private int getArtifactType() {
		return rewards ? OFFER_OR_NOTIFICATION : CARD;
	}

	/**
	 * The same choice SetResultsFilterActivity makes: groups, then states, then countries.
	 */
	private IssuerFilterType getFilterType() {
		ApplicationSettings settings = ApplicationSettings.getInstance();
		if (settings.getGroups(rewards) != null) {
			return IssuerFilterType.GROUP;
		} else if (settings.getStates(rewards) != null) {
			return IssuerFilterType.REGION;
		}
		// Country is the fallback even when no countries are stored.
		return IssuerFilterType.COUNTRY;
	}
}
