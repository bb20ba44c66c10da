/*
 * Fullscreen splash that animates three text views while it asks for the customer by device UUID
 * over the shared bus. It registers in onStart and unregisters in onStop. A successful response is
 * handled 500 ms later: the customer is stored and identified for analytics, and RootActivity
 * opens when the customer level is 1, A1 otherwise. A failed or null response leaves the user on
 * the splash screen.
 */
package com.norrolor.norrolor.main;

import Tools.SHLog;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.norrolor.norrolor.A_Series.A1;
import com.norrolor.norrolor.R;
import com.norrolor.norrolor.models.SHAnalytics;
import com.norrolor.norrolor.models.User;
import com.norrolor.norrolor.net.APIBus;
import com.norrolor.norrolor.net.rest_events.GetCustomerEvent;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.util.Locale;
import java.util.Objects;

public class Splash extends Activity {
	private static final String TAG = "SH Splash";

	private Bus bus;
	private User user;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_splash);

		user = User.getInstance();

		TextView toolsFor = (TextView)findViewById(R.id.tools_for);
		TextView efficient = (TextView)findViewById(R.id.efficient);
		TextView living = (TextView)findViewById(R.id.living);

		toolsFor.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slow_slide_right));
		efficient.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slow_slide_left));
		living.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slow_slide_right));

		if (Objects.equals("release", "debug")) {
			DisplayMetrics dm = getResources().getDisplayMetrics();
			Configuration conf = getResources().getConfiguration();
			conf.locale = new Locale("", "");
			getResources().updateConfiguration(conf, dm);
		}
	}

	@Subscribe
	public void onGetCustomerSuccess(final GetCustomerEvent.OnLoaded event) {
		SHLog.v(TAG, "onGetCustomerSuccess: "  + event.getResponse());
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				user.setCustomer(event.getResponse());
				// A null customer is still stored, but no analytics or navigation follow.
				if (event.getResponse() != null) {
					SHAnalytics.identifyCustomer(event.getResponse());
					proceedAsCustomer(user.getCustomer().getLevel() == 1);
				}
			}
		}, 500);
	}

	@Subscribe
	public void onGetCustomerFailure(GetCustomerEvent.OnLoadingError event) {
		SHLog.e(TAG, "onGetCustomerFailure: " + event.getErrorMessage());
	}

	private void proceedAsCustomer(boolean isCustomer) {
		Intent intent = new Intent(this, isCustomer ? RootActivity.class : A1.class);
		startActivity(intent);
		// finish removes the splash, so going back does not return to it.
		finish();
	}

	@Override
	public void onStart() {
		try {
			bus = APIBus.getInstance();
			bus.register(this);
			// Posted after register so the response event can reach this activity's subscribers.
			bus.post(new GetCustomerEvent.OnLoadingStart(SHConfig.getUUID(this).toString()));
		} catch (Exception err ) {
			SHLog.e(TAG, err.toString());
		}
		super.onStart();
	}

	@Override
    public void onStop() {
        // bus stays null only if getInstance threw in onStart.
        if (bus != null) {
            try {
                bus.unregister(this);
            } catch (Exception err) {
            SHLog.e(TAG, err.toString());
            }
        }
		super.onStop();
	}

}
