/*
 * Shows a captcha image with a text field and collects the typed answer. The caller passes the
 * bitmap to setImage, which may happen before or after create. Each showing runs prepare, which
 * empties both the stored answer and the field. Pressing OK copies the field into captchaAnswer
 * for getCaptchaAnswer, while cancel or back is reported as BUTTON_NEGATIVE and leaves the answer
 * empty.
 */
package com.synovan.walgo.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.synovan.walgo.R;

public class CaptchaDialog extends ManagedActivityDialog implements Dialogs, DialogInterface.OnCancelListener
{
	private static final String LOGTAG = "CaptchaDialog";
	private static final int titleId = R.string.dialog_captcha_msg;
	
	private final Context ctx;
	private EditText text;
	private ImageView imageView;
	
	private Bitmap image;
	private String captchaAnswer;
	
	public CaptchaDialog(ManagedDialogsActivity activity) 
	{
		super(activity, DIALOG_ID_CAPTCHA);
		this.ctx = activity;		
	}

	@Override
    public Dialog create()
	{		
		LayoutInflater inflater = LayoutInflater.from(ctx);
		View view = inflater.inflate(R.layout.dialog_captcha, null);
		
		text = (EditText)view.findViewById(R.id.text);
		imageView = (ImageView)view.findViewById(R.id.image);
		// The image may still be null at this point; a later setImage call fills the view once it
		// exists.
		imageView.setImageBitmap(image);
		
		AlertDialog dialog = new AlertDialog.Builder(ctx).create();
		
		dialog.setTitle(titleId);
        dialog.setView(view);        
        dialog.setIcon(R.drawable.logo_icon);		
		dialog.setButton(AlertDialog.BUTTON_POSITIVE, ctx.getText(R.string.ok), this);
		dialog.setButton(AlertDialog.BUTTON_NEGATIVE, ctx.getText(R.string.cancel), this);		
		
		dialog.setOnCancelListener(this);
		
        return dialog;
    }

	@Override
	public void onCancel(DialogInterface dialog) 
	{
		// Backing out is reported exactly like the cancel button.
		onClick(dialog, AlertDialog.BUTTON_NEGATIVE);		
	}	
	
	@Override
	public void onClickHook(int which)
	{
		Log.d(LOGTAG, "onClickHook():" + which);
		
		if (which==DialogInterface.BUTTON_POSITIVE) 
		{
			Log.d(LOGTAG, "OK button clicked");
			
			captchaAnswer = this.text.getText().toString();
		}
	}
	
	@Override
	public void prepare(Dialog d) 
	{
		Log.d(LOGTAG, "prepare");
		this.setCaptchaAnswer("");
		this.text.setText("");		
	}

	public String getCaptchaAnswer() 
	{
		return captchaAnswer;
	}

	public void setCaptchaAnswer(String captchaAnswer) 
	{
		this.captchaAnswer = captchaAnswer;
	}

	public void setImage(Bitmap image) 
	{
		this.image = image;
		
		// Before create there is no view yet, so the bitmap is only stored for create to apply.
		if (imageView != null)
			imageView.setImageBitmap(image);
	}
}
