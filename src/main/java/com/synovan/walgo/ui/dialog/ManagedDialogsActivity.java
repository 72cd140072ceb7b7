package com.synovan.walgo.ui.dialog;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.synovan.walgo.InteractionActivity;
import com.synovan.walgo.WebActivity;

/**
 * Activity whose dialogs are registered objects looked up by dialog ID. Subclasses register them
 * in registerDialogs(), which runs from onCreate, and hear about button clicks in dialogFinished.
 */
public class ManagedDialogsActivity extends InteractionActivity implements IDialogFinishedCallBack
{
	private static final String LOGTAG = "ManagedDialogsActivity";

	private final SparseArray<IDialogProtocol> dialogs = new SparseArray<IDialogProtocol>();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		registerDialogs();
	}

	/**
	 * Hook for subclasses to register their dialogs.
	 */
	protected void registerDialogs()
	{
	}

	public void registerDialog(IDialogProtocol dialog)
	{
		this.dialogs.put(dialog.getDialogId(), dialog);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		IDialogProtocol dialog = this.dialogs.get(id);
		if (dialog != null)
		{
			return dialog.create();
		}
		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog d)
	{
		IDialogProtocol dialog = this.dialogs.get(id);
		if (dialog != null)
		{
			dialog.prepare(d);
		}
		else
		{
			super.onPrepareDialog(id, d);
		}
	}

	public void dialogFinished(ManagedActivityDialog dialog, int buttonId)
	{
	}

	public void finish(int resultCode)
	{
		setResult(resultCode);
		finish();
	}

	public void finish(int resultCode, Intent data)
	{
		setResult(resultCode, data);
		finish();
	}

	public void showErrorToast(String message)
	{
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}

	public void showErrorToast(int messageId)
	{
		showErrorToast(getString(messageId));
	}

	public void showConfirmationToast(String message)
	{
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}

	public void showConfirmationToast(int messageId)
	{
		showConfirmationToast(getString(messageId));
	}

	/**
	 * Opens the URL in the app's own browser screen; the title may be null.
	 */
	protected void invokeEmbeddedBrowser(String url, String title)
	{
		Intent intent = new Intent(this, WebActivity.class);
		intent.putExtra(WebActivity.EXTRA_URL, url);
		intent.putExtra(WebActivity.EXTRA_TITLE, title);
		startActivity(intent);
	}

	/**
	 * Opens the URL in whatever app handles it, normally the device's browser.
	 */
	protected void invokeBrowser(String url)
	{
		try
		{
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		}
		catch (ActivityNotFoundException e)
		{
			Log.e(LOGTAG, "No activity to open " + url, e);
		}
	}

	/**
	 * The list is the ListView with id @android:id/list in the current content view.
	 */
	public ListView getListView()
	{
		return (ListView) findViewById(android.R.id.list);
	}

	public void setListAdapter(ListAdapter adapter)
	{
		getListView().setAdapter(adapter);
	}
}
