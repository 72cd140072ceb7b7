package com.elnerio.android.lib.model;

import java.io.Serializable;
import java.util.List;

/**
 * Represents an invoice.
 */
public class ZooZInvoice implements Serializable {

	/**
	 * Changing this value makes instances serialized earlier fail to deserialize with
	 * InvalidClassException, so keep it while the serialized form stays compatible.
	 */
	private static final long serialVersionUID = 1551824028922805941L;
	private String invoiceNumber;
	private String invoiceAdditionalDetails;
	/**
	 * The list is raw, so nothing checks its element types; serializing a non-empty list succeeds
	 * only if every element is Serializable.
	 */
	private List invoiceItems;
	private String invoiceItemsString;

	/**
	 * Method getInvoiceItemsString.
	 * @return String
	 */
	public String getInvoiceItemsString(){
		// Always returns null, even after setInvoiceItemsString, so callers must handle null.
		return null;	
	}

	/**
	 * Method addItem.
	 * @param itemName - name of the invoice item
	 * @param itemPrice - price of invoice item
	 * @param itemQuantity - number of units
	 * @param itemDescription - description of the invoice item
	 * @param itemNumber - number of invoice item
	 */
	public void addItem(String itemName, double itemPrice, double itemQuantity, String itemDescription, String itemNumber){

	}

	/**
	 * Method addItem.
	 *  
	 * @param invoiceName - String indicating the name of the invoice item.
	 * @param invoicePrice - Double representing the price for the single invoice item.
	 * @param invoiceQuantity - double representing the number of units bought.
	 * @param invoiceTax - double representing the tax of the invoice item.
	 * @param invoiceDescription - String indicating the description of the invoice item.
	 * @param invoiceNumber - String indicating the part number of the invoice item.
	 */
	public void addItem(String invoiceName, double invoicePrice, double invoiceQuantity, double invoiceTax, String invoiceDescription, String invoiceNumber){

	}

	/**
	 * Method getInvoiceNumber.
	 * @return String
	 */
	public String getInvoiceNumber(){
		// Always returns null, whatever was passed to setInvoiceNumber.
		return null;

	}

	/**
	 * Method setInvoiceNumber.
	 * @param invoiceNumber String
	 */
	public void setInvoiceNumber(String invoiceNumber){

	}

	/**
	 * Method getInvoiceAdditionalDetails.
	 * @return String
	 */
	public String getInvoiceAdditionalDetails(){

		// Always returns null, whatever was passed to setInvoiceAdditionalDetails.
		return null;
	}

	/**
	 * Method setInvoiceAdditionalDetails.
	 * @param invoiceAdditionalDetails String
	 */
	public void setInvoiceAdditionalDetails(String invoiceAdditionalDetails){

	}

	/**
	 * Method setInvoiceItemsString
	 * @param invoiceItemsString String
	 */
	public void setInvoiceItemsString(String invoiceItemsString){

	}

	public static boolean isParamValid(int argType, String argValue){

		// Every argType and argValue, including null, yields false.
		return false;
	}


}
