/*
 * A LinearLayout that shows a program's info fields in a Gallery, with an ImageView of dots for
 * the selected position and a link view. When it has more than one field and is shown, it cycles
 * through them. A delayed MSG_START_INFO_VIEW_ANIMATION message goes to the handler set by
 * setMessageHandler, playAnimation fades out, and the shared listener selects the next field,
 * fades in and schedules the next message. Taps on the gallery and clicks on the link send
 * MSG_WEB_LINK_OP with a WebLink and record a dynaLink stat. The children are bound in
 * onFinishInflate, and most methods need an adapter from setAdapter or setInfoFields.
 */
package com.synovan.walgo.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.synovan.walgo.DynamicLinksActivity;
import com.synovan.walgo.R;
import com.synovan.walgo.WalletApplication;
import com.synovan.walgo.domain.BaseInfoField;
import com.synovan.walgo.domain.ImageInfoField;
import com.synovan.walgo.domain.WebLink;
import com.synovan.walgo.ui.BaseAnimationListener;
import com.synovan.walgo.ui.InfoViewAdapter;
import com.synovan.walgo.utils.StringUtils;

public class InfoView extends LinearLayout {
	protected static final String LOGTAG = "InfoView";
	private Gallery gallery;
	private InfoViewAdapter adapter;
	private Handler handler;
	private Animation fadeOut;
	private Animation fadeIn;
	private long programId;
	private Bitmap activeDot;
	private Bitmap inactiveDot;
	private Bitmap altActiveDot;
	private ImageView dots;
	private View link;

	/**
	 * Shared by both animations and told apart by identity. The cycle runs fade out, select next,
	 * fade in, then schedule the next round.
	 */
	Animation.AnimationListener animationEndListener = new BaseAnimationListener() {
		public void onAnimationEnd(Animation animation) {
			if (animation == fadeOut) {
				// Wraps to the first field. With 3 fields and position 2 selected, newpos 3
				// becomes 0.
				int newpos = gallery.getSelectedItemPosition() + 1;
				if (newpos >= adapter.getCount()) {
					newpos = 0;
				}
				// Selection changes without gallery animation while the view is faded out, so the
				// switch is not seen.
				gallery.setSelection(newpos, false);

				// play next card
				InfoView.super.startAnimation(fadeIn);
			} else if (animation == fadeIn) {
				// card visible, check for next phase schedule
				playAnimationDelayed();
			}

			// The gallery gets focus back after each step so key input keeps going to it.
			if (isFocused()) {
				gallery.requestFocus();
			}
    }
  };


  public InfoView(Context context, AttributeSet attrs) {
    super(context, attrs);
    Log.d(LOGTAG, "IngoView constructor");
    // Assigns the final gestureDetector field declared further down, which the gallery touch
    // listener uses.
    gestureDetector = new GestureDetector(context, new MyGestureDetector());
  }

  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    // Lets the adapter lay out again only when the size or position actually changed.
    if (changed && adapter != null) {
      adapter.layout();
    }
    super.onLayout(changed, l, t, r, b);
  }

  protected void onFinishInflate() {
    super.onFinishInflate();
    setFocusable(true);  	

    // The color_dots image is split into four equal columns, and the first three are cut out. For
    // an 80-pixel-wide image, active covers x 0..19, inactive 20..39 and the alternate 40..59.
    Bitmap dotBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.color_dots);

    int dotBitmapWidth = dotBitmap.getWidth();
    int dotBitmapHeight = dotBitmap.getHeight();
    int dotWidth = dotBitmapWidth / 4;

    activeDot     = Bitmap.createBitmap(dotBitmap, 0,              0, dotWidth, dotBitmapHeight);
    inactiveDot   = Bitmap.createBitmap(dotBitmap, dotWidth,       0, dotWidth, dotBitmapHeight);
    altActiveDot  = Bitmap.createBitmap(dotBitmap, dotWidth * 2,   0, dotWidth, dotBitmapHeight);

    dots = (ImageView) findViewById(R.id.dots);
    link = findViewById(R.id.link);
    // The click handler reads the field stored in the link's tag by onItemSelected.
    link.setOnClickListener(linkClickHandler);
    
    fadeOut = AnimationUtils.loadAnimation(getContext(), R.anim.fade_out);
    fadeIn = AnimationUtils.loadAnimation(getContext(), R.anim.fade_in);
    
    fadeOut.setAnimationListener(animationEndListener);
    fadeIn.setAnimationListener(animationEndListener);

    gallery = (Gallery) findViewById(R.id.gallery);

    // disable edge fading
    gallery.setHorizontalFadingEdgeEnabled(false);

    gallery.setSpacing(0 + 20);

    configureGalleryListeners(gallery);
  }

  private void configureGalleryListeners(Gallery gallery) {
    gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      public void onItemSelected(AdapterView<?> adapterView, View v, int position, long id) {
        Log.d(LOGTAG, "Info field selected: " + position);
        // Redraws the dots on every selection so the active dot follows the gallery.
        recreateDots();
        BaseInfoField infoField = adapter.getItem(position);

        // Only image fields trigger a relayout of the gallery.
        if (infoField instanceof ImageInfoField) {
          gallery.requestLayout();
        }

        link.setTag(infoField);

        // INVISIBLE keeps the link's space in the layout when the field has no URL.
        link.setVisibility(StringUtils.isEmpty(infoField.getUrl()) ? View.INVISIBLE : View.VISIBLE);
      }

      public void onNothingSelected(AdapterView<?> adapterView) {
        Log.d(LOGTAG, "Nothing selected");
      }

    });


    gallery.setOnTouchListener(new OnTouchListener() {
      public boolean onTouch(View v, MotionEvent e) {
        // Returning false while hidden leaves the touch to the gallery's normal handling.
        if (getVisibility() != View.VISIBLE) {
          return false;
        }
        return gestureDetector.onTouchEvent(e);
      }
    });
  }

  //
  // Handling touch events
  //

  private final GestureDetector gestureDetector;



  class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
    private static final String LOGTAG = "InfoView.MyGestureDetector";


    @Override 
    public boolean onSingleTapConfirmed(MotionEvent e) {
      Log.d(LOGTAG, "onSingleTapConfirmed():" + e);
      launchBrowser(adapter.getItem(gallery.getSelectedItemPosition()));
      return true;
    }

    @Override 
    public boolean onDoubleTap(MotionEvent e) {
      Log.d(LOGTAG, "onDoubleTap():" + e);
      return launchBrowser(adapter.getItem(gallery.getSelectedItemPosition()));
    }

    @Override 
    public void onLongPress(MotionEvent e) {
      Log.d(LOGTAG, "onLongPress():" + e);
      launchBrowser(adapter.getItem(gallery.getSelectedItemPosition()));
    }
  }

  /**
   * Returns false and does nothing for a field with an empty URL. Otherwise the handler must
   * already be set. WalletStats.dynaLink ignores the click while programId is still 0, so
   * setProgramId should be called first.
   */
  private boolean launchBrowser(BaseInfoField field) {
    boolean result = false;
    String url = field.getUrl();
    if (StringUtils.hasLength(url)) {
      Log.d(LOGTAG, "launching browser " + url);
      WebLink link = new WebLink(url, "", "", field.getUrlTag(), null, null, -1, null);
      handler.sendMessage(handler.obtainMessage(DynamicLinksActivity.MSG_WEB_LINK_OP, link));
      ((WalletApplication)getContext().getApplicationContext()).getWalletStats().dynaLink(programId, field.getUrlTag());
      result = true;
    }
    return result;
  }

  private final View.OnClickListener linkClickHandler = new View.OnClickListener() {
    public void onClick(View v) {
      BaseInfoField infoField = (BaseInfoField) v.getTag();
      launchBrowser(infoField);
    }
  };

  //
  // End of Handling Touch Events
  //

  public boolean dispatchKeyEvent(KeyEvent event) {
    event.getKeyCode();

    return super.dispatchKeyEvent(event);
  }

  

  @Override
  public void setVisibility(int visibility) {
    // Captured before the change, so the cycle starts only on a change from hidden to visible.
    // Hiding clears any running fade.
    boolean wasVisible = isShown();
    super.setVisibility(visibility);
    gallery.setVisibility(visibility);
    if (visibility != View.VISIBLE) {
      clearAnimation();
    } else if (!wasVisible && visibility == View.VISIBLE) {
      playAnimationDelayed();
    }
  }
  
  @Override
  protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
    super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
    if(gainFocus) {
      // Passes focus to the gallery so it receives the key events.
      gallery.requestFocus(direction);
    }
  }

  private void playAnimationDelayed() {
    // Schedules only with at least two fields, the view on screen and a handler set. The next
    // round starts 3000 ms later.
    if(adapter.getCount() > 1 && isShown() && handler != null) {
      handler.sendMessageDelayed(handler.obtainMessage(DynamicLinksActivity.MSG_START_INFO_VIEW_ANIMATION), 3000);
    }
  }

  public void playAnimation() {
    // Uses the superclass call directly. Fade-out end then drives the rest of the cycle through
    // animationEndListener.
    super.startAnimation(fadeOut);
  }

   public void setMessageHandler(Handler handler) {
    this.handler = handler;
  }

   public void setProgramId(long programId) {
     this.programId = programId;
  }


  private final DataSetObserver dataSetObserver = new DataSetObserver() {
    public void onChanged() {
      recreateDots();
    }
  };

  public void setAdapter(InfoViewAdapter adapter) {
    // Unregisters from the old adapter so its changes no longer redraw the dots.
    if(this.adapter != null) {
      this.adapter.unregisterDataSetObserver(dataSetObserver);
    }
    this.adapter = adapter;
    adapter.registerDataSetObserver(dataSetObserver);
    gallery.setAdapter(adapter);
  }

  public void setInfoFields(BaseInfoField[] infoFields, final int primaryTextColor, final int secondaryTextColor) {
    // Each call builds a new adapter, which replaces the previous one through setAdapter.
    InfoViewAdapter adapter = new InfoViewAdapter(getContext(), primaryTextColor, secondaryTextColor);
    adapter.setInfoFields(infoFields);

    setAdapter(adapter);

    gallery.requestLayout();
    super.requestLayout();
  }
  public void updateFields(BaseInfoField[] infoFields) {
    // Reuses the current adapter, so setInfoFields or setAdapter must have run first.
    adapter.setInfoFields(infoFields);
    
    if(adapter.getCount() > 1) {
      playAnimationDelayed();
    }
  }

  protected void recreateDots() {
    int selectedItemPosition = gallery.getSelectedItemPosition();

    int dotWidth    = activeDot.getWidth();
    // At least one dot wide, so the bitmap never gets zero width when there are no fields. Four
    // fields of 20-pixel dots give 80 pixels.
    int canvasWidth = dotWidth * ((adapter.getCount() == 0) ? 1 : adapter.getCount());

    Bitmap bitmap = Bitmap.createBitmap(canvasWidth, activeDot.getHeight(), Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);

    // With zero or one field, nothing is drawn and the blank bitmap hides the indicator.
    if (adapter.getCount() > 1) {
      for (int i = 0; i < adapter.getCount(); ++i) {
        Bitmap dot = (i == selectedItemPosition) ? activeDot : inactiveDot;
        canvas.drawBitmap(dot, i * dotWidth, 0, null);
      }
    }

    dots.setImageBitmap(bitmap);
  }
}
