/*
 * Shows an image in a full-screen popup that grows out of a given screen rectangle and shrinks
 * back into it on close. The four-argument constructor inflates the layout and stores the start
 * position, start size, image URL and activity. show() loads the image through the Universal Image
 * Loader cache, places the window over the activity's decor view and starts the grow animation. A
 * tap on the content calls dismiss(), which only runs the shrink animation; realDismiss() closes
 * the window from that animation's end listener and resets the shared App.isPopUpShowing flag. If
 * placing the window throws, a delayed retry loop tries again.
 */
package com.synotor.trivial.views.popup;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.crashlytics.android.Crashlytics;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.synotor.trivial.R;
import com.synotor.trivial.classes.App;

public class PopUpImageView extends PopupWindow implements OnClickListener {

	private String _imageUrl;
	private ImageView _imageView;

	// --- Animation vars ---
	private long DURATION_IMAGEVIEW_ANIMATION = 500;
	/**
	 * Start rectangle for both animations: the top-left corner in pixels as applied through
	 * setX/setY, and the width and height in x and y. Only the four-argument constructor sets
	 * these fields, and both animations read them, so show() needs an instance built that way.
	 */
	private Point _initialPos;
	private Point _initialSize;

	// --- External vars ---
	private Activity _activity;
	
	/**
	 * Counts delayed show attempts; show() resets it to zero before the first retry.
	 */
	private int retry = 0;
	private boolean _isInflated = false;
	/**
	 * True from a successful show until realDismiss(); public so callers can read it.
	 */
	public boolean isVisible = false;
	

	// ---------------
	// Constructors
	// ---------------

	public PopUpImageView() {
		super();
	}


	public PopUpImageView(Context context) {
		super(context);
	}


	public PopUpImageView(View contentView) {
		super(contentView);
	}


	public PopUpImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}


	public PopUpImageView(int width, int height) {
		super(width, height);
	}


	public PopUpImageView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}


	public PopUpImageView(View contentView, int width, int height) {
		super(contentView, width, height);
	}


	@SuppressLint("NewApi")
	public PopUpImageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}


	public PopUpImageView(View contentView, int width, int height, boolean focusable) {
		super(contentView, width, height, focusable);
	}


	public PopUpImageView(Context context, int width, int height, boolean focusable) {
		super(View.inflate(context, R.layout.activity_categorias, null), width, height, focusable);
	}


	public PopUpImageView(Activity activity, String imageUrl, Point initialPos, Point initialSize) {
		super(View.inflate(activity, R.layout.popup_image_fullscreen, null), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
		
		// Passing false keeps inflate from calling setContentView, because super already set the
		// content view and _activity is still null at this point.
		inflate(false);
		
		_initialPos = initialPos;
		_initialSize = initialSize;
		_imageUrl = imageUrl;
		_activity = activity;
	}

	// ---------------
	// Inflate
	// ---------------

	private void inflate(boolean setContentView) {
		
		if (!_isInflated) {
			
			if (setContentView)
				setContentView(View.inflate(_activity, R.layout.popup_image_fullscreen, null));
			
			setAnimationStyle(R.style.popup_image_animation_style);
	 
			// When the popup is clicked anywhere, close it.
			getContentView().setOnClickListener(this);
			
			_imageView = (ImageView) getContentView().findViewById(R.id.img_fullscreen);
			// The image view starts invisible so it does not appear at its layout size before
			// animateShowImage moves it to the start rectangle.
			_imageView.setVisibility(View.INVISIBLE);
			
			this.setBackgroundDrawable(new BitmapDrawable());
			this.setFocusable(true);
			
			// Replaces the 500 ms default with the duration from resources; both animations use
			// it.
			DURATION_IMAGEVIEW_ANIMATION = App.getMyResources().getInteger(R.integer.animation_popup_image);
	
			// Guards the block so a later call, such as the one in show(), does not inflate again
			// or register the listener twice.
			_isInflated = true;
		}
	}

	// ---------------
	// Animation methods
	// ---------------

	private void animateShowImage() {

		// Start at the initial size
		final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) _imageView.getLayoutParams();
		// The view is reset to the start rectangle before it becomes visible, so the first frame
		// matches the start position.
		params.width = _initialSize.x;
		params.height = _initialSize.y;
		_imageView.setLayoutParams(params);

		// display dimensions
		final Display display = _activity.getWindowManager().getDefaultDisplay();
		final int displayWidth = display.getWidth(); 
		final int displayHeight = display.getHeight();

		_imageView.setX(_initialPos.x);
		_imageView.setY(_initialPos.y);
		_imageView.setVisibility(View.VISIBLE);
		
		Animation animation = new Animation() {
			@SuppressLint("NewApi")
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				try {
					// On the last frame the fixed pixel size is replaced with MATCH_PARENT centred
					// in the parent, so the final layout follows the parent rather than the
					// display size read when the animation started.
					if (interpolatedTime == 1) {
						RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) _imageView.getLayoutParams();
						params2.width = RelativeLayout.LayoutParams.MATCH_PARENT;
						params2.height = RelativeLayout.LayoutParams.MATCH_PARENT;
						params2.addRule(RelativeLayout.CENTER_IN_PARENT);
						_imageView.setLayoutParams(params2);
					}
					else {

						// calculate new image size and position
						float newX = _initialPos.x + (0 - _initialPos.x) * interpolatedTime;
						float newY = _initialPos.y + (0 - _initialPos.y) * interpolatedTime;
						// Linear interpolation from the start rectangle to (0,0) at full display
						// size. Example: start (100,200), size 300x300, display 1080x1920, t = 0.5
						// gives x 50, y 100, width 300 + 390 = 690, height 300 + 810 = 1110.
						int newWidth = _initialSize.x + (int) ((displayWidth - _initialSize.x) * interpolatedTime);
						int newHeight = _initialSize.y + (int) ((displayHeight - _initialSize.y) * interpolatedTime);
		
						// change image size and position
						_imageView.setX(newX);
						_imageView.setY(newY);
						_imageView.getLayoutParams().width = newWidth;
						_imageView.getLayoutParams().height = newHeight;
						_imageView.requestLayout();
					}

				} catch (Exception e) {
					// A failing frame is skipped silently; the next frame recomputes everything
					// from the start values.
					return;
				}
			}

			@Override
			public boolean willChangeBounds() {
				// Tells the animation framework that the view's bounds change on every frame.
				return true;
			}
		};

		animation.setDuration(DURATION_IMAGEVIEW_ANIMATION);
		_imageView.startAnimation(animation);
	}


	private void animateHideImage() {
		
		// display dimensions
		final Display display = _activity.getWindowManager().getDefaultDisplay();
		final int displayWidth = display.getWidth(); 
		final int displayHeight = display.getHeight();

		// Set width and height
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(displayWidth, displayHeight);
		// The shrink starts from a fixed full-display size at (0,0). This replaces the
		// MATCH_PARENT params left by the grow animation, and the new params carry no centring
		// rule.
		_imageView.setLayoutParams(params);

		// Move to top left corner of screen - for animation purpose
		_imageView.setX(0);
		_imageView.setY(0);

		Animation animation = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {

				// The last frame is skipped because the end listener closes the window.
				if (interpolatedTime != 1) {
					try {
						// calculate new image size and position
						float newX = 0 + _initialPos.x * interpolatedTime;
						float newY = 0 + _initialPos.y * interpolatedTime;
						// Reverse of the grow interpolation. With the same numbers at t = 0.25: x
						// 25, y 50, width 1080 - 195 = 885, height 1920 - 405 = 1515.
						int newWidth = displayWidth + (int) ((_initialSize.x - displayWidth) * interpolatedTime);
						int newHeight = displayHeight + (int) ((_initialSize.y - displayHeight) * interpolatedTime);
	
						// change image size and position
						_imageView.setX(newX);
						_imageView.setY(newY);
						_imageView.getLayoutParams().width = newWidth;
						_imageView.getLayoutParams().height = newHeight;
						_imageView.requestLayout();
					} catch (Exception e) {
						return;
					}
				}
			}

			@Override
			public boolean willChangeBounds() {
				return true;
			}
		};
		animation.setDuration(DURATION_IMAGEVIEW_ANIMATION);
		animation.setAnimationListener(new AnimationListener() {
			@Override public void onAnimationStart(Animation animation) {}
			@Override public void onAnimationRepeat(Animation animation) {}

			@Override
			public void onAnimationEnd(Animation animation) {
				// The window actually closes only here, after the shrink has finished.
				realDismiss();
			}
		});
		_imageView.startAnimation(animation);
	}

	// ---------------
	// Public methods
	// ---------------
	
	/**
	 * Shows popup window.
	 * Inflates if needed and configures views by setting the initial state.
	 */
	public void show() {

		// Needed only for an instance that was never inflated; inflate(true) then reads _activity.
		if (!_isInflated)
			inflate(true);
		
		try {
			// Crash-log breadcrumb; any failure here is ignored so that logging cannot stop the
			// popup.
			Crashlytics.log(this.getClass().getSimpleName());
		} catch (Exception e) {}
		
		
		// ***********************************************************
		// Loading image with UIL (for cache and reuse options)
		// ***********************************************************

		DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).build();

		// Loading is asynchronous, so the image view may still be empty when the grow animation
		// starts.
		ImageLoader.getInstance().displayImage(_imageUrl, _imageView, options);

		try {
			// Anchored at the centre of the decor view; with a MATCH_PARENT size the popup covers
			// the window. If this throws, for example because the activity window is not ready,
			// control passes to retryShow.
			showAtLocation(_activity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
			update();
			
			// Run animation
			animateShowImage();
			App.isPopUpShowing = true;
			isVisible = true;
			
		} catch (Exception e) {
			retry = 0;
			retryShow();
		}
	}
	
	private void retryShow() {
		// Each attempt runs 2000 ms after the previous failure. Because show() resets retry to 0,
		// at most four delayed attempts run (retry 1 to 4) before the loop stops silently. The
		// retry path does not call update().
		retry++;
		
		// The Handler binds to the calling thread's looper, so this must run on a looper thread
		// such as the UI thread.
		Handler h = new Handler();
		h.postDelayed(new Runnable() {
			public void run() {
				try {
					showAtLocation(_activity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
					animateShowImage();
					App.isPopUpShowing = true;
					isVisible = true;
					
				}
				catch (Exception e) {
					if (retry < 4)
						retryShow();
				}
			}
		}, 2000);
	}

	@SuppressLint("NewApi")
	@Override
	public void dismiss() {
		// Overridden so that every close path, including the window's own dismiss calls, plays the
		// shrink animation first.
		animateHideImage();
	}
	
	public void realDismiss() {
		// show() needs _activity, which is null after this point.
		_activity=null;
		App.isPopUpShowing = false;
		isVisible = false;
		super.dismiss();
	}

	// ---------------
	// Events
	// ---------------

	@Override
	public void onClick(View v) {
		// Registered on the whole content view, so a tap anywhere starts the close.
		dismiss();
	}
}
