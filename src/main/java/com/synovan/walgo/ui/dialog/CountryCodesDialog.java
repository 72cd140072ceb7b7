/*
 * Offers a single-choice list of countries with their calling codes, preselecting the country
 * stored in the saved phone number. init rebuilds the list from a string array resource every time
 * create runs. Tapping an entry stores it in selectedCountry, reports BUTTON_POSITIVE through the
 * inherited onClick and dismisses the dialog at once, so the list needs no separate OK button.
 */
package com.synovan.walgo.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.ArrayAdapter;

import com.synovan.walgo.ApplicationSettings;
import com.synovan.walgo.R;
import com.synovan.walgo.utils.CountryCodeItem;

import java.util.ArrayList;

public class CountryCodesDialog extends ManagedActivityDialog 
{
	private ArrayAdapter<CountryCodeItem> adapter;
	/**
	 * The list position of the saved country, or -1 so that no item is preselected.
	 */
	private int idx;
		
	protected CountryCodeItem selectedCountry;
	
	public CountryCodesDialog(ManagedDialogsActivity activity) 
	{
		super(activity, Dialogs.DIALOG_ID_COUNTRY_CODES);		
	}	
	
	@Override
	public Dialog create() 
	{
		init();
		
		return new AlertDialog.Builder(getActivity())
		.setTitle(R.string.dialog_registration_select_country)
		.setSingleChoiceItems(adapter, idx, new DialogInterface.OnClickListener()
		{			
			@Override
			public void onClick(DialogInterface dialog, int position)
			{
				selectedCountry = adapter.getItem(position);
				CountryCodesDialog.this.onClick(dialog, AlertDialog.BUTTON_POSITIVE);
				dialog.dismiss();
			}
		}).create();					
    }	

	@Override
	public void prepare(Dialog dialog) 
	{
			
		
	}

	@Override
	public void onClickHook(int which) 
	{
	}
	
	private void init()
	{
		// entries have the form "<country>=<code>"
		String[] countryCodes = getActivity().getResources().getStringArray(R.array.country_codes);
		
		int len = countryCodes.length;
		ArrayList<CountryCodeItem> items = new ArrayList<CountryCodeItem>(len + 1);
		idx = -1;
		String savedCountry = ApplicationSettings.getInstance().getPhoneNumber().getCountry();
		
		for (int i = 0; i < len; ++i)
		{			
			// For example, "Name=1" splits into values[0] "Name" and code 1. An entry without '='
			// or with a non-integer code makes init throw.
			String[] values = countryCodes[i].split("=");			
			items.add(new CountryCodeItem(values[0], Integer.parseInt(values[1])));
			
			// If several entries share the same country name, the last one is preselected.
			if (savedCountry.equals(values[0]))
				idx = i;
		}
		
		adapter = new ArrayAdapter<CountryCodeItem>(getActivity(), android.R.layout.simple_spinner_dropdown_item, items);	
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	}

	/**
	 * @return the selectedCountry
	 */
	public CountryCodeItem getSelectedCountry() 
	{
		return selectedCountry;
	}
}
