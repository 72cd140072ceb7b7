/*
 * Keeps one application Context in a static singleton that init sets, and checks network
 * connectivity. When no network is connected, it shows a short toast. The connectivity check uses
 * the Context passed to it, not the stored one.
 */
package com.synovan.walgo.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import com.synovan.walgo.R;

public class ActivityUtil {

    private Context context;//context of current application
    private static ActivityUtil instance;

    private static final String TAG = ActivityUtil.class.getSimpleName();

    private ActivityUtil(Context context) {
        this.context = context;
    }

    public static void init(Context context) {
        instance = new ActivityUtil(context);
    }

    /**
     * init must run first; until then instance is null and this call throws NullPointerException.
     */
    public static Context getContext(){
        return instance.context;
    }

    public static boolean isNetworkAvailable(Context context){
        ConnectivityManager mgr = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = mgr.getActiveNetworkInfo();

        // getActiveNetworkInfo returns null when there is no active network, so null counts as
        // offline, just like a network that is not connected.
        boolean isConnected = info != null && info.isConnected();
        if(!isConnected){
            Toast.makeText(context, context.getString(R.string.network_unavailable), Toast.LENGTH_SHORT).show();
        }

        return isConnected;
    }

}
