package com.synovan.walgo.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.synovan.walgo.R;

/**
 * Lets the user pick how to share: Twitter, SMS, Facebook or e-mail, and optionally another
 * wallet. Subclasses supply the text for each channel.
 */
public abstract class ShareDialog extends Dialog
{
	private static final int TWITTER = 0;
	private static final int SMS = 1;
	private static final int FACEBOOK = 2;
	private static final int EMAIL = 3;
	private static final int WALLET_TO_WALLET = 4;

	private final boolean showWalletToWallet;

	public ShareDialog(Context context, boolean showWalletToWallet, int titleResId)
	{
		super(context);
		this.showWalletToWallet = showWalletToWallet;
		setTitle(titleResId);
	}

	public abstract String getTwitterContent();

	public abstract String getSmsContent();

	public abstract String getFacebookContent();

	public abstract String getEmailSubject();

	public abstract String getEmailBody();

	protected String getEmailContentType()
	{
		return "text/plain";
	}

	/**
	 * Called when the user picks sending to another wallet.
	 */
	protected void walletToWallet()
	{
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		final Context ctx = getContext();
		final String[] labels = new String[showWalletToWallet ? 5 : 4];
		labels[TWITTER] = ctx.getString(R.string.share_twitter);
		labels[SMS] = ctx.getString(R.string.share_sms);
		labels[FACEBOOK] = ctx.getString(R.string.share_facebook);
		labels[EMAIL] = ctx.getString(R.string.share_email);
		if (showWalletToWallet)
		{
			labels[WALLET_TO_WALLET] = ctx.getString(R.string.share_wallet_to_wallet);
		}

		ListView list = new ListView(ctx);
		list.setAdapter(new ArrayAdapter<String>(ctx, android.R.layout.simple_list_item_1, labels));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				dismiss();
				Intent intent;
				switch (position)
				{
				case TWITTER:
					intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_TEXT, getTwitterContent());
					break;
				case SMS:
					intent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:"));
					intent.putExtra("sms_body", getSmsContent());
					break;
				case FACEBOOK:
					intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_TEXT, getFacebookContent());
					break;
				case EMAIL:
					intent = new Intent(Intent.ACTION_SEND);
					intent.setType(getEmailContentType());
					intent.putExtra(Intent.EXTRA_SUBJECT, getEmailSubject());
					intent.putExtra(Intent.EXTRA_TEXT, getEmailBody());
					break;
				default:
					walletToWallet();
					return;
				}
				// The chooser also copes with a device that has no app for the channel.
				ctx.startActivity(Intent.createChooser(intent, labels[position]));
			}
		});
		setContentView(list);
	}
}
