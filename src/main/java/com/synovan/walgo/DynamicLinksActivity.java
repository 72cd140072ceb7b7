/*
 * Turns web links into actions for a wallet screen: it lays out up to six image buttons in rows,
 * and routes each tap, submenu choice or scanned URL through one Handler message that switches on
 * the link's operation. URL operations go to the inherited processUrl, and the urlProcessed
 * override decides whether a URL is a QR tag, a login-gated tag or a plain browser link. QR tag
 * queries are parsed into a key/value map, and the action in that map starts an issuer-program,
 * reward, punch or external request. selectedIssuer is set when a card or notification request
 * starts, kept across instance-state saves, and read when the issuer-programs response arrives to
 * launch SelectProgramActivity. The empty processingCompleted and onUnrecognizedContent hooks are
 * called at the end points of these flows, including task completion and cancellation.
 */
package com.synovan.walgo;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.synovan.walgo.domain.BaseInfoField;
import com.synovan.walgo.domain.Issuer;
import com.synovan.walgo.domain.WebLink;
import com.synovan.walgo.ui.dialog.AboutDialog;
import com.synovan.walgo.ui.dialog.ShareDialog;
import com.synovan.walgo.utils.StringUtils;
import com.synovan.walgo.view.InfoView;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.me.JSONArray;

/**
 * Overrides hooks of OnDemandBaseActivity (registerDialogs, urlProcessed, statusCompletedOk,
 * taskCompleted, taskCanceled) and adds web-link layout and dispatch on top of them.
 */
public class DynamicLinksActivity extends OnDemandBaseActivity {
    private static final String LOGTAG = "DynamicLinksActivity";

    /** Handler message: start the info view animation */
    public static final int MSG_START_INFO_VIEW_ANIMATION = 0;

    /** Handler message: web link operation (operation encapsulated in the message data) */
    public static final int MSG_WEB_LINK_OP = 1;

    /**
     * Issuer named by the last request_card or request_notification QR tag; it is read later when
     * the programs response comes back, so it must survive activity recreation between the request
     * and the reply.
     */
    private Issuer selectedIssuer;

    /**
     * Created in registerDialogs; OP_ABOUT_DIALOG calls show on it, so registerDialogs must have
     * run before such a link is handled.
     */
    private AboutDialog aboutDialog;

    /**
     * This variable defines layout of web link buttons. The positions in the array correspond to number of web link
     * buttons, each value is an array with the number of buttons in each row. This is to allow diffrerent button
     * placement based on number of buttons.
     */
    private final static int buttonLayouts[][] = new int[][] { {1}, {2}, {3}, {2, 2}, {3, 2}, {3, 3}};

    /** Process individual web link */
    protected void processWebLink(final WebLink webLink) {
        // Posting instead of acting directly makes the operation run on the handler's thread after
        // the current callback returns, the same path that button clicks and submenu picks use.
        handler.sendMessage(handler.obtainMessage(MSG_WEB_LINK_OP, webLink));
    }

    /**
     * Processes the given URL as a web link with the given URL tag.
     */
    public void processWebLink(String url, String urlTag) {
        // Only url and urlTag carry data; the other fields are empty strings, nulls and -1. The
        // operation run later is whatever getOperation derives from this object.
        WebLink webLink = new WebLink(url, "", "", urlTag, null, null, -1l, null);
        processWebLink(webLink);
    }

    /**
     * Created during field initialisation with the no-argument constructor, so it is bound to the
     * looper of the thread that builds the activity. It handles two message kinds: the delayed
     * info-view animation and web-link operations carrying a WebLink in obj.
     */
    protected final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_START_INFO_VIEW_ANIMATION:
                    // Arrives about 3000 ms after setupInfoFields when there was at least one info
                    // field.
                    getInfoView().playAnimation();
                    break;
                case MSG_WEB_LINK_OP:
                    // Every MSG_WEB_LINK_OP sent in this class carries a WebLink in obj, so the
                    // cast holds for those senders.
                    final WebLink webLink = (WebLink)msg.obj;
                    WebLink.Operation op = webLink.getOperation();

                    Log.d(LOGTAG, "handler. operation=" + op + " webLink=" + webLink);
                    switch (op) {
                        case OP_SUBMENU: {
                            final WebLink[] children = webLink.getChildren();

                            // With a null or empty child array no dialog is shown and the tap does
                            // nothing.
                            if (children != null && children.length >= 1) {
                                // List adapter for the submenu dialog; each row shows a child's
                                // label and, when any child has an image, an image slot.
                                ListAdapter submenuAdapter = new BaseAdapter() {
                                    private final LayoutInflater inflater;
                                    private boolean imagesAvailable = false;
                                    {
                                        // The initializer runs once per adapter and scans every
                                        // child, setting imagesAvailable if at least one child has
                                        // an image id above zero.
                                        inflater = LayoutInflater.from(DynamicLinksActivity.this);
                                        // See if images are available any image in the list. If available, them all
                                        // items should be
                                        // indented no matter they have an image or not.
                                        for (WebLink webLink : children) {
                                            // TODO: Check availability of Bitmap. Web link may have not have an image blob but
                                            // image ID.

                                            long imageId = webLink.getImageId();
                                            if (imageId > 0) {
                                                imagesAvailable = true;
                                            }
                                        }
                                    }

                                    public int getCount() {
                                        return children.length;
                                    }

                                    public WebLink getItem(int position) {
                                        return children[position];
                                    }

                                    public long getItemId(int position) {
                                        return position;
                                    }

                                    // Recycles convertView and keeps its two child views in a
                                    // ViewHolder tag, so findViewById runs only when a row is
                                    // first inflated.
                                    public View getView(int position, View convertView, ViewGroup parent) {
                                        ViewHolder holder;
                                        if (convertView == null) {
                                            convertView = inflater.inflate(R.layout.submenu_item, parent, false);
                                            holder = new ViewHolder();
                                            holder.text = (TextView)convertView.findViewById(R.id.item_text);
                                            holder.image = (ImageView)convertView.findViewById(R.id.item_image);

                                            convertView.setTag(holder);
                                        } else {
                                            holder = (ViewHolder)convertView.getTag();
                                        }

                                        WebLink item = getItem(position);
                                        holder.text.setText(item.getLabel());

                                        // TODO: Check availability of Bitmap. Web link may have not have an image blob but
                                        // image ID.
                                        if (!imagesAvailable) {
                                            // Three cases: no child has an image, so the slot is
                                            // removed and the text uses the full width; this child
                                            // has an image, so it is shown; otherwise INVISIBLE
                                            // keeps the empty slot's space so labels line up with
                                            // rows that have images.
                                            holder.image.setVisibility(View.GONE);
                                        } else if (item.getImageId() > 0) {
                                            holder.image.setImageDrawable(item.getDrawable());
                                            holder.image.setVisibility(View.VISIBLE);
                                        } else {
                                            holder.image.setVisibility(View.INVISIBLE);
                                        }
                                        return convertView;
                                    }

                                    class ViewHolder {
                                        TextView text;
                                        ImageView image;
                                    }
                                };

                                AlertDialog.Builder builder = new AlertDialog.Builder(DynamicLinksActivity.this);
                                builder.setTitle(webLink.getLabel());
                                builder.setAdapter(submenuAdapter, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int item) {
                                        // Reposts the chosen child as a new operation, so a child
                                        // that is itself a submenu opens another dialog.
                                        // AlertDialog dismisses an adapter-backed list when an
                                        // item is clicked.
                                        handler.sendMessage(handler.obtainMessage(MSG_WEB_LINK_OP, children[item]));
                                    }
                                });
                                AlertDialog alert = builder.create();
                                alert.show();
                            }
                        }
                            break;
                        case OP_OPEN_URL:
                            // The link's label is passed as the title for the inherited URL
                            // processing.
                            processUrl(webLink.getUrl(), webLink.getLabel());
                            break;
                        case OP_SCAN_QR_CODE:
                            startActivity(new Intent(DynamicLinksActivity.this, QrScanActivity.class));
                            break;
                        case OP_SCAN_PRODUCT_CODE: {
                            Intent intent = new Intent(DynamicLinksActivity.this, BarcodeScanActivity.class);
                            // The scanner activity receives the link's URL under the extra key
                            // "URL".
                            intent.putExtra("URL", webLink.getUrl());
                            startActivity(intent);
                        }
                            break;
                        case OP_CAMERA_CARD:
                            startActivity(new Intent(DynamicLinksActivity.this, PhotoCardActivity.class));
                            break;
                        case OP_TELL_A_FRIEND:
                            tellAFriend();
                            break;
                        case OP_RATE: {
                            AlertDialog.Builder dialog = new AlertDialog.Builder(DynamicLinksActivity.this);
                            String name = getResources().getString(R.string.app_name);
                            String version = getWalletApplication().getAppVersion();

                            // The positive button, labelled as "later", only cancels; the negative
                            // button, labelled as "yes", cancels and then opens the store page.
                            dialog.setTitle(getString(R.string.dialog_rate_title, name, version)).setMessage(R.string.dialog_rate_message)
                                    .setPositiveButton(R.string.dialog_rate_later, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            // User cancelled the dialog -- nothing to do
                                            dialog.cancel();
                                        }
                                    }).setNegativeButton(R.string.dialog_rate_yes, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel(); // Close dialog

                                            String packageName = getPackageName();
                                            // Store URI built from this app's package name; if no
                                            // activity can handle it, startActivity throws and the
                                            // catch shows an error toast.
                                            Uri uri = Uri.parse("market://details?id=" + packageName);
                                            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                                            try {
                                                startActivity(goToMarket);
                                            } catch (Exception e) {
                                                showErrorToast(R.string.couldnt_launch_market);
                                            }
                                        }
                                    });

                            AlertDialog rateDialog = dialog.create();
                            rateDialog.show();
                        }
                            break;
                        case OP_ABOUT_DIALOG:
                            aboutDialog.show();
                            break;
                        case OP_ADD_CARDS:
                            // These three operations delegate navigation to the main activity
                            // reached through a static accessor.
                            WalletMain.getMainActivity().gotoAddCards();
                            break;
                        case OP_ADD_OFFERS:
                            WalletMain.getMainActivity().gotoAddOffers();
                            break;
                        case OP_SHOW_WALLET:
                            WalletMain.getMainActivity().gotoCards();
                            break;
                        case OP_LAUNCH_EXT_APP:
                            try {
                                final String tagRoot = "walgo:launch_ext_app?";
                                final String url = webLink.getUrl();
                                String query = url.substring(tagRoot.length());
                                Map<String, String> params = parseUrlQuery(query);
                                String appUrl = params.get("URL");

                                // The third argument true is passed to the three-argument
                                // processUrl overload.
                                processUrl(appUrl, webLink.getLabel(), true);

                            } catch (Exception e) {
                                Log.d(LOGTAG, "External app launch URL invalid");
                            }
                            break;
                        case OP_CATCHOOM_SEARCH:
                            // Both helpers catch their own parse errors and only log them, so a
                            // bad URL leaves the screen unchanged.
                            processCatchoomSearchUrl(webLink.getUrl());
                            break;
                        case OP_ZOOZ_PAYMENT:
                            processZoozUrl(webLink.getUrl());
                            break;
                        default:
                            Log.d(LOGTAG, "unknown op");
                            // Operations without a case end in the onUnrecognizedContent hook,
                            // which is empty here.
                            onUnrecognizedContent();
                    }
                    break;
            }
        }
    };

    private void tellAFriend() {
        // Supplies the share text for each channel; every channel except the email subject and
        // body is built around the install URL from Config.
        ShareDialog dialog = new ShareDialog(this, false, R.string.tell_a_friend_title) {
            /**
             * Returns the install URL that is shared with friends.
             */
            private String getUrl() {
                return Config.instance().getInstallUrl();
            }

            @Override
            public String getTwitterContent() {
                return DynamicLinksActivity.this.getString(R.string.tell_a_friend_twitter_content, getUrl());
            }

            @Override
            public String getSmsContent() {
                return DynamicLinksActivity.this.getString(R.string.tell_a_friend_sms_content, getUrl());
            }

            @Override
            public String getFacebookContent() {
                return getUrl();
            }

            @Override
            public String getEmailSubject() {
                return DynamicLinksActivity.this.getString(R.string.tell_a_friend_email_subject);
            }

            @Override
            public String getEmailBody() {
                // Html.fromHtml followed by toString turns the HTML string resource into its plain
                // text.
                return Html.fromHtml(DynamicLinksActivity.this.getString(R.string.tell_a_friend_email_body)).toString();
            }
            
            @Override
            protected String getEmailContentType() {
                return "text/html";
            }
        };
        dialog.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restores the issuer saved by onSaveInstanceState under the same key; a null value leaves
        // the field as it is.
        if (savedInstanceState != null) {
            Issuer savedIssuer = (Issuer)savedInstanceState.getSerializable("selectedIssuer");
            if (savedIssuer != null) {
                selectedIssuer = savedIssuer;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Catchoom search results are handled here; all other request codes go to the base class.
        if (requestCode == AppConstants.ACTIVITY_ID_CATCHOOM_SEARCH) {
            if (resultCode == RESULT_OK) {
                String url = data.getStringExtra("matchedUrl");
                if (url != null && url.length() > 0) {
                    // A matched URL is dispatched as a web link with a null tag, running through
                    // the same operation switch as a tapped button.
                    processWebLink(url, null);
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    protected void registerDialogs() {
        // The about dialog is created and registered before the base class registers its own
        // dialogs.
        aboutDialog = new AboutDialog(this);
        registerDialog(aboutDialog);

        super.registerDialogs();
    }

    protected void setupInfoFields(BaseInfoField[] infoFields, long programId, int primaryTextColor, int secondaryTextColor) {
        InfoView infoView = getInfoView();
        // The info view gets this activity's handler.
        infoView.setMessageHandler(handler);
        infoView.setInfoFields(infoFields, primaryTextColor, secondaryTextColor);
        infoView.setVisibility(View.VISIBLE);
        infoView.setProgramId(programId);

        // Animate info fields
        if ((infoFields != null) && (infoFields.length > 0)) {
            // The animation message is scheduled only when there are fields to animate; with null
            // or empty fields none is sent.
            handler.sendMessageDelayed(handler.obtainMessage(MSG_START_INFO_VIEW_ANIMATION), 3000);
        }
    }

    protected void updateInfoFields(BaseInfoField[] infoFields) {
        getInfoView().updateFields(infoFields);
    }

    protected InfoView getInfoView() {
        return (InfoView)findViewById(R.id.infoView);
    }

    protected View getPreferredLinkView() {
        return findViewById(R.id.preferredLink);
    }

    protected void setupImageWebLinks(WebLink[] webLinks, final long programId) {
        // Null or empty input only shows the "no web links" view and adds no rows; otherwise that
        // view is hidden before the rows are built.
        if (webLinks == null || webLinks.length <= 0) {
            // Display message that there are no web links
            findViewById(R.id.noWebLinks).setVisibility(View.VISIBLE);
            return;
        }
        findViewById(R.id.noWebLinks).setVisibility(View.GONE);

        ViewGroup webLinkContainer = (ViewGroup)findViewById(R.id.webLinks);

        LayoutInflater factory = LayoutInflater.from(this);

        // At most six links are laid out, and any beyond the sixth get no button. The count picks
        // a row pattern from buttonLayouts: 5 links use index 4, {3, 2}, giving a row of three
        // then a row of two. Each pattern's row counts add up to its link count, so nButton stays
        // within the array.
        int nWebLinks = webLinks.length > 6 ? 6 : webLinks.length;
        int[] buttonLayout = buttonLayouts[nWebLinks - 1];

        int nButton = 0;
        for (int i = 0; i < buttonLayout.length; i++) {

            // Add "row" element
            LinearLayout row = new LinearLayout(this);
            row.setTag("row");
            row.setOrientation(LinearLayout.HORIZONTAL);

            LinearLayout.LayoutParams lParams =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 0);
            lParams.weight = 1f;
            lParams.bottomMargin = 5;
            webLinkContainer.addView(row, lParams);

            int numButtonsForRow = buttonLayout[i];
            float columnPadding = 0f;
            // Spacer weights: one spacer goes before each button and one after the last, so 3
            // buttons get four spacers of 0.25 (total 1), 2 buttons get three of 2/3 (total 2),
            // and 1 button gets two of 1.5 (total 3).
            switch (numButtonsForRow) {
                case 3:
                    columnPadding = 0.25f;
                    break;
                case 2:
                    columnPadding = 2f / 3f;
                    break;
                case 1:
                    columnPadding = 1.5f;
                    break;
            }

            for (int j = 0; j < numButtonsForRow; j++) {
                final WebLink webLink = webLinks[nButton++];

                View paddingView = new View(this);
                row.addView(paddingView, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, columnPadding));

                // Inflating with a root attaches the new view to row and returns row itself, so
                // the view just added is row's last child, which is why the next line takes the
                // final index.
                ViewGroup root = (ViewGroup)factory.inflate(R.layout.web_link_layout, row);

                ViewGroup webLinkViewGroup = (ViewGroup)root.getChildAt(root.getChildCount() - 1);

                ImageView btn = (ImageView)webLinkViewGroup.findViewById(R.id.webLinkImage);
                TextView text = (TextView)webLinkViewGroup.findViewById(R.id.webLinkText);

                text.setTextColor(webLink.getTextColor(R.color.web_links_text_color));
                btn.setTag(webLink.getUrl()); // TODO: looks like we don't need this row

                btn.setImageDrawable(webLink.getDrawable());
                text.setText(webLink.getLabel());

                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Each tap posts the link's operation and records a statistic with the
                        // program id and the link's URL tag.
                        handler.sendMessage(handler.obtainMessage(MSG_WEB_LINK_OP, webLink));
                        // Record the tap for web_link
                        getWalletApplication().getWalletStats().webLink(programId, webLink.getUrlTag());
                    }
                });
            }

            View paddingView = new View(this);
            // Trailing spacer after the last button, with the same weight as the others, so the
            // buttons sit centred.
            row.addView(paddingView, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, columnPadding));
        }
        // Asks for a new layout pass now that rows and buttons have been added.
        webLinkContainer.requestLayout();
    }

    protected void removeWebLinks() {
        ViewGroup webLinkContainer = (ViewGroup)findViewById(R.id.webLinks);

        ArrayList<View> vector = new ArrayList<View>(16);

        if (webLinkContainer != null) {
            // First collect all child elements to be removed; otherwise there are problems with
            // indexed operations due to change in a list size
            for (int i = 0; i < webLinkContainer.getChildCount(); i++) {
                View view = webLinkContainer.getChildAt(i);

                // Only rows tagged "row" by setupImageWebLinks are removed; other children of the
                // container stay. Using "row".equals also copes with views that have no tag.
                if ("row".equals(view.getTag())) {
                    vector.add(view);
                }
            }

            // Remove each collected child element
            for (View view : vector) {
                webLinkContainer.removeView(view);
            }
        }
    }

    protected void displayInfoView(boolean display) {
        if (display) {
            // GONE takes the view out of the layout, unlike INVISIBLE which would keep its space.
            getInfoView().setVisibility(View.VISIBLE);
        } else {
            getInfoView().setVisibility(View.GONE);
        }
    }

    protected void displayPreferredLinkView(boolean display) {
        if (display) {
            getPreferredLinkView().setVisibility(View.VISIBLE);
        } else {
            getPreferredLinkView().setVisibility(View.GONE);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (selectedIssuer != null) {
            // Saved under the key that onCreate reads; nothing is written when no issuer has been
            // selected.
            outState.putSerializable("selectedIssuer", selectedIssuer);
        }
    }

    protected boolean isQrTag(String content) {
        boolean result = false;

        try {
            // The URL object is built only to check the syntax; a malformed string logs and
            // returns false. A valid URL is a QR tag when the configured QR path appears anywhere
            // in its text.
            URL url = new URL(content);

            String qrTagPath = Config.instance().getQrPath();
            result = content.contains(qrTagPath);
        } catch (MalformedURLException e) {
            Log.e(LOGTAG, "failed to parse content url", e);
        }

        return result;
    }

    /**
     * Invoked when URL is processed by the base class. Handles QR tags or opens the URL in a browser.
     */
    @Override
    protected void urlProcessed(String url, String originalUrl, String title, boolean forceExternalBrowser) {
        Log.d(LOGTAG, "processed url=" + url);

        // The lower-cased copy is used only to test the scheme; the original URL is passed on
        // unchanged.
        String lurl = url.toLowerCase();

        boolean isQrTag = isQrTag(url);
        boolean isLoggedIn = SessionManager.getInstance().isLoggedIn();

        if (isQrTag && isLoggedIn) {
            // This branch does not call processingCompleted itself; the QR action paths call it or
            // start a task whose completion does.
            handleQrTagUrl(url);
        } else if (isQrTag && !isLoggedIn && isQrTagRequireLogin(url)) {
            WalletMain.getMainActivity().requestPasswordForUrl(url);
            processingCompleted();
        } else if (lurl.startsWith("http://") || lurl.startsWith("https://")) {
            Log.d(LOGTAG, "QR-code contains regular URL");
            super.openUrlInBrowser(url, title, forceExternalBrowser);
            processingCompleted();
        } else if (lurl.startsWith("www.")) {
            Log.d(LOGTAG, "QR-code contains regular www. URL");
            super.openUrlInBrowser("http://" + url, title, forceExternalBrowser);
            processingCompleted();
        } else {
            Log.d(LOGTAG, "non URL QR-code");
            super.openUrlInBrowser(url, title, forceExternalBrowser);
            processingCompleted();
        }
    }

    protected void onUnrecognizedContent() {
    }

    protected void processingCompleted() {
    }

    @Override
    public void statusCompletedOk(OnDemandTask onDemandTask) {
        final int responseType = onDemandTask.getRequestType();

        // An issuer-programs reply launches program selection with the issuer stored in
        // selectedIssuer, or shows a toast when the array is null or empty. Only the two reward
        // reply types are passed to the base class; other types are ignored here.
        if (responseType == TYPE_GET_ISSUER_PROGRAMS) {
            JSONArray jsPrograms = onDemandTask.getJsPrograms();

            if (jsPrograms != null && jsPrograms.length() > 0) {
                Intent intent = new Intent(this, SelectProgramActivity.class);
                intent.putExtra("programs", jsPrograms);
                intent.putExtra("issuer", selectedIssuer);
                intent.putExtra("artifact_type", onDemandTask.artifactType);

                Log.d(LOGTAG, "Starting SelectProgramActivity: selectedIssuer=" + selectedIssuer);
                startActivity(intent);
            } else {
                showErrorToast(R.string.no_programs_for_issuer);
            }
        } else if (responseType == TYPE_GET_CHILD_REWARDS || responseType == TYPE_GET_PROGRAM_REWARDS) {
            super.statusCompletedOk(onDemandTask);

        }
    }

    @Override
    protected void taskCompleted(Task t) {
        super.taskCompleted(t);
        // The hook runs after the base class handles the finished task, and also after a cancelled
        // one.
        processingCompleted();
    }

    @Override
    protected void taskCanceled(Task t) {
        super.taskCanceled(t);
        processingCompleted();
    }

    protected void handleQrTagUrl(String url) {
        final Uri uri = Uri.parse(url);
        String query = uri.getQuery();
        Log.d(LOGTAG, "query=" + query);

        // A URL without a query gives a null map, which handleQrTagParams treats as an invalid
        // action and completes processing.
        Map<String, String> params = parseUrlQuery(query);
        handleQrTagParams(params);
    }

    protected boolean isQrTagRequireLogin(String url) {
        boolean requireLogin = false;
        try {
            final URL urlObject = new URL(url);

            String query = urlObject.getQuery();
            Log.d(LOGTAG, "query=" + query);

            Map<String, String> params = parseUrlQuery(query);

            String action = params != null ? params.get("action") : null;

            // Only the "punch" action needs a login; any other action, or a query without one,
            // returns false.
            if ("punch".equals(action)) {
                requireLogin = true; // Log-in only required for punch
            }
        } catch (MalformedURLException e) {
            Log.d(LOGTAG, "QR-code contains Invalid URL");
            // A malformed URL both ends processing and returns false, so urlProcessed then treats
            // it as a non-login tag.
            processingCompleted();
        }

        return requireLogin;
    }

    protected void handleQrTagParams(Map<String, String> params) {
        String action = params != null ? params.get("action") : null;

        if ("request_card".equals(action) || "request_notification".equals(action)) {
            // issuer_id must be present and numeric, since Long.parseLong throws otherwise.
            // Example: "action=request_card&issuer_id=42" gives issuer 42, program -1 and type
            // CARD; request_notification gives NOTIFICATION.
            long issuerId = Long.parseLong(params.get("issuer_id"));
            String issuerName = params.get("issuer_name");

            selectedIssuer = new Issuer(0l, issuerId, issuerName);

            long programId = -1;

            String sProgramId = params.get("program_id");
            if (sProgramId != null) {
                programId = Long.parseLong(params.get("program_id"));
            }

            int artifactType = "request_card".equals(action) ? CARD : NOTIFICATION;

            super.getIssuerPrograms(issuerId, programId, artifactType);

            Log.d(LOGTAG, String.format("WalgoTag: action=%s, issuerId=%d, issuerName=%s", action, issuerId, issuerName));
        } else if ("request_reward".equals(action)) {
            // parent_id takes priority over program_id; with neither, the tag is rejected with a
            // toast.
            if (params.get("parent_id") != null) {
                Log.d(LOGTAG, "Requesting Rewards for Parent Card");
                super.getChildRewards(StringUtils.parseLong(params.get("parent_id"), 0l));
            } else if (params.get("program_id") != null) {
                Log.d(LOGTAG, "Requesting Rewards for Program");
                super.getProgramRewards(StringUtils.parseLong(params.get("program_id"), 0l));
            } else {
                showErrorToast("Unsupported WALGO TAG");
                processingCompleted();
            }
        } else if ("punch".equals(action)) {
            String key = params.get("key");
            // A punch with no key starts no request and does not call processingCompleted.
            if (key != null) {
                Log.d(LOGTAG, "Requesting Rewards for Program");
                super.punch(key);
            }
        } else if ("ext_punch".equals(action)) {
            String externalUrl = params.get("url");
            Log.d(LOGTAG, "QR-code external punch URL");

            // The external URL is opened through the main activity with false as the second
            // argument, and processing then ends.
            WalletMain.getMainActivity().openUrl(externalUrl, false);
            processingCompleted();
        } else {
            Log.d(LOGTAG, "QR-code contains Invalid action:" + action);
            processingCompleted();
        }
    }

    /**
     * Splits a raw query on "&" and each pair at its first "=". Pairs with no "=", an empty key or
     * an empty value are dropped, and a later duplicate key overwrites an earlier one. Keys and
     * values are URL-decoded. Example: "a=1&b=&=x&c=x%20y&a=2" gives {a=2, c=x y}. A null query
     * returns null, not an empty map.
     */
    private Map<String, String> parseUrlQuery(String query) {
        Map<String, String> params = null;

        if (query == null) {
            params = null;
        } else {
            Log.d(LOGTAG, "parsing URL query: " + query);

            params = new HashMap<String, String>(6);

            String[] pairs = query.split("&");
            for (String pair : pairs) {
                String key = null;
                String value = null;

                final int index = pair.indexOf("=");
                if (index > 0) {
                    key = pair.substring(0, index);
                    value = pair.substring(index + 1);
                }

                if (key != null && key.length() > 0 && value != null && value.length() > 0) {
                    // The one-argument URLDecoder.decode uses the platform's default charset.
                    params.put(URLDecoder.decode(key), URLDecoder.decode(value));
                }
            }
        }

        return params;
    }

    private void processZoozUrl(String url) {
        try {
            final Uri uri = Uri.parse(url);
            String query = uri.getQuery();

            Map<String, String> params = parseUrlQuery(query);

            // PaymentAmount and ArtifactID must be present and numeric, or parsing throws and the
            // catch logs without showing the payment prompt; the other fields may be null.
            double amountDue = Double.parseDouble(params.get("PaymentAmount"));
            String invoiceRef = params.get("PaymentInvoiceRef");
            String currencyCode = params.get("PaymentCurrency");
            String payerEmail = params.get("PaymentPayerEmail");
            String memoDetails = params.get("PaymentMemoDetails");
            long artifactId = Long.parseLong(params.get("ArtifactID"));

            WalletMain.getMainActivity().openPaymentPrompt(amountDue, invoiceRef, currencyCode, payerEmail, memoDetails,
                artifactId);
        } catch (Exception e) {
            Log.d(LOGTAG, "Zooz URL invalid");
        }
    }

    private void processCatchoomSearchUrl(String url) {
        try {
            final Uri uri = Uri.parse(url);
            String query = uri.getQuery();

            Map<String, String> params = parseUrlQuery(query);

            // A null query gives a null map, so this get throws and is caught below.
            String token = params.get("CollectionToken");
            String apiVersion = params.get("APIVersion");
            String minScore = params.get("MinScore");

            // TODO: Check version, throw exception of version is not supported

            if (token != null) {
                // The search activity runs only when a collection token is present; its result
                // returns through onActivityResult under ACTIVITY_ID_CATCHOOM_SEARCH. minScore may
                // be null.
                Intent intent = new Intent(this, CatchoomActivity.class);
                intent.putExtra("TOKEN", token);
                intent.putExtra("MINSCORE", minScore);
                startActivityForResult(intent, AppConstants.ACTIVITY_ID_CATCHOOM_SEARCH);
            }

        } catch (Exception e) {
            Log.d(LOGTAG, "Catchoom search URL invalid");
        }
    }

    protected WebLink findPreferredWebLink(WebLink[] webLinks) {
        WebLink result = null;
        // A null array is treated as empty and yields null; otherwise the first link marked
        // preferred is returned.
        int numWebLinks = webLinks == null ? 0 : webLinks.length;

        // Locate preferred link
        for (int i = 0; i < numWebLinks; i++) {
            if (webLinks[i].isPreferred()) {
                result = webLinks[i];
                break;
            }
        }
        return result;
    }

    protected WebLink[] sortWebLinks(WebLink[] webLinks) {
        WebLink preferredWebLink = findPreferredWebLink(webLinks);

        if (preferredWebLink != null) {
            // A copied list is reordered, so the caller's array is left unchanged. Example: [A,
            // B*, C] with B preferred becomes [B, A, C]; the other links keep their order. Without
            // a preferred link the same array is returned.
            ArrayList<WebLink> webLinkList = new ArrayList<WebLink>(Arrays.asList(webLinks));

            webLinkList.remove(preferredWebLink);
            // Move preferred link to the top of the list
            webLinkList.add(0, preferredWebLink);

            webLinks = webLinkList.toArray(new WebLink[webLinkList.size()]);
        }
        return webLinks;
    }
}
