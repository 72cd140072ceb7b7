package com.synovan.walgo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.io.Serializable;

/**
 * Application notification listener.
 * Class is used by components who subscribe for different notifications
 */
public abstract class WalletMessageReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
		// Only the com.synovan.notification action is passed on; other broadcasts are ignored. An
		// intent with no action would throw here.
		if(intent.getAction().equals("com.synovan.notification"))
		{
			String source = intent.getStringExtra("source");
			int eventId = intent.getIntExtra("eventId", 0);
	    	// The extraId key is read twice, once as a long (0 when absent or not a long) and once
	    	// as a Serializable, so subclasses get whichever form was sent.
	    	long id = intent.getLongExtra("extraId", 0);
			Serializable serializable = intent.getSerializableExtra("extraId");
			
	    	onMessage(source, eventId, id, serializable);
		}
    }

    abstract void onMessage(String source, int eventId, long id, Serializable extra);
}
