/*
 * Acts as the application's entry screen: on a normal start it polls until the application's task
 * manager service exists, then sends the user to registration, to direct initialization, or to a
 * password check, and each path leads to initAfterLogin or to exit. initAfterLogin picks the first
 * tab, starts sync and opens any needed setup screens. Child activities report back through
 * onActivityResult, keyed by request code. The isWorkflowStarted, isInitialized and requestedUrl
 * flags survive recreation through the saved state, so a rebuilt activity does not rerun startup.
 * A static instance lets other components reach the live activity to open screens, show dialogs or
 * ask for a password, and finish clears cached issuer and location settings before closing every
 * visible activity.
 */
package com.synovan.walgo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.bugsense.trace.BugSenseHandler;
import com.google.android.c2dm.C2DMessaging;
import com.synovan.walgo.dao.DbContext;
import com.synovan.walgo.ui.dialog.Dialogs;
import com.synovan.walgo.utils.DateUtils;
import com.synovan.walgo.utils.StringUtils;

import java.util.Date;

import org.json.me.JSONArray;
import org.json.me.JSONObject;

/**
 * Main view of the application
 */
public class WalletMain extends MenuActivity
{
	private static final String LOGTAG = "WalletMain";
	/**
	 * Set in onCreate on a normal start and cleared in finish, so getMainActivity returns null
	 * before creation and after finishing.
	 */
	private static WalletMain instance;

	/**
	 * Becomes true only at the end of initAfterLogin; once restored as true, onCreate routes
	 * straight to a tab instead of running the startup workflow again.
	 */
	private boolean		 isInitialized = false;
	/**
	 * Set once the startup polling begins, so a recreated activity whose startup is still pending
	 * does not launch the workflow a second time.
	 */
	private boolean isWorkflowStarted;
	/**
	 * URL held until a password check succeeds; set by requestPasswordForUrl and cleared in the
	 * ACTIVITY_ID_LOGON result branch whatever the result code.
	 */
	private String requestedUrl = null;
	private ProgressDialog updatingMenuProgressDialog;
	// hold payment details while we wait for payment info to return from ZooZ
	private Long paymentNotificationId;
	/**
	 * Passed to settleNotification together with paymentNotificationId, and both are cleared after
	 * an OK or cancelled result for request 209.
	 */
	private Double paymentAmount;

	/**
	 * Tab position refused while logged out; selectItem replays it after a successful password
	 * check when no URL was requested.
	 */
	private int selectedPosition;

	/**
	 * Called when the activity is starting.
	 * 
	 * @see android.app.Activity#onCreate(Bundle)
	 * @param savedInstanceState we use to save intermediate state in
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Log.d(LOGTAG, "onCreate");
		// An intent carrying EXIT=true goes straight to the finish override below, skipping all
		// setup, so the settings reset and app shutdown run at once.
		if(getIntent().getExtras() != null && getIntent().getExtras().getBoolean("EXIT", false))
		{
			finish();
		}
		else // starting main activity normally
		{
			instance = this;

			if (Config.instance().getBugsenseKey() != null) {
				BugSenseHandler.initAndStartSession(this,  Config.instance().getBugsenseKey());
				if (ApplicationSettings.getInstance().getPhoneNumber() != null) {
					BugSenseHandler.setUserIdentifier(ApplicationSettings.getInstance().getPhoneNumber().getNumber());
				}
			}

			delegate.getSupportActionBar().setBackgroundDrawable(this.getResources().getDrawable(
					R.drawable.background_toolbar_translucent ));

			setContentView(R.layout.profile_view);
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

			// set retained state
			if(savedInstanceState != null) {
				// Keys must match those written in onSaveInstanceState; missing keys fall back to
				// false or null, which is the same as a fresh start.
				isWorkflowStarted = savedInstanceState.getBoolean("isWorkflowStarted", false);
				isInitialized = savedInstanceState.getBoolean("isInitialized");
				requestedUrl = savedInstanceState.getString("requestedUrl");

			}

			// Routing order matters: the menu-tab option wins first, then an empty wallet goes to
			// add cards, then to add offers. Example: logged in, menu option off, 0 cards, add
			// cards disabled, add offers enabled gives gotoAddOffers.
			if(isInitialized) {
			    Log.d(LOGTAG, "was laready initialized");

			    if (SessionManager.getInstance().isLoggedIn()) {
				    if (Config.instance().isMakeMenuTabPrimaryView()) {
					    gotoMenu();
				    } else if (CardManager.getInstance().getNumberOfCards() == 0 && !Config.instance().isAddCardsDisabled()) {
					    gotoAddCards();
				    } else if (CardManager.getInstance().getNumberOfCards() == 0 && !Config.instance().isAddOffersDisabled()) {
					    gotoAddOffers();
				    } else {
					    gotoCards();
				    }
			    } else {
				    // A logged-out user always lands on the cards tab, whatever the configuration.
				    gotoCards();
			    }

			} else if(!isWorkflowStarted) {
			    Log.d(LOGTAG, "start application");
				waitInitializedAndRun();
				isWorkflowStarted = true;
			}
		}
	}

	@Override protected void onStart() {
		super.onStart();
		Log.d(LOGTAG, "onStart");
		// Runs on every onStart, so a return from the background counts as another open, not just
		// the first launch.
		getWalletApplication().getWalletStats().walletOpen();
	}

	//=====================================================
	private void waitInitializedAndRun() 
	{		
		Log.d(LOGTAG, "waitInitializedAndRun()");

		// Called again on every retry, so the application's initialize must tolerate repeated
		// calls.
		getWalletApplication().initialize();
		
		// A non-null task manager service is the readiness signal; until it appears, the method
		// reschedules itself.
		if(getWalletApplication().getTaskManagerService() != null)
		{    
		    Log.d(LOGTAG, "goto startApp");
		    startApp();
		}
		else
		{
		    Log.d(LOGTAG, "wait application to initialize");
	    	// The Handler is created on the calling (UI) thread, so each retry runs there 100 ms
	    	// later; retries continue until the service exists.
	    	Handler h = new Handler()
	    	{
				public void handleMessage(Message msg) { waitInitializedAndRun(); }
	    	};
	    	h.sendMessageDelayed(h.obtainMessage(1), 100);
		}
	}
	
	/**
	 * Started without a result, so nothing comes back to onActivityResult; only the password path
	 * adds validateSereverpassword=true.
	 */
	public void tokenResync() {
		Intent intent;
		if(Config.instance().isExternalAuth()) {
			intent = new Intent(this, ExternalAuthPreRegistrationActivity.class);
			intent.putExtra("authUnlock", true);
		} else {
			intent = new Intent(this, CheckPasswordActivity.class);
			intent.putExtra("validateSereverpassword", true);
		}
		startActivity(intent);
	}
	public void callSupport() {
		// Dialog id 31 is built in onCreateDialog as the call support alert. Sync reports from its
		// background thread, so the dialog is shown on the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showDialog(Dialogs.DIALOG_ID_CALL_SUPPORT);
			}
		});
	}
	/**
	 * Can be called from any thread. It shows the managed progress dialog and, 25 s later, calls
	 * hideUpdatingMenuScreen, which dismisses it and also navigates to the menu or cards tab. The
	 * timer is not cancelled, so that navigation still runs even if the screen was hidden earlier.
	 */
	public void showUpdatingMenuScreen() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				showDialog(Dialogs.DIALOG_ID_UPDATING_MENU_SCREEN);

				// Created inside the UI-thread runnable, so the delayed hide is posted to the main
				// looper.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						hideUpdatingMenuScreen();
					}
				}, 25000); // 25 seconds
			}
		});
	}

	public void hideUpdatingMenuScreen() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// The field is filled only when onCreateDialog built the dialog; before the first
				// show it is null, and nothing is dismissed.
				if ( (updatingMenuProgressDialog != null) && (updatingMenuProgressDialog.isShowing()) ) {
					updatingMenuProgressDialog.dismiss();
				}

				/**
				 * make menu primary view will be the location of the menu view
				 */
				if (Config.instance().isMakeMenuTabPrimaryView()) {
					gotoMenu();
				} else {
					gotoCards();
				}
			}
		});
	}

	/**
     * Dialog callback for custom dialogs
     */
	@Override 
	protected Dialog onCreateDialog(int id)
	{	
		Dialog dialog;
		switch(id)
		{
		case Dialogs.DIALOG_ID_CALL_SUPPORT:
    	    // Builds the alert once; showDialog reuses it for later calls with the same id.
    	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	    builder.setTitle(R.string.dialog_security_manager_title);
    	    builder.setMessage(R.string.dialog_password_reset_call_support_msg);
    	    dialog =  builder.create();
			break;
		case Dialogs.DIALOG_ID_UPDATING_MENU_SCREEN:
			// Kept in a field so hideUpdatingMenuScreen can dismiss the same object that
			// showDialog displays.
			updatingMenuProgressDialog = getProgressDialog();
			dialog = updatingMenuProgressDialog;
			break;
		default:
		    // Ids not handled here are left to MenuActivity.
		    dialog = super.onCreateDialog(id);
		    break;
		}
		return dialog;
	}

	@Override
	public void finish()
	{
		Log.d(LOGTAG, "finish()");

		// reset issuer lists and location settings
		ApplicationSettings.getInstance().resetIssuerLists();
		// Both values of the flag get the same reset: version set to an empty string and stored
		// issuers deleted from the DAO.
		ApplicationSettings.getInstance().setIssuerListVersion(false, "");
		DbContext.getIssuerDao(false).deleteAll();

		ApplicationSettings.getInstance().setIssuerListVersion(true, "");
		DbContext.getIssuerDao(true).deleteAll();

		// Country code, countries, groups and states are cleared for both flag values as well.
		ApplicationSettings.getInstance().setCountryCode(null);
		ApplicationSettings.getInstance().setCountries(false, null);
		ApplicationSettings.getInstance().setGroups(false, null);
		ApplicationSettings.getInstance().setCountries(true, null);
		ApplicationSettings.getInstance().setGroups(true, null);
		ApplicationSettings.getInstance().setStates(false, null);
		ApplicationSettings.getInstance().setStates(true, null);

		// Sync is started before super.finish, while the activity and application state are still
		// intact.
		getWalletApplication().sync();

		super.finish();

		// Cleared after super.finish, so other components calling getMainActivity stop reaching
		// this activity.
		instance = null;

		// The shutdown thread waits 500 ms, closes all visible activities on the UI thread, waits
		// another 500 ms, then logs out unless the password is disabled. Interruptions and logout
		// exceptions are swallowed.
		if (isFinishing())
		{
			Log.d(LOGTAG, "Close was invoked. Finishing activities...");
			// close the entire app if not an instance of restart
			new Thread() 
			{
			  public void run()
			  {
				try {sleep(500);} catch (InterruptedException e) {}
				  
				WalletMain.this.runOnUiThread(new Runnable()
				{
					// Uses the application's visible-activity list, which onResume and onPause of
					// each activity keep up to date.
					public void run() { ((WalletApplication)getApplication()).finishVisibleActivities(); }
				});
				
				try {sleep(500);} catch (InterruptedException e) {}
				
				try 
				{
					if(!SessionManager.getInstance().isPasswordDisabled())
						SessionManager.getInstance().logout();
				} catch (Exception e) {}
			  }
			}.start();
		}
		else
		{
			Log.d(LOGTAG, "Config change or memory management...");
		}
	}	
	
	/**
     * called on save/restore instance state
     */
	@Override 
    protected void onSaveInstanceState(Bundle outState) 
	{
		super.onSaveInstanceState(outState);
		// Saves the three values onCreate restores, under the same keys.
		outState.putBoolean("isWorkflowStarted", isWorkflowStarted);
		outState.putBoolean("isInitialized", isInitialized);
		outState.putString("requestedUrl", requestedUrl);
	}

	//=====================================================
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		Log.d(LOGTAG, "onActivityResult(): requestCode=" + requestCode + ", resultCode=" + resultCode + ",  data=" + data);
		
		Intent intent;
		switch(requestCode)
		{
		// Shared by the registration and startup password screens launched from startApp.
		case AppConstants.ACTIVITY_ID_STARTUP:
			// Besides RESULT_OK, the result code 38402394 also continues into initAfterLogin; any
			// other result exits the app.
			if(resultCode != Activity.RESULT_OK && resultCode != CheckPasswordActivity.RESULT_QUICK_VIEW) //user cancelled
			{
				Log.d(LOGTAG, "Exiting application");
				finish();
			}
			else
			{
				initAfterLogin();
			}
			break;

		// Example: a logged-out user taps tab 2, selectItem stores 2 and asks for a password. When
		// RESULT_OK arrives and the session is logged in, cards are reloaded and selectItem(2) now
		// passes. With a URL pending, the QR scan screen opens instead.
		case AppConstants.ACTIVITY_ID_LOGON:
			if(resultCode == Activity.RESULT_OK)
			{
				if(SessionManager.getInstance().isLoggedIn())
				{
					CardManager.getInstance().reload();

					// goto requested tab; a URL request asked for none
					if (requestedUrl == null) {
						selectItem(selectedPosition);
					}

					// open the requested url now that we have a session
					if (requestedUrl != null) {
						intent = new Intent(this, QrScanActivity.class);
						intent.putExtra("url", requestedUrl);
						startActivity(intent);
					}
				}
			}
			// Cleared even on cancel, so an abandoned URL is never opened by a later unlock.
			requestedUrl = null;
			break;

		// Result extras are read by fixed keys. Any result code other than OK or cancelled leaves
		// the pending id and amount in place.
		case 209: // ZooZ payment
			switch (resultCode) {
				case Activity.RESULT_OK:
					String transactionDisplayID = data.getStringExtra("com.elnerio.android.lib.ZOOZ_TRANSACTION_DISPLAY_ID");
					Log.i(LOGTAG, "Successfully paid. Your transaction id is: " + transactionDisplayID);

					// mark the notification as paid
					String paymentMethod = data.getStringExtra("com.elnerio.android.lib.ZOOZ_FUND_SOURCE_TYPE");
					String card = data.getStringExtra("com.elnerio.android.lib.ZOOZ_LAST_FOUR_DIGITS");
					// The payment time is taken when the result arrives, formatted as an HTTP date
					// string.
					String paymentDate = DateUtils.dateToHttpDateString(new Date());

					// paymentNotificationId is dereferenced here, so it must have been set before
					// the payment activity was started.
					getWalletApplication().settleNotification(paymentNotificationId.toString(), transactionDisplayID, paymentMethod, card, paymentDate, paymentAmount);

					paymentNotificationId = null;
					paymentAmount = null;

					break;
				case Activity.RESULT_CANCELED:
					// A cancelled result may come without an intent; the error code defaults to 0
					// when the extra is absent.
					if (data != null) {
						int errorCode = data.getIntExtra("com.tactus.android.lib.ZOOZ_ERROR_CODE", 0);
						String errorMessage = data.getStringExtra("com.tactus.android.lib.ZOOZ_ERROR_MSG");
						Log.e(LOGTAG, "Error, cannot complete payment with ZooZ. Error code: " + errorCode + "; Error Message: " + errorMessage);
					}

					paymentNotificationId = null;
					paymentAmount = null;
					break;
			}
			break;
		}
	}

	private void initAfterLogin()
	{
		// Reloaded first so the card counts used for routing and for the incoming check are
		// current.
		CardManager.getInstance().reload();

		if(SessionManager.getInstance().isLoggedIn())
		{
			if (Config.instance().isMakeMenuTabPrimaryView()) {
				gotoMenu();
			} else if (CardManager.getInstance().getNumberOfCards() == 0 && !Config.instance().isAddCardsDisabled()) {
				gotoAddCards();
			} else if (CardManager.getInstance().getNumberOfCards() == 0 && !Config.instance().isAddOffersDisabled()) {
				gotoAddOffers();
			} else {
				gotoCards();
			}

			// The incoming screen opens on top of whichever tab was chosen.
			if(CardManager.getInstance().getNumberOfIncomingCards() > 0)
			{
				openIncoming();
			}
			
			// sync is postponed while security answers are not set up yet
			if(!ApplicationSettings.getInstance().isNoSecurityAnswers()) {
				getWalletApplication().sync();
			} else {
				Log.d(LOGTAG, "Postpone sync to finish security questions setup");
			}
		}
		else // change tab to cards anyway
		{
			gotoCards();
		}
		
		// setup security questions if needed
		securityQuestionsSetup();
		
		// Set last, so a state saved during a login handled earlier still reports the workflow as
		// unfinished.
		isInitialized = true;
	}
	
	/**
	 * Opens security questions setup from a json object.
	 * @param json data object with the top level arrays questions and answers
	 * and an optional min_answer_count
	 * @param mustSetup defines if answers are mandatory
	 */
	public void openSecurityQuestionsSetup(JSONObject json, boolean mustSetup)
	{
		// min_answer_count defaults to 0 when absent, while questions and answers are read with
		// getJSONArray rather than an optional getter.
		int minAnswerCount = json.getIntOpt("min_answer_count",0);
		JSONArray questions = json.getJSONArray("questions");
		JSONArray answers = json.getJSONArray("answers");

		openSecurityQuestionsSetup(questions, answers, minAnswerCount, mustSetup);
	}

	/**
	 * open security questions setup activity
	 * @param questions pull down questions
	 * @param answers current answers
	 * @param mustSetup defines if answers are mandatory
	 */
	public void openSecurityQuestionsSetup(JSONArray questions, JSONArray answers, int minAnswerCount, boolean mustSetup)
	{
		WalletApplication app = getWalletApplication();
		// Does nothing while the application reports that setup is already in progress, so a
		// second request cannot stack another setup screen.
		if(!app.areSecurityQuestionsBeingSetup())
		{
			Intent intent = new Intent(this, SecurityQuestionsSetupActivity.class);
			// Null arrays leave their extras unset rather than passing empty strings.
			if(questions != null) intent.putExtra("questions", questions.toString());
			if(answers != null) intent.putExtra("answers", answers.toString());
			intent.putExtra("min_answer_count", minAnswerCount);
			intent.putExtra("must-setup", mustSetup);
			startActivity(intent);
		}
	}
	
	/**
	 * Opens card detail view.
	 * @param hostId host network id
	 * @param type card/coupon
	 * @param soundId sound/vibrate mode 
	 */
	public void openCardView(long hostId, byte type, int soundId)
	{
		Log.d(LOGTAG, "openCardView requested");
		
		// validate requested card before we open it.
		// If not such a located card
		if(CardManager.getInstance().getCard(hostId, type) == null)
		{
			Log.e(LOGTAG, "requested to open not exisitng card");
		    return;
		}
		
		WalletApplication app = getWalletApplication();
		// Any open card view is finished before the new one starts, so this path never leaves two
		// card views behind.
		Activity activity = app.getActivityByType(CardViewActivity.class);
		if(activity != null)
		{
			Log.d(LOGTAG, "CardViewActivity is open. finsihing existing one");
			activity.finish();
		}
		
		Intent intent = new Intent(this, CardViewActivity.class);
		intent.putExtra("hostId", hostId);
		intent.putExtra("type", type);
		intent.putExtra("soundId", soundId);
		startActivity(intent);
		
		Log.d(LOGTAG, "openCardView completed");
	}

	public void openIncoming()
	{
		Log.d(LOGTAG, "openIncoming requested");
		
		WalletApplication app = getWalletApplication();
		
		// A request while the incoming screen is on top is dropped. Otherwise an older, buried
		// instance is finished and a fresh one is started on top.
		if(app.getTopActivity() instanceof IncomingPageActivity)
		{
			Log.d(LOGTAG, "Incoming activity is a top activity. Ignoring request");
		}
		else
		{
			Activity activity = app.getActivityByType(IncomingPageActivity.class);
			if(activity != null)
			{
				Log.d(LOGTAG, "Incoming activity is open and not top activity. finsihing existing one");
				activity.finish();
			}
			
			Intent intent = new Intent(this, IncomingPageActivity.class);
			startActivity(intent);
			
			Log.d(LOGTAG, "openIncoming completed");
		}
	}	

	public void openUrl(String url, boolean forRegistration)
	{
		// The demographic flag defaults to false.
		openUrl(url, forRegistration, false);
	}

	public void openUrl(String url, boolean forRegistration, boolean forDemographic)
	{
		Log.d(LOGTAG, "openUrl requested");

		Intent intent = new Intent(this, SimpleUrlInvokeActivity.class);
		intent.putExtra("URL", url);
		intent.putExtra("FOR_REGISTRATION", forRegistration);
		intent.putExtra("FOR_DEMOGRAPHIC", forDemographic);

		startActivity(intent);

		Log.d(LOGTAG, "openUrl completed");
	}

	/**
	 * Open send payment activity
	 * @param amount - the amount we bill our customer for the order
	 * @param invoiceNumber
	 * @param currency (expects 3 letters, all caps. ex: USD)
	 * @param payerEmail - will be prefilled with users email
	 */
	public void openPaymentPrompt(double amount, String invoiceNumber, String currency, String payerEmail, String memoDetails, long artifactId) {

		// The extra keys are the contract with PaymentActivity; the amount goes as a double and
		// the artifact id as a long.
		Intent intent = new Intent(this, PaymentActivity.class);
		intent.putExtra("AMOUNT", amount);
		intent.putExtra("ARTIFACT_ID", artifactId);
		intent.putExtra("CURRENCY", currency);
		intent.putExtra("INVOICE_NUMBER", invoiceNumber);
		intent.putExtra("MEMO_DETAILS", memoDetails);
		intent.putExtra("PAYER_EMAIL", payerEmail);

		startActivity(intent);
	}

	public void  openCatchoom(String token, String minScore, String apiVersion) {

		// Token and minimum score are passed as strings, as received.
		Intent intent = new Intent(this, CatchoomActivity.class);
		intent.putExtra("TOKEN", token);
		intent.putExtra("MINSCORE", minScore);

		startActivity(intent);
	}

	private void securityQuestionsSetup()
	{
		Log.d(LOGTAG, "securityQuestionsSetup");

		if(SessionManager.getInstance().isLoggedIn())
		{
			// For a logged-in user without security answers, the questions screen opens with
			// must-setup=true.
			if (ApplicationSettings.getInstance().isNoSecurityAnswers()) {
				Intent intent = new Intent(this, SecurityQuestionsActivity.class);
				intent.putExtra("must-setup", true);
				startActivity(intent);
			}
		}
	}

	@Override
	public void gotoAddCards() {
		// With add cards disabled, the issuer selection opens as a standalone screen (NO_TAB)
		// instead of the superclass tab.
		if (!Config.instance().isAddCardsDisabled()) {
			super.gotoAddCards();
		} else {
			Intent intent = new Intent(this, SelectIssuerActivity.class);
			intent.putExtra("NO_TAB", true);
			startActivity(intent);
		}
	}

	@Override
	public void gotoAddOffers() {
		if (!Config.instance().isAddOffersDisabled()) {
			super.gotoAddOffers();
		} else {
			// Same fallback as gotoAddCards, with REWARDS=true added.
			Intent intent = new Intent(this, SelectIssuerActivity.class);
			intent.putExtra("REWARDS", true);
			intent.putExtra("NO_TAB", true);
			startActivity(intent);
		}

	}

	@Override
	protected void selectItem(int position) {
		// Position 1 is allowed without a session. Example: selectItem(3) while logged out stores
		// 3 and asks for a password instead of switching.
		if ( (position == 1) || SessionManager.getInstance().isLoggedIn()) {
			super.selectItem(position);
		} else {
			Log.d(LOGTAG, "tab change is not allowed. Requesting password");
			selectedPosition = position;
			requestPasswordForTab();
		}
	}

	/**
	 * Eula text received from the server
     */
	public void eulaReceived(String eulaText) {
		Intent intent = new Intent(this, EulaPageActivity.class);
		intent.putExtra("eulaText", eulaText);
		this.startActivity(intent);
	}

	public void promptForDemographicInfo() {
		String demographicProfileUrl = SessionManager.getInstance().getDemographicProfileUrl();
		// A non-empty profile URL opens in the URL screen; a null or empty one falls back to the
		// built-in demographic form.
		if (demographicProfileUrl != null && demographicProfileUrl.length() > 0) {
			openUrl(demographicProfileUrl, false);
		} else {
			Intent intent = new Intent(this, DemographicInfoActivity.class);
			this.startActivity(intent);
		}
	}

	public void newVersionAvailable() {
		Intent intent = new Intent(this, NewVersionActivity.class);
		// required=false marks an optional update; newVersionRequired sends true.
		intent.putExtra("required", false);
		this.startActivity(intent);
	}

	public void newVersionRequired() {
		Intent intent = new Intent(this, NewVersionActivity.class);
		intent.putExtra("required", true);
		this.startActivity(intent);
	}

	public static WalletMain getMainActivity()
	{
		return instance;
	}
		
	@Override public void onUserInteraction()
	{
		super.onUserInteraction();
		Log.d(LOGTAG, "onUserInteraction()");
		// Each touch reports input to SessionManager unless the session is already closed.
		if(!SessionManager.isSessionClosed()) SessionManager.input();
	}
	
    //=====================================================
    @Override
    protected void onResume() 
    {
    	// Registers with the application's visible-activity list, which finish uses to close
    	// screens; onPause removes it again.
    	super.onResume();
	    ((WalletApplication)this.getApplicationContext()).addVisibleActivity(this);
    }
    
    //=====================================================
    @Override
    protected void onPause() 
    {
    	super.onPause();
	    ((WalletApplication)this.getApplicationContext()).removeVisibleActivity(this);
    }
    
    public void requestPasswordForTab() {
		Intent intent;
		if(Config.instance().isExternalAuth()) {
			intent = new Intent(this, ExternalAuthPreRegistrationActivity.class);
			intent.putExtra("authUnlock", true);
		} else {
			intent = new Intent(this, CheckPasswordActivity.class);
		}
		// Reported under ACTIVITY_ID_LOGON, where a success replays selectedPosition.
		startActivityForResult(intent, AppConstants.ACTIVITY_ID_LOGON);
    }
    
    public void requestPasswordForUrl(String url) {
		Intent intent;
		if(Config.instance().isExternalAuth()) {
			intent = new Intent(this, ExternalAuthPreRegistrationActivity.class);
			intent.putExtra("authUnlock", true);
		} else {
			intent = new Intent(this, CheckPasswordActivity.class);
		}
		startActivityForResult(intent, AppConstants.ACTIVITY_ID_LOGON);
		// A non-null requestedUrl makes the ACTIVITY_ID_LOGON handler open QrScanActivity instead
		// of reselecting a tab.
		requestedUrl = url;
    }


	private void registerPushId() {
		// Build.VERSION.SDK is a string and is parsed here; push is skipped below FROYO.
		if ( Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.FROYO ) {

			String registrationId = C2DMessaging.getRegistrationId(this);
			// Three cases: with no registration id, it registers and sets the flag. With an id but
			// no flag, it unregisters and registers again. With both, nothing is done.
			if ( StringUtils.isEmpty(registrationId) ) {
				Log.d(LOGTAG, "registraionId is empty");
				C2DMessaging.register(this, Config.instance().getPushAccount());
				ApplicationSettings.getInstance().setGCMRegistered(true);
			} else if (!ApplicationSettings.getInstance().isGCMRegistered()) {
				Log.d(LOGTAG, "registraionId is legacy C2DM id");

				C2DMessaging.unregister(this);
				C2DMessaging.register(this, Config.instance().getPushAccount());
				ApplicationSettings.getInstance().setGCMRegistered(true);
			}

		} else {
			Log.d(LOGTAG, "No push. SDK version < 8");
		}
	}

	/**
	 * Any install not yet marked registered in the settings counts as new.
	 */
	private boolean isNewInstall() { return !ApplicationSettings.getInstance().isRegistered(); }

	@Override
	protected ProgressDialog getProgressDialog() {

		// Indeterminate and not cancelable, so only hideUpdatingMenuScreen or its 25 s timer
		// removes it.
		ProgressDialog progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getResources().getText(R.string.updating_menu_screen));
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(false);
		progressDialog.setIcon(R.drawable.logo_icon);

		return progressDialog;
	}

	/**
	 * starts the application: registration for a new installation,
	 * otherwise a password check unless the password is disabled
	 */
	private void startApp()
	{
		// Runs on every start, before any routing.
		registerPushId();

		if(isNewInstall())
		{
			Log.i(LOGTAG, "A new installation detected. Executing initialization sequence.");
			Intent intent;
			if(Config.instance().isExternalAuth()) {
				intent = new Intent(this, ExternalAuthPreRegistrationActivity.class);
			} else {
				intent = new Intent(this, RegistrationFormActivity.class);
			}
			// Registration and password checks both report back under request 111, which goes to
			// initAfterLogin or exits.
			startActivityForResult(intent, AppConstants.ACTIVITY_ID_STARTUP);
		}
		else if(SessionManager.getInstance().isPasswordDisabled())
		{
			Log.d(LOGTAG, "password is disabled");
			// No child activity is launched, so initialization runs at once without a result round
			// trip.
			initAfterLogin();
		}
		else
		{
			Log.d(LOGTAG, "noraml startup: check password");

			Intent intent;
			if(Config.instance().isExternalAuth()) {
				intent = new Intent(this, ExternalAuthPreRegistrationActivity.class);
				// Sets authUnlock=true, which the new-install branch above leaves out.
				intent.putExtra("authUnlock", true);
			} else {
				intent = new Intent(this, CheckPasswordActivity.class);
			}
			startActivityForResult(intent, AppConstants.ACTIVITY_ID_STARTUP);
		}
	}
}
