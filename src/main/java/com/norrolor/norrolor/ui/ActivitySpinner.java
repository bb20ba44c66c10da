/*
 * Shows a cancelable dialog with no title bar that holds one ImageView, and animates it by
 * swapping in one drawable after another from the current frame array every 30 ms. Building the
 * object shows the dialog at once. The dialog's show listener starts the frame loop. Its dismiss
 * listener clears the shared animating flag, which stops the self-reposting runnable, and then
 * notifies an optional dismiss callback. The frame array starts as one colour set and can be
 * swapped at any time; the new set shows from the next frame, and the index cursor carries across
 * both swaps and restarts. The context must be an Activity, and the object must be built on a
 * thread with a Looper, because its Handler binds to that thread.
 */
package com.norrolor.norrolor.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.norrolor.norrolor.R;

/**
 * One instance owns one dialog, which the constructor creates and shows. Nothing in the class
 * shows it again after a dismiss, so showing the spinner a second time needs a new instance.
 */
public class ActivitySpinner {

	/**
	 * Target view inside the inflated layout. changeFrame gives it a new bitmap on every tick, so
	 * it must only be touched from the thread that created the dialog's views.
	 */
	private final ImageView image;
	/**
	 * Used to decode frame resources and, cast to Activity, to reach the UI thread in
	 * stopAnimation. Holding it keeps the Activity reachable for as long as this object is.
	 */
	private final Context mContext;
	/**
	 * Created once per instance and never replaced. Its show and dismiss listeners are the entry
	 * points that start and stop the frame loop.
	 */
	private final Dialog dialog;

	/**
	 * Position of the next frame to decode in animationSet, which changeFrame keeps within 0 to
	 * length minus 1. It is never reset, so a restarted animation resumes where the previous one
	 * stopped rather than at the first frame.
	 */
	private int index;
	/**
	 * Run flag shared by the runnable, startAnimation, stopAnimation and the dismiss listener.
	 * Clearing it is the only way the reposting loop ends, because nothing in the class removes
	 * the runnable from the handler.
	 */
	private boolean animating;
	/**
	 * Optional listener told after the dialog is dismissed. It stays null until
	 * setDialogInterfaceDismissCallBack is called, and null means nobody is notified.
	 */
	private onDismiss callback;

	/**
	 * The no-argument Handler constructor binds to the Looper of the thread that builds this
	 * object and throws if that thread has none. Field initializers run before the constructor
	 * body, so the handler exists before dialog.show() can lead to startAnimation.
	 */
	private final Handler handler = new Handler();
	/**
	 * Self-rescheduling frame tick: each run draws one frame and posts itself again 30 ms later,
	 * about 33 frames per second. An 84-frame set therefore loops in roughly 84 × 30 = 2520 ms,
	 * plus the decode time of each frame.
	 */
	private final Runnable runnable = new Runnable() {

		public void run() {
			// Checked on every tick so that clearing the flag ends the chain: a run already queued
			// still executes once, sees false, and neither draws nor reposts.
			if (animating) {
				changeFrame();
				// The delay counts from this call, which comes after the decode and draw. A slow
				// decode therefore stretches the real frame interval beyond 30 ms rather than
				// being absorbed into it.
				handler.postDelayed(this, 30);
			}
		}
	};

	/**
	 * Builds and shows the spinner dialog at once, using the light dialog theme when the flag is
	 * true and the dark one otherwise. Every other step matches the single-argument constructor.
	 */
	@SuppressLint("InflateParams")
	public ActivitySpinner(Context context, boolean light) {
		// Stored first because setLoadingBlueGreyArrow and every later frame decode reach
		// resources through this field.
		mContext = context;

		dialog = new Dialog(context, light ? R.style.ProgressDialogThemeLight : R.style.ProgressDialogThemeDark);
		// The no-title feature is requested before setContentView because Android throws if a
		// window feature is requested after content has been added.
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		// Casting the context to Activity to borrow its inflater means a non-Activity context
		// fails here with ClassCastException. Inflating with a null root, which the InflateParams
		// suppression covers, drops layout params a parent would supply. The layout's root must be
		// a LinearLayout or the cast fails.
		LinearLayout layout = (LinearLayout) ((Activity) context).getLayoutInflater().inflate(
						R.layout.loading_indicator, null);
		dialog.setContentView(layout);
		// The layout must contain an ImageView with id spinner; without it, image is null and the
		// first changeFrame throws a NullPointerException.
		image = (ImageView) layout.findViewById(R.id.spinner);

		// A frame array is installed before the dialog is shown, because onShow calls
		// startAnimation, which indexes animationSet at once and would fail on the null array the
		// field starts with.
		setLoadingBlueGreyArrow();

		// Lets the back key cancel the dialog. Cancelling also dismisses it, so the dismiss
		// listener below still stops the loop and fires the callback on that path too.
		dialog.setCancelable(true);

		// Because the loop starts from the show listener, the first frame is decoded only once the
		// dialog window is being shown, not while it is still being built.
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {

			@Override
			public void onShow(DialogInterface dialog) {
				startAnimation();

			}
		});
		
		// This listener is shared by both ways the dialog closes here, stopAnimation and a
		// back-key cancel, so animating is cleared on both.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				// Without this line, a back-key cancel would leave the runnable reposting itself
				// and decoding bitmaps into a view that is no longer on screen.
				animating = false;
				// The field is read at dismiss time, not at construction, so a callback registered
				// after the constructor returns is still called.
				if (null != callback)
					callback.dismiss();
			}
		});
		
		

		// Shown last, so both listeners are already registered when the dialog appears and the
		// show listener can start the frame loop. The dialog is already showing by the time the
		// caller holds the object.
		dialog.show();
	}
	
	/**
	 * Dark-theme variant that repeats every step of the two-argument constructor; a change to one
	 * must be copied into the other, or the two will behave differently.
	 */
	@SuppressLint("InflateParams")
	public ActivitySpinner(Context context) {
		// Same order as the other constructor: the context must be stored before any frame is
		// decoded.
		mContext = context;

		dialog = new Dialog(context, R.style.ProgressDialogThemeDark);
		// As above, the window feature must be requested before the content view is set.
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		LinearLayout layout = (LinearLayout) ((Activity) context).getLayoutInflater().inflate(
						R.layout.loading_indicator, null);
		dialog.setContentView(layout);
		// Needs the same layout contract as the other constructor: a LinearLayout root containing
		// an ImageView with id spinner.
		image = (ImageView) layout.findViewById(R.id.spinner);
		
		// Same default frame set as the other constructor. A caller who wants another colour calls
		// one of the setLoading methods after construction, and the new set applies from the next
		// tick.
		setLoadingBlueGreyArrow();
		

		dialog.setCancelable(true);

		dialog.setOnShowListener(new DialogInterface.OnShowListener() {

			@Override
			public void onShow(DialogInterface dialog) {
				startAnimation();

			}
		});
		
		// Identical in effect to the listener in the other constructor: stop the loop first, then
		// tell the optional callback.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				animating = false;
				
				if (null != callback)
					callback.dismiss();
			}
		});
		
		
		// As in the other constructor, the dialog is already showing before the caller can
		// register a dismiss callback or choose another frame set.
		dialog.show();
	}

	/**
	 * Sets the flag, draws a frame at once, and queues the runnable with no delay. The first two
	 * frames therefore follow each other before the 30 ms rhythm starts: with index 0, the first
	 * drawable is shown here and the second when the runnable first runs. Each call posts the
	 * runnable again, and every posted copy keeps reposting itself while animating is true. It
	 * must be called on the thread that owns image and handler.
	 */
	public void startAnimation() {
		animating = true;

		changeFrame();
		handler.post(runnable);
	}

	/**
	 * Can be called from a background thread, because it moves to the UI thread through the
	 * Activity before touching the flag or the dialog. The dismiss it triggers runs the dismiss
	 * listener as well, so a registered callback is notified on this path too.
	 */
	public void stopAnimation() {
		((Activity) mContext).runOnUiThread(new Runnable() {
			public void run() {
				// Cleared here as well as in the dismiss listener, so the next queued tick stops
				// even if it runs before the listener has been delivered.
				animating = false;
				dialog.dismiss();
			}
		});
	}

	/**
	 * Decodes the frame at index into a new Bitmap on every call, with no caching, so each tick
	 * pays a full resource decode and allocates a fresh bitmap. It then advances index and wraps
	 * it. Worked case with 84 frames: at index 83 it shows the 84th drawable, index becomes 84,
	 * which is not below the length, so it goes back to 0 and the next call shows the first
	 * drawable again.
	 */
	private void changeFrame() {
		// The post-increment reads index before adding one, so the frame shown is the one at the
		// old position and index already points at the next.
		final Bitmap bm = BitmapFactory.decodeResource(mContext.getResources(), animationSet[index++]);
		image.setImageBitmap(bm);

		// The wrap compares against the length of the array in place at this moment. Every set
		// defined below has 84 entries, so switching sets mid-animation keeps index in range and
		// continues at the same frame number in the new colour.
		if (index >= animationSet.length)
			index = 0;
	}

	/**
	 * Replaces any earlier listener; passing null turns notification off. Only the listener in
	 * place when the dismissal happens is called, and at most once per dismissal.
	 */
	public void setDialogInterfaceDismissCallBack(onDismiss listener) {
		callback = listener;
	}
	

	/**
	 * Drawable ids in playback order, assigned by the setLoading methods and read by changeFrame.
	 * Although declared below the methods, it is an instance field, so it holds null until a
	 * constructor calls setLoadingBlueGreyArrow.
	 */
	private int[] animationSet;

	/**
	 * Default set, installed by both constructors. Like every setter below, it builds a new
	 * 84-entry array numbered 1 to 84 and swaps the reference. It does not reset index or restart
	 * the loop, so the change appears at the next tick.
	 */
	public void setLoadingBlueGreyArrow() {
		final int[] array = new int[] { 
				R.drawable.loading_blue_greyarrow_2_1, R.drawable.loading_blue_greyarrow_2_2,
				R.drawable.loading_blue_greyarrow_2_3, R.drawable.loading_blue_greyarrow_2_4,
				R.drawable.loading_blue_greyarrow_2_5, R.drawable.loading_blue_greyarrow_2_6,
				R.drawable.loading_blue_greyarrow_2_7, R.drawable.loading_blue_greyarrow_2_8,
				R.drawable.loading_blue_greyarrow_2_9, R.drawable.loading_blue_greyarrow_2_10,
				R.drawable.loading_blue_greyarrow_2_11, R.drawable.loading_blue_greyarrow_2_12,
				R.drawable.loading_blue_greyarrow_2_13, R.drawable.loading_blue_greyarrow_2_14,
				R.drawable.loading_blue_greyarrow_2_15, R.drawable.loading_blue_greyarrow_2_16,
				R.drawable.loading_blue_greyarrow_2_17, R.drawable.loading_blue_greyarrow_2_18,
				R.drawable.loading_blue_greyarrow_2_19, R.drawable.loading_blue_greyarrow_2_20,
				R.drawable.loading_blue_greyarrow_2_21, R.drawable.loading_blue_greyarrow_2_22,
				R.drawable.loading_blue_greyarrow_2_23, R.drawable.loading_blue_greyarrow_2_24,
				R.drawable.loading_blue_greyarrow_2_25, R.drawable.loading_blue_greyarrow_2_26,
				R.drawable.loading_blue_greyarrow_2_27, R.drawable.loading_blue_greyarrow_2_28,
				R.drawable.loading_blue_greyarrow_2_29, R.drawable.loading_blue_greyarrow_2_30, 
				R.drawable.loading_blue_greyarrow_2_31, R.drawable.loading_blue_greyarrow_2_32, 
				R.drawable.loading_blue_greyarrow_2_33, R.drawable.loading_blue_greyarrow_2_34, 
				R.drawable.loading_blue_greyarrow_2_35, R.drawable.loading_blue_greyarrow_2_36,
				R.drawable.loading_blue_greyarrow_2_37, R.drawable.loading_blue_greyarrow_2_38, 
				R.drawable.loading_blue_greyarrow_2_39, R.drawable.loading_blue_greyarrow_2_40, 
				R.drawable.loading_blue_greyarrow_2_41, R.drawable.loading_blue_greyarrow_2_42, 
				R.drawable.loading_blue_greyarrow_2_43, R.drawable.loading_blue_greyarrow_2_44,
				R.drawable.loading_blue_greyarrow_2_45, R.drawable.loading_blue_greyarrow_2_46, 
				R.drawable.loading_blue_greyarrow_2_47, R.drawable.loading_blue_greyarrow_2_48, 
				R.drawable.loading_blue_greyarrow_2_49, R.drawable.loading_blue_greyarrow_2_50, 
				R.drawable.loading_blue_greyarrow_2_51, R.drawable.loading_blue_greyarrow_2_52,
				R.drawable.loading_blue_greyarrow_2_53, R.drawable.loading_blue_greyarrow_2_54, 
				R.drawable.loading_blue_greyarrow_2_55, R.drawable.loading_blue_greyarrow_2_56, 
				R.drawable.loading_blue_greyarrow_2_57, R.drawable.loading_blue_greyarrow_2_58, 
				R.drawable.loading_blue_greyarrow_2_59, R.drawable.loading_blue_greyarrow_2_60,
				R.drawable.loading_blue_greyarrow_2_61, R.drawable.loading_blue_greyarrow_2_62, 
				R.drawable.loading_blue_greyarrow_2_63, R.drawable.loading_blue_greyarrow_2_64, 
				R.drawable.loading_blue_greyarrow_2_65, R.drawable.loading_blue_greyarrow_2_66, 
				R.drawable.loading_blue_greyarrow_2_67, R.drawable.loading_blue_greyarrow_2_68,
				R.drawable.loading_blue_greyarrow_2_69, R.drawable.loading_blue_greyarrow_2_70, 
				R.drawable.loading_blue_greyarrow_2_71, R.drawable.loading_blue_greyarrow_2_72, 
				R.drawable.loading_blue_greyarrow_2_73, R.drawable.loading_blue_greyarrow_2_74, 
				R.drawable.loading_blue_greyarrow_2_75, R.drawable.loading_blue_greyarrow_2_76,
				R.drawable.loading_blue_greyarrow_2_77, R.drawable.loading_blue_greyarrow_2_78,
				R.drawable.loading_blue_greyarrow_2_79, R.drawable.loading_blue_greyarrow_2_80,
				R.drawable.loading_blue_greyarrow_2_81, R.drawable.loading_blue_greyarrow_2_82,
				R.drawable.loading_blue_greyarrow_2_83, R.drawable.loading_blue_greyarrow_2_84
				};
		// A whole new array is assigned rather than the old one being edited, so changeFrame
		// always indexes one complete set and never a mix of two.
		animationSet = array;
	}
	
	/**
	 * White-arrow variant of the blue set, built the same way. Called during animation, it
	 * continues at the current frame number because index is left alone.
	 */
	public void setLoadingBlueWhiteArrow() {
		final int[] array = new int[] { 
				R.drawable.loading_blue_whitearrow_2_1, R.drawable.loading_blue_whitearrow_2_2,
				R.drawable.loading_blue_whitearrow_2_3, R.drawable.loading_blue_whitearrow_2_4,
				R.drawable.loading_blue_whitearrow_2_5, R.drawable.loading_blue_whitearrow_2_6,
				R.drawable.loading_blue_whitearrow_2_7, R.drawable.loading_blue_whitearrow_2_8,
				R.drawable.loading_blue_whitearrow_2_9, R.drawable.loading_blue_whitearrow_2_10,
				R.drawable.loading_blue_whitearrow_2_11, R.drawable.loading_blue_whitearrow_2_12,
				R.drawable.loading_blue_whitearrow_2_13, R.drawable.loading_blue_whitearrow_2_14,
				R.drawable.loading_blue_whitearrow_2_15, R.drawable.loading_blue_whitearrow_2_16,
				R.drawable.loading_blue_whitearrow_2_17, R.drawable.loading_blue_whitearrow_2_18,
				R.drawable.loading_blue_whitearrow_2_19, R.drawable.loading_blue_whitearrow_2_20,
				R.drawable.loading_blue_whitearrow_2_21, R.drawable.loading_blue_whitearrow_2_22,
				R.drawable.loading_blue_whitearrow_2_23, R.drawable.loading_blue_whitearrow_2_24,
				R.drawable.loading_blue_whitearrow_2_25, R.drawable.loading_blue_whitearrow_2_26,
				R.drawable.loading_blue_whitearrow_2_27, R.drawable.loading_blue_whitearrow_2_28,
				R.drawable.loading_blue_whitearrow_2_29, R.drawable.loading_blue_whitearrow_2_30, 
				R.drawable.loading_blue_whitearrow_2_31, R.drawable.loading_blue_whitearrow_2_32, 
				R.drawable.loading_blue_whitearrow_2_33, R.drawable.loading_blue_whitearrow_2_34, 
				R.drawable.loading_blue_whitearrow_2_35, R.drawable.loading_blue_whitearrow_2_36,
				R.drawable.loading_blue_whitearrow_2_37, R.drawable.loading_blue_whitearrow_2_38, 
				R.drawable.loading_blue_whitearrow_2_39, R.drawable.loading_blue_whitearrow_2_40, 
				R.drawable.loading_blue_whitearrow_2_41, R.drawable.loading_blue_whitearrow_2_42, 
				R.drawable.loading_blue_whitearrow_2_43, R.drawable.loading_blue_whitearrow_2_44,
				R.drawable.loading_blue_whitearrow_2_45, R.drawable.loading_blue_whitearrow_2_46, 
				R.drawable.loading_blue_whitearrow_2_47, R.drawable.loading_blue_whitearrow_2_48, 
				R.drawable.loading_blue_whitearrow_2_49, R.drawable.loading_blue_whitearrow_2_50, 
				R.drawable.loading_blue_whitearrow_2_51, R.drawable.loading_blue_whitearrow_2_52,
				R.drawable.loading_blue_whitearrow_2_53, R.drawable.loading_blue_whitearrow_2_54, 
				R.drawable.loading_blue_whitearrow_2_55, R.drawable.loading_blue_whitearrow_2_56, 
				R.drawable.loading_blue_whitearrow_2_57, R.drawable.loading_blue_whitearrow_2_58, 
				R.drawable.loading_blue_whitearrow_2_59, R.drawable.loading_blue_whitearrow_2_60,
				R.drawable.loading_blue_whitearrow_2_61, R.drawable.loading_blue_whitearrow_2_62, 
				R.drawable.loading_blue_whitearrow_2_63, R.drawable.loading_blue_whitearrow_2_64, 
				R.drawable.loading_blue_whitearrow_2_65, R.drawable.loading_blue_whitearrow_2_66, 
				R.drawable.loading_blue_whitearrow_2_67, R.drawable.loading_blue_whitearrow_2_68,
				R.drawable.loading_blue_whitearrow_2_69, R.drawable.loading_blue_whitearrow_2_70, 
				R.drawable.loading_blue_whitearrow_2_71, R.drawable.loading_blue_whitearrow_2_72, 
				R.drawable.loading_blue_whitearrow_2_73, R.drawable.loading_blue_whitearrow_2_74, 
				R.drawable.loading_blue_whitearrow_2_75, R.drawable.loading_blue_whitearrow_2_76,
				R.drawable.loading_blue_whitearrow_2_77, R.drawable.loading_blue_whitearrow_2_78,
				R.drawable.loading_blue_whitearrow_2_79, R.drawable.loading_blue_whitearrow_2_80,
				R.drawable.loading_blue_whitearrow_2_81, R.drawable.loading_blue_whitearrow_2_82,
				R.drawable.loading_blue_whitearrow_2_83, R.drawable.loading_blue_whitearrow_2_84
				};
		animationSet = array;
	}
	
	/**
	 * Grey-arrow purple set with the same 84-frame length, so it can replace any other set
	 * mid-loop without pushing index out of range.
	 */
	public void setLoadingPurpleGreyArrow() {
		final int[] array = new int[] { 
				R.drawable.loading_purple_greyarrow_2_1, R.drawable.loading_purple_greyarrow_2_2,
				R.drawable.loading_purple_greyarrow_2_3, R.drawable.loading_purple_greyarrow_2_4,
				R.drawable.loading_purple_greyarrow_2_5, R.drawable.loading_purple_greyarrow_2_6,
				R.drawable.loading_purple_greyarrow_2_7, R.drawable.loading_purple_greyarrow_2_8,
				R.drawable.loading_purple_greyarrow_2_9, R.drawable.loading_purple_greyarrow_2_10,
				R.drawable.loading_purple_greyarrow_2_11, R.drawable.loading_purple_greyarrow_2_12,
				R.drawable.loading_purple_greyarrow_2_13, R.drawable.loading_purple_greyarrow_2_14,
				R.drawable.loading_purple_greyarrow_2_15, R.drawable.loading_purple_greyarrow_2_16,
				R.drawable.loading_purple_greyarrow_2_17, R.drawable.loading_purple_greyarrow_2_18,
				R.drawable.loading_purple_greyarrow_2_19, R.drawable.loading_purple_greyarrow_2_20,
				R.drawable.loading_purple_greyarrow_2_21, R.drawable.loading_purple_greyarrow_2_22,
				R.drawable.loading_purple_greyarrow_2_23, R.drawable.loading_purple_greyarrow_2_24,
				R.drawable.loading_purple_greyarrow_2_25, R.drawable.loading_purple_greyarrow_2_26,
				R.drawable.loading_purple_greyarrow_2_27, R.drawable.loading_purple_greyarrow_2_28,
				R.drawable.loading_purple_greyarrow_2_29, R.drawable.loading_purple_greyarrow_2_30, 
				R.drawable.loading_purple_greyarrow_2_31, R.drawable.loading_purple_greyarrow_2_32, 
				R.drawable.loading_purple_greyarrow_2_33, R.drawable.loading_purple_greyarrow_2_34, 
				R.drawable.loading_purple_greyarrow_2_35, R.drawable.loading_purple_greyarrow_2_36,
				R.drawable.loading_purple_greyarrow_2_37, R.drawable.loading_purple_greyarrow_2_38, 
				R.drawable.loading_purple_greyarrow_2_39, R.drawable.loading_purple_greyarrow_2_40, 
				R.drawable.loading_purple_greyarrow_2_41, R.drawable.loading_purple_greyarrow_2_42, 
				R.drawable.loading_purple_greyarrow_2_43, R.drawable.loading_purple_greyarrow_2_44,
				R.drawable.loading_purple_greyarrow_2_45, R.drawable.loading_purple_greyarrow_2_46, 
				R.drawable.loading_purple_greyarrow_2_47, R.drawable.loading_purple_greyarrow_2_48, 
				R.drawable.loading_purple_greyarrow_2_49, R.drawable.loading_purple_greyarrow_2_50, 
				R.drawable.loading_purple_greyarrow_2_51, R.drawable.loading_purple_greyarrow_2_52,
				R.drawable.loading_purple_greyarrow_2_53, R.drawable.loading_purple_greyarrow_2_54, 
				R.drawable.loading_purple_greyarrow_2_55, R.drawable.loading_purple_greyarrow_2_56, 
				R.drawable.loading_purple_greyarrow_2_57, R.drawable.loading_purple_greyarrow_2_58, 
				R.drawable.loading_purple_greyarrow_2_59, R.drawable.loading_purple_greyarrow_2_60,
				R.drawable.loading_purple_greyarrow_2_61, R.drawable.loading_purple_greyarrow_2_62, 
				R.drawable.loading_purple_greyarrow_2_63, R.drawable.loading_purple_greyarrow_2_64, 
				R.drawable.loading_purple_greyarrow_2_65, R.drawable.loading_purple_greyarrow_2_66, 
				R.drawable.loading_purple_greyarrow_2_67, R.drawable.loading_purple_greyarrow_2_68,
				R.drawable.loading_purple_greyarrow_2_69, R.drawable.loading_purple_greyarrow_2_70, 
				R.drawable.loading_purple_greyarrow_2_71, R.drawable.loading_purple_greyarrow_2_72, 
				R.drawable.loading_purple_greyarrow_2_73, R.drawable.loading_purple_greyarrow_2_74, 
				R.drawable.loading_purple_greyarrow_2_75, R.drawable.loading_purple_greyarrow_2_76,
				R.drawable.loading_purple_greyarrow_2_77, R.drawable.loading_purple_greyarrow_2_78,
				R.drawable.loading_purple_greyarrow_2_79, R.drawable.loading_purple_greyarrow_2_80,
				R.drawable.loading_purple_greyarrow_2_81, R.drawable.loading_purple_greyarrow_2_82,
				R.drawable.loading_purple_greyarrow_2_83, R.drawable.loading_purple_greyarrow_2_84
				};
		animationSet = array;
	}
	
	/**
	 * White-arrow purple set. Like the others, it only takes effect on screen at the next tick, so
	 * a change while the loop is stopped appears when startAnimation next runs.
	 */
	public void setLoadingPurpleWhiteArrow() {
		final int[] array = new int[] { 
				R.drawable.loading_purple_whitearrow_2_1, R.drawable.loading_purple_whitearrow_2_2,
				R.drawable.loading_purple_whitearrow_2_3, R.drawable.loading_purple_whitearrow_2_4,
				R.drawable.loading_purple_whitearrow_2_5, R.drawable.loading_purple_whitearrow_2_6,
				R.drawable.loading_purple_whitearrow_2_7, R.drawable.loading_purple_whitearrow_2_8,
				R.drawable.loading_purple_whitearrow_2_9, R.drawable.loading_purple_whitearrow_2_10,
				R.drawable.loading_purple_whitearrow_2_11, R.drawable.loading_purple_whitearrow_2_12,
				R.drawable.loading_purple_whitearrow_2_13, R.drawable.loading_purple_whitearrow_2_14,
				R.drawable.loading_purple_whitearrow_2_15, R.drawable.loading_purple_whitearrow_2_16,
				R.drawable.loading_purple_whitearrow_2_17, R.drawable.loading_purple_whitearrow_2_18,
				R.drawable.loading_purple_whitearrow_2_19, R.drawable.loading_purple_whitearrow_2_20,
				R.drawable.loading_purple_whitearrow_2_21, R.drawable.loading_purple_whitearrow_2_22,
				R.drawable.loading_purple_whitearrow_2_23, R.drawable.loading_purple_whitearrow_2_24,
				R.drawable.loading_purple_whitearrow_2_25, R.drawable.loading_purple_whitearrow_2_26,
				R.drawable.loading_purple_whitearrow_2_27, R.drawable.loading_purple_whitearrow_2_28,
				R.drawable.loading_purple_whitearrow_2_29, R.drawable.loading_purple_whitearrow_2_30, 
				R.drawable.loading_purple_whitearrow_2_31, R.drawable.loading_purple_whitearrow_2_32, 
				R.drawable.loading_purple_whitearrow_2_33, R.drawable.loading_purple_whitearrow_2_34, 
				R.drawable.loading_purple_whitearrow_2_35, R.drawable.loading_purple_whitearrow_2_36,
				R.drawable.loading_purple_whitearrow_2_37, R.drawable.loading_purple_whitearrow_2_38, 
				R.drawable.loading_purple_whitearrow_2_39, R.drawable.loading_purple_whitearrow_2_40, 
				R.drawable.loading_purple_whitearrow_2_41, R.drawable.loading_purple_whitearrow_2_42, 
				R.drawable.loading_purple_whitearrow_2_43, R.drawable.loading_purple_whitearrow_2_44,
				R.drawable.loading_purple_whitearrow_2_45, R.drawable.loading_purple_whitearrow_2_46, 
				R.drawable.loading_purple_whitearrow_2_47, R.drawable.loading_purple_whitearrow_2_48, 
				R.drawable.loading_purple_whitearrow_2_49, R.drawable.loading_purple_whitearrow_2_50, 
				R.drawable.loading_purple_whitearrow_2_51, R.drawable.loading_purple_whitearrow_2_52,
				R.drawable.loading_purple_whitearrow_2_53, R.drawable.loading_purple_whitearrow_2_54, 
				R.drawable.loading_purple_whitearrow_2_55, R.drawable.loading_purple_whitearrow_2_56, 
				R.drawable.loading_purple_whitearrow_2_57, R.drawable.loading_purple_whitearrow_2_58, 
				R.drawable.loading_purple_whitearrow_2_59, R.drawable.loading_purple_whitearrow_2_60,
				R.drawable.loading_purple_whitearrow_2_61, R.drawable.loading_purple_whitearrow_2_62, 
				R.drawable.loading_purple_whitearrow_2_63, R.drawable.loading_purple_whitearrow_2_64, 
				R.drawable.loading_purple_whitearrow_2_65, R.drawable.loading_purple_whitearrow_2_66, 
				R.drawable.loading_purple_whitearrow_2_67, R.drawable.loading_purple_whitearrow_2_68,
				R.drawable.loading_purple_whitearrow_2_69, R.drawable.loading_purple_whitearrow_2_70, 
				R.drawable.loading_purple_whitearrow_2_71, R.drawable.loading_purple_whitearrow_2_72, 
				R.drawable.loading_purple_whitearrow_2_73, R.drawable.loading_purple_whitearrow_2_74, 
				R.drawable.loading_purple_whitearrow_2_75, R.drawable.loading_purple_whitearrow_2_76,
				R.drawable.loading_purple_whitearrow_2_77, R.drawable.loading_purple_whitearrow_2_78,
				R.drawable.loading_purple_whitearrow_2_79, R.drawable.loading_purple_whitearrow_2_80,
				R.drawable.loading_purple_whitearrow_2_81, R.drawable.loading_purple_whitearrow_2_82,
				R.drawable.loading_purple_whitearrow_2_83, R.drawable.loading_purple_whitearrow_2_84
				};
		animationSet = array;
	}
	
	/**
	 * Grey-arrow green set, built in the same 1-to-84 order so playback direction matches the
	 * other sets.
	 */
	public void setLoadingGreenGreyArrow() {
		final int[] array = new int[] { 
				R.drawable.loading_green_greyarrow_2_1, R.drawable.loading_green_greyarrow_2_2,
				R.drawable.loading_green_greyarrow_2_3, R.drawable.loading_green_greyarrow_2_4,
				R.drawable.loading_green_greyarrow_2_5, R.drawable.loading_green_greyarrow_2_6,
				R.drawable.loading_green_greyarrow_2_7, R.drawable.loading_green_greyarrow_2_8,
				R.drawable.loading_green_greyarrow_2_9, R.drawable.loading_green_greyarrow_2_10,
				R.drawable.loading_green_greyarrow_2_11, R.drawable.loading_green_greyarrow_2_12,
				R.drawable.loading_green_greyarrow_2_13, R.drawable.loading_green_greyarrow_2_14,
				R.drawable.loading_green_greyarrow_2_15, R.drawable.loading_green_greyarrow_2_16,
				R.drawable.loading_green_greyarrow_2_17, R.drawable.loading_green_greyarrow_2_18,
				R.drawable.loading_green_greyarrow_2_19, R.drawable.loading_green_greyarrow_2_20,
				R.drawable.loading_green_greyarrow_2_21, R.drawable.loading_green_greyarrow_2_22,
				R.drawable.loading_green_greyarrow_2_23, R.drawable.loading_green_greyarrow_2_24,
				R.drawable.loading_green_greyarrow_2_25, R.drawable.loading_green_greyarrow_2_26,
				R.drawable.loading_green_greyarrow_2_27, R.drawable.loading_green_greyarrow_2_28,
				R.drawable.loading_green_greyarrow_2_29, R.drawable.loading_green_greyarrow_2_30, 
				R.drawable.loading_green_greyarrow_2_31, R.drawable.loading_green_greyarrow_2_32, 
				R.drawable.loading_green_greyarrow_2_33, R.drawable.loading_green_greyarrow_2_34, 
				R.drawable.loading_green_greyarrow_2_35, R.drawable.loading_green_greyarrow_2_36,
				R.drawable.loading_green_greyarrow_2_37, R.drawable.loading_green_greyarrow_2_38, 
				R.drawable.loading_green_greyarrow_2_39, R.drawable.loading_green_greyarrow_2_40, 
				R.drawable.loading_green_greyarrow_2_41, R.drawable.loading_green_greyarrow_2_42, 
				R.drawable.loading_green_greyarrow_2_43, R.drawable.loading_green_greyarrow_2_44,
				R.drawable.loading_green_greyarrow_2_45, R.drawable.loading_green_greyarrow_2_46, 
				R.drawable.loading_green_greyarrow_2_47, R.drawable.loading_green_greyarrow_2_48, 
				R.drawable.loading_green_greyarrow_2_49, R.drawable.loading_green_greyarrow_2_50, 
				R.drawable.loading_green_greyarrow_2_51, R.drawable.loading_green_greyarrow_2_52,
				R.drawable.loading_green_greyarrow_2_53, R.drawable.loading_green_greyarrow_2_54, 
				R.drawable.loading_green_greyarrow_2_55, R.drawable.loading_green_greyarrow_2_56, 
				R.drawable.loading_green_greyarrow_2_57, R.drawable.loading_green_greyarrow_2_58, 
				R.drawable.loading_green_greyarrow_2_59, R.drawable.loading_green_greyarrow_2_60,
				R.drawable.loading_green_greyarrow_2_61, R.drawable.loading_green_greyarrow_2_62, 
				R.drawable.loading_green_greyarrow_2_63, R.drawable.loading_green_greyarrow_2_64, 
				R.drawable.loading_green_greyarrow_2_65, R.drawable.loading_green_greyarrow_2_66, 
				R.drawable.loading_green_greyarrow_2_67, R.drawable.loading_green_greyarrow_2_68,
				R.drawable.loading_green_greyarrow_2_69, R.drawable.loading_green_greyarrow_2_70, 
				R.drawable.loading_green_greyarrow_2_71, R.drawable.loading_green_greyarrow_2_72, 
				R.drawable.loading_green_greyarrow_2_73, R.drawable.loading_green_greyarrow_2_74, 
				R.drawable.loading_green_greyarrow_2_75, R.drawable.loading_green_greyarrow_2_76,
				R.drawable.loading_green_greyarrow_2_77, R.drawable.loading_green_greyarrow_2_78,
				R.drawable.loading_green_greyarrow_2_79, R.drawable.loading_green_greyarrow_2_80,
				R.drawable.loading_green_greyarrow_2_81, R.drawable.loading_green_greyarrow_2_82,
				R.drawable.loading_green_greyarrow_2_83, R.drawable.loading_green_greyarrow_2_84
				};
		animationSet = array;
	}
	
	/**
	 * White-arrow green set. Calling it before the dialog is shown is not possible from outside,
	 * because the constructor already shows the dialog, so this can only replace the default once
	 * display has begun.
	 */
	public void setLoadingGreenWhiteArrow() {
		final int[] array = new int[] {
		R.drawable.loading_green_whitearrow_2_1, R.drawable.loading_green_whitearrow_2_2,
		R.drawable.loading_green_whitearrow_2_3, R.drawable.loading_green_whitearrow_2_4,
		R.drawable.loading_green_whitearrow_2_5, R.drawable.loading_green_whitearrow_2_6,
		R.drawable.loading_green_whitearrow_2_7, R.drawable.loading_green_whitearrow_2_8,
		R.drawable.loading_green_whitearrow_2_9, R.drawable.loading_green_whitearrow_2_10,
		R.drawable.loading_green_whitearrow_2_11, R.drawable.loading_green_whitearrow_2_12,
		R.drawable.loading_green_whitearrow_2_13, R.drawable.loading_green_whitearrow_2_14,
		R.drawable.loading_green_whitearrow_2_15, R.drawable.loading_green_whitearrow_2_16,
		R.drawable.loading_green_whitearrow_2_17, R.drawable.loading_green_whitearrow_2_18,
		R.drawable.loading_green_whitearrow_2_19, R.drawable.loading_green_whitearrow_2_20,
		R.drawable.loading_green_whitearrow_2_21, R.drawable.loading_green_whitearrow_2_22,
		R.drawable.loading_green_whitearrow_2_23, R.drawable.loading_green_whitearrow_2_24,
		R.drawable.loading_green_whitearrow_2_25, R.drawable.loading_green_whitearrow_2_26,
		R.drawable.loading_green_whitearrow_2_27, R.drawable.loading_green_whitearrow_2_28,
		R.drawable.loading_green_whitearrow_2_29, R.drawable.loading_green_whitearrow_2_30, 
		R.drawable.loading_green_whitearrow_2_31, R.drawable.loading_green_whitearrow_2_32, 
		R.drawable.loading_green_whitearrow_2_33, R.drawable.loading_green_whitearrow_2_34, 
		R.drawable.loading_green_whitearrow_2_35, R.drawable.loading_green_whitearrow_2_36,
		R.drawable.loading_green_whitearrow_2_37, R.drawable.loading_green_whitearrow_2_38, 
		R.drawable.loading_green_whitearrow_2_39, R.drawable.loading_green_whitearrow_2_40, 
		R.drawable.loading_green_whitearrow_2_41, R.drawable.loading_green_whitearrow_2_42, 
		R.drawable.loading_green_whitearrow_2_43, R.drawable.loading_green_whitearrow_2_44,
		R.drawable.loading_green_whitearrow_2_45, R.drawable.loading_green_whitearrow_2_46, 
		R.drawable.loading_green_whitearrow_2_47, R.drawable.loading_green_whitearrow_2_48, 
		R.drawable.loading_green_whitearrow_2_49, R.drawable.loading_green_whitearrow_2_50, 
		R.drawable.loading_green_whitearrow_2_51, R.drawable.loading_green_whitearrow_2_52,
		R.drawable.loading_green_whitearrow_2_53, R.drawable.loading_green_whitearrow_2_54, 
		R.drawable.loading_green_whitearrow_2_55, R.drawable.loading_green_whitearrow_2_56, 
		R.drawable.loading_green_whitearrow_2_57, R.drawable.loading_green_whitearrow_2_58, 
		R.drawable.loading_green_whitearrow_2_59, R.drawable.loading_green_whitearrow_2_60,
		R.drawable.loading_green_whitearrow_2_61, R.drawable.loading_green_whitearrow_2_62, 
		R.drawable.loading_green_whitearrow_2_63, R.drawable.loading_green_whitearrow_2_64,
		R.drawable.loading_green_whitearrow_2_65, R.drawable.loading_green_whitearrow_2_66, 
		R.drawable.loading_green_whitearrow_2_67, R.drawable.loading_green_whitearrow_2_68,
		R.drawable.loading_green_whitearrow_2_69, R.drawable.loading_green_whitearrow_2_70, 
		R.drawable.loading_green_whitearrow_2_71, R.drawable.loading_green_whitearrow_2_72, 
		R.drawable.loading_green_whitearrow_2_73, R.drawable.loading_green_whitearrow_2_74, 
		R.drawable.loading_green_whitearrow_2_75, R.drawable.loading_green_whitearrow_2_76,
		R.drawable.loading_green_whitearrow_2_77, R.drawable.loading_green_whitearrow_2_78,
		R.drawable.loading_green_whitearrow_2_79, R.drawable.loading_green_whitearrow_2_80,
		R.drawable.loading_green_whitearrow_2_81, R.drawable.loading_green_whitearrow_2_82,
		R.drawable.loading_green_whitearrow_2_83, R.drawable.loading_green_whitearrow_2_84
		};
		animationSet = array;
	}
	
	/**
	 * White-arrow orange set, the only orange option here. Like the rest, it keeps the 84-frame
	 * length the wrap logic in changeFrame relies on when sets are switched mid-loop.
	 */
	public void setLoadingOrangeWhiteArrow() {
		final int[] array = new int[] { 
		R.drawable.loading_orange_whitearrow_2_1, R.drawable.loading_orange_whitearrow_2_2,
		R.drawable.loading_orange_whitearrow_2_3, R.drawable.loading_orange_whitearrow_2_4,
		R.drawable.loading_orange_whitearrow_2_5, R.drawable.loading_orange_whitearrow_2_6,
		R.drawable.loading_orange_whitearrow_2_7, R.drawable.loading_orange_whitearrow_2_8,
		R.drawable.loading_orange_whitearrow_2_9, R.drawable.loading_orange_whitearrow_2_10,
		R.drawable.loading_orange_whitearrow_2_11, R.drawable.loading_orange_whitearrow_2_12,
		R.drawable.loading_orange_whitearrow_2_13, R.drawable.loading_orange_whitearrow_2_14,
		R.drawable.loading_orange_whitearrow_2_15, R.drawable.loading_orange_whitearrow_2_16,
		R.drawable.loading_orange_whitearrow_2_17, R.drawable.loading_orange_whitearrow_2_18,
		R.drawable.loading_orange_whitearrow_2_19, R.drawable.loading_orange_whitearrow_2_20,
		R.drawable.loading_orange_whitearrow_2_21, R.drawable.loading_orange_whitearrow_2_22,
		R.drawable.loading_orange_whitearrow_2_23, R.drawable.loading_orange_whitearrow_2_24,
		R.drawable.loading_orange_whitearrow_2_25, R.drawable.loading_orange_whitearrow_2_26,
		R.drawable.loading_orange_whitearrow_2_27, R.drawable.loading_orange_whitearrow_2_28,
		R.drawable.loading_orange_whitearrow_2_29, R.drawable.loading_orange_whitearrow_2_30, 
		R.drawable.loading_orange_whitearrow_2_31, R.drawable.loading_orange_whitearrow_2_32, 
		R.drawable.loading_orange_whitearrow_2_33, R.drawable.loading_orange_whitearrow_2_34, 
		R.drawable.loading_orange_whitearrow_2_35, R.drawable.loading_orange_whitearrow_2_36,
		R.drawable.loading_orange_whitearrow_2_37, R.drawable.loading_orange_whitearrow_2_38, 
		R.drawable.loading_orange_whitearrow_2_39, R.drawable.loading_orange_whitearrow_2_40, 
		R.drawable.loading_orange_whitearrow_2_41, R.drawable.loading_orange_whitearrow_2_42, 
		R.drawable.loading_orange_whitearrow_2_43, R.drawable.loading_orange_whitearrow_2_44,
		R.drawable.loading_orange_whitearrow_2_45, R.drawable.loading_orange_whitearrow_2_46, 
		R.drawable.loading_orange_whitearrow_2_47, R.drawable.loading_orange_whitearrow_2_48, 
		R.drawable.loading_orange_whitearrow_2_49, R.drawable.loading_orange_whitearrow_2_50, 
		R.drawable.loading_orange_whitearrow_2_51, R.drawable.loading_orange_whitearrow_2_52,
		R.drawable.loading_orange_whitearrow_2_53, R.drawable.loading_orange_whitearrow_2_54, 
		R.drawable.loading_orange_whitearrow_2_55, R.drawable.loading_orange_whitearrow_2_56, 
		R.drawable.loading_orange_whitearrow_2_57, R.drawable.loading_orange_whitearrow_2_58, 
		R.drawable.loading_orange_whitearrow_2_59, R.drawable.loading_orange_whitearrow_2_60,
		R.drawable.loading_orange_whitearrow_2_61, R.drawable.loading_orange_whitearrow_2_62, 
		R.drawable.loading_orange_whitearrow_2_63, R.drawable.loading_orange_whitearrow_2_64, 
		R.drawable.loading_orange_whitearrow_2_65, R.drawable.loading_orange_whitearrow_2_66, 
		R.drawable.loading_orange_whitearrow_2_67, R.drawable.loading_orange_whitearrow_2_68,
		R.drawable.loading_orange_whitearrow_2_69, R.drawable.loading_orange_whitearrow_2_70, 
		R.drawable.loading_orange_whitearrow_2_71, R.drawable.loading_orange_whitearrow_2_72, 
		R.drawable.loading_orange_whitearrow_2_73, R.drawable.loading_orange_whitearrow_2_74, 
		R.drawable.loading_orange_whitearrow_2_75, R.drawable.loading_orange_whitearrow_2_76,
		R.drawable.loading_orange_whitearrow_2_77, R.drawable.loading_orange_whitearrow_2_78,
		R.drawable.loading_orange_whitearrow_2_79, R.drawable.loading_orange_whitearrow_2_80,
		R.drawable.loading_orange_whitearrow_2_81, R.drawable.loading_orange_whitearrow_2_82,
		R.drawable.loading_orange_whitearrow_2_83, R.drawable.loading_orange_whitearrow_2_84
		};
		animationSet = array;
	}

	/**
	 * Callback with a single method, run from the dialog's dismiss listener after animating has
	 * been cleared. It takes no arguments, so the listener learns only that the dialog closed, not
	 * whether through a back-key cancel or stopAnimation.
	 */
	public interface onDismiss {
		public void dismiss();
	}

}
