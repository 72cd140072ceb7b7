/*
 * Hosts an embedded WebView screen that loads the URL from the launching intent and shows an
 * optional title. Popup windows opened by pages become extra WebViews stacked in a container above
 * the main one, and Back and Done act on the topmost one first. A WebViewClient subclass records
 * every page URL it sees and copies two auth cookies into SessionManager after each page finishes.
 * It also sends tel: links to the dialer and downloads PDFs on a background thread, after which
 * setPdfUri shows a share pane and opens a viewer. Page file uploads go through an image chooser
 * whose result comes back through onActivityResult to a stored callback.
 */
package com.synovan.walgo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.HttpAuthHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bugsense.trace.BugSenseHandler;
import com.synovan.walgo.ui.dialog.Dialogs;
import com.synovan.walgo.ui.dialog.GenericYesNoDialog;
import com.synovan.walgo.ui.dialog.ManagedActivityDialog;
import com.synovan.walgo.ui.dialog.ManagedDialogsActivity;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Screen with its own dialog registry from the base class; the main WebView is always the first
 * child of webviewContainer, and any popups are added after it.
 */
public class WebActivity extends ManagedDialogsActivity {

    private static final String LOGTAG = "WebActivity";
    
    /**
     * Request code for the upload chooser; onActivityResult uses it to tell that result apart from
     * others.
     */
    private static final int FILECHOOSER_REQUEST_CODE   = 1; 

    /**
     * Intent extra keys; EXTRA_TITLE is also the key for the title in the saved-state bundle.
     */
    public static final String EXTRA_URL = "url";
    public static final String EXTRA_TITLE = "title";
    
    /**
     * Cookie names are compared after the parsed key is trimmed and lowercased, so a cookie named
     * in any letter case matches these lowercase constants.
     */
    public static final String EXTERNAL_AUTH_TOKEN_COOKIE_NAME = "synovan_auth_token";
    public static final String EXTERNAL_AUTH_SECRET_COOKIE_NAME = "synovan_encryption_seed";
    
    
    /**
     * Pending page upload callback, set by openFileChooser and cleared in onActivityResult; a
     * second request before the result arrives replaces the first.
     */
    private ValueCallback<Uri> mUploadMessage;  
    /**
     * Local URI of the most recently downloaded PDF, written only on the UI thread by setPdfUri;
     * it is null while no PDF is ready, and the share button sends it.
     */
    private Uri pdfFileUri;
    
    /**
     * Bottom pane with the share button, visible only while pdfFileUri is non-null.
     */
    private View webButtonPane;
    
    /**
     * Hides with INVISIBLE rather than GONE, so the indicator keeps its layout space and nearby
     * views do not shift as pages start and finish.
     */
    private void setProgressIndicator(boolean isInProgress) {
        View pBar = findViewById(R.id.progressIndicator);
        
        if (isInProgress) {
            pBar.setVisibility(View.VISIBLE);
        } else {
            pBar.setVisibility(View.INVISIBLE);
        }
    }
    
    /**
     * The last child of the container is the view on top. If it is a popup, Back first walks that
     * popup's history, then asks the page to close itself. Only when the main view is on top does
     * Back walk its history, and then it falls back to the default behaviour of leaving the
     * activity.
     */
    @Override
    public void onBackPressed() {
        WebView webView = (WebView) findViewById(R.id.webview);
        ViewGroup webviewContainer = (ViewGroup) findViewById(R.id.webviewContainer);
        
        // With no popups open, the only child is the main WebView, so lastChildView equals webView
        // and the else branch runs.
        View lastChildView = webviewContainer.getChildAt(webviewContainer.getChildCount() - 1);
        
        if (webView != lastChildView) {
            // The top view is a popup window - navigate back in it or close it
            if (lastChildView instanceof WebView) {
                WebView childWebView = (WebView) lastChildView;
                
                if (childWebView.canGoBack()) {
                    childWebView.goBack();
                } else {
                    // The popup is not removed here; running window.close lets the page close, and
                    // the chrome client's onCloseWindow then removes the top view.
                    childWebView.loadUrl("javascript:window.close();");
                }
            }
        } else {
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                super.onBackPressed();
            }
        }
        
    }

    /**
     * Closes only the topmost popup, if there is one, and then finishes with RESULT_OK. The view
     * argument is never read, so onPageFinished can call this with null.
     */
    public void onDone(View view) {
        
        WebView webView = (WebView) findViewById(R.id.webview);
        ViewGroup webviewContainer = (ViewGroup) findViewById(R.id.webviewContainer);
        
        View lastChildView = webviewContainer.getChildAt(webviewContainer.getChildCount() - 1);
        
        if (webView != lastChildView) {
            // The top view is a popup window - close it
            if (lastChildView instanceof WebView) {
                WebView childWebView = (WebView) lastChildView;
                
                childWebView.loadUrl("javascript:window.close();");
            }
        }

        finish(RESULT_OK);
    }
    
    /**
     * Only the main WebView's state and the title are saved; onCreate restores them instead of
     * loading the URL again.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save the web state
        
        WebView webView = (WebView) findViewById(R.id.webview);
        
        webView.saveState(outState);
        outState.putString(EXTRA_TITLE, getIntent().getStringExtra(EXTRA_TITLE));
    }
    
    /**
     * Shares the downloaded PDF through ACTION_SEND with the file URI as the stream; any other
     * clicked id is ignored.
     */
    private final View.OnClickListener toolbarBtnHandler = new View.OnClickListener() {
        public void onClick(View v) {
            switch (v.getId()) {
              case R.id.sendPdfButton:
                  // share the downloaded PDF
                  Intent intent = new Intent(Intent.ACTION_SEND); 
                  intent.setType("application/pdf");
                  intent.putExtra(Intent.EXTRA_STREAM, pdfFileUri);
                  startActivity(intent); // No need for it to return a result
                  break;
                  
              default:
                  break;
            }
        }
    };

    /**
     * The order matters: layout first so the views exist, then the clients and settings, and only
     * then the first load or the state restore.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Crash-report extras and breadcrumbs are recorded only when a crash-reporting key is
        // configured.
        if (Config.instance().getBugsenseKey() != null) {
            String url = getIntent().getStringExtra(EXTRA_URL);
            if (url != null) {
                BugSenseHandler.addCrashExtraData(EXTRA_URL, url);
            }
            BugSenseHandler.setUserIdentifier(ApplicationSettings.getInstance().getPhoneNumber().getNumber());
            BugSenseHandler.leaveBreadcrumb("WebActivity.onCreate - " + getWalletApplication().getMemStatsString());
        }
        setContentView(R.layout.web_page);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        
        webButtonPane = findViewById(R.id.web_bottom_button_pane);
        

        Button sendPdfButton = (Button) findViewById(R.id.sendPdfButton);
        sendPdfButton.setOnClickListener(toolbarBtnHandler);
        
        final ViewGroup webviewContainer = (ViewGroup) findViewById(R.id.webviewContainer);
        WebView webView = (WebView) findViewById(R.id.webview);
        
        // One client instance is both the navigation client and the download listener of the main
        // view, so its URL set and PDF handling cover that view.
        WalletWebViewClient webViewClient = new WalletWebViewClient();
        webView.setWebViewClient(webViewClient);
        webView.setDownloadListener(webViewClient);
        webView.setWebChromeClient(new WebChromeClient() {  
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                WebView childView = new WebView(view.getContext());
                
                WebSettings webSettings = childView.getSettings();
                webSettings.setJavaScriptEnabled(true);
                webSettings.setGeolocationEnabled(true);
                webSettings.setBuiltInZoomControls(true);
                webSettings.setSupportZoom(true);
                webSettings.setLoadWithOverviewMode(true);
                webSettings.setDomStorageEnabled(true);
                webSettings.setLoadsImagesAutomatically(true);
                webSettings.setAllowFileAccess(true);
                webSettings.setLightTouchEnabled(true);
                childView.setWebChromeClient(this);
                childView.setWebViewClient(new WalletWebViewClient());
                childView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                
                webviewContainer.addView(childView);
                
                childView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
                
                // hand the new view back to the requesting page
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(childView);
                resultMsg.sendToTarget();
                
                Log.d(LOGTAG, "onCreateWindow");
                
                return true;
            }

            // Removes whichever view is on top, whatever windowParent is passed, so it relies on
            // the closing window being the last one stacked.
            @Override
            public void onCloseWindow(WebView windowParent) {
                // Sometimes the JavaScript method window.close() can request the
                // window to close.
                
                webviewContainer.removeViewAt(webviewContainer.getChildCount() - 1);
            }
            
            // Asks the user for each request. The answer is passed to the callback with retain set
            // to false, so the same origin is asked again next time.
            @Override
            public void onGeolocationPermissionsShowPrompt(final String origin,
                    final GeolocationPermissions.Callback callback) {
                Log.d(LOGTAG, "Geo location access show");
                // The user decides, for this time only, whether the page gets the location
                DialogInterface.OnClickListener answer = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        callback.invoke(origin, which == DialogInterface.BUTTON_POSITIVE, false);
                    }
                };
                // Not cancelable, so the dialog can only be left through Yes or No, and each of
                // those answers the callback.
                new AlertDialog.Builder(WebActivity.this)
                        .setMessage(getString(R.string.web_location_prompt, origin))
                        .setPositiveButton(R.string.yes, answer)
                        .setNegativeButton(R.string.no, answer)
                        .setCancelable(false)
                        .show();
            }

            @Override
            public void onGeolocationPermissionsHidePrompt() {
                Log.d(LOGTAG, "Geo location access hide");
                super.onGeolocationPermissionsHidePrompt();
            }
            
            @Override
            public void onExceededDatabaseQuota(String url,
                    String databaseIdentifier, long currentQuota,
                    long estimatedSize, long totalUsedQuota,
                    WebStorage.QuotaUpdater quotaUpdater) {
                Log.d(LOGTAG, "Exceeded Database Quota");
                // Grants twice the size the page estimates; for example, an estimate of 5 MB sets
                // the quota to 10 MB.
                quotaUpdater.updateQuota(2 * estimatedSize);
            }
            
            @Override
            public void onReachedMaxAppCacheSize(long spaceNeeded,
                    long quota, WebStorage.QuotaUpdater quotaUpdater) {
                Log.d(LOGTAG, "Reached max app cache size");
                // Same doubling rule for the app cache; needing 1 MB gives a 2 MB quota.
                quotaUpdater.updateQuota(2 * spaceNeeded);
            }
            
            // Undocumented hidden callback for file uploads
            @SuppressWarnings("unused") 
            public void openFileChooser(ValueCallback<Uri> uploadMsg) {  

                // Only one upload can be pending at a time. The chooser offers only openable image
                // content, and its result returns under FILECHOOSER_REQUEST_CODE.
                mUploadMessage = uploadMsg;  
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);  
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("image/*");
                WebActivity.this.startActivityForResult( Intent.createChooser( i, "Image Chooser" ), FILECHOOSER_REQUEST_CODE );  
            }  

            // Variant with an accept type
            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType ) { 
                // The accept type is ignored; every upload uses the image-only chooser.
                openFileChooser(uploadMsg);
            }  

            // Variant with an accept type and capture hint
            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) { 
                // The accept type and capture hint are ignored, as in the two-argument form.
                openFileChooser(uploadMsg);
            }   
        });  
        
        // Main view settings; setSupportMultipleWindows together with
        // setJavaScriptCanOpenWindowsAutomatically is what routes window.open calls to
        // onCreateWindow.
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setGeolocationEnabled(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setSupportZoom(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setLightTouchEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setSupportMultipleWindows(true);
        
        String url = getIntent().getStringExtra(EXTRA_URL);
        String title = getIntent().getStringExtra(EXTRA_TITLE);
        // A missing or empty title leaves the title view as the layout defines it.
        if ((title != null) && (title.length() > 0)) {
            TextView webTitle = (TextView) findViewById(R.id.webTitle);
            
            webTitle.setText(title);
        }
        
        if (url != null) {
            // URLs containing this host string get app cache and database storage in private app
            // directories. All other URLs get every cookie cleared, but only on a fresh start, so
            // a recreated activity keeps its session.
            if (url.indexOf("cellfire.com") >= 0) {
                webSettings.setAppCacheEnabled(true);
                webSettings.setDatabaseEnabled(true);
                // getDir with mode 0 (private) creates the directory when it does not exist and
                // returns it.
                File dbBaseDir = getDir("databases", 0);
                File cacheBaseDir = getDir("cache", 0);
                
                webSettings.setAppCachePath(cacheBaseDir.getAbsolutePath());
                webSettings.setDatabasePath(dbBaseDir.getAbsolutePath());
            } else if (savedInstanceState == null) {
                // The sync manager is created before the cookie manager is used, as older WebView
                // cookie handling requires.
                CookieSyncManager.createInstance(this);
                CookieManager.getInstance().removeAllCookie();
            }
            // A recreated activity skips loading the URL, because restoreState below brings back
            // the page and its history.
            if (savedInstanceState == null) {
                webView.loadUrl(url);
            }
        }
        // The saved title takes precedence over the intent title when state is restored.
        if (savedInstanceState != null) {
            title = savedInstanceState.getString(EXTRA_TITLE);
            if ((title != null) && (title.length() > 0)) {
                TextView webTitle = (TextView) findViewById(R.id.webTitle);
                
                webTitle.setText(title);
            }
            
            // Restore the web state
            webView.restoreState(savedInstanceState);
        }
    }
    
    @Override
    protected void onDestroy() {
        // Trims the view's memory, detaches both clients so no callbacks reach the finishing
        // activity, and takes the view out of its parent before destroying it.
        WebView webView = (WebView) findViewById(R.id.webview);
        
        webViewLoadComplete(webView);
        
        // Detach the clients before tearing down the view.
        webView.setWebChromeClient(null);
        webView.setWebViewClient(null);
        
        ViewGroup webviewContainer = (ViewGroup) webView.getParent();
        webviewContainer.removeView(webView);
        
        destroyWebView(webView);

        super.onDestroy();

        System.gc();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false means no options menu is shown.
        return false;
    }

    /**
     * True when at least one activity matches the intent in the default category, which tells
     * whether startActivity would find a handler.
     */
    public static boolean canIntentBeHandled(Context ctx, Intent intent) {
        PackageManager packageManager = ctx.getPackageManager();
        List<ResolveInfo> activities = packageManager.queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY);
        
        return activities.size() > 0;
    }

    @Override
    protected void registerDialogs() {
        // Yes/No dialog shown by setPdfUri when no app can view the downloaded PDF.
        registerDialog(new GenericYesNoDialog(this, Dialogs.DIALOG_ID_ALERT_NO_PDF_VIEWER,
                R.string.no_pdf_reader_title, R.string.no_pdf_reader_message));
    }

    @Override
    public void dialogFinished(ManagedActivityDialog dialog, int resultCode) {
        // When the no-viewer dialog is confirmed, opens a store page for a PDF reader. It tries
        // the market: scheme first and falls back to the web store URL if nothing handles that
        // scheme. Other dialog ids and negative answers do nothing.
        switch (dialog.getDialogId()) {
          case Dialogs.DIALOG_ID_ALERT_NO_PDF_VIEWER:
              if (resultCode == Activity.RESULT_OK) {
                  final String adobeReaderPackageId = "com.adobe.reader";
    
                  // Try the market protocol first, then the google play setup page
                  try {
                      startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + adobeReaderPackageId)));
                  } catch (ActivityNotFoundException anfe) {
                      startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + adobeReaderPackageId )));
                  }
              }
              break;
              
          default:
              break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {  
        if (requestCode == FILECHOOSER_REQUEST_CODE) {  
            // A result with no pending callback is ignored.
            if (null == mUploadMessage) {
                return;
            }
            // A cancel or a missing intent delivers null, which still answers the page's pending
            // upload request. The callback is then cleared so it is used once only.
            Uri result = intent == null || resultCode != RESULT_OK ? null : intent.getData();  
            mUploadMessage.onReceiveValue(result);  
            mUploadMessage = null;  
        }
    }

    /**
     * One instance per WebView, used for navigation events and, on the main view, for downloads.
     */
    private class WalletWebViewClient extends WebViewClient implements DownloadListener {

        /**
         * Every URL whose page load started in this client's view, with duplicates collapsed. It
         * only grows, and handleUrlCookies scans all of it after each page finishes.
         */
        private HashSet<String> _allUrlsLoaded = new HashSet<String>();
        
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean done = false;
            
            // Each navigation first clears the PDF state, which hides the share pane until a new
            // PDF downloads.
            setPdfUri(null);
            
            // tel: links open the dialer, and returning true stops WebView from loading them. Any
            // other URL returns false, so WebView loads it itself.
            if (url.startsWith("tel:")) {
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                
                WebActivity.this.startActivity(intent);
                
                done = true;
            }
            
            return done;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Log.d(LOGTAG, "page started=" + url);
            
            super.onPageStarted(view, url, favicon);
            
            setProgressIndicator(true);
            
            _allUrlsLoaded.add(url);
            
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            Log.d(LOGTAG, "page finished=" + url);
            super.onPageFinished(view, url);
            
            setProgressIndicator(false);
            // Cookies are read only after a page finishes, when any cookies set during that load
            // are available.
            handleUrlCookies();
            
            // A page asks for the browser to close by navigating to a URL starting with this
            // prefix; onDone then closes the top popup and finishes.
            if (url.startsWith("walgo:close_embedded_browser")) {
                onDone(null);
            }
            
            if (Config.instance().getBugsenseKey() != null) {
                BugSenseHandler.leaveBreadcrumb("WebActivity.onPageFinished - " + getWalletApplication().getMemStatsString());
            }
            // Memory is trimmed after every page and every resource load, and a collection is
            // requested each time.
            webViewLoadComplete(view);
            System.gc();
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            Log.d(LOGTAG, "load resource=" + url);

            super.onLoadResource(view, url);

            webViewLoadComplete(view);
            System.gc();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode,
                String description, String failingUrl) {
            Log.d(LOGTAG, "error url=" + failingUrl + " description=" + description);
            
            super.onReceivedError(view, errorCode, description, failingUrl);
            
            // Shows the WebView's error description to the user after logging it.
            showErrorToast(description);
        }

        @Override
        public void onReceivedHttpAuthRequest(WebView view,
                HttpAuthHandler handler, String host, String realm) {
            // This and the following overrides only log, or do nothing, and then keep WebView's
            // default handling.
            Log.d(LOGTAG, "httpAuthRequest host=" + host);
            
            super.onReceivedHttpAuthRequest(view, handler, host, realm);
        }

        @Override
        public void onTooManyRedirects(WebView view, Message cancelMsg,
                Message continueMsg) {
            Log.d(LOGTAG, "onTooManyRedirects");
            
            super.onTooManyRedirects(view, cancelMsg, continueMsg);
        }

        @Override
        public void onFormResubmission(WebView view, Message dontResend,
                Message resend) {
            Log.d(LOGTAG, "onFormSubmission");

            super.onFormResubmission(view, dontResend, resend);
        }

        @Override
        public void doUpdateVisitedHistory(WebView view, String url,
                boolean isReload) {
            Log.d(LOGTAG, "doUpdateVisitorHistory");
            
            super.doUpdateVisitedHistory(view, url, isReload);
        }

        @Override
        public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
            Log.d(LOGTAG, "shouldOverridKeyEvent");
            
            return super.shouldOverrideKeyEvent(view, event);
        }

        @Override
        public void onUnhandledKeyEvent(WebView view, KeyEvent event) {
            super.onUnhandledKeyEvent(view, event);
        }

        @Override
        public void onScaleChanged(WebView view, float oldScale, float newScale) {
            super.onScaleChanged(view, oldScale, newScale);
        }


        @Override
        public void onDownloadStart(String url, String userAgent,
                String contentDisposition, String mimetype,
                long contentLength) {

            // Only PDF downloads are handled; any other MIME type is ignored.
            if ("application/pdf".equalsIgnoreCase(mimetype)) {
                // The network read blocks, so it runs off the UI thread; setPdfUri posts back to it.
                new Thread(new Runnable() {
                    public void run() {
                        // Sends the WebView's cookies for this URL, so the download happens in the
                        // same session as the page.
                        String cookie = CookieManager.getInstance().getCookie(url);
                
                        // Download the PDF with the page's cookies
                        URL pdfUrl = null;
                
                        try {
                            pdfUrl = new URL(url);
                        } catch (MalformedURLException murle) {
                            // A malformed URL ends the download without changing the PDF state.
                            return;
                        }
                
                        HttpURLConnection urlConnection = null;
                
                        try {
                            urlConnection = (HttpURLConnection) pdfUrl.openConnection();
                    
                            if ((cookie != null) && (cookie.length() > 0)) {
                                urlConnection.setRequestProperty("cookie", cookie);
                            }
                    
                            // Asks the server for the same MIME type WebView reported.
                            urlConnection.setRequestProperty("Accept", mimetype);
                    
                            InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                    
                            // Need to construct a filename, and place in external storage
                            String pathName = pdfUrl.getPath();
                            int slashIndex = pathName.lastIndexOf('/');
                            String filename = pathName.substring(slashIndex + 1);

                            if (!filename.endsWith(".pdf")) {
                                filename = filename + ".pdf";
                            }
                    
                            File SDCardRoot = Environment.getExternalStorageDirectory();

                            // The file is written to the root of external storage, and a file with
                            // the same name there is overwritten.
                            File file = new File(SDCardRoot, filename);
                    
                            FileOutputStream fileOutput = new FileOutputStream(file);
                            try {
                                copy(in, fileOutput, contentLength);
                            } finally {
                                fileOutput.close();
                                in.close();
                            }
                    
                            // Posts the result to the UI thread, which shows the share pane and
                            // opens a viewer.
                            setPdfUri(Uri.fromFile(file));

                            System.out.println("Read pdf");
                        } catch (IOException ioe) {
                            // Any I/O failure skips setPdfUri, so the pane stays as the last
                            // navigation left it; the connection is still released in the finally
                            // block.
                            System.out.println("Whoops");
                        } finally {
                            if (urlConnection != null) {
                                urlConnection.disconnect();
                            }
                        }
                    }
                }).start();
            }
        }
        
        /**
         * With a length of zero or less it copies in 1024-byte chunks until the stream ends.
         * Otherwise it copies exactly contentLength single bytes; a length of 3 means three read
         * and write pairs. It flushes but does not close either stream.
         */
        public void copy(InputStream in, OutputStream out, long contentLength) throws IOException {
            int len;

            if (contentLength <= 0) {
                byte[] buf = new byte[1024];
    
                while((len = in.read(buf)) >= 0) {
                    out.write(buf, 0, len);
                }
            } else {
                for (int i = 0; i < contentLength; ++i) {
                    out.write(in.read());
                }
            }
            
            out.flush();
        }
        
        /**
         * Scans the cookies of every URL seen, split into name=value pairs on ';' and then '='.
         * Only pairs with exactly two parts count, so a value containing '=' is skipped. For
         * example, "a=1; synovan_auth_token=xyz" stores token "xyz" and the URL's host as the auth
         * domain. When several URLs carry the cookie, whichever is scanned last wins.
         */
        private void handleUrlCookies() {
            for (String url : _allUrlsLoaded) {
                String cookie = CookieManager.getInstance().getCookie(url);
                
                if ((cookie != null) && (cookie.length() > 0)) {
                    // Parse the cookie string by hand
                    String[] nameValueStrings = Pattern.compile(";").split(cookie);
                    
                    for (String nameValueString : nameValueStrings) {
                        String nameValuePair[] = nameValueString.split("=");
                        
                        if (nameValuePair.length == 2) {
                            String key = nameValuePair[0].trim().toLowerCase();
                            
                            if (EXTERNAL_AUTH_TOKEN_COOKIE_NAME.equals(key)) {
                                URL authUrl = null;
                                
                                try {
                                    authUrl = new URL(url);
                                } catch (MalformedURLException murle) {
                                    // A malformed URL ends the whole scan, not just this entry.
                                    return;
                                }

                                if (authUrl != null) {
                                    SessionManager.getInstance().setExternalAuthDomain(authUrl.getHost());
                                }
                                
                                SessionManager.getInstance().setExternalAuthToken(nameValuePair[1].trim());
                            } else if (EXTERNAL_AUTH_SECRET_COOKIE_NAME.equals(key)) {
                                SessionManager.getInstance().setExternalAuthSecret(nameValuePair[1].trim());
                            }
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Safe to call from the download thread because the work is posted to the UI thread. A null
     * URI hides the pane with GONE. A non-null URI shows the pane and opens the PDF in a viewer;
     * if none is installed, the install dialog appears instead.
     */
    private void setPdfUri(final Uri pdfUri) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                WebActivity.this.pdfFileUri = pdfUri;
                
                if (WebActivity.this.pdfFileUri != null) {
                    webButtonPane.setVisibility(View.VISIBLE);
                } else {
                    webButtonPane.setVisibility(View.GONE);
                }

                if (WebActivity.this.pdfFileUri != null) {
                  Intent intent = new Intent(Intent.ACTION_VIEW);
                  intent.setDataAndType(WebActivity.this.pdfFileUri, "application/pdf");
                  // CLEAR_TOP removes activities above the viewer if it is already in the task.
                  intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                  
                  try {
                      // Open the PDF in an external viewer
                      startActivity(intent);
                  } catch (ActivityNotFoundException anfe) {
                      showDialog(Dialogs.DIALOG_ID_ALERT_NO_PDF_VIEWER);
                  }
                }   
            }
            
        });
    }
    
    /**
     * Full teardown: stops loading, clears data and history, frees memory and destroys the view,
     * which cannot be used afterwards.
     */
    void destroyWebView(WebView wv) {
        wv.stopLoading();
        wv.clearFormData();
        wv.clearAnimation();
        wv.clearDisappearingChildren();
        wv.clearView();
        wv.clearHistory();
        wv.destroyDrawingCache();
        wv.freeMemory();
        wv.destroy();
    }

    /**
     * Lighter trim than destroyWebView that leaves the view usable. It runs after every page and
     * resource load and once more before teardown.
     */
    void webViewLoadComplete(WebView wv) {
        wv.clearAnimation();
        wv.clearDisappearingChildren();
        wv.destroyDrawingCache();
        wv.freeMemory();
    }
}
