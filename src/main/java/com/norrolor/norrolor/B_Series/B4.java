/*
 * Shows the registration info of an owned product read from the "ownedProductJSON" extra: purchase
 * date, registration number and, when one is found, a serial number. onCreate fills the views and
 * wires an animated back button; onStart reports an analytics event each time the screen starts.
 * Without a logged-in customer, or when restored from saved state, it falls back to the root
 * activity instead.
 */
package com.norrolor.norrolor.B_Series;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.TextView;

import com.norrolor.norrolor.R;
import com.norrolor.norrolor.main.Resources;
import com.norrolor.norrolor.models.OwnedProduct;
import com.norrolor.norrolor.models.SHAnalytics;
import com.norrolor.norrolor.models.User;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class B4 extends Activity{

	private static final String TAG = "B4";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_b4);

		if (savedInstanceState == null && User.getInstance().getCustomer() != null) {
			Bundle extras = getIntent().getExtras();
			String json = extras.getString("ownedProductJSON");
			final OwnedProduct ownedProduct = OwnedProduct.fromJson(json);
			Calendar cal = new GregorianCalendar();
			// The purchase time is copied into a calendar by milliseconds and formatted as a long
			// date in the device's default locale.
			cal.setTimeInMillis(ownedProduct.getDateOfPurchase().getTime());
			String date;
			final ImageButton back = (ImageButton) findViewById(R.id.back);
			TextView date_view = (TextView) findViewById(R.id.date_view);
			TextView registration_number = (TextView) findViewById(R.id.registration_number);
			TextView serial_number = (TextView) findViewById(R.id.serial_number);
			TextView serial_number_label = (TextView) findViewById(R.id.serial_number_label);
			View serial_number_divider = (View) findViewById(R.id.serial_number_divider);

			DateFormat dateFormatter = DateFormat.getDateInstance(DateFormat.LONG);
			date = dateFormatter.format(cal.getTime());

			date_view.setText(date);
			registration_number.setText(ownedProduct.getRegistrationNumber());
			// The product's own serial number comes first, then the IoT device's serial number; if
			// both are empty, the serial row, its label and its divider are hidden.
			if(!ownedProduct.getSerialNumber().equals("")) {
				serial_number.setText(ownedProduct.getSerialNumber());
			} else if(ownedProduct.getIotDevice() != null && !ownedProduct.getIotDevice().getSerialNumber().equals("")) {
				serial_number.setText(ownedProduct.getIotDevice().getSerialNumber());
			} else {
				serial_number.setVisibility(View.GONE);
				serial_number_label.setVisibility(View.GONE);
				serial_number_divider.setVisibility(View.GONE);
			}

			back.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {

					back.startAnimation(AnimationUtils.loadAnimation(B4.this, R.anim.scale));

					// Waits 100 ms so the scale animation shows before finishing with the
					// right-slide exit transition.
					Handler h = new Handler();
					h.postDelayed(new Runnable() {

						@Override
						public void run() {
							finish();
							overridePendingTransition(R.anim.right_exit_slide_in, R.anim.right_exit_slide_out);
						}
					}, 100);
				}
			});

			back.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View view, MotionEvent motionEvent) {
					// Shows the active back image while pressed and the inactive one on release;
					// returning false lets the click listener still run.
					switch (motionEvent.getAction()) {
						case MotionEvent.ACTION_DOWN:
							back.setImageDrawable(ContextCompat.getDrawable(B4.this, R.drawable.back_button_purple_active));
							break;

						case MotionEvent.ACTION_UP:
							back.setImageDrawable(ContextCompat.getDrawable(B4.this, R.drawable.back_button_purple_inactive));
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
	protected void onStart() {
		super.onStart();
		SHAnalytics.reportOwnedProductRegistered();
	}
}
