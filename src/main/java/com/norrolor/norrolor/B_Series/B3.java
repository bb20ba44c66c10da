/*
 * Shows the detail screen for one owned product, rebuilt from the "ownedProductJSON" intent extra,
 * and lets the user rename it, set a mirror as the default device, open registration or
 * registration info, start removal, or close. onCreate picks the accent color, strings and
 * drawables from the product type, then wires the listeners; everything else in the class depends
 * on the fields it fills. Nickname edits and default-device changes are posted on the shared API
 * bus, which is registered in onStart and unregistered in onStop. A failure event from that bus
 * undoes the default checkmark set earlier.
 */
package com.norrolor.norrolor.B_Series;

import Tools.SHLog;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.ColorInt;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norrolor.norrolor.R;
import com.norrolor.norrolor.main.Resources;
import com.norrolor.norrolor.models.OwnedProduct;
import com.norrolor.norrolor.models.Product;
import com.norrolor.norrolor.models.SHAnalytics;
import com.norrolor.norrolor.models.User;
import com.norrolor.norrolor.net.APIBus;
import com.norrolor.norrolor.net.rest_events.UpdateDeviceEvent;
import com.norrolor.norrolor.net.rest_events.UpdateOwnedProductEvent;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

public class B3 extends Activity {

	private static final String TAG = "B3";
	/**
	 * Parsed from the intent extra in onCreate; the listeners and the bus failure handler read it
	 * afterwards.
	 */
	private OwnedProduct ownedProduct;
	private EditText nickname;
	/**
	 * Latest nickname text, updated only by the TextWatcher; stays empty until the user edits the
	 * field, so requestNameChange posts nothing before that.
	 */
	private String name = "";
	/**
	 * Type-colored arrow images, kept so the touch handlers can restore them after swapping in the
	 * white arrow on press.
	 */
	private Drawable arrowDrawable1;
	private Drawable arrowDrawable2;
	private LinearLayout deviceInfoPopup;
	/**
	 * Blocks a second screen launch from repeated taps; set by the register and remove clicks and
	 * cleared again in onStart when this screen returns.
	 */
	private boolean isTransitioning;
	private @ColorInt
	int highlightColor;
	private Bus bus;
	private ImageView defaultCheckmark;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_b3);

		// The screen is built only on a fresh launch with a logged-in customer and a loaded
		// product list; otherwise, including recreation from saved state, it falls back to the
		// root activity.
		if (savedInstanceState == null && User.getInstance().getCustomer() != null && User.getInstance().getOwnedProducts() != null) {
			Bundle extras = getIntent().getExtras();
			final String json = extras.getString("ownedProductJSON");
			ownedProduct = OwnedProduct.fromJson(json);
			nickname = (EditText) findViewById(R.id.nickname);
			TextView productName1 = (TextView) findViewById(R.id.product_name_1);
			TextView productName2 = (TextView) findViewById(R.id.product_name_2);
			final LinearLayout defaultMirror = (LinearLayout) findViewById(R.id.set_default_mirror_layout);
			final TextView register = (TextView) findViewById(R.id.register_your_mirror);
			final TextView remove = (TextView) findViewById(R.id.remove);
			final ImageView cancel = (ImageView) findViewById(R.id.cancel);
			defaultCheckmark = (ImageView) findViewById(R.id.checkBox);
			final ImageView arrow1 = (ImageView) findViewById(R.id.arrow1);
			final ImageView arrow2 = (ImageView) findViewById(R.id.arrow2);
			final LinearLayout parent = (LinearLayout) findViewById(R.id.parent);
			final LinearLayout removeLayout = (LinearLayout) findViewById(R.id.remove_layout);
			final LinearLayout registerLayout = (LinearLayout) findViewById(R.id.register_your_mirror_layout);

			String registerString;
			String removeString;
			final Drawable activeCancelDrawable;
			final Drawable inactiveCancelDrawable;

			// Each product type gets its own strings, accent color, cancel images and arrow
			// images; unknown types use the generic product strings with the purple set.
			switch (OwnedProduct.fromJson(json).getProduct().getProductType()) {
				case Product.ProductType.CAN:
					registerString = getString(R.string.register_your_can);
					removeString = getString(R.string.remove_can);
					highlightColor = ContextCompat.getColor(this, R.color.sh_orange);
					activeCancelDrawable = ContextCompat.getDrawable(this, R.drawable.cancel_button_orange_active);
					inactiveCancelDrawable = ContextCompat.getDrawable(this, R.drawable.cancel_button_orange_inactive);
					arrowDrawable1 = ContextCompat.getDrawable(this, R.drawable.arrow_orange_small);
					arrowDrawable2 = ContextCompat.getDrawable(this, R.drawable.arrow_orange_small);
					break;
				case Product.ProductType.MIRROR:
					registerString = getString(R.string.register_your_mirror);
					removeString = getString(R.string.remove_mirror);
					highlightColor = ContextCompat.getColor(this, R.color.sh_purple);
					activeCancelDrawable = ContextCompat.getDrawable(this, R.drawable.cancel_button_purple_active);
					inactiveCancelDrawable = ContextCompat.getDrawable(this, R.drawable.cancel_button_purple_inactive);
					arrow1.setBackground(ContextCompat.getDrawable(this, R.drawable.arrow_purple_small));
					arrowDrawable1 = ContextCompat.getDrawable(this, R.drawable.arrow_purple_small);
					arrowDrawable2 = ContextCompat.getDrawable(this, R.drawable.arrow_purple_small);
					break;
				case Product.ProductType.PUMP:
					registerString = getString(R.string.register_your_pump);
					removeString = getString(R.string.remove_pump);
					highlightColor = ContextCompat.getColor(this, R.color.sh_green);
					activeCancelDrawable = ContextCompat.getDrawable(this, R.drawable.cancel_button_green_active);
					inactiveCancelDrawable = ContextCompat.getDrawable(this, R.drawable.cancel_button_green_inactive);
					arrowDrawable1 = ContextCompat.getDrawable(this, R.drawable.arrow_green_small);
					arrowDrawable2 = ContextCompat.getDrawable(this, R.drawable.arrow_green_small);
					break;
				default:
					registerString = getString(R.string.register_your_product);
					removeString = getString(R.string.remove_product);
					highlightColor = ContextCompat.getColor(B3.this, R.color.sh_purple);
					activeCancelDrawable = ContextCompat.getDrawable(this, R.drawable.cancel_button_purple_active);
					inactiveCancelDrawable = ContextCompat.getDrawable(this, R.drawable.cancel_button_purple_inactive);
					arrow1.setBackground(ContextCompat.getDrawable(this, R.drawable.arrow_purple_small));
					arrow2.setBackground(ContextCompat.getDrawable(this, R.drawable.arrow_purple_small));
					arrowDrawable1 = ContextCompat.getDrawable(this, R.drawable.arrow_purple_small);
					arrowDrawable2 = ContextCompat.getDrawable(this, R.drawable.arrow_purple_small);
			}

			remove.setText(removeString);

			cancel.setImageDrawable(inactiveCancelDrawable);

			// Applied after the switch, so these drawables replace any arrow background set inside
			// a case.
			arrow1.setBackground(arrowDrawable1);
			arrow2.setBackground(arrowDrawable2);

			// The default-device row shows only for a mirror, when the customer may choose a
			// default and owns more than one product; any one failing condition hides the row and
			// its border.
			if (User.getInstance().getOwnedProducts().size() == 1 || !User.getInstance().getCustomer().isDefaultDeviceSelectable() || ownedProduct.getProduct().getProductType() != Product.ProductType.MIRROR) {
				View border = findViewById(R.id.default_mirror_border);
				border.setVisibility(View.GONE);
				defaultMirror.setVisibility(View.GONE);
			}

			if (ownedProduct.getProduct().getProductType() == Product.ProductType.MIRROR && ownedProduct.getIotDevice().getIsDefaultDevice()) {
				defaultCheckmark.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.check_purple));
			}

			deviceInfoPopup = (LinearLayout) findViewById(R.id.device_info);
			deviceInfoPopup.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					deviceInfoPopup.setVisibility(View.GONE);
				}
			});

			// Each info line adds the device value after the label text already in the layout. If
			// any lookup throws, it is logged and the lines after it keep just their labels.
			try {
				final TextView device_id = (TextView) findViewById(R.id.device_id);
				device_id.setText(String.format("%s%s", device_id.getText(), ownedProduct.getIotDevice().getId()));

				final TextView last_known_ip = (TextView) findViewById(R.id.last_known_ip);
				last_known_ip.setText(String.format("%s%s", last_known_ip.getText(), ownedProduct.getIotDevice().getLastKnownIp()));

				final TextView mqtt_url = (TextView) findViewById(R.id.mqtt_url);
				mqtt_url.setText(String.format("%s%s", mqtt_url.getText(), ownedProduct.getIotDevice().getPublicMqttUrl().toString()));
			} catch (Exception e) {
				SHLog.e(TAG, e.toString());
			}

			// Holding the header for more than two seconds reveals the device info panel
			RelativeLayout header = (RelativeLayout) findViewById(R.id.header);
			// A touch event arriving more than 2000 ms after its press began (a later move or
			// release) shows the device info panel; returning true consumes the header's touches.
			header.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getEventTime() - event.getDownTime() > 2000)
						deviceInfoPopup.setVisibility(View.VISIBLE);

					return true;
				}
			});

			productName1.setText(ownedProduct.getProduct().getProductName1(getApplicationContext()));
			productName2.setText(ownedProduct.getProduct().getProductName2(getApplicationContext()));

			// Set before the TextWatcher is attached, so this initial text does not reach the name
			// field.
			nickname.setText(ownedProduct.getEditingNickname(getApplicationContext()));
			nickname.clearFocus();

			if (ownedProduct.getRegistrationNumber() == null) {
				register.setText(registerString);
			} else {
				register.setText(getString(R.string.registration_info));
			}

			nickname.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
					// Pressing Done on the keyboard submits the rename; returning false lets the
					// default action still run.
					if (actionId == EditorInfo.IME_ACTION_DONE) {
						requestNameChange();
					}
					return false;
				}
			});

			nickname.addTextChangedListener(new TextWatcher() {

				@Override
				public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

				}

				@Override
				public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
					name = charSequence.toString();
				}

				@Override
				public void afterTextChanged(Editable editable) {

				}
			});

			// Any touch on the background submits the current nickname, hides the keyboard and
			// drops focus; returning false leaves the touch to other handlers.
			parent.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					requestNameChange();
					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(nickname.getWindowToken(), 0);
					nickname.clearFocus();
					return false;
				}
			});

			defaultMirror.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// Asks for this device to become the default and shows the checkmark right
					// away; onUpdateDeviceFailure clears it again if the request fails.
					final UpdateDeviceEvent.UpdateDeviceOpts opts = new UpdateDeviceEvent.UpdateDeviceOpts(ownedProduct.getDeviceId(), true);
					bus.post(new UpdateDeviceEvent.OnLoadingStart(opts));

					defaultCheckmark.setImageDrawable(ContextCompat.getDrawable(B3.this, R.drawable.check_purple));
				}
			});

			defaultMirror.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View view, MotionEvent motionEvent) {
					// Highlights the row while pressed and restores the dark background on
					// release; returning false still lets the click listener run.
					switch (motionEvent.getAction()) {
						case MotionEvent.ACTION_DOWN:
							SHLog.i(TAG, "REGISTER LAYOUT ONTOUCH");
							defaultMirror.setBackgroundColor(highlightColor);
							break;

						case MotionEvent.ACTION_UP:
							defaultMirror.setBackgroundColor(ContextCompat.getColor(B3.this, R.color.sh_dark_background));
							break;
					}
					return false;
				}
			});

			register.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (!isTransitioning) {
						isTransitioning = true;
						// Unregistered products go to the registration flow with the current
						// nickname edit and are started for a result. Registered ones open the
						// read-only info screen.
						if (ownedProduct.getRegistrationNumber() == null) {
							Bundle args = new Bundle();
							args.putString("nickname", name);
							args.putString("ownedProductJSON", json);

							Intent intent = new Intent(B3.this, RegistrationController.class);
							intent.putExtras(args);
							startActivityForResult(intent, 2000);
							overridePendingTransition(R.anim.right_slide_in, R.anim.left_exit_slide_out);
						} else {
							Bundle args = new Bundle();
							args.putString("ownedProductJSON", json);

							Intent intent = new Intent(B3.this, B4.class);
							intent.putExtras(args);
							startActivity(intent);
							overridePendingTransition(R.anim.right_slide_in, R.anim.left_exit_slide_out);
						}
					}
				}
			});

			register.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View view, MotionEvent motionEvent) {
					// While pressed, the register row takes the accent color and a white arrow;
					// release restores the dark background and the saved type arrow.
					switch (motionEvent.getAction()) {
						case MotionEvent.ACTION_DOWN:
							SHLog.i(TAG, "REGISTER LAYOUT ONTOUCH");
							registerLayout.setBackgroundColor(highlightColor);
							arrow1.setBackground(ContextCompat.getDrawable(B3.this, R.drawable.arrow_white_small));
							break;

						case MotionEvent.ACTION_UP:
							registerLayout.setBackgroundColor(ContextCompat.getColor(B3.this, R.color.sh_dark_background));
							arrow1.setBackground(arrowDrawable1);
							break;
					}
					return false;
				}
			});

			// Opens the delete confirmation for a result; onActivityResult closes this screen if
			// that flow reports a deletion.
			remove.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (!isTransitioning) {
						isTransitioning = true;
						Bundle args = new Bundle();
						args.putString("ownedProductJSON", json);
						Intent intent = new Intent(B3.this, DeleteProductConfirmationController.class);
						intent.putExtra("ownedProductJSON", args);
						startActivityForResult(intent, 1000);
						overridePendingTransition(R.anim.right_slide_in, R.anim.left_exit_slide_out);
					}
				}
			});

			remove.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View view, MotionEvent motionEvent) {
					switch (motionEvent.getAction()) {
						case MotionEvent.ACTION_DOWN:
							removeLayout.setBackgroundColor(highlightColor);
							arrow2.setBackground(ContextCompat.getDrawable(B3.this, R.drawable.arrow_white_small));
							break;

						case MotionEvent.ACTION_UP:
							removeLayout.setBackgroundColor(ContextCompat.getColor(B3.this, R.color.sh_dark_background));
							arrow2.setBackground(arrowDrawable2);
							break;
					}
					return false;
				}
			});

			cancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {

					cancel.startAnimation(AnimationUtils.loadAnimation(B3.this, R.anim.scale));

					// The 100 ms delay gives the scale animation time to play before the screen
					// finishes with a slide-down exit.
					Handler h = new Handler();
					h.postDelayed(new Runnable() {

						@Override
						public void run() {
							finish();
							overridePendingTransition(R.anim.still, R.anim.down_slide_out);
						}
					}, 100);
				}
			});

			cancel.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View view, MotionEvent motionEvent) {
					// Swaps between the active and inactive cancel images for the product type
					// while pressed; returning false keeps the click working.
					switch (motionEvent.getAction()) {
						case MotionEvent.ACTION_DOWN:
							cancel.setImageDrawable(activeCancelDrawable);
							break;

						case MotionEvent.ACTION_UP:
							cancel.setImageDrawable(inactiveCancelDrawable);
							break;
					}
					return false;
				}
			});
		} else {
			Resources.fallbackToRootActivity(getApplicationContext(), this);
		}
	}

	@Override
	public void onStart() {
		// Clears the flag here so the register and remove actions work again after returning from
		// a launched screen.
		isTransitioning = false;

		SHAnalytics.reportOwnedProductDetails();

		try {
			// Registering here is what lets the @Subscribe handlers below receive update results
			// while the screen is visible; failures are only logged.
			bus = APIBus.getInstance();
			bus.register(this);
		} catch (Exception e) {
			SHLog.e(TAG, e.toString());
		}
		super.onStart();
	}

	@Override
	public void onStop() {
		// Skipped when registration never obtained a bus; unregister errors are logged, not
		// thrown.
		if (bus != null) {
			try {
				bus.unregister(this);
			} catch (Exception e) {
				SHLog.e(TAG, e.toString());
			}
		}
		super.onStop();
	}

	/**
	 * Posts a nickname update only when the edited name is non-empty and differs from the current
	 * nickname. For example, an unedited field (name "") or retyping the same name posts nothing.
	 */
	private void requestNameChange() {
		if (name.length() > 0) {
			String newNickname = name;
			if (!newNickname.equals(ownedProduct.getNickname(getApplicationContext()))) {
				UpdateOwnedProductEvent.UpdateOwnedProductOpts opts = new UpdateOwnedProductEvent.UpdateOwnedProductOpts(ownedProduct.getId(), newNickname);
				bus.post(new UpdateOwnedProductEvent.OnLoadingStart(opts));
				nickname.clearFocus();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// The request code is not checked: any returning screen whose result carries
		// didDelete=true closes this one too.
		if (data != null && data.getBooleanExtra("didDelete", false)) {
			finish();
			overridePendingTransition(R.anim.down_slide_out, R.anim.still);
		}
	}

	@Subscribe
	public void onUpdateDeviceSuccess(UpdateDeviceEvent.OnLoaded event) {
		SHLog.i(TAG, "onUpdateDeviceSuccess");
	}

	/**
	 * Undoes the optimistic default selection made by the default-mirror click, both on screen and
	 * in the in-memory device.
	 */
	@Subscribe
	public void onUpdateDeviceFailure(UpdateDeviceEvent.OnLoadingError event) {
		SHLog.e(TAG, "onUpdateDeviceFailure");

		defaultCheckmark.setImageDrawable(null);
		ownedProduct.getIotDevice().setIsDefaultDevice(false);
	}
}
