/*
 * Shows one wallet card, found by the host id and type in the launching intent, as a flippable
 * front and back image with a toolbar that decides which child of the content container is
 * visible. refresh() builds the whole screen from scratch. It loads bitmaps from the image DAO,
 * punches or stamps them according to reward, expiry, suspension and notification state, and wires
 * the toolbar and maintenance-panel listeners. It runs from onCreate, after a confirmed reward
 * redemption, and when the same card is re-created. clickedToolbarButtonId and isRewardUsed are
 * the screen state kept across recreation. Dialog results, sub-activity results and broadcast
 * messages feed back as CardManager updates, a finish, or partial UI updates.
 */
package com.synovan.walgo;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.synovan.walgo.dao.ImageDao;
import com.synovan.walgo.domain.AnimationFrame;
import com.synovan.walgo.domain.BaseCard;
import com.synovan.walgo.domain.BaseInfoField;
import com.synovan.walgo.domain.Card;
import com.synovan.walgo.domain.EarnedReward;
import com.synovan.walgo.domain.IssuedCard;
import com.synovan.walgo.domain.Notification;
import com.synovan.walgo.domain.PhotoCard;
import com.synovan.walgo.domain.Reward;
import com.synovan.walgo.domain.WebLink;
import com.synovan.walgo.http.HttpTask;
import com.synovan.walgo.http.WebLinkBannerDownloadTask;
import com.synovan.walgo.ui.CardFlipper;
import com.synovan.walgo.ui.dialog.Dialogs;
import com.synovan.walgo.ui.dialog.GenericYesNoDialog;
import com.synovan.walgo.ui.dialog.ManagedActivityDialog;
import com.synovan.walgo.ui.dialog.ShareDialog;
import com.synovan.walgo.utils.ImageUtils;
import com.synovan.walgo.utils.StringUtils;

import java.io.Serializable;
import java.util.List;

/**
 * Uses members that are not declared here, such as setupInfoFields, updateInfoFields,
 * displayInfoView, displayPreferredLinkView, showDialog, handler and MSG_WEB_LINK_OP, so their
 * behaviour comes from the superclass chain.
 */
public class CardViewActivity extends DynamicLinksActivity {
    
    /**
     * Intent extra read with getByteExtra, so callers must put the card type as a byte; missing
     * means type 0.
     */
    public static final String TYPE_KEY = "type";
    /**
     * Intent extra read with getLongExtra; also rewritten by setNewCardId so that a restart loads
     * a different card.
     */
    public static final String HOST_ID_KEY = "hostId";
    /**
     * Int extra naming a sound to play; only values above zero are played, and only when onCreate
     * runs without saved state.
     */
    public static final String PLAY_SOUND_KEY = "soundId";
    
    private static final String LOGTAG = "CardViewActivity";
    
    /**
     * Maintenance panel, one of the children of contentPane; it is hidden right after it is
     * configured in refresh.
     */
    private ViewGroup maintView;
    /**
     * Container whose children changeContent toggles so that exactly the child with the requested
     * id is visible.
     */
    private ViewGroup contentPane;
    /**
     * Holds the front and back image views; showNext toggles between them, so callers check the
     * current view before flipping.
     */
    private CardFlipper cardFlipper;
    private ImageView frontView;
    private ImageView backView;
    /**
     * The front and back thumbnail buttons carry the scaled card images; the handlers show one and
     * hide the other to offer the side that is not on screen.
     */
    private Button frontButton;
    private Button backButton;
    private Button settingsButton;
    private View webLinksButton;
    
    /**
     * Loaded in refresh from the intent extras; when the lookup fails refresh calls finish() and
     * leaves every view field unset.
     */
    private Card card;
    /**
     * Set once the user confirms redeeming a single-use reward; the next changeContent to any view
     * other than the scan view rebuilds the screen so the redeemed stamp appears. It is saved in
     * instance state.
     */
    private boolean isRewardUsed;
    
    /**
     * Id of the toolbar button whose panel is current; frontButton means the card image.
     * onBackPressed, isUsedReward and onRestoreInstanceState all read it.
     */
    private int clickedToolbarButtonId = R.id.frontButton;
    
    /**
     * Registered in onStart and unregistered in onStop, so card re-creation is only seen while the
     * activity is visible.
     */
    private final CardChangeListener cardChangeListener = new CardChangeListenerImpl();

    /**
     * Handles the maintenance panel controls; configureMaintButtons attaches it to the toggles
     * only when the card is editable, but always to the delete button.
     */
    private final View.OnClickListener maintViewBtnHandler = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch  (v.getId()) {
            case R.id.fastAccessToggle:
                ToggleButton btn = (ToggleButton) v;
                Log.d(LOGTAG, "Fast Access button clicked: " + btn.isChecked());
                // Writes only when the toggle differs from the stored flag, so a click that lands
                // on the same state saves nothing.
                if (card.isFastAccessCard() != btn.isChecked()) {
                    card.setFastAccessCard(btn.isChecked());
                    CardManager.getInstance().updateFastAccess(card);
                    Log.d(LOGTAG, "Fast Access change saved");
                }
                break;
            case R.id.quickViewToggle:
                btn = (ToggleButton) v;
                Log.d(LOGTAG, "Quick View button clicked: " + btn.isChecked());
                // Turning quick view on needs confirmation: the unprotect happens in
                // dialogFinished on a positive answer, and a negative answer unchecks the toggle
                // again. Turning it off protects at once.
                if (btn.isChecked()) {
                    showDialog(Dialogs.DIALOG_ID_QUICK_VIEW_CONFIRM);
                } else {
                    CardManager.getInstance().protectCardAndChildCards(card);
                }
                break;
            case R.id.autoDiscardRewardsToggle:
                btn = (ToggleButton) v;
                Log.d(LOGTAG, "Auto-discard button clicked: " + btn.isChecked());
                // The auto-discard row is made visible only for TYPE_ISSUED_CARD in
                // configureMaintenanceView, so this cast expects the click to come from such a
                // card.
                IssuedCard issuedCard = (IssuedCard) card;
                if (issuedCard.isAutoDiscardRewards() != btn.isChecked()) {
                    issuedCard.setAutoDiscardRewards(btn.isChecked());
                    CardManager.getInstance().updateFastAccess(card);
                    Log.d(LOGTAG, "Auto-discard change saved");
                }
                break;
            case R.id.getRewardsButton:
                Log.d(LOGTAG, "GetRewards button clicked");
                Intent intent = new Intent(CardViewActivity.this, QrScanActivity.class);
                // The scanner is told the program id of this card as the parent program.
                intent.putExtra("parentCardProgramId", card.getProgramId());
                startActivity(intent);
                break;
            case R.id.saveOnServerButton:
                submitSaveRequest();
                break;
            case R.id.deleteButton:
                Log.d(LOGTAG, "Delete button clicked");
                // Each dialog only differs in its message text; dialogFinished handles all four
                // delete ids in the same branch.
                if (card.getType() == BaseCard.TYPE_REWARD) {
                    showDialog(Dialogs.DIALOG_ID_DELETE_REWARD);
                } else if (card.getType() == BaseCard.TYPE_NOTIFICATION) {
                    showDialog(Dialogs.DIALOG_ID_DELETE_NOTIFICATION);
                }
                else if (card.getType() == BaseCard.TYPE_MOCK_CARD) {
                    showDialog(Dialogs.DIALOG_ID_DELETE_MYCARD);
                } else {
                    showDialog(Dialogs.DIALOG_ID_DELETE_CARD);
                }
                break;
            default:
                break;
            }
        }
        
    };

    /**
     * Handles the toolbar and the bottom pane. Only the buttons that swap the visible panel record
     * clickedToolbarButtonId; send, copy, transfer, edit and child cards leave it as it was, so
     * back and restore still refer to the last panel.
     */
    private final View.OnClickListener toolbarBtnHandler = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            // On a front click gotoFrontView hides the front button again right after this. On the
            // back click the front button stays visible as the way back.
            frontButton.setVisibility(View.VISIBLE);
            backButton.setVisibility(View.GONE);
            
            switch  (v.getId()) {
            case R.id.frontButton:
                gotoFrontView();
                break;
                
            case R.id.backButton:
                clickedToolbarButtonId = v.getId();
                showInfoViewIfNeeded();
                // showNext toggles between the two images, so it is called only when the back is
                // not already showing.
                if (cardFlipper.getCurrentView().getId() != R.id.cardImageBack) {
                    cardFlipper.showNext();
                }
                changeContent(R.id.cardFlipper);
                break;
                
            case R.id.sendButton:
                share();
                break;

            case R.id.copyButton:
                copy();
                break;
                
            case R.id.transferButton:
                transfer();                         
                break;

            // The result arrives in onActivityResult under ACTIVITY_ID_EDIT_CARD, which restarts
            // this screen on the edited card.
            case R.id.editButton:
                Intent intent = new Intent(CardViewActivity.this, PhotoCardActivity.class);
                intent.putExtra(CardViewActivity.HOST_ID_KEY, card.getHostId());
                startActivityForResult(intent, AppConstants.ACTIVITY_ID_EDIT_CARD);
                break;

            case R.id.scanButton:
                clickedToolbarButtonId = v.getId();
                displayInfoView(false);
                displayPreferredLinkView(false);
                // An unused single-use reward must be confirmed first; on a positive answer
                // dialogFinished switches to the scan view and marks the reward used.
                if (isUnusedSingleUseReward()) {
                    showDialog(Dialogs.DIALOG_ID_REDEEM_REWARD);
                } else {
                    changeContent(R.id.scanView);
                }
                break;
                
            case R.id.notesButton:
                clickedToolbarButtonId = v.getId();
                displayInfoView(false);
                displayPreferredLinkView(false);
                changeContent(R.id.notesView);
                break;
                
            case R.id.linksButton:
                clickedToolbarButtonId = v.getId();
                displayInfoView(false);
                displayPreferredLinkView(false);
                changeContent(R.id.webLinksView);
                break;
            
            case R.id.settingsButton:
                clickedToolbarButtonId = v.getId();
                displayInfoView(false);
                displayPreferredLinkView(false);
                changeContent(R.id.maintenanceView);
                break;
                
            // clickedToolbarButtonId is not changed here; the child list is a separate activity
            // whose result is handled in onActivityResult.
            case R.id.childCardsButton:
                Log.d(LOGTAG, "'ChildCards' button clicked");
                showChildCardList();
                break;
                
            default:
                break;
            }
            
        }
    };
    
    
    
    /**
     * Registers the yes/no dialogs by id so that later showDialog calls with these ids can find
     * them, then lets the superclass add its own.
     */
    @Override
    protected void registerDialogs() {
        registerDialog(new GenericYesNoDialog(this, Dialogs.DIALOG_ID_REDEEM_REWARD, 
                R.string.dialog_reward_use_title, R.string.dialog_reward_use_message));
        registerDialog(new GenericYesNoDialog(this, Dialogs.DIALOG_ID_DELETE_REWARD, 
                R.string.dialog_delete_card_title, R.string.dialog_delete_reward_msg));
        registerDialog(new GenericYesNoDialog(this, Dialogs.DIALOG_ID_DELETE_NOTIFICATION, 
                R.string.dialog_delete_card_title, R.string.dialog_delete_notification_msg));
        registerDialog(new GenericYesNoDialog(this, Dialogs.DIALOG_ID_DELETE_CARD, 
                R.string.dialog_delete_card_title, R.string.dialog_delete_card_msg));
        registerDialog(new GenericYesNoDialog(this, Dialogs.DIALOG_ID_DELETE_MYCARD, 
                R.string.dialog_delete_card_title, R.string.dialog_delete_mycard_msg));
        registerDialog(new GenericYesNoDialog(this, Dialogs.DIALOG_ID_QUICK_VIEW_CONFIRM, 
                R.string.dialog_security_manager_title, R.string.dialog_quick_view_confirm_msg));
        super.registerDialogs();
    }

    /**
     * Only OnDemandTask completions are passed to the superclass; any other task that completes
     * without error is ignored here.
     */
    @Override
    protected void httpTaskCompletedOk(HttpTask httpTask) {
        if (httpTask instanceof OnDemandTask) {
            super.httpTaskCompletedOk(httpTask);
        }
    }

    /**
     * setContentView replaces the whole view tree, so every view field is looked up again and
     * every listener re-attached. This lets refresh be called again later, as redeemReward and the
     * card listener do. Orientation is fixed to portrait.
     */
    private void refresh() {
        setContentView(R.layout.card_view);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        TextView title;
        Bitmap frontImg;
        Bitmap backImg;
        Bitmap scanImg;
        
        CardManager cardMgr = CardManager.getInstance();
        ImageDao imageDao = cardMgr.getImageDao();
        
        
        // Missing extras give host id 0 and type 0.
        long hostId = getIntent().getLongExtra(HOST_ID_KEY, 0);
        byte type = getIntent().getByteExtra(TYPE_KEY, (byte) 0);
        
        card = cardMgr.getCard(hostId, type);
        if (card == null) {
            Log.d(LOGTAG, "Card not found: hostId=" + hostId);
            finish();
            
        } else {
        
            // The "not viewed" flag is read before it is cleared, so the fulfilled-reward toast
            // further down appears only on the first showing.
            boolean newCard = card.isNotViewed();
            card.setNotViewed(false);
            
            title = (TextView) findViewById(R.id.title);
            title.setText(card.getName());
            
            frontView = (ImageView) findViewById(R.id.cardImageFront);
            backView = (ImageView) findViewById(R.id.cardImageBack);
            
            maintView = (ViewGroup) findViewById(R.id.maintenanceView);
            
            contentPane = (ViewGroup) findViewById(R.id.container);
            
            cardFlipper = (CardFlipper) findViewById(R.id.cardFlipper);
            
            frontButton = (Button) findViewById(R.id.frontButton);
            backButton = (Button) findViewById(R.id.backButton);
            Button scanButton = (Button) findViewById(R.id.scanButton);
            webLinksButton = findViewById(R.id.linksButton);
            settingsButton = (Button) findViewById(R.id.settingsButton);
            Button sendButton = (Button) findViewById(R.id.sendButton);
            Button copyButton = (Button) findViewById(R.id.copyButton);
            Button transferButton = (Button) findViewById(R.id.transferButton);
            Button editButton = (Button) findViewById(R.id.editButton);
            Button childCardsButton = (Button) findViewById(R.id.childCardsButton);
            
            // Needs card to be set, because configureMaintButtons reads its type, flags and host
            // id.
            configureMaintenanceView();
            
            maintView.setVisibility(View.GONE);

            frontButton.setOnClickListener(toolbarBtnHandler);
            backButton.setOnClickListener(toolbarBtnHandler);
            scanButton.setOnClickListener(toolbarBtnHandler);
            webLinksButton.setOnClickListener(toolbarBtnHandler);
            settingsButton.setOnClickListener(toolbarBtnHandler);
            childCardsButton.setOnClickListener(toolbarBtnHandler);
            editButton.setOnClickListener(toolbarBtnHandler);
            sendButton.setOnClickListener(toolbarBtnHandler);
            copyButton.setOnClickListener(toolbarBtnHandler);
            transferButton.setOnClickListener(toolbarBtnHandler);
            
            View notesButton = findViewById(R.id.notesButton);
            notesButton.setOnClickListener(toolbarBtnHandler);
            
            scanImg = null;
    
            AnimationFrame[] authAnimationFrames = null;
            
            // Display density turns the thumbnail height constant into pixels inside getThumbnail.
            float density = getResources().getDisplayMetrics().density;
            
            backImg = imageDao.getImage(card.getBackImageId());
    
    
            Bitmap frontThumbImg;
            frontImg = imageDao.getImage(card.getFrontImageId());
            // At density 1.0, for a card without a parent, the thumbnail comes from the card's
            // stored small image; otherwise the full front image is scaled down.
            if (density != 1.0f || card.hasParent()) {
                frontThumbImg = getThumbnail(frontImg, density);
            } else {
                frontThumbImg = getThumbnail(card.getSmallImage(), density);
            }
            
            // The back thumbnail and flipping are enabled only when a back image exists; otherwise
            // the back button is hidden and the flipper stays on the front.
            if  (backImg != null) {
                Bitmap backThumbImg = getThumbnail(backImg, density);
                backButton.setCompoundDrawablesWithIntrinsicBounds(
                        ImageUtils.bitmap2BitmapDrawable(backThumbImg, this), null, null, null);
                cardFlipper.setRotatable(true);
                backButton.setVisibility(View.VISIBLE);
            } else {
                backButton.setVisibility(View.GONE);
                cardFlipper.setRotatable(false);
            }
            
            frontButton.setCompoundDrawablesWithIntrinsicBounds(
                    ImageUtils.bitmap2BitmapDrawable(frontThumbImg, this), null, null, null);
                
            // Issued cards, rewards and notifications are all handled as IssuedCard here; photo
            // cards take the later branch.
            if (card.getType() == BaseCard.TYPE_ISSUED_CARD || card.getType() == BaseCard.TYPE_REWARD || 
                                                      card.getType() == BaseCard.TYPE_NOTIFICATION) {
                IssuedCard ic = (IssuedCard) card;
                authAnimationFrames = ic.getAuthAnimationFrames();
                
                Resources resources = getResources();
                super.setupInfoFields(ic.getInfoFields(), card.getProgramId(), 
                        resources.getColor(R.color.info_field_primary), 
                        resources.getColor(R.color.info_field_secondary));
                
                // The child cards button starts hidden in the layout as far as this code goes, and
                // is shown only when children exist; onActivityResult hides it again when none
                // remain.
                if  (!CardManager.getInstance().getChildCards(ic).isEmpty()) {
                    childCardsButton.setVisibility(View.VISIBLE);
                }
                
                if (ic.getWebLinkCount() > 0) {
                    webLinksButton.setVisibility(View.VISIBLE);
                }
                
                // The barcode is offered only when there is a barcode image and the card is not a
                // used reward, expired, suspended, or an earned reward that is not yet fulfilled.
                if  (ic.getBarcodeImageId() > 0 && !isUsedReward() &&  !ic.isExpired() && 
                     !ic.isSuspended() && !isNotFulfilledEarnedReward()) {
                    scanButton.setVisibility(View.VISIBLE);
                    scanImg = imageDao.getImage(card.getBarcodeImageId());
                }
                
                boolean punched = false;
                // For an earned reward that displays its status, up to MAX_PUNCHES slots are drawn
                // on the front when both punch images exist. When status display is off, punched
                // is set so no count text is added later. When the count is too large or an image
                // is missing, punched stays false and the text overlay below is used.
                if (isEarnedReward()) {
                    Reward reward = (Reward) ic;
                    
                    EarnedReward earnedReward = reward.getEarnedReward();
                    
                    Log.d(LOGTAG, "Earned reward = " + earnedReward);
                    int punchCount = earnedReward.getPunchCount();
                    int earnedRewardCount = earnedReward.getEarnedRewardCount();
                    if  (earnedReward.isDisplayStatus()) {
                        if (earnedRewardCount <= ImageUtils.MAX_PUNCHES) {
                            Bitmap punchedImage = imageDao.getImage(reward.getPunchedImageId());
                            Bitmap unPunchedImage = imageDao.getImage(reward.getUnPunchedImageId());
                            if (punchedImage != null && unPunchedImage != null) {
                                frontImg = punchImage(frontImg, earnedRewardCount, punchCount, 
                                        false, punchedImage, unPunchedImage);
                                punched = true;
                            }
                        }
                    } else {
                        punched = true;
                    }
                    
                    // Shown only on the first view of a fulfilled earned reward that is not yet
                    // used; punchCount fills two of the format arguments.
                    if  (earnedReward.isFulfilled() && !isUsedReward() && newCard) {
                        showConfirmationToast(getString(R.string.punch_may_redeem, 
                                punchCount, punchCount, reward.getName()));
                    }
                }
                // Only one overlay applies, in the order used, expired, suspended, settled
                // notification, then the text count for an earned reward that was not punched.
                // Only the used stamp is also put on the barcode image.
                if  (isUsedReward()) {
                    frontImg = stampImage(frontImg, R.string.card_redeemed);
                    backImg = stampImage(backImg, R.string.card_redeemed);
                    scanImg = stampImage(scanImg, R.string.card_redeemed);
                } else if (ic.isExpired()) {
                    frontImg = stampImage(frontImg, R.string.card_expired);
                    backImg = stampImage(backImg, R.string.card_expired);
                } else if (ic.isSuspended()) {
                    frontImg = stampImage(frontImg, R.string.card_suspended);
                    backImg = stampImage(backImg, R.string.card_suspended);
                } else if (isSettledNotification()) {
                    // Requires R.drawable.completed to decode as a BitmapDrawable; only the front
                    // image gets this overlay.
                    Bitmap bitmap = ((BitmapDrawable) getResources()
                            .getDrawable(R.drawable.completed)).getBitmap();
                    frontImg = ImageUtils.overlayImages(frontImg, bitmap, 90);
                    
                } else if (isEarnedReward() && !punched) {
                    // Example: with 3 punches out of 12 and 12 above MAX_PUNCHES, punched is still
                    // false, so the punch_count text built from 3 and 12 is drawn on both images.
                    Reward reward = (Reward) ic;
                    EarnedReward earnedReward = reward.getEarnedReward();
                    Log.d(LOGTAG, "Earned reward not punched = " + earnedReward);
    
                    int punchCount = earnedReward.getPunchCount();
                    int earnedRewardCount = earnedReward.getEarnedRewardCount();
                    
                    String stamp = getString(R.string.punch_count, punchCount, 
                            earnedRewardCount);
                    frontImg = ImageUtils.overlayText(frontImg, stamp);
                    backImg = ImageUtils.overlayText(backImg, stamp);
                }
                
                
            } else if  (card.getType() == BaseCard.TYPE_PHOTO_CARD) {
                editButton.setVisibility(View.VISIBLE);
                String notes = ((PhotoCard) card).getNotes();
                if (notes != null) {
                    notesButton.setVisibility(View.VISIBLE);
                    TextView notesView = (TextView) findViewById(R.id.notes);
                    notesView.setText(notes);
                }
            }
            
            // In portrait the images get reflections scaled by the screen's aspect ratio; see
            // setFrontAndBackImages.
            setFrontAndBackImages(frontImg, backImg);
    
            if  (scanImg != null) {
                Log.d(LOGTAG, "scanImg size = " + scanImg.getWidth() + "x" + scanImg.getHeight());
                Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
      
                // On a portrait display a landscape barcode is turned 90 degrees so it runs along
                // the long side; for example a 600x200 bitmap becomes 200x600.
                if (display.getWidth() < display.getHeight()) {
                    int w = scanImg.getWidth();
                    int h = scanImg.getHeight();
                    if (w > h) {
                        Matrix matrix = new Matrix();
                        matrix.postRotate(90);
                        scanImg = Bitmap.createBitmap(scanImg, 0, 0, w, h, matrix, false);
                        Log.d(LOGTAG, "scanImg rotated = " + scanImg.getWidth() + "x" + scanImg.getHeight());
                    }
                }
                ImageView imgView = (ImageView) findViewById(R.id.cardImageScan);
                imgView.setImageBitmap(scanImg);
                // The authentication animation is added only when a barcode image is shown, since
                // this call sits inside the scanImg check.
                addAuthAnimation(authAnimationFrames);
            }
            
            setupBottomPane();
            
            // Runs after the bottom pane so the info or preferred-link area matches the card as
            // now loaded.
            showInfoViewIfNeeded();
        }
    }

    /**
     * Returns null for a null source instead of passing it to punchCard; back is always false from
     * refresh.
     */
    private static Bitmap punchImage(Bitmap bitmap, int total, int punched, boolean back,
            Bitmap punchedImage, Bitmap unpunchedBitmap) {
        return bitmap == null? null : ImageUtils.punchCard(bitmap, total, punched, back, punchedImage, unpunchedBitmap);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The volume keys then control the music stream, which the card sound presumably plays on.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        // The sound plays only on a fresh start, not when the activity is re-created with saved
        // state.
        if (savedInstanceState == null) {
            int soundId = getIntent().getIntExtra(PLAY_SOUND_KEY, 0);
            if (soundId > 0) {
                playSound(soundId);
            }
        }
        // Local state is restored before refresh, because isUsedReward, used while stamping, reads
        // clickedToolbarButtonId.
        restoreLocalState(savedInstanceState);
        refresh();
    }


    @Override
    protected void onStart() {
        super.onStart();
        // subscribe is not declared here; onMessage below receives the events this activity
        // listens for.
        subscribe();
        
        // Info field sync is started again every time the screen becomes visible, for the card
        // types that carry info fields.
        if (card.getType() == BaseCard.TYPE_ISSUED_CARD || card.getType() == BaseCard.TYPE_REWARD || 
                                                  card.getType() == BaseCard.TYPE_NOTIFICATION) {
            IssuedCard ic = (IssuedCard) card;
            startInfoSync(ic);
        } 
        CardManager.getInstance().registerCardChangeListener(cardChangeListener);
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        CardManager.getInstance().unregisterCardChangeListener(cardChangeListener);
    }
    
    
    /**
     * extraId carries the host id of the card an event concerns, and events for other cards are
     * only logged. setupPreferredWebLink changes views, so the banner branch posts it to the UI
     * thread.
     */
    @Override
    protected void onMessage(String source, int eventId, long extraId, Serializable extra) {
        super.onMessage(source, eventId, extraId, extra);
        if  (eventId == WalletApplication.EVID_INFO_FIELDS_UPDATED) {
            Log.d(LOGTAG, "Info Fields updated message");
            if (card.getType() == BaseCard.TYPE_ISSUED_CARD || card.getType() == BaseCard.TYPE_REWARD || 
                                                      card.getType() == BaseCard.TYPE_NOTIFICATION) {
                if (card.getHostId() == extraId) {
                    Log.d(LOGTAG, "my info fields updated");
                    BaseInfoField[] infoFields = ((IssuedCard) card).getInfoFields();
                    // The superclass redraws the info fields, then showInfoViewIfNeeded chooses
                    // again between the info view and the preferred-link view.
                    super.updateInfoFields(infoFields);
                    showInfoViewIfNeeded();
                } else {
                    Log.d(LOGTAG, "NOT my info fields updated");
                }
            }
            
        } else if (eventId == WalletApplication.EVID_BANNER_DOWNLOADED) {
            Log.d(LOGTAG, "Banner downloaded message");
            if (card.getType() == BaseCard.TYPE_ISSUED_CARD || card.getType() == BaseCard.TYPE_REWARD || 
                                                      card.getType() == BaseCard.TYPE_NOTIFICATION) {
                if (card.getHostId() == extraId) {
                    Log.d(LOGTAG, "my preferred link banner updated");
                    final WebLink[] webLinks = ((IssuedCard) card).getWebLinks();
                    
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            setupPreferredWebLink(webLinks, card.getProgramId());
                        }
                    
                    });
                    
                } else {
                    Log.d(LOGTAG, "NOT my preferred link banner updated");
                }
            }
        }
    }

    /**
     * A square display counts as not portrait, because the height must be strictly greater than
     * the width.
     */
    private boolean isPortraitMode() {
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        return display.getHeight() > display.getWidth();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // When the session has closed, the screen finishes whatever result came back.
        if (SessionManager.isSessionClosed()) {
            finish();
        } else {
            long newCardId;
            switch (requestCode) {
            case AppConstants.ACTIVITY_ID_CHILD_CARD_VIEW:
                // After the child list returns with no children left, the button is hidden and the
                // front is shown through the toolbar handler.
                if (CardManager.getInstance().getChildCards(card.getHostId()).isEmpty()) {
                    findViewById(R.id.childCardsButton).setVisibility(View.GONE);
                    frontButton.performClick();
                }
                break;
            case AppConstants.ACTIVITY_ID_TRANSFER_CARD:
                // Finishes only when the transfer form reports that the card was transferred and
                // deleted; a plain share or copy keeps the screen.
                if (resultCode == TransferCardFormActivity.RESULT_TRANSFERED_AND_DELETED) {
                    finish();
                }
                break;
            case AppConstants.ACTIVITY_ID_EDIT_CARD:
                if (resultCode == RESULT_OK) {
                    // The edited card may have a new host id (0 if the extra is absent). It is
                    // written into this intent, and the activity finishes and restarts with that
                    // intent, so refresh loads the edited card.
                    newCardId = data.getLongExtra("CARD_HOST_ID", 0);
                    setNewCardId(newCardId);
                    finish();
                    startActivity(getIntent());
                }
                break;
            case AppConstants.ACTIVITY_ID_SAVE_PHOTO_ITEM:
                if (resultCode == RESULT_OK) {
                    // The new id goes into the intent and the maintenance panel is configured
                    // again, without rebuilding the rest of the screen.
                    newCardId = data.getLongExtra("CARD_HOST_ID", 0);
                    setNewCardId(newCardId);
                    configureMaintenanceView();
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * Changes only the intent; card keeps its old value until the next refresh reads the intent.
     */
    private void setNewCardId(long newCardId) {
        getIntent().putExtra(HOST_ID_KEY, newCardId);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.d(LOGTAG, "onSaveInstanceState()");
        // These keys must match the ones read back in restoreLocalState.
        outState.putInt("clickedToolbarButtonId", clickedToolbarButtonId);
        outState.putBoolean("isRewardUsed", isRewardUsed);
    }

    /**
     * Android calls this after onCreate and onStart, so the layout already exists. The remembered
     * button is clicked again after 100 ms to reopen the same panel. The child cards button is
     * skipped because clicking it would launch the child list once more.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        Log.d(LOGTAG, "onRestoreInstanceState()");
        if  (savedInstanceState != null) {
            restoreLocalState(savedInstanceState);
            if (clickedToolbarButtonId != R.id.childCardsButton) {
                final View button = findViewById(clickedToolbarButtonId);
                button.postDelayed(new Runnable() {
                    
                    @Override
                    public void run() {
                        button.performClick();
                    }
                }, 100);
            }
        }
    }

    private void restoreLocalState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // A missing key gives -1, which then matches no toolbar button id.
            clickedToolbarButtonId = savedInstanceState.getInt("clickedToolbarButtonId", -1);
            isRewardUsed = savedInstanceState.getBoolean("isRewardUsed", false);
        }
    }
    
    /**
     * From any panel other than the front image, back first returns to the front; a second back
     * leaves the screen.
     */
    @Override
    public void onBackPressed() {
        if (clickedToolbarButtonId == R.id.frontButton) {
            super.onBackPressed();
        } else {
            gotoFrontView();
        }
    }
    
    /**
     * Builds a looping AnimationDrawable from frames whose images come from the image DAO, using
     * each frame's delay, cast to int, as its duration in milliseconds. An empty or null array
     * adds nothing.
     */
    private void addAuthAnimation(AnimationFrame[] frames) {
        if (frames != null && frames.length > 0) {
            ImageView animImage = (ImageView) findViewById(R.id.authAnimation);
            ImageDao imageDao = CardManager.getInstance().getImageDao();
    
            final AnimationDrawable anim = new AnimationDrawable();
            for(int i = 0; i < frames.length; i++) {
                Bitmap image = imageDao.getImage(frames[i].getImageId());
                int delay = (int) frames[i].getDelay();
                Log.d(LOGTAG, "Anim frame[" + i + "]" + " imgId=" + frames[i].getImageId() + " , delay=" + delay);
                anim.addFrame(ImageUtils.bitmap2BitmapDrawable(image, this), delay);
            }
            anim.setOneShot(false);
            
            animImage.setVisibility(View.VISIBLE);
            animImage.setBackgroundDrawable(anim);
            // start() is posted to the view's queue so it runs once the view is attached, not
            // during layout setup.
            animImage.post(new Runnable() {
                @Override
                public void run() {
                    anim.start();
                }
            });
        }
    }

    @Override
    public void dialogFinished(ManagedActivityDialog dialog, int buttonId) {
        CardManager cardMgr = CardManager.getInstance();
        switch  (dialog.getDialogId()) {
        // On yes, the scan view is shown first and the reward is marked used and saved.
        // isUsedReward stays false while the scan button is current, so the barcode stays
        // unstamped, and isRewardUsed makes the next panel change rebuild the screen with the
        // redeemed stamp. On no, the front is recorded as current because the scan view was never
        // shown.
        case Dialogs.DIALOG_ID_REDEEM_REWARD:
            if  (buttonId == DialogInterface.BUTTON_POSITIVE) {
                changeContent(R.id.scanView);
                isRewardUsed = true;
                Reward reward = (Reward) card;
                reward.setUsed(true);
                cardMgr.updateCard(reward);
                getWalletApplication().getWalletStats().rewardUse(reward.getProgramId());
            } else {
                clickedToolbarButtonId = R.id.frontButton;
            }
            break;
            
        case Dialogs.DIALOG_ID_DELETE_REWARD:
        case Dialogs.DIALOG_ID_DELETE_CARD:
        case Dialogs.DIALOG_ID_DELETE_MYCARD:
        case Dialogs.DIALOG_ID_DELETE_NOTIFICATION:
            // The card itself is only marked pending discard and saved, while the children of an
            // issued card are deleted at once; the sync call then runs before the screen closes.
            if  (buttonId == DialogInterface.BUTTON_POSITIVE) {
                Log.d(LOGTAG, "discarding card:" + card);
                card.setState(BaseCard.STATE_PENDING_DISCARD);
                cardMgr.updateCard(card);
                
                if (card.getType() == BaseCard.TYPE_ISSUED_CARD) {
                    List<IssuedCard> childCards = cardMgr.getChildCards((IssuedCard) card);
                    for (IssuedCard childCard : childCards) {
                        Log.d(LOGTAG, "deleting child card:" + childCard);
                        cardMgr.deleteCard(childCard.getHostId(), childCard.getType());
                    }
                }
                getWalletApplication().sync();
                finish();
            }
            break;
            
        // Answers the quick-view confirmation asked for in maintViewBtnHandler; declining puts the
        // toggle back to unchecked.
        case Dialogs.DIALOG_ID_QUICK_VIEW_CONFIRM:
            if (buttonId == DialogInterface.BUTTON_POSITIVE) {
                CardManager.getInstance().unprotectCardAndChildCards(card);
            } else {
                ToggleButton toggleButton = (ToggleButton) findViewById(R.id.quickViewToggle);
                toggleButton.setChecked(false);
            } 
            break;
        default:
            break;
        }
    }

    /**
     * The reward argument is not read; rebuilding the screen is enough because refresh applies the
     * used-reward stamp.
     */
    private void redeemReward(Reward reward) {
        refresh();
    }

    private void setFrontAndBackImages(Bitmap frontImg, Bitmap backImg) {
        if (isPortraitMode()) {
            Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
            // reflectionRatio is 1/3 plus the height-to-width ratio minus 1.5, in float division.
            // For example 800x480 gives 0.3333 + 1.6667 - 1.5 = 0.5, and 854x480 gives about 0.61.
            float reflectionRatio = (float) (.333333333f + (float) display.getHeight() / display.getWidth() - 1.5);
            Log.d(LOGTAG, "reflectionRatio= " + reflectionRatio);

            frontView.setImageBitmap(new ImageUtils().createReflection(frontImg, reflectionRatio));
            backView.setImageBitmap(new ImageUtils().createReflection(backImg, reflectionRatio));
        } else { 
            frontView.setImageBitmap(frontImg);
            backView.setImageBitmap(backImg);
        }
    }

    /**
     * Not reported as used while the scan view is current, so a reward just redeemed still shows a
     * clean barcode until the user leaves that view.
     */
    private boolean isUsedReward() {
        return card.getType() == BaseCard.TYPE_REWARD && ((Reward) card).isUsed()
                && clickedToolbarButtonId != R.id.scanButton ;
    }

    /**
     * False for cards that are not earned rewards, so it only blocks the barcode for unfulfilled
     * earned rewards.
     */
    private boolean isNotFulfilledEarnedReward() {
        return isEarnedReward()? !((Reward) card).getEarnedReward().isFulfilled() : false;
    }

    private boolean isEarnedReward() {
        return card.getType() == BaseCard.TYPE_REWARD && ((Reward) card).isEarnedReward();
    }
    
    private boolean isSettledNotification() {
        return card.getType() == BaseCard.TYPE_NOTIFICATION && ((Notification) card).isSettled();
    }

    /**
     * Unlike the other reward checks, this one tolerates a null card.
     */
    private boolean isUnusedSingleUseReward() {
        if (card != null && card.getType() == BaseCard.TYPE_REWARD) {
            Reward reward = (Reward) card;
            if (reward.isSingleUse() && !reward.isUsed()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Asks the application to sync this card's info fields; the update comes back as
     * EVID_INFO_FIELDS_UPDATED in onMessage.
     */
    private void startInfoSync(IssuedCard ic) {
        getWalletApplication().syncInfoFields(ic);
    }

    /**
     * Sets up the toggles and delete button. For issued cards it shows the auto-discard row, and
     * for the three issued types it adds the text web links to the maintenance panel.
     */
    private void configureMaintenanceView() {
        
        ToggleButton quickViewToggle = (ToggleButton) findViewById(R.id.quickViewToggle);
        ToggleButton fastAccessToggle = (ToggleButton) findViewById(R.id.fastAccessToggle);
        ToggleButton autoDiscardRewardsToggle = (ToggleButton) findViewById(R.id.autoDiscardRewardsToggle);
        Button deleteButton = (Button) findViewById(R.id.deleteButton);
        
        configureMaintButtons(quickViewToggle, fastAccessToggle, autoDiscardRewardsToggle, 
                deleteButton);
        if (card.getType() == BaseCard.TYPE_ISSUED_CARD || card.getType() == BaseCard.TYPE_NOTIFICATION ||
                                                  card.getType() == BaseCard.TYPE_REWARD) {
            
            IssuedCard issuedCard = (IssuedCard) card;
            
            if (card.getType() == BaseCard.TYPE_ISSUED_CARD) {
                findViewById(R.id.autoDiscardRewardsRow).setVisibility(View.VISIBLE);
                autoDiscardRewardsToggle.setChecked(issuedCard.isAutoDiscardRewards());
            } 
            
            setupTextWebLinks(issuedCard.getWebLinks(), issuedCard.getProgramId());
        }
    }

    private void configureMaintButtons(ToggleButton quickViewToggle,
            ToggleButton fastAccessToggle, ToggleButton autoDiscardRewardsToggle,
            Button deleteButton) {
        boolean isReadOnly;
        // The card is read-only when nobody is logged in or when it is a child card; then the
        // toggles are disabled and get no listener.
        isReadOnly = !SessionManager.getInstance().isLoggedIn() || CardManager.getInstance().isChildCard(card);

        Button getRewardsButton = (Button) findViewById(R.id.getRewardsButton);
        
        quickViewToggle.setChecked(!card.isEncrypted());
        fastAccessToggle.setChecked(card.isFastAccessCard());

        if (isReadOnly) {
            quickViewToggle.setEnabled(false);
            fastAccessToggle.setEnabled(false);
            autoDiscardRewardsToggle.setEnabled(false);
        } else {
            quickViewToggle.setOnClickListener(maintViewBtnHandler);
            fastAccessToggle.setOnClickListener(maintViewBtnHandler);
            autoDiscardRewardsToggle.setOnClickListener(maintViewBtnHandler);
            if (card.getType() == BaseCard.TYPE_ISSUED_CARD) {
                getRewardsButton.setVisibility(View.VISIBLE);
                getRewardsButton.setOnClickListener(maintViewBtnHandler);
            }
            if  (card.getType() == BaseCard.TYPE_PHOTO_CARD) {
                Button saveOnServer = (Button) findViewById(R.id.saveOnServerButton);
                TextView savedOnServer = (TextView) findViewById(R.id.savedOnServer);
                // A host id above zero is treated as already saved on the server, so the save
                // button is swapped for the saved label.
                if  (card.getHostId() > 0) {
                    saveOnServer.setVisibility(View.GONE);
                    savedOnServer.setVisibility(View.VISIBLE);
                } else {
                    saveOnServer.setVisibility(View.VISIBLE);
                    savedOnServer.setVisibility(View.GONE);
                }
                saveOnServer.setOnClickListener(maintViewBtnHandler);
            }
        }
        // Delete keeps its listener in every case but is enabled only while logged in.
        deleteButton.setEnabled(SessionManager.getInstance().isLoggedIn());
        deleteButton.setOnClickListener(maintViewBtnHandler);
    }

    /**
     * Makes the front image current: records the front button, flips only if the back is showing,
     * and shows the back thumbnail only when a back image id exists.
     */
    private void gotoFrontView() {
        clickedToolbarButtonId = R.id.frontButton;
        showInfoViewIfNeeded();
        if (cardFlipper.getCurrentView().getId() != R.id.cardImageFront) {
            cardFlipper.showNext();
        }
        changeContent(R.id.cardFlipper);
        frontButton.setVisibility(View.GONE);
        if (card.getBackImageId() > 0) {
            backButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Copy and transfer open the same form, differing only in the operation extra.
     */
    private void copy() {
        shareWalletToWallet(false);        
    }
    
    private void transfer() {
        shareWalletToWallet(true);        
    }

    /**
     * Without a share URL, the wallet-to-wallet form opens directly. Otherwise the share dialog
     * builds the text for each channel from the URL and card name when asked, and its
     * wallet-to-wallet choice opens the same form as copy.
     */
    private void share() {
        if  (!StringUtils.hasLength(card.getShareUrl())) {
            shareWalletToWallet(false);
        } else {
            ShareDialog dialog = new ShareDialog(this, true, R.string.dialog_share_title) {
                
                @Override
                public String getTwitterContent() {
                    return getString(R.string.dialog_share_twitter_content, card.getShareUrl());
                }
                
                @Override
                public String getSmsContent() {
                    return getString(R.string.dialog_share_sms_content, card.getName(), 
                            getString(R.string.app_name), card.getShareUrl());
                }
                
                @Override
                public String getFacebookContent() {
                    return card.getShareUrl();
                }
                
                @Override
                public String getEmailSubject() {
                    return getString(R.string.dialog_share_email_subject, card.getName());
                }
                
                @Override
                public String getEmailBody() {
                    return getString(R.string.dialog_share_email_content, card.getName(), 
                            getString(R.string.app_name), card.getShareUrl());
                }

                @Override
                protected void walletToWallet() {
                    shareWalletToWallet(false);    
                }

            };
            dialog.show();
        }
    }

    /**
     * The result returns under ACTIVITY_ID_SAVE_PHOTO_ITEM with the saved card's new host id.
     */
    private void submitSaveRequest() {
        Intent intent = new Intent(this, PhotoCardServerActivity.class);
        intent.putExtra("CARD_HOST_ID", card.getHostId());
        startActivityForResult(intent, AppConstants.ACTIVITY_ID_SAVE_PHOTO_ITEM);
    }

    /**
     * The form receives host id, type and "transfer" or "share"; its result is handled under
     * ACTIVITY_ID_TRANSFER_CARD.
     */
    private void shareWalletToWallet(boolean transfer) {
        Intent intent = new Intent(this, TransferCardFormActivity.class);
        intent.putExtra(CardViewActivity.HOST_ID_KEY, card.getHostId());
        intent.putExtra(CardViewActivity.TYPE_KEY, card.getType());
        intent.putExtra("operation", 
                transfer? "transfer" : "share");
        startActivityForResult(intent, AppConstants.ACTIVITY_ID_TRANSFER_CARD);
    }
    
    private void showChildCardList() {
        Intent intent = new Intent(this, ChildCardsPageActivity.class);
        intent.putExtra("parentHostId", card.getHostId());
        startActivityForResult(intent, AppConstants.ACTIVITY_ID_CHILD_CARD_VIEW);
    }

    /**
     * When a redeemed reward is waiting and the target is not the scan view, the flag is cleared
     * first and the whole screen is rebuilt instead of switching panels, so the requested panel is
     * not shown. Clearing first keeps the rebuild from happening twice.
     */
    private void changeContent(int contentViewId) {
        if  (isRewardUsed && contentViewId != R.id.scanView) {
            isRewardUsed = false;
            showConfirmationToast(getString(R.string.dialog_reward_used_message));
            redeemReward((Reward) card);
        } else {
            ViewGroup frame = contentPane; 
            int childCount = frame.getChildCount();
            // Shows exactly the child whose id matches and hides all the others, so an id that
            // matches no child leaves the container empty.
            for (int i = 0; i < childCount; i++) {
                View view = frame.getChildAt(i);
                view.setVisibility(view.getId() == contentViewId? View.VISIBLE : View.GONE);
            }
            
            View webLinksLogo = findViewById(R.id.web_links_logo);
            if  (contentViewId == R.id.webLinksView) {
                webLinksLogo.setVisibility(View.VISIBLE);
            } else {
                webLinksLogo.setVisibility(View.GONE);
            }
            
            // The bottom pane is checked again only when returning to the card images.
            if (contentViewId == R.id.cardFlipper) {
                setupBottomPane();
            }
            setBackground(contentViewId);
        }
    }

    /**
     * Only the web links view gets the profile background and logo; every other panel clears the
     * container background.
     */
    private void setBackground(int contentViewId) {
        if  (contentViewId == R.id.webLinksView) {
            setProfileBackgroundAndLogo();
        } else {
            findViewById(R.id.container).setBackgroundDrawable(null);
        }
    }

    /**
     * Gives the superclass the container view that holds the switchable panels.
     */
    @Override
    protected View getContentView() {
        return findViewById(R.id.container);
    }
    
    
    /**
     * A fulfilled earned reward returns early and leaves the pane as it was. Otherwise share, copy
     * and transfer each need both the card's permission and a logged-in session.
     */
    private void setupBottomPane() {
        if  (isEarnedReward()) {
            Reward reward = (Reward) card;
            EarnedReward earnedReward = reward.getEarnedReward();
            if (earnedReward.isFulfilled()) {
                return;
            }
        }
        findViewById(R.id.bottom_button_pane).setVisibility(View.VISIBLE);
        Button sendButton = (Button) findViewById(R.id.sendButton);
        if  (card.isShareable() && SessionManager.getInstance().isLoggedIn()) {
            sendButton.setVisibility(View.VISIBLE);    
        } else {
            sendButton.setVisibility(View.GONE);
        }

        Button copyButton = (Button) findViewById(R.id.copyButton);
        if  (card.isCopyable() && SessionManager.getInstance().isLoggedIn()) {
            copyButton.setVisibility(View.VISIBLE);    
        } else {
            copyButton.setVisibility(View.GONE);
        }
        
        Button transferButton = (Button) findViewById(R.id.transferButton);
        if  (card.isTransferable() && SessionManager.getInstance().isLoggedIn()) {
            transferButton.setVisibility(View.VISIBLE);    
        } else {
            transferButton.setVisibility(View.GONE);
        }
    }
    
    /**
     * A preferred web link takes priority over the info fields; the info view appears only when
     * the card has at least one info field. Other card types are left unchanged.
     */
    protected void showInfoViewIfNeeded() {
        if (card.getType() == BaseCard.TYPE_ISSUED_CARD || card.getType() == BaseCard.TYPE_NOTIFICATION ||
                                                  card.getType() == BaseCard.TYPE_REWARD) {
            if (getPreferredWebLink() != null) {
                displayInfoView(false);
                displayPreferredLinkView(true);
            } else {
                displayPreferredLinkView(false);
                displayInfoView(((IssuedCard)card).getInfoFieldCount() > 0);
            }
        }
    }
    
    // Scales the image down to a toolbar thumbnail 38dp high.
    private Bitmap getThumbnail(Bitmap img, float density) {
        // ratio is the source height divided by the target height, and both sides are divided by
        // it to keep the aspect. For example a 300x200 image with a 100-pixel target gives ratio 2
        // and a 150x100 thumbnail.
        float targetHeight = density * AppConstants.CARD_VIEW_THUMBNAIL_HEIGHT;
        double ratio = (double) img.getHeight() / targetHeight;

        int newWidth = (int) (img.getWidth() / ratio);
        int newHeight = (int) (img.getHeight() / ratio);

        return ImageUtils.scaleDown(img, newWidth, newHeight);
    }
    
    /**
     * Returns the first link marked preferred in array order, or null when there is none, the
     * array is null, or the card is not one of the issued types.
     */
    private WebLink getPreferredWebLink() {
        WebLink result = null;
        if (card.getType() == BaseCard.TYPE_ISSUED_CARD || card.getType() == BaseCard.TYPE_NOTIFICATION ||
                                                  card.getType() == BaseCard.TYPE_REWARD) {
            IssuedCard issuedCard = (IssuedCard) card;
            int numWebLinks = (issuedCard.getWebLinks() == null)? 0 : issuedCard.getWebLinks().length;
            for  (int i = 0; i < numWebLinks; i++) {
                if  (issuedCard.getWebLinks()[i].isPreferred()) {
                    result = issuedCard.getWebLinks()[i];
                    break;
                }
            }
        }
        return result;
    }
    
    
    @Override
    protected void onDestroy() {
        // Adds nothing to the superclass; the card listener is already removed in onStop.
        super.onDestroy();
    }
    
    
    
    /**
     * Fills the maintenance panel: a banner or button for the preferred link in its own container,
     * then one button per link in the list container. When a preferred link exists, the list is
     * replaced by sortWebLinks' result before the buttons are made. Null or empty arrays add
     * nothing.
     */
    protected void setupTextWebLinks(WebLink[] webLinks, long programId) {
        if  (webLinks != null && webLinks.length > 0) {
            ViewGroup webLinkContainer = (ViewGroup) findViewById(R.id.webLinks);
            ViewGroup preferredLinkContainer = (ViewGroup) findViewById(R.id.preferredLink);
            LayoutInflater factory = LayoutInflater.from(this);
            WebLink preferredWebLink = findPreferredWebLink(webLinks);
            
            final WebLink preferredWebLink2 = preferredWebLink;
            if (preferredWebLink != null) {
                webLinks = sortWebLinks(webLinks);
                
                Bitmap bannerBitmap = CardManager.getInstance().getImageDao().getImage(preferredWebLink.getBannerImageId());
                if (bannerBitmap != null) {
                    // inflate with a root attaches the new layout to that container and returns
                    // the container itself, so the lookups here search the whole container.
                    ViewGroup root = (ViewGroup) factory.inflate(R.layout.info_view_image, preferredLinkContainer);
                    ImageView image = (ImageView) root.findViewById(R.id.image);
                    image.setImageBitmap(bannerBitmap);
                    image.setOnTouchListener(new View.OnTouchListener() {
                        
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            // The link fires only on ACTION_UP. Returning true for every event
                            // claims the gesture from ACTION_DOWN, which the view needs in order
                            // to receive the later up event.
                            switch (event.getAction()) {
                            case MotionEvent.ACTION_UP :
                                // The handler message carries the WebLink to open; the stats call
                                // records the program id and the link's URL tag.
                                handler.sendMessage(handler.obtainMessage(MSG_WEB_LINK_OP, preferredWebLink2));
                                getWalletApplication().getWalletStats().webLink(programId, preferredWebLink2.getUrlTag());
                                break;
                            }
                            return true;
                        }
                    });
                } else {
                    // With no cached banner but a banner URL, a download task is started and
                    // nothing is added to the preferred container for now. Without a URL, a plain
                    // labelled button is used.
                    if (StringUtils.hasLength(preferredWebLink.getBannerUrl()) && card instanceof IssuedCard) {
                        WebLinkBannerDownloadTask task = new WebLinkBannerDownloadTask(getWalletApplication(), (IssuedCard) card, preferredWebLink);
                        super.startTask(task);
                    } else {
                        ViewGroup root = (ViewGroup) factory.inflate(R.layout.web_link_button, preferredLinkContainer);
                        // The last child is the button just inflated, which expects
                        // web_link_button's root view to be a Button.
                        Button btn = (Button) root.getChildAt(root.getChildCount() - 1);
                        btn.setText(preferredWebLink.getLabel());
                        btn.setTag(preferredWebLink.getUrl());
                        btn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                handler.sendMessage(handler.obtainMessage(MSG_WEB_LINK_OP, preferredWebLink2));
                                getWalletApplication().getWalletStats().webLink(programId, preferredWebLink2.getUrlTag());
                            }
                        });
                    }
                }
            }
            
            // Every link gets a button in the list, including the preferred one.
            for  (final WebLink webLink : webLinks) {
                ViewGroup root = (ViewGroup) factory.inflate(R.layout.web_link_button, webLinkContainer);
                Button btn = (Button) root.getChildAt(root.getChildCount() - 1);
                btn.setText(webLink.getLabel());
                btn.setTag(webLink.getUrl());
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        handler.sendMessage(handler.obtainMessage(MSG_WEB_LINK_OP, webLink));
                        getWalletApplication().getWalletStats().webLink(programId, webLink.getUrlTag());
                    }
                });
            }
            webLinkContainer.requestLayout();
            preferredLinkContainer.requestLayout();
        }
    }
    
    /**
     * Rebuilds only the preferred-link area, which onMessage calls after a banner download. The
     * container is emptied first so repeated calls do not stack banners. With no cached banner it
     * falls back to a text button and never starts a download.
     */
    protected void setupPreferredWebLink(WebLink[] webLinks, long programId) {
        if  (webLinks != null && webLinks.length > 0) {
            ViewGroup preferredLinkContainer = (ViewGroup) findViewById(R.id.preferredLink);
            preferredLinkContainer.removeAllViews();
            LayoutInflater factory = LayoutInflater.from(this);
            WebLink preferredWebLink = findPreferredWebLink(webLinks);
            
            if (preferredWebLink != null) {
                sortWebLinks(webLinks);
                
                final WebLink preferredWebLink2 = preferredWebLink;
                Bitmap bannerBitmap = CardManager.getInstance().getImageDao().getImage(preferredWebLink.getBannerImageId());
                if (bannerBitmap != null) {
                    ViewGroup root = (ViewGroup) factory.inflate(R.layout.info_view_image, preferredLinkContainer);
                    ImageView image = (ImageView) root.findViewById(R.id.image);
                    image.setImageBitmap(bannerBitmap);
                    image.setOnTouchListener(new View.OnTouchListener() {
                        
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            switch (event.getAction()) {
                            case MotionEvent.ACTION_UP :
                                handler.sendMessage(handler.obtainMessage(MSG_WEB_LINK_OP, preferredWebLink2));
                                getWalletApplication().getWalletStats().webLink(programId, preferredWebLink2.getUrlTag());
                                break;
                            }
                            return true;
                        }
                    });
                } else {
                    ViewGroup root = (ViewGroup) factory.inflate(R.layout.web_link_button, preferredLinkContainer);
                    Button btn = (Button) root.getChildAt(root.getChildCount() - 1);
                    btn.setText(preferredWebLink.getLabel());
                    btn.setTag(preferredWebLink.getUrl());
                    btn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            handler.sendMessage(handler.obtainMessage(MSG_WEB_LINK_OP, preferredWebLink2));
                            getWalletApplication().getWalletStats().webLink(programId, preferredWebLink2.getUrlTag());
                        }
                    });
                }
            }
            preferredLinkContainer.requestLayout();
        }
    }

    /**
     * Only cardCreated acts: when a card with this screen's host id is created again, the screen
     * is rebuilt on the UI thread through runOnUiThread. The update, delete and reload callbacks
     * do nothing.
     */
    class CardChangeListenerImpl implements CardChangeListener {

        @Override
        public void cardCreated(final BaseCard c) {
            if  (CardViewActivity.this.card != null && c.getHostId() == card.getHostId()) {
                runOnUiThread(new Runnable() { 
                    @Override
                    public void run() {
                        Log.d(LOGTAG, "card re-created....refresh");
                        CardViewActivity.this.refresh();
                    }
                });
            }
        }

        @Override
        public void cardUpdated(BaseCard card) {
        }

        @Override
        public void cardDeleted(BaseCard card) {
        }

        @Override
        public void cardsReloaded() {
        }
        
    }
    
}
