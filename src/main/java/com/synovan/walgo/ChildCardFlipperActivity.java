/*
 * Displays the valid barcode rewards under one parent card one at a time and pages through them
 * with horizontal flings. Only two card views exist; before each flip, the one that is off screen
 * is filled with the target reward, and activeIdx moves only when the slide-in animation ends. Dot
 * strips on each side show how many rewards lie before and after the current one, capped at five.
 * After the view settles, a delayed handler message starts the current reward's authentication
 * frame animation. A card change listener restarts the activity when a sibling reward is deleted.
 */
package com.synovan.walgo;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.synovan.walgo.dao.ImageDao;
import com.synovan.walgo.domain.AnimationFrame;
import com.synovan.walgo.domain.BaseCard;
import com.synovan.walgo.domain.IssuedCard;
import com.synovan.walgo.domain.Reward;
import com.synovan.walgo.utils.ImageUtils;

import java.util.ArrayList;
import java.util.List;

public class ChildCardFlipperActivity extends InteractionActivity {
    private static final String LOGTAG = "ChildCardFlipperActivity";
    /**
     * Fling thresholds in touch pixels: horizontal travel above 120, vertical drift of at most
     * 250, horizontal speed above 200 per second.
     */
    private static final int SWIPE_MIN_DISTANCE = 120;
    private static final int SWIPE_MAX_OFF_PATH = 250;
    private static final int SWIPE_THRESHOLD_VELOCITY = 200;

    /**
     * Held in a field so that the same instance can be unregistered in onDestroy.
     */
    private final RewardChangeListener rewardChangeListener = new RewardChangeListener();
    private List<Reward> rewards;
    private ViewFlipper viewFlipper;
    private RewardViewHolder viewHolder1;
    private RewardViewHolder viewHolder2;

    private GestureDetector gestureDetector;
    private Animation slideLeftIn;
    private Animation slideLeftOut;
    private Animation slideRightIn;
    private Animation slideRightOut;
    
    /**
     * Position in rewards of the reward on screen; set at start and at the end of each flip.
     */
    private int activeIdx;
    private ImageView dotsLeftImage;
    private ImageView dotsRightImage;
    /**
     * One dot, cut from the sprite sheet and reused to build the dot strips.
     */
    private Bitmap dot;
    private AnimationHandler animHandler;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // hostId picks the reward to open on; parentHostId picks whose child rewards are listed.
        long hostId = getIntent().getLongExtra("hostId", 0L);
        long parentHostId = getIntent().getLongExtra("parentHostId", 0L);
        rewards = getValidBarcodeRewards(parentHostId);
        // With no valid rewards the activity closes before any layout, views or listener are set
        // up.
        if (rewards.isEmpty()) {
            finish();
        } else {
            animHandler = new AnimationHandler();
            activeIdx = getActiveIndex(hostId);
            Bitmap dotsImg = BitmapFactory.decodeResource(getResources(), R.drawable.color_dots);
            int width = dotsImg.getWidth();
            int height = dotsImg.getHeight();
            // Takes the last quarter of the sprite horizontally; e.g. width 100 gives x 75 and
            // width 25 (integer division).
            dot = Bitmap.createBitmap(dotsImg, 3*(width/4), 0, width/4, height);
            setContentView(R.layout.child_card_flipper);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            findViews();
            populateData();
            CardManager.getInstance().registerCardChangeListener(rewardChangeListener);
        }
    }

    /**
     * Returns 0 both when the first reward matches and when hostId is not positive or not found,
     * so an unknown id opens at the start.
     */
    private int getActiveIndex(long hostId) {
        int idx = 0;
        if (hostId > 0) {
            for (Reward reward : rewards) {
                if (reward.getHostId() == hostId) {
                    return idx;
                }
                idx++;
            }
        }
        return 0;
    }

    public void startAuthAnimation() {
        animHandler.startAnimation(getActiveViewIdx());
    }

    /**
     * The returned 1 or 2 names a view holder and doubles as the handler's message code.
     */
    private int getActiveViewIdx() {
        return (viewHolder1.view == viewFlipper.getCurrentView()) ? 1 : 2;
    }

    /**
     * Each message's what field is a holder number (1 or 2); the animation starts 1200 ms after it
     * is queued.
     */
    final class AnimationHandler extends Handler {
        
        @Override
        public void handleMessage(Message msg) {

            // ViewFlipper.isFlipping() reports automatic interval flipping, not the slide
            // animations started by a fling.
            if (viewFlipper.isFlipping()) {
                Log.d(LOGTAG, "skip auth animation while flipping views");
            } else {
                // This check only logs; the animation still starts on the holder named by
                // msg.what.
                if (getActiveViewIdx() != msg.what) {
                    Log.d(LOGTAG, "view inactive - skip auth animation");
                }
                Log.d(LOGTAG, "Start animation for view " + msg.what);
                if (msg.what == 1) {
                    viewHolder1.startAnimation();
                } else if (msg.what ==  2) {
                    viewHolder2.startAnimation();
                }
            }
        }

        public void startAnimation(int viewHandlerIdx) {
            // Pending messages are removed in onAnimationStart, so a queued start does not fire
            // mid-transition.
            sendEmptyMessageDelayed(viewHandlerIdx, 1200);
        }
    }

    /**
     * Holder 1 is filled first, so the first animation request uses code 1.
     */
    private void populateData() {
        viewHolder1.populateData(rewards.get(activeIdx));
        animHandler.startAnimation(1);
        updateDots(activeIdx);
    }

    private void findViews() {
        viewFlipper = (ViewFlipper) findViewById(R.id.flipper);
        viewHolder1 = new RewardViewHolder(findViewById(R.id.card1));
        viewHolder2 = new RewardViewHolder(findViewById(R.id.card2));
        dotsLeftImage = (ImageView) findViewById(R.id.dotsLeft);
        dotsRightImage = (ImageView) findViewById(R.id.dotsRight);
        
        slideLeftIn = AnimationUtils.loadAnimation(this, R.anim.slide_left_in);
        slideLeftOut = AnimationUtils.loadAnimation(this, R.anim.slide_left_out);
        slideRightIn = AnimationUtils.loadAnimation(this, R.anim.slide_right_in);
        slideRightOut = AnimationUtils.loadAnimation(this, R.anim.slide_right_out);
        gestureDetector = new GestureDetector(new MyGestureDetector());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (!SessionManager.isSessionClosed()) {
            CardManager.getInstance().unregisterCardChangeListener(rewardChangeListener);
        }
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    /**
     * A fling toward the left shows the next reward and one toward the right the previous one; at
     * either end nothing happens, so there is no wraparound. E.g. with 3 rewards and activeIdx 2,
     * a left fling gives nextIdx 3, which is not below 3, and is ignored.
     */
    class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            boolean result = false;
            try {
                // don't accept the fling if it's too far off-axis
                if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH) {
                    return result;
                }
                if (viewFlipper.isFlipping()) {
                    return result;
                }
                // right to left swipe
                if (isSwipeRTL(e1, e2, velocityX)) {
                    int nextIdx = activeIdx + 1;
                    if (nextIdx < rewards.size()) {
                        prepareNextView(nextIdx);
                        // The listener goes on the incoming animation, and activeIdx changes only
                        // when it ends; a fling before then still counts from the old index.
                        slideLeftIn.setAnimationListener(new AnimationEndListener(nextIdx));
                        viewFlipper.setInAnimation(slideLeftIn);
                        viewFlipper.setOutAnimation(slideLeftOut);
                        viewFlipper.showNext();
                        result = true;
                    }
                }  else if (isSwipeLTR(e1, e2, velocityX)) {
                    int nextIdx = activeIdx - 1;
                    if (nextIdx >= 0) {
                        prepareNextView(nextIdx);
                        slideRightIn.setAnimationListener(new AnimationEndListener(nextIdx));
                        viewFlipper.setInAnimation(slideRightIn);
                        viewFlipper.setOutAnimation(slideRightOut);
                        viewFlipper.showPrevious();
                        result = true;
                    }
                }
            } catch (Exception e) {
                // nothing
            }
            return result;
        }

        private boolean isSwipeRTL(MotionEvent e1, MotionEvent e2, float velocityX) {
            // Start x minus end x must exceed 120, i.e. the finger moved left; e.g. 400 to 250
            // gives 150 and passes.
            return (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE) && (Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY);
        }

        private boolean isSwipeLTR(MotionEvent e1, MotionEvent e2, float velocityX) {
            // Swapping the events measures rightward travel; the speed check uses the absolute
            // value, so it applies unchanged.
            return isSwipeRTL(e2, e1, velocityX);
        }
        
        /**
         * Carries the target index from the fling to the moment the slide finishes.
         */
        private final class AnimationEndListener
                implements Animation.AnimationListener {

            private final int nextIndex;

            public AnimationEndListener(int nextIndex) {
                this.nextIndex = nextIndex;
            }
            
            @Override
            public void onAnimationEnd(final Animation animation) {
                Log.d(LOGTAG, "Flip finished");
                // activeIdx is assigned before updateDots, which reads the field rather than its
                // argument.
                activeIdx = nextIndex;
                updateDots(nextIndex);
                startAuthAnimation();
                // The slide animations are shared objects reused for every flip, so the listener
                // detaches itself once done.
                animation.setAnimationListener(null);
            }

            @Override
            public void onAnimationRepeat(final Animation animation) {
            }

            @Override
            public void onAnimationStart(final Animation animation) {
                Log.d(LOGTAG, "Flip started");
                // Cancels queued starts for both holders and stops any running animation before
                // the views move.
                animHandler.removeMessages(1);
                animHandler.removeMessages(2);
                viewHolder1.stopAnimation();
                viewHolder2.stopAnimation();
            }
        }
    }

    /**
     * Fills whichever holder is not showing, so the view that slides in already shows the target
     * reward.
     */
    public void prepareNextView(int index) {
        if (viewHolder1.view == viewFlipper.getCurrentView()) {
            viewHolder2.populateData(rewards.get(index));
        } else {
            viewHolder1.populateData(rewards.get(index));
        }
    }

    /**
     * Binds one card layout; the reward's host id is stored as the view tag so a click on the icon
     * or title can open that card.
     */
    final class RewardViewHolder {
        private final View view;
        private final ImageView icon;
        private final ImageView barcode;
        private final TextView title;
        private final ImageView animImage;
        private AnimationDrawable authAnim;
        private AnimationFrame[] frames;

        public RewardViewHolder(final View view) {
            this.view = view;
            icon = (ImageView) view.findViewById(R.id.cardImageFront);
            barcode = (ImageView) view.findViewById(R.id.cardImageScan);
            title = (TextView) view.findViewById(R.id.title);
            animImage = (ImageView) view.findViewById(R.id.authAnimation);
            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // Tags are set only in populateData, so clicks on a holder that was never
                    // filled do nothing.
                    if (v.getTag() != null) {
                        long hostId = (Long) v.getTag();
                        launchCardView(hostId);
                    }
                }
            };
            title.setOnClickListener(onClickListener);
            icon.setOnClickListener(onClickListener);
        }

        public void populateData(Reward reward) {
            icon.setImageBitmap(reward.getSmallImage());
            icon.setTag(Long.valueOf(reward.getHostId()));
            title.setText(reward.getName());
            title.setTag(Long.valueOf(reward.getHostId()));
            Bitmap scanImg = CardManager.getInstance().getImageDao().getImage(reward.getBarcodeImageId());
            int w = scanImg.getWidth();
            int h = scanImg.getHeight();
            // Wide barcodes are turned 90 degrees to fit the portrait layout; e.g. 300x100 becomes
            // 100x300.
            if (w > h) {
                Matrix matrix = new Matrix();
                matrix.postRotate(90);
                scanImg = Bitmap.createBitmap(scanImg, 0, 0, w, h, matrix, false);
            }
            barcode.setImageBitmap(scanImg);
            // Frames are kept for later; the animation view stays hidden until startAnimation
            // runs.
            frames = reward.getAuthAnimationFrames();
            animImage.setVisibility(View.GONE);
            animImage.setBackgroundDrawable(null);
        }
        
        /**
         * Builds a new looping AnimationDrawable from the stored frames each time, loading every
         * image from the image DAO; it does nothing when there are no frames.
         */
        private void startAnimation() {
            if (frames != null && frames.length > 0) {
                ImageDao imageDao = CardManager.getInstance().getImageDao();
                AnimationDrawable anim = new AnimationDrawable();
                for (int i = 0; i < frames.length; i++) {
                    Bitmap image = imageDao.getImage(frames[i].getImageId());
                    // Each frame's delay is cast to int and used as the frame duration in
                    // milliseconds.
                    int duration = (int)frames[i].getDelay();
                    anim.addFrame(ImageUtils.bitmap2BitmapDrawable(image, ChildCardFlipperActivity.this), duration);
                }
                anim.setOneShot(false);
                animImage.setVisibility(View.VISIBLE);
                animImage.setBackgroundDrawable(anim);
                anim.setVisible(true, true);
                authAnim = anim;
                anim.start();
            }
        }
        
        private void stopAnimation() {
            if (authAnim != null) {
                authAnim.stop();
            }
            animImage.setVisibility(View.GONE);
            animImage.setBackgroundDrawable(null);
        }
    }

    /**
     * Keeps only children of type reward that pass isValidBarcodeReward, in the order the card
     * manager returns them.
     */
    private static List<Reward> getValidBarcodeRewards(long hostId) {
        CardManager cardMgr = CardManager.getInstance();

        IssuedCard parentCard = (IssuedCard)cardMgr.getCard(hostId, BaseCard.TYPE_ISSUED_CARD);
        List<IssuedCard> ic = cardMgr.getChildCards(parentCard);

        List<Reward> childRewards = new ArrayList<Reward>(ic.size());
        for (IssuedCard childCard : ic) {
            if (childCard.getType() == BaseCard.TYPE_REWARD) {
                Reward reward = (Reward)childCard;
                if (isValidBarcodeReward(reward)) {
                    childRewards.add(reward);
                }
            }
        }
        return childRewards;
    }

    public static boolean isValidBarcodeReward(Reward reward) {
        // A reward qualifies when it is reusable, unexpired and has a barcode image id other than
        // 0.
        return !reward.isSingleUse() && !reward.isExpired() && reward.getBarcodeImageId() != 0L; 
    }

    
    private void updateDots(int nextIndex) {
        int width = dot.getWidth();
        // Counts are clamped to 0..5; e.g. 8 rewards with activeIdx 1 give 1 dot on the left and
        // min(5, 6) = 5 on the right.
        int lc = Math.min(5, Math.max(0, activeIdx));
        int rc = Math.min(5, Math.max(0, rewards.size() - activeIdx - 1));
        Bitmap image = createDots(width, lc);
        dotsLeftImage.setImageBitmap(image);
        // Equal counts reuse the one bitmap for both sides.
        if (lc == rc) {
            dotsRightImage.setImageBitmap(image);
        } else {
            image = createDots(width, rc);
            dotsRightImage.setImageBitmap(image);
        }
    }

    /**
     * Draws count dots side by side; count 0 yields null, which clears that side's image.
     */
    private Bitmap createDots(int width, final int count) {
        Bitmap bitmap;
        if (count > 0) {
            bitmap = Bitmap.createBitmap(width * count, dot.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            for (int i=0; i < count; i++) {
                canvas.drawBitmap(dot, i*width, 0, null);
            }
        } else {
            bitmap = null;
        }
        return bitmap;
    }

    public static boolean hasApplicableRewards(long parentCardHostId) {
        // return true if this card has at least one applicable barcode reward
        return getValidBarcodeRewards(parentCardHostId).size() > 0;
    }


    protected void launchCardView(long hostId) {
        Intent intent = new Intent(this, CardViewActivity.class);
        intent.putExtra("hostId", hostId);
        intent.putExtra("type", BaseCard.TYPE_REWARD);
        startActivity(intent);
    }

    class RewardChangeListener implements CardChangeListener {

        @Override
        public void cardUpdated(final BaseCard baseCard) {
        }

        @Override
        public void cardsReloaded() {
        }

        /**
         * A deleted reward of the same parent relaunches this activity with the same intent and a
         * new start id, then finishes this instance so the list is rebuilt.
         */
        @Override
        public void cardDeleted(final BaseCard baseCard) {
            Intent intent = getIntent();
            if (baseCard.getType() == BaseCard.TYPE_REWARD) {
                long parentHostId = intent.getLongExtra("parentHostId", 0);
                if (((Reward)baseCard).getParentCardHostId() == parentHostId) {
                    intent.putExtra("hostId", getNextHostId(baseCard.getHostId()));
                    startActivity(intent);
                    finish();
                }
            }
        }

        /**
         * rewards still contains the deleted card here; e.g. deleting index 2 of 5 returns index
         * 3's id. Index 0, an unknown id or the last reward give 0, which makes the new instance
         * open at the first reward.
         */
        private long getNextHostId(long hostId) {
            int idx = getActiveIndex(hostId);
            if (idx > 0) {
                idx++;
                if (idx < ChildCardFlipperActivity.this.rewards.size()) {
                    // return next reward id
                    return rewards.get(idx).getHostId();
                }
            }
            // no more rewards
            return 0;
        }

        @Override
        public void cardCreated(final BaseCard baseCard) {
        }
    }
}
