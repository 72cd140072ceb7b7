/*
 * Defines the integer IDs that identify each managed dialog; every dialog class passes one to the
 * ManagedActivityDialog constructor. Classes that implement this interface use the constants
 * unqualified, as AboutDialog does with DIALOG_ID_ABOUT. Each value must stay distinct, because
 * the activity is asked to show a dialog by its ID alone, as AlertViewDialog does with showDialog.
 * The values 29 and 38 are currently unassigned.
 */
package com.synovan.walgo.ui.dialog;

public interface Dialogs 
{
	/**
	 * Fields declared in an interface are implicitly public, static and final, so the explicit
	 * modifiers change nothing.
	 */
	public static final int DIALOG_ID_CREATE_PASSWORD = 1;
	public static final int DIALOG_ID_DEVICE_INFO = 2;
	public static final int DIALOG_ID_PERMANENT_LOCKOUT = 3;
	public static final int DIALOG_ID_CHECK_PASSWORD = 4;
	public static final int DIALOG_ID_INCORRECT_PASSWORD = 5;
	public static final int DIALOG_ID_INCORRECT_PASSWORD_HELP = 6;

	public static final int DIALOG_ID_REGISTRATION_FAILED = 7;
	public static final int DIALOG_ID_EULA = 8;	
	public static final int DIALOG_ID_EULA_DECLINED = 9;
	/**
	 * Used by IncompleteRegistrationDialog, which inherits this constant because
	 * GenericManagedAlertDialog implements this interface.
	 */
	public static final int DIALOG_ID_INCOMPLETE_REGISTRATION = 10;
	public static final int DIALOG_ID_ACCEPT_SUMMARY = 11;
	public static final int DIALOG_ID_QUICK_VIEW_CONFIRM = 12;
	public static final int DIALOG_ID_CHANGE_PASSWORD = 13;
	public static final int DIALOG_ID_ABOUT = 14;
	public static final int DIALOG_ID_PROGRESS = 15;
	public static final int DIALOG_ID_CAPTCHA = 16;
	public static final int DIALOG_ID_ALERT = 17;
	/**
	 * AlertViewDialog requests this ID through the activity's showDialog when its delete button is
	 * pressed.
	 */
	public static final int DIALOG_ID_ALERT_DELETE_CONFIRMATION = 18;
	
	public static final int DIALOG_ID_CARD_AUTH_WRONG_ANSWER = 19;
	public static final int DIALOG_ID_CARD_AUTH_COMMUNICATION_ERROR = 20;
	public static final int DIALOG_ID_CARD_AUTH_INVALID_STATE = 21;
	
	public static final int DIALOG_ID_COUNTRY_CODES = 22;
	

	public static final int DIALOG_ID_DELETE_REWARD = 23;
	public static final int DIALOG_ID_DELETE_CARD = 24;
	public static final int DIALOG_ID_REDEEM_REWARD = 25;
	public static final int DIALOG_ID_EXIT_CONFIRMATION = 26;
	public static final int DIALOG_ID_SECURITY_QUESTIONS_PROMPT = 27;
	public static final int DIALOG_ID_CREATE_NEW_PASSWORD = 28;
	
	public static final int DIALOG_ID_PWD_RESET_PHONE_NOT_FOUND = 30;	
	public static final int DIALOG_ID_CALL_SUPPORT = 31;	
	public static final int DIALOG_ID_CARD_PROCESSING_PROGRESS = 32;
	public static final int DIALOG_ID_NEW_OR_EXISTING_CARD_YES_NO = 33;
	/**
	 * BarcodeTypeDialog does not implement this interface, so it must write this constant as
	 * Dialogs.DIALOG_ID_BARCODE_TYPE_SELECTION.
	 */
	public static final int DIALOG_ID_BARCODE_TYPE_SELECTION = 34;
	public static final int DIALOG_ID_OTHER_CARD_REQUEST_COMPLETED = 35;
	
	public static final int DIALOG_ID_QR_SCAN_WRONG_FORMAT = 36;
	public static final int DIALOG_ID_QR_SCAN_WRONG_URL = 37;
		
	public static final int DIALOG_ID_DELETE_MYCARD = 39;
	public static final int DIALOG_ID_SEC_QUESTIONS_REQUIRED = 40;	
	
	public static final int DIALOG_ID_DELETE_NOTIFICATION = 41;
	
	public static final int DIALOG_ID_UNRECOGNIZED_TAG = 42;
	public static final int DIALOG_ID_SAVE_ON_SERVER = 43;
	public static final int DIALOG_ID_SAVE_ON_SERVER_FAILED = 44;
	public static final int DIALOG_ID_UPDATING_MENU_SCREEN = 45;
	public static final int DIALOG_ID_ALERT_NO_PDF_VIEWER = 46;
	
	public static final int DIALOG_ID_USE_PHONE_ID_YES_NO = 47;
	
	public static final int DIALOG_ID_RETAKE_CATCHOOM_PHOTO = 48;
	public static final int DIALOG_ID_ACCEPT_BELOW_THRESHOLD_CATCHOOM_PHOTO = 49;
	public static final int DIALOG_ID_NO_CATCHOOM_ACTION = 50;
}
