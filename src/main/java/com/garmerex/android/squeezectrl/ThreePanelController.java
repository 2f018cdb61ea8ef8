/*
 * Drives a three-panel layout in which the left panel stays put, the middle panel slides sideways
 * and the right panel slides vertically. The middle panel moves between translationX 0 (fully
 * shown) and middleOpenX (hidden), and the right panel between translationY 0 and rightClosedY.
 * attachActivity must run first: it looks up the views, sizes the panels, builds the show/hide
 * animators and installs the two touch listeners. Both listeners share one set of gesture state,
 * filled by startSwipeTracking. On release they animate the panel, and animationListener then
 * resizes the middle panel, re-crops the background bitmap through refreshCrops and notifies the
 * ViewListener.
 */
package com.garmerex.android.squeezectrl;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

public final class ThreePanelController implements PanelController {

	/**
	 * The right touch listener compares the touched view with this button so that it always
	 * consumes the button's up events.
	 */
	ImageButton rightButton;
		
	private float density;

	private RelativeLayout rightContent;
	private ImageView middleBackground;
	private ImageView rightBackground;
	private Bitmap background = null;
	/**
	 * Bitmap pixels per panel pixel, set by setBackgroundImage; it is below 1 when the bitmap is
	 * shorter or narrower than rightContent.
	 */
	private float imageScale = 1;
	/**
	 * Left edge, in bitmap pixels, of the horizontally centred crop that matches rightContent's
	 * width.
	 */
	private int bitmapOffsetX = 0;
	/**
	 * Width of that crop in bitmap pixels; 0 means the crop is still pending and refreshCrops must
	 * recompute it through setBackgroundImage.
	 */
	private int bitmapWidth = 0;
	
	private View leftHeader;
	private View middleHeader;
	private View middleFillerHeader;
	private View rightHeader;
	private View middleScreen;
	private View rightScreen;
	private Resources resources;
	
	RelativeLayout middlePanel;
	RelativeLayout rightPanel;
	/**
	 * translationY of the right panel when it is hidden; 0 means fully shown.
	 */
	int rightClosedY;
	/**
	 * translationX of the middle panel when it is hidden, which is half the screen width; 0 means
	 * fully shown.
	 */
	int middleOpenX;
	/**
	 * Width of the middle shadow view; the middle panel is widened by it and shifted left by the
	 * same margin.
	 */
	int shadowWidth;
	
	/**
	 * Fixed-target animators of 300 ms built in attachActivity; a new gesture cancels them so the
	 * drag starts from the panel's current position.
	 */
	ObjectAnimator rightHideAnim;
	ObjectAnimator rightShowAnim;
	ObjectAnimator middleHideAnim;
	ObjectAnimator middleShowAnim;
	
	// Threshold to enter Drag state
	private float dragThreshold; 

	private AnimatorSet activeSet = null;
	
	// Dragging internals
	int activePointer = -1;
	float startRawX;
	float startX;
	float startRawY;
	float startY;
	float dragDelta;
	// Flag set when in Drag state
	boolean dragging = false;
	private TimeInterpolator interpolator = new DecelerateInterpolator();
	/**
	 * Extra pointers that went down during a gesture, each stored as {x, rawX, y, rawY}; keys are
	 * sorted, so firstEntry yields the lowest remaining pointer id.
	 */
	ConcurrentSkipListMap<Integer, float[]>pendingTouches = new ConcurrentSkipListMap<Integer, float[]>();

	/**
	 * Panel translations captured when the gesture began; drag positions are computed as start
	 * plus raw finger delta.
	 */
	float middleStartX;
	float rightStartY;
	
	ViewListener listener;
	
  /**
   * Drags the middle panel horizontally, snaps it on release, and toggles it on a tap of the
   * middle button; the middle content and the middle button share it.
   */
  private View.OnTouchListener middleTouchListener = new View.OnTouchListener() {

    @Override
    public boolean onTouch(View v, MotionEvent event) {
      // Extract touch index and identifier of this event
      int pointerIndex = event.getActionIndex();
      int pointerID = event.getPointerId(pointerIndex);
      int action = event.getActionMasked();
      switch(action) {
          case MotionEvent.ACTION_DOWN:
          case MotionEvent.ACTION_POINTER_DOWN:
          	startSwipeTracking(event);
          	// Returning false for the button lets its own clickable touch handling also run, and
          	// that handling keeps delivering the later events to this listener.
          	return v instanceof ImageButton ? false : true;
          case MotionEvent.ACTION_POINTER_UP:
          case MotionEvent.ACTION_UP:
              if (activePointer == pointerID) {
              	// Our active pointer has gone up, look for pending pointers
              	if (!pendingTouches.isEmpty()) {
              		// The active finger lifted while others remain, so the lowest-id pending
              		// pointer takes over with its stored start values and the gesture continues
              		// without snapping.
              		Map.Entry<Integer, float[]> entry = pendingTouches.firstEntry();
              		float[] coords = entry.getValue();
									startX = coords[0];
									startRawX = coords[1];
									startY = coords[2];
									startRawY = coords[3];
									activePointer = entry.getKey();
									pendingTouches.remove(activePointer);

									// New starting points established, no dragging set (yet)
              		return true;
              	}

              	RelativeLayout panel;
              	if (dragging) {
              		panel = (middlePanel);
              		float start = middleStartX;
              		float stop = middleOpenX;
              		float current = panel.getTranslationX();
              		float delta = current - start;
              		// True when the gesture began strictly between fully shown and fully hidden;
              		// short drags then still snap to an end instead of returning to the start.
              		boolean directionalLock = start > 0 && start < stop;

              		// Short drags from a fully open or closed position return to the start
              		if (Math.abs(delta) <= (density * 20.0f) && !directionalLock)
              			stop = start;
              		else if (delta <= 0)
              			stop = 0;
              		
              		// Only animate there if we're not already there
              		if (current != stop) {
                    ObjectAnimator animator = ObjectAnimator
                        .ofFloat(panel, "translationX", new float[] { stop });
                    animator.addListener(animationListener);
                    // Duration follows the release speed, capped at 300ms
                    float speed = Math.abs(delta)
                        / (event.getEventTime()
                        - event.getDownTime());
                    int time = (int) (Math.abs(stop - current)
                        / speed);
                    animator
                        .setDuration(time > 300 ? 300 : time)
                        .setInterpolator(interpolator);
                    animator.start();
                } else {
                  // Need to do this manually as no animation runs and the listener won't fire
                  // But only do it on the correct panel (middle)
                  if (panel == middlePanel && panel != null) {
                      RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams) panel
                              .getLayoutParams();
                    		// Width runs from the panel's translated left edge to twice
                    		// middleOpenX, plus the shadow: with middleOpenX 540 it is 1080 +
                    		// shadow when shown and 540 + shadow when hidden.
                    		layout.width = (int) (middleOpenX * 2 - panel.getTranslationX()) + shadowWidth;
                      panel.setLayoutParams(layout);
                      panel.requestLayout();
                  }
                  refreshCrops();
                  if (listener != null)
                    listener.onViewClick(panel);
              	}
              	dragging = false;
              } else if (v instanceof ImageButton) {
                	// A tap on the button with no drag: if the panel is more than half shown
                	// (translation under middleOpenX/2) it hides, otherwise it shows.
                	middleHideAnim.cancel();
                	middleShowAnim.cancel();
                	panel = (middlePanel);
                	boolean showing = panel.getTranslationX() < middleOpenX / 2;
                	if (showing)
                	  middleHideAnim.start();
                	else
                	  middleShowAnim.start();
              	}
              	// The gesture is over, so the next down starts fresh tracking in
              	// startSwipeTracking.
              	activePointer = -1;
              } else {
              	// A non-driving finger lifted; only its pending entry is dropped.
              	pendingTouches.remove(pointerID);
              }
              return v instanceof ImageButton ? false : true;
          case MotionEvent.ACTION_MOVE: {
          	if (activePointer == pointerID) {
              	// Raw screen coordinates are used because view-local X shifts as the panel moves
              	// under the finger.
              	dragDelta = event.getRawX() - startRawX;
              	RelativeLayout panel = (middlePanel);
              	
                // dragging latches once the delta passes 5 dp, but the panel follows the finger
                // even below that.
                if (Math.abs(dragDelta) > dragThreshold)
                	dragging = true;
                float gate = middleOpenX;
                float start = middleStartX;
                // Clamps the position to [0, middleOpenX]; for example, start 540 with delta +100
                // gives 640, which is held at 540.
                if (start + dragDelta > gate)
                	gate = middleOpenX;
                else if (start + dragDelta < 0)
                	gate = 0;
                else
                	gate = start + dragDelta;
                panel.setTranslationX(gate);
          	}
						return true;
          } // :ACTION_MOVE
        	case(MotionEvent.ACTION_CANCEL):
          	return false;
      } // :switch
    	return false;
    }
  };
	
  /**
   * The vertical counterpart of the middle listener for the right panel, working between 0 and
   * rightClosedY; the right content and the right button share it.
   */
  private View.OnTouchListener rightTouchListener = new View.OnTouchListener() {

    @Override
    public boolean onTouch(View v, MotionEvent event) {
      // Extract touch index and identifier of this event
      int pointerIndex = event.getActionIndex();
      int pointerID = event.getPointerId(pointerIndex);
    	boolean consumed = false;
      switch (event.getActionMasked()) {
          case MotionEvent.ACTION_DOWN:
          case MotionEvent.ACTION_POINTER_DOWN:
          	// Both views return true here so that the gesture's later events keep arriving.
          	startSwipeTracking(event);
          	// The right button and the content both consume their touches, so they keep receiving
          	// the move and up events of a drag.
          	return true;
          case MotionEvent.ACTION_UP:
          case MotionEvent.ACTION_POINTER_UP: {
              if (activePointer == pointerID) {
              	// Our active pointer has gone up, look for pending pointers
              	if (!pendingTouches.isEmpty()) {
              		Map.Entry<Integer, float[]>entry = pendingTouches.firstEntry();
              		float[] coords = entry.getValue();
									startX = coords[0];
									startRawX = coords[1];
									startY = coords[2];
									startRawY = coords[3];
									activePointer = entry.getKey();
									pendingTouches.remove(activePointer);

									// New starting points established, no dragging set (yet)
              		return true;
              	}
              	
              	RelativeLayout panel;
              	if (dragging) {
              		panel = (rightPanel);
              		float start = rightStartY;
              		float stop = rightClosedY;
              		float current = panel.getTranslationY();
              		float delta = current - start;
              		boolean directionalLock = start > 0 && start < stop;

              		// Short drags from a fully open or closed position return to the start
              		if (Math.abs(delta) <= (density * 20.0f) && !directionalLock)
              			stop = start;
              		else if (delta <= 0)
              			stop = 0;
              		
              		// Only animate there if we're not already there
              		if (current != stop) {
                    ObjectAnimator animator = ObjectAnimator
                        .ofFloat(panel, "translationY", new float[] { stop });
                    animator.addListener(animationListener);
                    // Duration follows the release speed, capped at 300ms
                    float speed = Math.abs(delta)
                        / (event.getEventTime()
                        - event.getDownTime());
                    int time = (int) (Math.abs(stop - current)
                        / speed);
                    animator
                        .setDuration(time > 300 ? 300 : time)
                        .setInterpolator(interpolator);
                    animator.start();
                } else {
                  // Need to do this manually as no animation runs and the listener won't fire
                  // But only do it on the correct panel (middle)
                  if (panel == (middlePanel) && panel != null) {
                      RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams) panel
                              .getLayoutParams();
                    		layout.width = (int) (middleOpenX * 2 - panel.getTranslationX()) + shadowWidth;
                      panel.setLayoutParams(layout);
                      panel.requestLayout();
                  }
                  refreshCrops();
                  if (listener != null)
                    listener.onViewClick(panel);
              	}
              	// A finished drag consumes the up event; the content view reports false after a
              	// plain tap.
              	consumed = true;
              	dragging = false;
              } else if (v instanceof ImageButton) {
              	rightHideAnim.cancel();
              	rightShowAnim.cancel();
              	// A tap on the button with no drag hides the panel when it is more than half shown
              	// (translation under rightClosedY/2) and shows it otherwise.
              	boolean showing = rightPanel.getTranslationY() < rightClosedY / 2;
              	if (showing)
              	  rightHideAnim.start();
              	else
              	  rightShowAnim.start();

              	consumed = true;
              }
              	activePointer = -1;
              }
              else {
              	pendingTouches.remove(pointerID);
              }
              // The button always consumes its up event; the content only consumes it when it was
              // handled here.
              return v == rightButton ? true : consumed;
          }
          case MotionEvent.ACTION_MOVE: {
              if (activePointer == pointerID) {
              	// Raw Y keeps the delta in screen space while the panel moves with the finger.
              	dragDelta = event.getRawY() - startRawY;
              	RelativeLayout panel = (rightPanel);
              	
                if (Math.abs(dragDelta) > dragThreshold)
                	dragging = true;
                float gate = rightClosedY;
                float start = rightStartY;
                // Clamps the position to [0, rightClosedY] before applying it.
                if (start + dragDelta > gate)
                	gate = rightClosedY;
                else if (start + dragDelta < 0)
                	gate = 0;
                else
                	gate = start + dragDelta;
                panel.setTranslationY(gate);
              }
          		return true;
          }
          case (MotionEvent.ACTION_CANCEL):
          	return false;
      } // :switch
    	return false;
    }
  };

	/**
	 * Runs after every animator it was added to, meaning the release animators and the four
	 * prebuilt ones; Android also calls onAnimationEnd when an animator is cancelled.
	 */
	private AnimatorListenerAdapter animationListener = new AnimatorListenerAdapter() {
  
		@Override
		public void onAnimationEnd(Animator animation) {
				// Every animator here targets one of the panels, so the target is cast back to the
				// panel that moved.
				RelativeLayout panel = (RelativeLayout) ((ObjectAnimator) animation).getTarget();
				if (panel != null && panel == middlePanel) {
		        RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams) panel
								.getLayoutParams();
				    layout.width = (int) (middleOpenX * 2 - panel.getTranslationX()) + shadowWidth;
				    panel.setLayoutParams(layout);
				    panel.requestLayout();
				}
				refreshCrops();
				if (listener != null)
				  listener.onViewClick(panel);
			}
		
		@Override
  	public void onAnimationStart(Animator animation) {
  	}
	};
	
  /**
   * Either starts a gesture with the first finger or records an additional finger; the lowest
   * pointer id always becomes the driving one.
   */
  private void startSwipeTracking(MotionEvent event) {
  	int pointerIndex = event.getActionIndex();
  	dragDelta = 0;
	
  	// No gesture is active, so this finger becomes the driver and its start position and the
  	// panels' translations are recorded.
  	if (activePointer < 0)
  	{
  	  // A new gesture cancels any running set or show/hide animation so the drag starts from the
  	  // panel's current position.
  	  if (activeSet != null)
  	    activeSet.cancel();
  	  rightHideAnim.cancel();
  	  rightShowAnim.cancel();
  	  if (middlePanel != null) {
  	    middleHideAnim.cancel();
  	    middleShowAnim.cancel();
  	  }
  	  
    	activePointer = event.getPointerId(pointerIndex);
    	startRawX = event.getRawX();
    	startRawY = event.getRawY();
    	startX = event.getX(pointerIndex);
    	startY = event.getY(pointerIndex);
			// The middle panel is optional; the right panel is always captured.
			if (middlePanel != null)
				middleStartX = middlePanel.getTranslationX();
			rightStartY = rightPanel.getTranslationY();
  	}
  	else {
  		// Save this one, decide for an activePointer later
  		int pointerID = event.getPointerId(pointerIndex);
  		float x = event.getX(pointerIndex);
    	float y = event.getY(pointerIndex);

    	// A new finger with a lower id takes over: the old driver's start values move into
    	// pendingTouches, and the new raw start is the old raw start shifted by the local
    	// difference (x 150 vs 100 with raw 300 gives 350).
    	if (pointerID < activePointer) {
  			pendingTouches.put(activePointer, new float[] { startX, startRawX, startY, startRawY });
  			activePointer = pointerID;
  			startRawX = startRawX + (x - startX);
  			startRawY = startRawY + (y - startY);
  			startX = x;
  			startY = y;
  			
  		}
  		else 
    		pendingTouches.put(pointerID, new float[] { x, startRawX + (x - startX),
    				y, startRawY + (y - startY) });
  	}
  }
  
  /**
   * Sizes the right background to the visible height of the right panel and crops matching slices
   * of the background bitmap for the right and middle backgrounds. The slices line up with the
   * full crop drawn behind rightContent.
   */
  final void refreshCrops() {
  	int height;
  	int offsetY;
  	
  	// scale will be 1 normally unless screen height > bitmap height, or the bitmap is narrower
  	offsetY = (int) (rightPanel.getTranslationY() * imageScale);
  	// Example: content height 1800 and translationY 600 give a 1200 px background cropped from
  	// bitmap row 600 × imageScale.
  	height = (int) (rightContent.getHeight() - rightPanel.getTranslationY());
  	
  	RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams) rightBackground.getLayoutParams();
  	layout.height = height;
  	rightBackground.setLayoutParams(layout);
  	
  	// Without a bitmap only the height is adjusted.
  	if (background == null)
  		return;
  	// A bitmap set before rightContent had a size has no crop yet; it is computed now.
  	if (bitmapWidth == 0) {
  		setBackgroundImage(background);
  		return;
  	}
  	rightBackground.invalidate();
  	rightBackground.setImageBitmap(Bitmap.createBitmap(background, bitmapOffsetX, 
  		offsetY, bitmapWidth, (int)(height * imageScale)));
  	
  	if (middlePanel != null) {
      // The middle slice skips the part hidden by the panel's horizontal offset; a translation of
      // 540 at scale 1 starts the crop 540 px right of bitmapOffsetX.
      int deltaX = (int) (middlePanel.getTranslationX() * imageScale);
      int width = bitmapWidth - deltaX;
      middleBackground.invalidate();
      middleBackground.setImageBitmap(Bitmap.createBitmap(background,
          deltaX + bitmapOffsetX, 0, width, (int) (middlePanel
              .getHeight() * imageScale)));
    }
  }

  /**
   * Sets the alpha of the right screen view, and of the middle one when the layout has it, to the
   * given value.
   */
  @Override
  public void setElevation(float value) {
    if (middleScreen != null)
      middleScreen.setAlpha(value);
    rightScreen.setAlpha(value);
  }

	/**
	 * Must run before any other method, since they all rely on the views, sizes and animators set
	 * up here. Example on a 1080×1920 screen at density 3: middleOpenX 540, rightClosedY 1920 −
	 * (540 + 225) = 1155, and header height 1155 + 144 = 1299.
	 */
	@Override
	public void attachActivity(Activity activity) {
  	RelativeLayout leftPanel = (RelativeLayout) activity.findViewById(R.id.left_panel);
  	middlePanel = (RelativeLayout) activity.findViewById(R.id.middle_panel);
  	rightPanel = (RelativeLayout) activity.findViewById(R.id.right_panel);
  	rightContent = (RelativeLayout) activity.findViewById(R.id.right_content);
  	middleBackground = (ImageView) activity.findViewById(R.id.middle_background);
  	rightBackground = (ImageView) activity.findViewById(R.id.right_background);
  	middleScreen = activity.findViewById(R.id.middle_screen);
  	rightScreen = activity.findViewById(R.id.right_screen);
		leftHeader = activity.findViewById(R.id.left_header);
		middleHeader = activity.findViewById(R.id.middle_header);
  	middleFillerHeader = activity.findViewById(R.id.middle_filler_header);
		rightHeader = activity.findViewById(R.id.right_header);
		resources = activity.getResources();
  	
		density = SqueezeCtrl.density;
  	dragThreshold = 5 * density;

  	RelativeLayout.LayoutParams layout;

  	Point displaySize = new Point();
  	WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
  	wm.getDefaultDisplay().getSize(displaySize);
  	int screenWidth = displaySize.x;
  	int screenHeight = displaySize.y;
  	
  	// Compute initial layout stuff
  	int middleClosedX = screenWidth / 2;
  	middleOpenX = middleClosedX;
  	
  	// The hidden right panel leaves a strip at the bottom of half the screen width plus 75 dp.
  	rightClosedY = (int) (screenHeight - (middleClosedX + 75.0f * density));
  	// Used for background crop
  	bitmapWidth = middleClosedX * 2;
  		
  	int paddingY = 48;
  	// The left and middle panels reach 48 dp below the hidden right panel's top edge.
  	int panelHeaderHeight = (int) (rightClosedY + (paddingY * density));

  	// Adjust width of left panel
  	layout = (RelativeLayout.LayoutParams) leftPanel.getLayoutParams();
  	layout.height = panelHeaderHeight;
  	
  	// Without a middle panel the left panel takes the full width and no middle animators or
  	// listeners are created.
  	if (middlePanel != null) {
        layout.width = middleOpenX;
      
        shadowWidth = ((RelativeLayout.LayoutParams) activity.findViewById(R.id.middle_shadow).getLayoutParams()).width;
        RelativeLayout.LayoutParams middleLayout = (RelativeLayout.LayoutParams) middlePanel.getLayoutParams();
        // The negative margin places the shadow just left of the panel; the panel starts hidden at
        // middleOpenX.
        middleLayout.leftMargin = -shadowWidth;
        middleLayout.height = panelHeaderHeight;
        middleLayout.width = middleOpenX + shadowWidth;
        middlePanel.setLayoutParams(middleLayout);
        middlePanel.setTranslationX(middleOpenX);
      
        // Precreate animators
        middleHideAnim = ObjectAnimator.ofFloat(middlePanel, "translationX", new float[] { middleOpenX })
            .setDuration(300);
        middleHideAnim.addListener(animationListener);
        middleShowAnim = ObjectAnimator.ofFloat(middlePanel, "translationX", new float[] { 0 })
            .setDuration(300);
        middleShowAnim.addListener(animationListener);
      }
  	else
  	  layout.width = RelativeLayout.LayoutParams.MATCH_PARENT;
  	leftPanel.setLayoutParams(layout);

    // Adjust properties of right panel
    int shadowHeight = ((RelativeLayout.LayoutParams) activity.findViewById(R.id.right_shadow).getLayoutParams()).height;
    layout = (RelativeLayout.LayoutParams) rightPanel.getLayoutParams();
    // The right shadow sits above the panel's top edge, and the panel starts hidden at
    // rightClosedY.
    layout.topMargin = -shadowHeight;
    layout.height = screenHeight + shadowHeight;
    rightPanel.setLayoutParams(layout);
    rightPanel.setTranslationY(rightClosedY);

    // Precreate animators
    rightHideAnim = ObjectAnimator.ofFloat(rightPanel, "translationY", new float[] { rightClosedY })
        .setDuration(300);
    rightHideAnim.addListener(animationListener);
    rightShowAnim = ObjectAnimator.ofFloat(rightPanel, "translationY", new float[] { 0 })
        .setDuration(300);
    rightShowAnim.addListener(animationListener);
    
    // Both listeners serve two views each, so a drag may begin on either the content or the
    // button.
    if (middlePanel != null) {
    	((RelativeLayout) activity.findViewById(R.id.middle_content)).setOnTouchListener(middleTouchListener);
    	((ImageButton) activity.findViewById(R.id.middle_button)).setOnTouchListener(middleTouchListener);
    }

  	rightContent.setOnTouchListener(rightTouchListener);
  	rightButton = (ImageButton)activity.findViewById(R.id.right_button);
  	rightButton.setOnTouchListener(rightTouchListener);
  }
	
	/**
	 * Stores the bitmap and, once rightContent has a size, computes a centred crop scaled to cover
	 * the panel. Example: a 2000×2000 bitmap on 1080×1800 content keeps scale 1, with offset 460
	 * and width 1080. A 1000×2000 bitmap gets scale 1000/1080, offset 0 and width 1000.
	 */
	@Override
	public void setBackgroundImage(Bitmap bitmap) {
  	background = bitmap;
  	// The crop is computed only once rightContent has a size. Before that, the bitmap is only
  	// stored, and the next refreshCrops() computes its crop.
  	if (rightContent.getWidth() > 0) {
    	// Create bitmap that is same size as panel; crop middle square
    	
    	// Scale bitmap to match panel height if screen is too big
    	imageScale = 1;
    	// A bitmap shorter than the panel is scaled to the panel height.
    	if (background.getHeight() < rightContent.getHeight())
    		imageScale = (background.getHeight() / (float) rightContent.getHeight());
    	// or to match its width where the bitmap, so scaled, is narrower than the panel
    	if (background.getWidth() < rightContent.getWidth() * imageScale)
    		imageScale = (background.getWidth() / (float) rightContent.getWidth());
    	
    	bitmapOffsetX = (int) ((((bitmap.getWidth() / imageScale) - rightContent.getWidth()) / 2.0f) * imageScale);
    	bitmapWidth = (int) (rightContent.getWidth() * imageScale);

    	// setBackground exists only from Jelly Bean on, so older platforms use the deprecated
    	// call.
    	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
    		rightContent.setBackgroundDrawable(new BitmapDrawable(resources, Bitmap.createBitmap(bitmap, bitmapOffsetX, 0, bitmapWidth, bitmap.getHeight())));
    	else
    		rightContent.setBackground(new BitmapDrawable(resources, Bitmap.createBitmap(bitmap, bitmapOffsetX, 0, bitmapWidth, bitmap.getHeight())));
    	// Now resize and reposition in refreshCrops() call
    	refreshCrops();
  	}
  	else
  		bitmapWidth = 0;
  }
	
  /**
   * Applies the same drawable to every header view; the middle headers are skipped when the layout
   * lacks them.
   */
  @SuppressWarnings("deprecation")
  @Override
  public void setBackgroundDrawable(Drawable background) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
      leftHeader.setBackgroundDrawable(background);
      if (middleHeader != null) {
        middleHeader.setBackgroundDrawable(background);
        middleFillerHeader.setBackgroundDrawable(background);
      }
      rightHeader.setBackgroundDrawable(background);
    } else {
      rightHeader.setBackground(background);

      // Now configure the same coloured left panel
      leftHeader.setBackground(background);

      if (middleHeader != null) {
        middleHeader.setBackground(background);
        middleFillerHeader.setBackground(background);
      }
    }
  }

  @Override
  public void setListener(ViewListener listener) {
    this.listener = listener;
  }

  /**
   * Starts hiding the right panel if it is not fully hidden, otherwise the middle panel if that
   * one is shown, and resets pointer tracking.
   */
  @Override
  public void clearBackground() {
		ObjectAnimator animator = null;
		boolean update = false;

		if (rightPanel.getTranslationY() < rightClosedY) {
			animator = rightHideAnim;
			update = true;
		} else if (middlePanel != null && middlePanel.getTranslationX() < middleOpenX) {
			animator = middleHideAnim;
			update = true;
		}
		if (update)
		  animator.start();
		activePointer = -1;
		pendingTouches.clear();
  }
  
  /**
   * Returns true only when the right panel sits at rightClosedY and the middle panel is absent or
   * sits at middleOpenX.
   */
  @Override
  public boolean isShowing() {
    boolean result = false;
    
    if (rightPanel.getTranslationY() == rightClosedY)
      if (middlePanel == null || middlePanel.getTranslationX() == middleOpenX)
        result = true;
    return result;
  }
  
  /**
   * Starts the hide animator of each panel not yet at its hidden position and drops any tracked
   * gesture.
   */
  @Override
  public void hide() {
    if (rightPanel.getTranslationY() < rightClosedY)
      rightHideAnim.start();
    if (middlePanel != null && middlePanel.getTranslationX() < middleOpenX)
      middleHideAnim.start();
    activePointer = -1;
    pendingTouches.clear();
  }

  /**
   * Starts the show animator of each panel not yet at 0 and drops any tracked gesture.
   */
  @Override
  public void show() {
    if (rightPanel.getTranslationY() > 0)
      rightShowAnim.start();
    if (middlePanel != null && middlePanel.getTranslationX() > 0)
      middleShowAnim.start();
    activePointer = -1;
    pendingTouches.clear();
  }

  /**
   * Drops the listener and bitmap and recycles the bitmaps behind the middle background, the right
   * background and rightContent; those views must not be drawn with them afterwards.
   */
  @Override
  public void destroy() {
    listener = null;
    background = null;
    
    Drawable drawable;
    Bitmap bitmap;
    
    if (middleBackground != null) {
        drawable = middleBackground.getDrawable();
        if (drawable instanceof BitmapDrawable) {
          bitmap = ((BitmapDrawable) drawable).getBitmap();
          if (bitmap != null)
            bitmap.recycle();
        }
    }
    
    drawable = rightBackground.getDrawable();
    if (drawable instanceof BitmapDrawable) {
      bitmap = ((BitmapDrawable) drawable).getBitmap();
      if (bitmap != null)
        bitmap.recycle();
    }
    
    drawable = rightContent.getBackground();
    if (drawable instanceof BitmapDrawable) {
      bitmap = ((BitmapDrawable) drawable).getBitmap();
      if (bitmap != null)
        bitmap.recycle();
    }
  }

}
