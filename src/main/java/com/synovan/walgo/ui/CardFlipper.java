/*
 * A ViewSwitcher that flips to its next child with a two-stage 3D rotation when the user flings
 * horizontally or taps. Touches reach a GestureDetector through onTouch, and onFling and
 * onSingleTapUp pick a direction and call applyRotation, which turns the container from flat to
 * edge-on. When that half ends, DisplayNextView posts SwapViews, which calls showNext while the
 * container is edge-on and rotates it back to flat. The rotatable flag, set through setRotatable,
 * gates the touch path and both gestures.
 */
package com.synovan.walgo.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.ViewSwitcher;

import com.synovan.walgo.animation.Rotate3dAnimation;

public class CardFlipper extends ViewSwitcher implements View.OnTouchListener {

    private static final int LEFT = 0;
    private static final int RIGHT = 1;
    private static final String LOGTAG = "CardFlipper";
    private final GestureDetector gestureDetector;
    
    /**
     * While this is false, touches are consumed and neither gesture starts a flip.
     */
    private boolean rotatable = true; 

    class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
        private static final int SWIPE_MAX_OFF_PATH = 250;
        private static final int SWIPE_MIN_DISTANCE = 120;
        private static final int SWIPE_THRESHOLD_VELOCITY = 200;
        private static final String LOGTAG = "CardFlipper.MyGestureDetector";

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2,
                float velocityX, float velocityY) {
            Log.d(LOGTAG, "onFling() velocityX=" + velocityX);
            if(!isRotatable()) return true;
            try {
                // Vertical drift over SWIPE_MAX_OFF_PATH rejects the fling, so mostly vertical
                // scrolls do not flip.
                if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
                    return false;
                // right to left swipe
                if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE
                        && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    // The finger moved left: for example, from x=400 to x=250 (150 > 120) at 300
                    // px/s, this flips right.
                    flipRight();
                } else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE
                        && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    flipLeft();
                }
            } catch (Exception e) {
            }
            return false;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            Log.d(LOGTAG, "onSingleTapUp():" + e );
            if(isRotatable()) {
                // A tap on the right half flips left and a tap on the left half flips right; on a
                // 480-wide view, a tap at x=300 is past 240 and flips left.
                if (getWidth()/2 < e.getX()) {
                    flipLeft(); 
                } else {
                    flipRight();
                }
            }
            return true;
        }
    }

    public CardFlipper(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        // With no in or out animations, showNext switches children instantly, which the swap
        // relies on while the card is edge-on.
        setInAnimation(null);
        setOutAnimation(null);
        gestureDetector = new GestureDetector(context, new MyGestureDetector());
        setClickable(true);
        setOnTouchListener(this);
    }

    /**
     * Rotates the card towards the left.
     */
    private void flipLeft() {
        Log.d(LOGTAG, "flipLeft()");
        applyRotation(LEFT);
    }

    /**
     * Rotates the card towards the right.
     */
    private void flipRight() {
        Log.d(LOGTAG, "flipRight()");
        applyRotation(RIGHT);
    }

    private boolean isRotatable() {
        return rotatable;
    }

    /**
     * Setup a new 3D rotation on the container view.
     *
     * @param direction LEFT or RIGHT
     */
    private void applyRotation(int direction) {
        // Find the center of the container
        final float centerX = getWidth() / 2.0f;
        final float centerY = getHeight() / 2.0f;

        // LEFT ends at 90 degrees and RIGHT at -90, the angles at which the card is seen edge-on.
        int from = 0;
        int to = 0;
        switch (direction) {
        case LEFT:
            from = 0;
            to = 90;
            break;
        case RIGHT:
            from = 0;
            to = -90;
            break;
        }

        // Create a new 3D rotation with the supplied parameter
        // The animation listener is used to trigger the next animation
        final Rotate3dAnimation rotation = new Rotate3dAnimation(from, to, centerX, centerY, 310.0f, true);
        rotation.setDuration(500);
        // Fill-after holds the card at the end angle until the second half starts, so the first
        // child does not snap back into view.
        rotation.setFillAfter(true);
        rotation.setInterpolator(new AccelerateInterpolator());
        rotation.setAnimationListener(new DisplayNextView(direction));
        startAnimation(rotation);
    }

    /**
     * This class listens for the end of the first half of the animation.
     * It then posts a new action that effectively swaps the views when the container
     * is rotated 90 degrees and thus invisible.
     */
    private final class DisplayNextView implements
            android.view.animation.Animation.AnimationListener {

        private final int direction;

        private DisplayNextView(int direction) {
            this.direction = direction;
        }

        public void onAnimationEnd(Animation animation) {
            // The swap is posted to the view's message queue rather than run inside the animation
            // callback.
            post(new SwapViews(direction));
        }

        public void onAnimationRepeat(Animation animation) {
        }

        public void onAnimationStart(Animation animation) {
        }
    }

    private final class SwapViews implements Runnable {

        private final int direction;

        public SwapViews(int direction) {
            this.direction = direction;
        }

        public void run() {
            final float centerX = getWidth() / 2.0f;
            final float centerY = getHeight() / 2.0f;

            int from = 0;
            int to = 0;
            // The second half starts from the side opposite to where the first half ended (LEFT
            // ended at 90 and resumes at -90) and returns to 0, so the turn reads as one
            // continuous motion.
            switch (direction) {
            case LEFT:
            	from = -90;
            	to = 0;
                break;
            case RIGHT:
            	from = 90;
            	to = 0;
                break;
            }
            // Both directions call showNext, so the direction changes only how the turn looks, not
            // which child comes next.
            showNext();
            Rotate3dAnimation rotation = new Rotate3dAnimation(from, to, centerX, centerY, 310.0f, false);

            rotation.setDuration(500);
            rotation.setFillAfter(true);
            rotation.setInterpolator(new DecelerateInterpolator());

            CardFlipper.this.startAnimation(rotation);
        }
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // Visibility is forwarded to the current child as well, which requires a child to be
        // present when this is called.
        getCurrentView().setVisibility(visibility);
    }

    public boolean onTouch(View v, MotionEvent event) {
        if (!isRotatable()) {
            // Returning true swallows the touch, so nothing beneath reacts while rotation is off.
            return true;
        } else if (v.getVisibility() != VISIBLE) {
            return false; //pass along touch to view underneath
        } else {
            return gestureDetector.onTouchEvent(event);
        }
    }

    public void setRotatable(boolean rotatable) {
        this.rotatable = rotatable;
    }
}
