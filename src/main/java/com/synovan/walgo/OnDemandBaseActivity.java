/*
 * Builds form-encoded requests to the wallet host and runs them as background OnDemandTask HTTP
 * tasks. The requests fetch issuer lists, issuer programs and program or child rewards, and create
 * cards or punches. Each request method starts its name/value list with the session communication
 * token and passes it to startOnDemandTask with an artifact type and a request type; the task
 * derives its endpoint URL from those two codes. In the background the task parses the JSON reply,
 * saves issuer, country, group and state data, and parses issued cards, rewards and earned rewards
 * into the card store. On completion httpTaskCompletedOk dispatches on the reply status to
 * overridable status hooks, while httpTaskFailed maps HTTP failures to a token resync, a support
 * call or an error toast.
 */
package com.synovan.walgo;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.synovan.walgo.dao.DbContext;
import com.synovan.walgo.dao.IssuerDao;
import com.synovan.walgo.domain.BaseCard;
import com.synovan.walgo.domain.Card;
import com.synovan.walgo.domain.EarnedReward;
import com.synovan.walgo.domain.Issuer;
import com.synovan.walgo.domain.IssuerProgram;
import com.synovan.walgo.domain.Reward;
import com.synovan.walgo.http.HttpResult;
import com.synovan.walgo.http.HttpTask;
import com.synovan.walgo.utils.CMTHostUtils;
import com.synovan.walgo.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.me.JSONArray;
import org.json.me.JSONObject;

public class OnDemandBaseActivity extends HttpTaskActivity {

	private static final String LOGTAG = "OnDemandActivity";

	// keys for intent extras
	public static final String ISSUER_LOGO_EXTRA_KEY = "issuer_logo_base64";
	public static final String PROGRAMS_EXTRA_KEY = "programs";
	public static final String ISSUER_ID_EXTRA_KEY = "issuer_host_id";
	public static final String PARENT_CARD_ID_EXTRA_KEY ="parent_host_id";
	/**
	 * The value "program_id" is also the request parameter name that getProgramRewards,
	 * getIssuerPrograms and createCard send, and OnDemandTask.getProgramId finds the program id by
	 * this key.
	 */
	public static final String PROGRAM_ID_EXTRA_KEY = "program_id";
	public static final String NEW_ISSUERS_COUNT_EXTRA_KEY = "new_issuers_count";
	public static final String NEW_REWARD_COUNT_EXTRA_KEY = "new_reward_count";
	public static final String REQUEST_TYPE_EXTRA_KEY = "request_type";
	public static final String RESPONSE_TYPE_EXTRA_KEY = "response_type";
	public static final String PROGRAM_EXTRA_KEY = "program";
	public static final String VALIDATION_ERRORS_EXTRA_KEY = "card_data_errors";

	/**
	 * Chooses how getIssuers uses the stored country code. COUNTRY sends it as country, REGION
	 * also adds the state code when one is stored, and GROUP sends it as group unless it is "All".
	 */
	public enum IssuerFilterType {
		COUNTRY,
		GROUP,
		REGION
	}

	/**
	 * Request code for CreateParentActivity, matched in onActivityResult.
	 */
	private static final int ACTIVITY_CREATE_PARENT_CARD_ID = 1223344;
	
	/**
	 * Artifact type codes. getUrl maps them to endpoints, and REWARD and OFFER_OR_NOTIFICATION
	 * also select the separate reward/coupon issuer list, version and settings.
	 */
	static final int CARD = 1;
	static final int REWARD = 2;
	static final int NOTIFICATION = 3;
	static final int OFFER_OR_NOTIFICATION = 4;

	/**
	 * Request type codes, a separate numbering from the artifact codes. Values 4, 5 and 6 must
	 * stay equal to OnDemandTask.GET_PROGRAM_REWARDS, GET_CHILD_REWARDS and PUNCH, which getUrl
	 * and statusCompletedOk compare against.
	 */
	static final int TYPE_CREATE_CARD = 3;
	static final int TYPE_GET_ISSUER_PROGRAMS = 2;
	static final int TYPE_GET_PROGRAM_REWARDS = 4;
	static final int TYPE_GET_CHILD_REWARDS = 5;
	static final int TYPE_PUNCH = 6;
	public static final int TYPE_GET_ISSUERS = 1;

	/**
	 * Sends the access code as "key" along with the ids of rewards already in the wallet. The
	 * artifact is REWARD, but the PUNCH request type makes getUrl choose the /punch endpoint
	 * anyway.
	 */
	public void punch(String accessCode) {

		List<NameValuePair> params = new ArrayList<NameValuePair>(2);
		String comToken = SessionManager.getInstance().getCommunicationToken();


		params.add(new BasicNameValuePair("token", comToken));
		params.add(new BasicNameValuePair("key", accessCode));

		long[] iwrs = CardManager.getInstance().doGetInWalletRewardIds();
		CMTHostUtils.appendInWalletRewardIds(iwrs, params);

		startOnDemandTask(REWARD, params, TYPE_PUNCH);

	}

	/**
	 * Posts to the on_demand_reward endpoint. Because the request type is 4, a reply with no cards
	 * or rewards still shows the zero-reward toast in statusCompletedOk.
	 */
	public void getProgramRewards(long programId) {
		List<NameValuePair> params = new ArrayList<NameValuePair>(3);
		String comToken = SessionManager.getInstance().getCommunicationToken();

		params.add(new BasicNameValuePair("token", comToken));
		params.add(new BasicNameValuePair("program_id", Long
				.toString(programId)));

		startOnDemandTask(REWARD, params, TYPE_GET_PROGRAM_REWARDS);

	}

	/**
	 * Same as getProgramRewards but keyed by parent_id, with request type 5, which also gets the
	 * zero-reward toast.
	 */
	public void getChildRewards(long parentCardId) {
		List<NameValuePair> params = new ArrayList<NameValuePair>(3);
		String comToken = SessionManager.getInstance().getCommunicationToken();

		params.add(new BasicNameValuePair("token", comToken));
		params.add(new BasicNameValuePair("parent_id", Long
				.toString(parentCardId)));

		startOnDemandTask(REWARD, params, TYPE_GET_CHILD_REWARDS);

	}

	public void getIssuers(int artifactType) {
		getIssuers(artifactType, IssuerFilterType.COUNTRY);
	}

	public void getIssuers(int artifactType, IssuerFilterType issuerFilterType ) {
		List<NameValuePair> params = new ArrayList<NameValuePair>(2);
		String comToken = SessionManager.getInstance().getCommunicationToken();
		params.add(new BasicNameValuePair("token", comToken));

		// The stored list version is read from the reward/coupon slot or the other slot, using the
		// same test that doInBackground uses when saving it. It is sent only when non-empty.
		String issuerListVersion = ApplicationSettings.getInstance().getIssuerListVersion(artifactType == REWARD || artifactType == OFFER_OR_NOTIFICATION);
		if (StringUtils.hasLength(issuerListVersion)) {
			params.add(new BasicNameValuePair("issuer_list_version", issuerListVersion));
		}

		// With no stored country code, no country, state or group filter is sent at all.
		String countryCode = ApplicationSettings.getInstance().getCountryCode();
		if(StringUtils.hasLength(countryCode)) {
			if(issuerFilterType != IssuerFilterType.GROUP) {
				params.add(new BasicNameValuePair("country", countryCode));
				if(issuerFilterType == IssuerFilterType.REGION
						&& StringUtils.hasLength(ApplicationSettings.getInstance().getStateCode())) {
						params.add(new BasicNameValuePair("state", ApplicationSettings.getInstance().getStateCode()));
				}
			} else if (!"All".equalsIgnoreCase(countryCode)) {
				// Under GROUP the stored country code value is sent as the group. "All", compared
				// without regard to case, sends no filter.
				params.add(new BasicNameValuePair("group", countryCode));
			}
		}

		startOnDemandTask(artifactType, params, TYPE_GET_ISSUERS);
	}


	/**
	 * Card size is fixed at 320 by 200. A programId of zero or less leaves program_id out of the
	 * request.
	 */
	public void getIssuerPrograms(long issuerID, long programId, int artifactType) {

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		String comToken = SessionManager.getInstance().getCommunicationToken();
		
		params.add(new BasicNameValuePair("token", comToken));
		params.add(new BasicNameValuePair("issuer_id", Long.toString(issuerID)));
		params.add(new BasicNameValuePair("card_width", Integer
				.toString(320)));
		params.add(new BasicNameValuePair("card_height", Integer
				.toString(200)));
		if (programId > 0) {
			params.add(new BasicNameValuePair("program_id", Long.toString(programId)));
			Log.d(LOGTAG, "programId detected");
		}

		startOnDemandTask(artifactType,params,TYPE_GET_ISSUER_PROGRAMS);
	}

	/**
	 * Each field goes out as card_data[id] with null sent as "". An empty field marked for
	 * auto-generation instead adds one serialization_auto_generate=true pair. For example, field 7
	 * with value "123" and an empty auto field 9 give card_data[7]=123 plus
	 * serialization_auto_generate=true. reward_program_id is sent only when
	 * supplementRewardProgramId is non-null.
	 */
	public void createCard(IssuerProgram program, int artifactType, Long supplementRewardProgramId) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();

		String comToken = SessionManager.getInstance().getCommunicationToken();

		params.add(new BasicNameValuePair("token", comToken));
		params.add(new BasicNameValuePair("program_id", Long.toString(program.getId())));
		if(supplementRewardProgramId != null) {
			params.add(new BasicNameValuePair("reward_program_id", supplementRewardProgramId.toString()));
		}


		for (IssuerProgram.Field field : program.getFields()) {
			if (StringUtils.isEmpty(field.value) && field.isAutoGenerate) {
					params.add(new BasicNameValuePair(OnDemandTask.FIELD_SERIALIZATION_AUTOGENERATE_KEY, "true"));
					continue;
			}
			params.add(new BasicNameValuePair(OnDemandTask.FIELD_DATA_KEY + "[" + field.id + "]", StringUtils.nullToEmpty(field.value)));
		}

		CMTHostUtils.addCardDimensionsParams(params, this);

		startOnDemandTask(artifactType,params, TYPE_CREATE_CARD);
	}

	private void handleTokenError() {
		WalletMain.getMainActivity().tokenResync();
	}

	private void callSupport() {
		WalletMain.getMainActivity().callSupport();
	}

	@Override
	protected void httpTaskCompletedOk(HttpTask httpTask) {
		OnDemandTask onDemandTask = (OnDemandTask) httpTask;

		String status = onDemandTask.getResponseStatus();
		JSONObject jsonObject = onDemandTask.getJson();

		if ("failed".equals(status)) {
			statusFailed(jsonObject.getString("error"));
		} else if ("no_parent_card".equals(status)) {
			// The program id comes from the request's program_id parameter, or -1 when the request
			// had none.
			statusNoParentCard(jsonObject.getString("card_name"), onDemandTask.getParentProgram(), onDemandTask.getProgramId());
		} else if ("invalid_issuer_id".equals(status)) {
			statusInvalidIssuer();
		} else if ("invalid_program_id".equals(status)) {
			statusInvalidProgram();
		} else if ("invalid_parent_id".equals(status)) {
			statusInvalidParentId();
		} else if ("punch_accepted".equals(status)) {
			// An accepted punch opens the reward view with the R.raw.punch resource, while a
			// rejected one below passes 0 in that argument.
			WalletMain.getMainActivity().openCardView(onDemandTask.getEarnedRewardId(), BaseCard.TYPE_REWARD,
					R.raw.punch);
		} else if ("punch_rejected".equals(status)) {
			WalletMain.getMainActivity().openCardView(onDemandTask.getEarnedRewardId(), BaseCard.TYPE_REWARD,
					0);
			String message = getString(R.string.punch_rejected) + "\n";
			// find out if there is something relevant to tell
			Reward card = (Reward) CardManager.getInstance().getCard(onDemandTask.getEarnedRewardId(), BaseCard.TYPE_REWARD);
			if (card != null) {
				EarnedReward earnedReward = card.getEarnedReward();
				if (earnedReward != null) {
					// Splits the time since the last accepted transaction and reports only the two
					// largest units. For example, 93784 gives days 1, hours 26%24=2, minutes
					// 1563%60=3 and seconds 4, so the days-and-hours message with 1 and 2 is
					// chosen.
					Integer seconds = earnedReward.getLastAcceptedTransactionSecondsAgo();
					if (seconds != null) {
						int days, hours, minutes;
						int val = seconds.intValue();
						days = val / 86400;
						hours = val / 3600 % 24;
						minutes = val / 60 % 60;
						// The Integer variable is reused to hold the remaining seconds for the
						// message.
						seconds = val % 60;
						if (days > 0) {
							message = message
									+ getString(R.string.punch_last_days_hours,
									days, hours);
						} else if (hours > 0) {
							message = message
									+ getString(R.string.punch_last_hours_minutes,
									hours, minutes);
						} else if (minutes > 0) {
							message = message
									+ getString(
									R.string.punch_last_minutes_seconds,
									minutes, seconds);
						} else {
							message = message
									+ getString(R.string.punch_last_seconds,
									seconds);
						}
					}
				}
			}
			// Shown in every rejected case; without a stored card or timing data it holds only the
			// base rejection text.
			showErrorToast(message);

		} else if (onDemandTask.getJsCardDataErrors() != null) {
			statusCardErrors(onDemandTask.getJsCardDataErrors());
		} else if ("invalid_card".equals(status)) {
			statusFailed(jsonObject.getString("message"));
		} else {
			statusCompletedOk(onDemandTask);
		}
	}

	/**
	 * Chooses one confirmation toast from the task's card and reward counts, then always triggers
	 * an application sync. With both counts zero, only child and program reward requests show a
	 * toast.
	 */
	public void statusCompletedOk(OnDemandTask onDemandTask) {
		Log.d(LOGTAG, "completed");

		if(onDemandTask.getCardCount() > 0 && onDemandTask.getRewardCount() > 0 ) {
			Log.d(LOGTAG, "Card Receieved and Reward recieved");
			showConfirmationToast(getString(R.string.ondemand_form_card_and_reward_created, onDemandTask.getRewardCount()));
		}else if(onDemandTask.getCardCount() > 0){
			Log.d(LOGTAG,"Card Receieved");
			showConfirmationToast(getString(R.string.ondemand_form_card_added));
		}else if (onDemandTask.getRewardCount() > 0) {
			showConfirmationToast(getString(R.string.ondemand_reward_count_msg, onDemandTask.getRewardCount()));
		}else{
			// Holds the request type of the finished task despite the name.
			int responseType = onDemandTask.getRequestType();
			if(responseType == OnDemandTask.GET_CHILD_REWARDS || responseType ==OnDemandTask.GET_PROGRAM_REWARDS ){
				showConfirmationToast(getString(R.string.ondemand_zero_reward_count_msg));
			}
		}


		getWalletApplication().sync();
	}

	@Override
	protected void httpTaskFailed(HttpTask httpTask) {
		if (httpTask == null) {
			Log.e("LOGTAG", "task == null");
			showErrorToast(getString(R.string.communication_error));
			return;
		}

		HttpResult httpResult = httpTask.getResult();

		if (httpResult == null) {
			Log.e("LOGTAG", "httpResult == null");
			showErrorToast(getString(R.string.communication_error));
			return;
		}
		JSONObject payload = (JSONObject) httpResult.getPayload();
		if (httpResult.getResponseCode() == 401) {
			if ((payload != null)
					&& ("call_support".equals(payload.getString("error_code")))) {
				callSupport();
			} else {
				handleTokenError();
			}
		} else {
			Log.e(LOGTAG, "http response code=" + httpResult.getResponseCode());
			showErrorToast(getString(R.string.communication_error));
		}
	}

	protected void statusFailed(String error) {
		Log.d(LOGTAG, "ON DEMAND FAILED");
		showErrorToast(error);

	}

	/**
	 * When the reply named a parent program, the user is sent to CreateParentActivity with its
	 * JSON, the program id and the parent card name, and the result comes back through
	 * onActivityResult. Otherwise only an error toast naming the parent card is shown.
	 */
	protected void statusNoParentCard(String parentCardName,
			JSONObject parentProgram, long rewardProgramId) {
		Log.d(LOGTAG, "INVALID PARENT CARD");
		if(parentProgram != null) {
			// send message with DATA from child program
			Intent intent = new Intent(this, CreateParentActivity.class);
			intent.putExtra("PARENT_CARD_JSON", parentProgram);
			intent.putExtra("REWARD_ID_KEY", rewardProgramId);
			intent.putExtra("PARENT_CARD_NAME", parentCardName);
			startActivityForResult(intent, ACTIVITY_CREATE_PARENT_CARD_ID);
		} else {
			showErrorToast(getString(R.string.ondemand_no_parent_card_err_msg, parentCardName));
		}

	}

	@Override
	protected void  onActivityResult(int requestCode, int resultCode,
									 Intent data) {
		if(requestCode == ACTIVITY_CREATE_PARENT_CARD_ID) {
			if (resultCode == Activity.RESULT_OK) {
				createParentCardActivityStarted();
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Empty hook for subclasses to act after a parent card was created.
	 */
	protected void createParentCardActivityStarted() {

	}

	protected void statusInvalidIssuer() {
		Log.d(LOGTAG, "INVALID_ISSUER ID");
		showErrorToast(getString(R.string.ondemand_invalid_issuer_id_err_msg));
	}

	protected void statusInvalidProgram() {
		Log.d(LOGTAG, "INVALID_Program ID");
		showErrorToast(getString(R.string.ondemand_invalid_program_id_err_msg));
	}

	protected void statusInvalidParentId() {
		Log.d(LOGTAG, "INVALID_Parent ID");
		showErrorToast(getString(R.string.ondemand_invalid_parent_id_err_msg));
	}

	/**
	 * Only logs here; subclasses override it to show the validation errors.
	 */
	protected void statusCardErrors(JSONObject jsCardErrors) {
		Log.d(LOGTAG, "Card Errors");
	}

	/**
	 * Wraps the parameters in an OnDemandTask using the application's shared HttpClient and hands
	 * it to HttpTaskActivity for execution.
	 */
	private void startOnDemandTask(int artifactType, List<NameValuePair> params, int requestType) {
		super.startTask(new OnDemandTask(getWalletApplication().getHttpClient(),artifactType, params, requestType));
	}

	/**
	 * One on-demand request whose background step also parses the reply and saves its data. Its
	 * result fields are set in doInBackground and read after completion by httpTaskCompletedOk and
	 * statusCompletedOk.
	 */
	public static class OnDemandTask extends HttpTask {

		private static final String FIELD_SERIALIZATION_AUTOGENERATE_KEY = "serialization_auto_generate";
		private static final String FIELD_DATA_KEY = "card_data";
		/**
		 * Mirror OnDemandBaseActivity's TYPE_GET_PROGRAM_REWARDS, TYPE_GET_CHILD_REWARDS and
		 * TYPE_PUNCH values.
		 */
		static final int GET_PROGRAM_REWARDS = 4;
		static final int GET_CHILD_REWARDS = 5;
		static final int PUNCH = 6;
		/**
		 * Results parsed from the reply; they keep their default values when the reply is not OK
		 * or its status is one of the plain error statuses.
		 */
		private JSONObject json;
		private String status;
		private int rewardCount;
		private int programCount;
		private int issuerCount;
		private int cardCount;
		private JSONArray jsPrograms;
		private String logo;
		private JSONObject jsCardDataErrors;
		private int requestType;
		private JSONObject parentProgram;
		int artifactType;
		private EarnedReward earnedReward;
		private long earnedRewardId;

		public JSONObject getParentProgram() {
			return parentProgram;
		}
		

		public long getEarnedRewardId() {
			return earnedRewardId;
		}

		/**
		 * Returns the first program_id parameter parsed as a long. Punch, issuer and child-reward
		 * requests have none, so they yield -1.
		 */
		public long getProgramId() {
			List<NameValuePair> params = getParams();
			if (params != null) {
				for (NameValuePair param : params) {
					if (param.getName().equals(OnDemandBaseActivity.PROGRAM_ID_EXTRA_KEY)) {
						return Long.parseLong(param.getValue());
					}
				}
			}
			return -1;
		}

		/**
		 * Builds host URL + "/phones/" + phone number + suffix, with PUNCH checked before the
		 * artifact type. For example, artifact CARD with request 1 gives
		 * ".../phones/<number>/on_demand_card". An unknown artifact is logged and gets no suffix.
		 */
		private static String getUrl(int artifactType, int requestType) {
			String url = Config.instance().getHostUrl() + "/phones/"
					+ ApplicationSettings.getInstance().getPhoneNumber().getNumber();
			if(requestType ==OnDemandTask.PUNCH) {
				url += "/punch";
			} else if (artifactType == OnDemandBaseActivity.REWARD) {
				url += "/on_demand_reward";
			} else if (artifactType == OnDemandBaseActivity.CARD) {
				url += "/on_demand_card";
			} else if (artifactType == OnDemandBaseActivity.NOTIFICATION) {
				url += "/on_demand_notification";
			} else if (artifactType == OnDemandBaseActivity.OFFER_OR_NOTIFICATION) {
				url += "/on_demand_coupon";
			} else {
				Log.e(LOGTAG, "unknown artifact type" + artifactType);
			}
			return url;
		}

		public OnDemandTask(HttpClient httpClient, int artifactType,List<NameValuePair> params, int requestType) {
			// getUrl is static because it runs in the superclass constructor arguments, before
			// this task's fields are set.
			super(httpClient, getUrl(artifactType, requestType), params);
			this.requestType = requestType;
			this.artifactType = artifactType;
		}

		public int getRequestType() {
			return requestType;
		}

		public JSONObject getJsCardDataErrors() {
			return jsCardDataErrors;
		}

		public String getLogo() {
			return logo;
		}

		public JSONArray getJsPrograms() {
			return jsPrograms;
		}

		public String getResponseStatus() {
			return status;
		}

		public JSONObject getJson() {
			return json;
		}

		public int getRewardCount() {
			return rewardCount;
		}

		public int getIssuerCount() {
			return issuerCount;
		}

		public int getProgramCount() {
			return programCount;
		}

		public int getCardCount() {
			return cardCount;
		}


		/**
		 * Matches reply issuers to stored ones by host id, with a missing "id" read as 0. A match
		 * takes the stored local id and is updated; the rest are inserted. Stored issuers missing
		 * from the reply are left as they are. Because the stored list is read once beforehand, a
		 * new host id repeated in the reply is inserted once per occurrence.
		 */
		protected void upsertIssuers(IssuerDao issuerDao, JSONArray jsIssuers) {
			int len = jsIssuers.length();
			List<Issuer> existingIssuers = issuerDao.getAll();
			ArrayList<Issuer> newIssuers = new ArrayList<Issuer>(len);

			for (int i = 0; i < len; ++i) {
				JSONObject jsIssuer = jsIssuers.getJSONObject(i);
				Issuer issuer = new Issuer(0l, jsIssuer.getLongOpt("id", 0), jsIssuer.getString("name"));
				newIssuers.add(issuer);
			}

			for(Issuer newIssuer: newIssuers) {
				boolean found = false;
				for(Issuer existingIssuer: existingIssuers) {
					if (existingIssuer.getHostId() == newIssuer.getHostId()) {
						newIssuer.setId(existingIssuer.getId());
						issuerDao.updateIssuer(newIssuer);
						found = true;
						Log.d(LOGTAG, "Issuer updated: " +newIssuer);
						break;
					}
				}
				if(!found) {
					issuerDao.addIssuer(newIssuer);
					Log.d(LOGTAG, "Issuer inserted: " +newIssuer);
				}
			}
		}

		@Override
		protected Void doInBackground(final Void... arg0) {

			Log.d(LOGTAG, "On Demand task Started");

			try {
				// if not logged in do nothing.
				if(SessionManager.getInstance().isLoggedIn() != true) {
					return null;
				}
			} catch(Exception e){

			}


			// Performs the HTTP request; the result is read back through getResult.
			Void ret = super.doInBackground();


			HttpResult result = getResult();
			try {
				// Parsing happens only for an OK server response. For the failed and invalid-id
				// statuses the status string alone is enough for the UI.
				if ((result != null) && result.isServerReturnedOk()) {

					json = (JSONObject) result.getPayload();
					status = json.getString("status");
					if ("failed".equals(status) || "invalid_issuer_id".equals(status) || "invalid_program_id".equals(status) || "invalid_parent_id".equals(status)) {
						// nothing to process Status is enough.
					} else {

						// Later sources override rewardCount: top-level reward_count, then
						// reward_status.reward_count, then 1 when a reward card is parsed below.
						// For example, 3 at top level and 5 under reward_status give 5.
						if(json.get("reward_count") != null) {
							rewardCount = json.getIntOpt("reward_count",0);
						}


						JSONObject jsRewardStatus = json.getJSONObject("reward_status");
						if(jsRewardStatus != null) {
							if(jsRewardStatus.get("reward_count") != null) {
								rewardCount = jsRewardStatus.getIntOpt("reward_count",0);
							}
						}


						// issuer lists are kept separately for reward/coupon artifacts
						boolean offerOrNotify = artifactType == OnDemandBaseActivity.REWARD
								|| artifactType == OnDemandBaseActivity.OFFER_OR_NOTIFICATION;
						JSONArray jsIssuers = json.getJSONArray("issuers");
						JSONArray jsCountries = json.getJSONArray("countries");
						JSONArray jsGroups = json.getJSONArray("groups");
						JSONArray jsStates = json.getJSONArray("states");
						// The issuer list version and a timestamp are saved only when issuers came
						// back, in the reward/coupon or other slot. issuerCount counts updated as
						// well as inserted issuers.
						if (jsIssuers != null) {
							String issuerListVersion = json.getString("issuer_list_version");
							ApplicationSettings.getInstance().setIssuerListVersion(offerOrNotify, issuerListVersion);
							ApplicationSettings.getInstance().setIssuerListTimestamp(offerOrNotify, System.currentTimeMillis());

							// push to database
							IssuerDao issuerDao = DbContext.getIssuerDao(offerOrNotify);
							this.upsertIssuers(issuerDao, jsIssuers);
							this.issuerCount = jsIssuers.length();
						}

						if (jsCountries != null) {
							ApplicationSettings.getInstance().setCountries(
									offerOrNotify, jsCountries.toString());
						}

						if (jsGroups != null) {
							ApplicationSettings.getInstance().setGroups(
									offerOrNotify, jsGroups.toString());
						}

						if(jsStates != null) {
							ApplicationSettings.getInstance().setStates(
									offerOrNotify, jsStates.toString());
						}

						// The logo is read only when programs are present.
						jsPrograms = json.getJSONArray("programs");
						if (jsPrograms != null) {
							logo = json.getString("logo");
						}

						parentProgram = json.getJSONObject("parent_program");

						JSONObject jsCard = json.getJSONObject("issued_card");
						// The issued card is parsed as a card for CARD requests and as a
						// notification for any other artifact; cardCount becomes 1 either way.
						if (jsCard != null) {
							if(artifactType == OnDemandBaseActivity.CARD) {
								CMTHostUtils.doParseOnDemandCard(jsCard);
							} else {
								CMTHostUtils.doParseOnDemandNotification(jsCard);
							}
							cardCount = 1;
						}

						JSONObject jsReward = json.getJSONObject("reward");
						if (jsReward != null) {
							Card card = CMTHostUtils.doParseOnDemandReward(jsReward);
							// Only a successfully parsed reward sets earnedRewardId to its host id
							// and rewardCount to 1.
							if(card != null) {
								earnedRewardId = card.getHostId();
								rewardCount = 1;
							}
						}


						// punch handling
						JSONObject jsEarnedReward = json.getJSONObject("earned_reward");
						// Runs after the reward block, so an earned_reward host id overrides
						// earnedRewardId. The earned reward is attached to the stored reward card
						// that the punch statuses then open.
						if (jsEarnedReward != null) {
							earnedReward = new EarnedReward(jsEarnedReward);
							earnedRewardId = earnedReward.getHostId();
							CardManager cardManager = CardManager.getInstance();
							Reward rewardCard = (Reward) cardManager.getCard(earnedRewardId, BaseCard.TYPE_REWARD);
							if (rewardCard != null) {
								rewardCard.setEarnedReward(earnedReward);
							}
							cardManager.updateCard(rewardCard);
						}

						// error handling
						jsCardDataErrors = json
								.getJSONObject("card_data_errors");

					}

				}
			}catch (Exception e) {
				// Any parse error is logged and swallowed, so fields set before the failure keep
				// their values.
				Log.e("LOGTAG", "On Demand Task Failed", e);
			}

			// Returns the superclass result whether or not parsing succeeded.
			return ret;
		}

	}

}
