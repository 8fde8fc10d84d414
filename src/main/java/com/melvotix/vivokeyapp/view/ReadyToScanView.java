/*
 * Drives the scan prompt from outside calls: tagChecking, tagFailed and tagSucceeded swap the
 * central image's background, and the last two also flash every layer of the bullseye drawable
 * through showNfcStatus. One Handler holds two reset runnables, and each post removes any pending
 * copy first, so the latest status call sets when the reset happens. onFinishInflate must run
 * before any status call, because it creates that Handler and binds the child fields. Taps go to
 * the optional EventHandler, and the add methods put requestor panels into rlRequestorContainer.
 */
package com.melvotix.vivokeyapp.view;

import android.animation.AnimatorInflater;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.melvotix.vivokeyapp.R;

/**
 * Scan prompt: a central image with a bullseye overlay, cancel and help buttons, and a container
 * for requestor panels. Each tag status call swaps the image and schedules a reset 3000 ms later;
 * a failure or success also flashes the bullseye.
 */
public class ReadyToScanView extends RelativeLayout {
	private static final String TAG = "ReadyToScanView";

	@BindView(R.id.b_cancel)
	public ImageButton bCancel;

	@BindView(R.id.b_big_question)
	public ImageButton bBigQuestion;

	@BindView(R.id.rl_fade)
	public RelativeLayout fadeContainer;

	@BindView(R.id.rl_scan)
	public RelativeLayout scanContainer;

	@BindView(R.id.iv_image)
	public ImageView readyToScanImage;

	@BindView(R.id.ivBullseye)
	public ImageView ivBullseye;

	@BindView(R.id.rl_requestor_container)
	public RelativeLayout rlRequestorContainer;

	private static final int BULLSEYE_STANDARD_COLOUR = 0xffffff;
	private static final int BULLSEYE_ERROR_COLOUR = 0xff0000;
	private static final int BULLSEYE_TARGET_OPACITY = 0x80;
	/**
	 * Status codes for showNfcStatus. Each one picks the flash animator; any other value falls back
	 * to flash_white.
	 */
	private static final int ERROR_STATUS_NONE = 0x1;
	private static final int ERROR_STATUS_SUCCESS = 0x2;
	private static final int ERROR_STATUS_FAILURE = 0x3;

	private Animation wiggle;

	private static final int NFC_FADEIN_MS = 600;

	/**
	 * Both delays are in milliseconds and feed the Handler posts in postResetImage and
	 * postResetBullseyeStatus.
	 */
	private static final int RESET_IMAGE_DELAY = 3000;
	private static final int RESET_ERROR_DELAY = 3000;

	@BindView(R.id.b_secret_dev_menu)
	ImageView ivShowSecretDevMenu;

	/**
	 * Plays only the white flash on the bullseye layers; the image and any pending resets are left
	 * alone.
	 */
	public void clearNfcStatusEffects(){
		showNfcStatus(ERROR_STATUS_NONE);
	}


	public void setEventHandler(EventHandler eventHandler) {
		this.eventHandler = eventHandler;
	}

	/**
	 * Null until setEventHandler is called, and until then the click methods do nothing.
	 */
	private EventHandler eventHandler;
	/**
	 * Created in onFinishInflate with the inflating thread's looper, so the posted resets run on
	 * that thread.
	 */
	private Handler handler;


	public interface EventHandler {
		void cancel();
		void bigQuestion();
		void showDevMenu(View v);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		handler = new Handler();
		wiggle = AnimationUtils.loadAnimation(getContext(), R.anim.wiggle);
		// ButterKnife.bind fills every @BindView field and wires the three click methods; before
		// it returns, those fields are null.
		ButterKnife.bind(this);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		//Scale up the bullseye target so it renders larger than the main image, then line up the centers
		ivBullseye.setScaleX(1.1f);
		ivBullseye.setScaleY(1.1f);

		// Halving the width and height uses integer division, so an image at x 100 with width 201
		// gives centre 200, and a 300-wide bullseye is placed at x 50. Scaling uses the default
		// centre pivot, so the 1.1 scale does not shift this centre.
		float centerX = (readyToScanImage.getX() + readyToScanImage.getWidth() / 2);
		float centerY = (readyToScanImage.getY() + readyToScanImage.getHeight() / 2);
		ivBullseye.setX(centerX - ivBullseye.getWidth() / 2);
		ivBullseye.setY(centerY - ivBullseye.getHeight() / 2);
	}

	public ReadyToScanViewRequestorPartnerView addRequestorPartnerView(LayoutInflater inflater) {
		// With attachToRoot false, inflate returns the panel itself, which the cast needs, while
		// the container still supplies layout params. The layout's root must be this class or the
		// cast throws.
		ReadyToScanViewRequestorPartnerView view = (ReadyToScanViewRequestorPartnerView) inflater.inflate(R.layout.ready_to_scan_requestor_partner, rlRequestorContainer, false);
		rlRequestorContainer.addView(view);
		return view;
	}

	public ReadyToScanViewRequestorCustomAppView addRequestorCustomAppView(LayoutInflater inflater) {
		// The static inflate also leaves the panel unattached, so it is added here once.
		ReadyToScanViewRequestorCustomAppView view = ReadyToScanViewRequestorCustomAppView.inflate(inflater, rlRequestorContainer);
		rlRequestorContainer.addView(view);
		return view;
	}


	public void addUnlockView(LayoutInflater inflater) {
		// With attachToRoot true, the layout goes straight into the container and nothing is
		// returned.
		inflater.inflate(R.layout.ready_to_scan_unlock, rlRequestorContainer, true);
	}

	public void addAnotherMelvoTixView(LayoutInflater inflater) {
		inflater.inflate(R.layout.ready_to_scan_another_melvotix, rlRequestorContainer, true);
	}

	public ReadyToScanView(Context context) {
		super(context);
	}

	public ReadyToScanView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ReadyToScanView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public ReadyToScanView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	public void setCancelButtonVisible(boolean visible) {
		bCancel.setVisibility(visible ? VISIBLE : GONE);
	}

	public void setBigQuestionButtonVisible(boolean visible) {
		bBigQuestion.setVisibility(visible ? VISIBLE : GONE);
	}

	/**
	 * clearAnimation stops any running view Animation before the 600 ms alpha fade starts. The
	 * non-animated path sets alpha at once.
	 */
	public void setNfcPromptVisible(boolean visible, boolean animated) {
		if (animated) {
			ivBullseye.clearAnimation();
			readyToScanImage.clearAnimation();
			if (!visible) {
				// A new animate().alpha call replaces the view's running alpha animation, so a
				// fade-out started during a fade-in runs from the current alpha to 0.
				ivBullseye.animate().alpha(0f).setDuration(NFC_FADEIN_MS);
				readyToScanImage.animate().alpha(0f).setDuration(NFC_FADEIN_MS);
			} else {
				ivBullseye.animate().alpha(1f).setDuration(NFC_FADEIN_MS);
				readyToScanImage.animate().alpha(1f).setDuration(NFC_FADEIN_MS);
			}
		} else {
			ivBullseye.setAlpha(visible ? 1f : 0f);
			readyToScanImage.setAlpha(visible ? 1f : 0f);
		}
	}

	private void showNfcStatus(int status) {
		int animForStatus = R.animator.flash_white;
		switch (status) {
			case ERROR_STATUS_NONE: {
				animForStatus = R.animator.flash_white;
				break;
			}
			case ERROR_STATUS_SUCCESS: {
				animForStatus = R.animator.flash_green;
				break;
			}
			case ERROR_STATUS_FAILURE: {
				animForStatus = R.animator.flash_red;
				break;
			}
		}

		// The bullseye drawable must be a LayerDrawable whose layers are all GradientDrawables, or
		// these casts throw ClassCastException.
		final LayerDrawable layers = (LayerDrawable) ivBullseye.getDrawable();
		final ObjectAnimator anim = (ObjectAnimator) AnimatorInflater.loadAnimator(getContext(), animForStatus);
		// Auto-cancel is set on the template before cloning so each clone carries it; a new flash
		// on a layer then cancels one still running there.
		anim.setAutoCancel(true);

		for (int i = layers.getNumberOfLayers() - 1; i >= 0; i--) {
			GradientDrawable layer = (GradientDrawable) layers.getDrawable(i);
			// One animator has one target, so each layer gets its own clone; with zero layers
			// nothing starts.
			ObjectAnimator clone = anim.clone();
			clone.setTarget(layer);
			clone.start();
		}
	}

	@OnClick(R.id.b_cancel)
	public void cancel() {
		if (eventHandler != null) {
			eventHandler.cancel();
		}
	}

	@OnClick(R.id.b_big_question)
	public void bigQuestion() {
		if (eventHandler != null) {
			eventHandler.bigQuestion();
		}
	}

	public void tagFailed() {
		readyToScanImage.setBackgroundResource(R.mipmap.scan_failed);
		displayTextError("NFC error");
		showNfcStatus(ERROR_STATUS_FAILURE);
		// Example: tagFailed at 0 ms and then tagSucceeded at 2000 ms removes the first image
		// reset, so the ready_to_scan picture returns at 5000 ms.
		postResetImage();
		postResetBullseyeStatus();
	}

	public void tagChecking() {
		readyToScanImage.setBackgroundResource(R.mipmap.scan_waiting);
		// No bullseye reset is posted here; one already pending from an earlier failure or success
		// still runs.
		postResetImage();
	}

	public void tagSucceeded() {
		readyToScanImage.setBackgroundResource(R.mipmap.scan_successful);
		showNfcStatus(ERROR_STATUS_SUCCESS);
		postResetImage();
		postResetBullseyeStatus();
	}

	private final Runnable resetImageRunnable = new Runnable() {
		@Override
		public void run() {
			// clearAnimation stops any view Animation left on the image before the ready_to_scan
			// background returns.
			readyToScanImage.clearAnimation();
			readyToScanImage.setBackgroundResource(R.mipmap.ready_to_scan);
		}
	};

	private void postResetImage() {
		handler.removeCallbacks(resetImageRunnable);
		handler.postDelayed(resetImageRunnable, RESET_IMAGE_DELAY);
	}

	private final Runnable resetNfcStatusChangeRunnable = new Runnable() {
		@Override
		public void run() {
			// Going back to the white flash after RESET_ERROR_DELAY replaces the red or green one.
			showNfcStatus(ERROR_STATUS_NONE);
		}
	};

	private void postResetBullseyeStatus() {
		handler.removeCallbacks(resetNfcStatusChangeRunnable);
		handler.postDelayed(resetNfcStatusChangeRunnable, RESET_ERROR_DELAY);
	}

	@OnClick(R.id.b_secret_dev_menu)
	public void showSecretDevMenu(){
		if (eventHandler != null) {
			eventHandler.showDevMenu(ivShowSecretDevMenu);
		}
	}

	public void showNetworkError(String message) {
		displayTextError(message);
	}

	private void displayTextError(String message) {
		Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();

	}


}
