/*
 * A WebView that logs, at debug level, each URL given to loadUrl or postUrl and then loads it
 * through WebView unchanged. The three constructors only forward to WebView's.
 */
package com.synovan.walgo.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.WebView;

public class WalletWebView extends WebView {
  private static final String LOGTAG = "WalletWebView";
  
	public WalletWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public WalletWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public WalletWebView(Context context) {
		super(context);
	}

	@Override
	public void loadUrl(String url) {
    Log.d(LOGTAG, "load url="+url);
		super.loadUrl(url);
	}

	@Override
	public void postUrl(String url, byte[] postData) {
		// Unlike loadUrl, this override logs after the post has been handed to WebView.
		super.postUrl(url, postData);
		Log.d(LOGTAG, "POST url="+url);
	}
	
}
