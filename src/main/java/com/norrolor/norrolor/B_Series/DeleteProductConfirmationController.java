/*
 * Shows a confirmation screen for removing one owned product, styled by product type, and on
 * confirmation requests the deletion through the shared event bus. The owned product arrives as
 * JSON inside an intent bundle. The Delete button posts a loading-start event carrying the product
 * id and shows a spinner. The activity registers with the bus in onStart and unregisters in
 * onStop, so success and failure events reach it only while it is started. On success it drops the
 * device's MQTT connection, returns result code 1000 with a didDelete flag and closes; on failure
 * it only stops the spinner.
 */
package com.norrolor.norrolor.B_Series;

import Tools.SHLog;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.TextView;

import com.norrolor.norrolor.Communication.SHMQTTManager;
import com.norrolor.norrolor.R;
import com.norrolor.norrolor.main.Resources;
import com.norrolor.norrolor.models.OwnedProduct;
import com.norrolor.norrolor.models.Product;
import com.norrolor.norrolor.models.SHAnalytics;
import com.norrolor.norrolor.models.User;
import com.norrolor.norrolor.net.APIBus;
import com.norrolor.norrolor.net.rest_events.DeleteOwnedProductEvent;
import com.norrolor.norrolor.ui.ActivitySpinner;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

public class DeleteProductConfirmationController extends Activity {

    /**
     * Set in onStart from APIBus. The Delete click handler posts through it, which relies on
     * onStart having run before the user can click.
     */
    private Bus bus;
    /**
     * Chosen per product type in onCreate. The back button's touch listener swaps between the two
     * images on press and release.
     */
    private Drawable backButtonActive;
    private Drawable backButtonInactive;
    private static final String TAG = "DeleteProductConfirm";
    /**
     * Created only when Delete is clicked. Both bus handlers stop its animation, so they expect a
     * click to have come first.
     */
    private ActivitySpinner progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_delete_product);

        // A restored instance or a missing customer sends the user back to the root screen instead
        // of rebuilding this one. The early return skips reading the intent extras.
        if (savedInstanceState != null || User.getInstance().getCustomer() == null) {
            Resources.fallbackToRootActivity(getApplicationContext(), this);
            return;
        }

        // The JSON is nested under the same key twice: a Bundle extra named ownedProductJSON holds
        // a string also named ownedProductJSON. An absent string becomes empty before parsing.
        Bundle args = getIntent().getBundleExtra("ownedProductJSON");
        String ownedProductJSON = args.getString("ownedProductJSON", "");
        final OwnedProduct product = OwnedProduct.fromJson(ownedProductJSON);
        TextView deletePrompt = (TextView)findViewById(R.id.delete_product_prompt);
        final TextView delete = (TextView)findViewById(R.id.delete);
        final ImageButton back = (ImageButton)findViewById(R.id.back);

        String prompt;
        String fontColor;
        // The product type picks the prompt text, highlight colour, back-button images and Delete
        // background. Any type other than can, pump and mirror gets the generic prompt with the
        // mirror's purple styling.
        switch (OwnedProduct.fromJson(ownedProductJSON).getProduct().getProductType()){
            case Product.ProductType.CAN:
                prompt = getString(R.string.delete_can);
                fontColor = "#FBB032";
                backButtonActive = ContextCompat.getDrawable(this, R.drawable.back_button_orange_active);
                backButtonInactive = ContextCompat.getDrawable(this, R.drawable.back_button_orange_inactive);
                delete.setBackgroundColor(ContextCompat.getColor(this, R.color.sh_orange));
                break;
            case Product.ProductType.PUMP:
                prompt = getString(R.string.delete_pump);
                fontColor = "#A1C33A";
                backButtonActive = ContextCompat.getDrawable(this, R.drawable.back_button_green_active);
                backButtonInactive = ContextCompat.getDrawable(this, R.drawable.back_button_green_inactive);
                delete.setBackgroundColor(ContextCompat.getColor(this, R.color.sh_green));
                break;
            case Product.ProductType.MIRROR:
                prompt = getString(R.string.delete_mirror);
                fontColor = "#A87BB6";
                backButtonActive = ContextCompat.getDrawable(this, R.drawable.back_button_purple_active);
                backButtonInactive = ContextCompat.getDrawable(this, R.drawable.back_button_purple_inactive);
                delete.setBackgroundColor(ContextCompat.getColor(this, R.color.sh_purple));
                break;
            default:
                prompt = getString(R.string.delete_product);
                fontColor = "#A87BB6";
                backButtonActive = ContextCompat.getDrawable(this, R.drawable.back_button_purple_active);
                backButtonInactive = ContextCompat.getDrawable(this, R.drawable.back_button_purple_inactive);
                delete.setBackgroundColor(ContextCompat.getColor(this, R.color.sh_purple));
                break;
        }
        back.setImageDrawable(backButtonInactive);
        String deleteText = getString(R.string.delete);

        // Every occurrence of the localized delete word in the prompt is wrapped in a font element
        // of the chosen colour, such as #FBB032 for a can, before Html.fromHtml renders it.
        // String.replace is case-sensitive, so wording that differs in case stays uncoloured.
        String htmlPrompt = prompt.replace(deleteText, "<font color=" + fontColor + ">" + deleteText + "</font>");
        deletePrompt.setText(Html.fromHtml(htmlPrompt));

        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //API call
                DeleteOwnedProductEvent.OnLoadingStart onLoadingStart = new DeleteOwnedProductEvent.OnLoadingStart(product.getId());
                // The request goes out as a bus event, and its result comes back to the two
                // @Subscribe methods below as OnLoaded or OnLoadingError.
                bus.post(onLoadingStart);

                showLoadingSpinner();
            }
        });
        // Dims Delete while pressed. Returning false leaves the touch unconsumed, so the click
        // listener still fires.
        delete.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        delete.setAlpha(0.5f);
                        break;

                    case MotionEvent.ACTION_UP:
                        delete.setAlpha(1.0f);
                        break;
                }
                return false;
            }
        });

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Animation animation = AnimationUtils.loadAnimation(DeleteProductConfirmationController.this, R.anim.scale);
                back.startAnimation(animation);
                // The 100 ms delay lets the scale animation show before finish and the slide-out
                // transition run.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                        overridePendingTransition(R.anim.right_exit_slide_in, R.anim.right_exit_slide_out);
                    }
                }, 100);
            }
        });
        // Returns false for the same reason as the Delete touch listener, so the back click still
        // fires.
        back.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        back.setImageDrawable(backButtonActive);
                        break;

                    case MotionEvent.ACTION_UP:
                        back.setImageDrawable(backButtonInactive);
                        break;
                }
                return false;
            }
        });
    }

    @Subscribe
    public void onDeleteOwnedProductSuccess(DeleteOwnedProductEvent.OnLoaded deleteEvent) {
        SHLog.i(TAG, "onDeleteOwnedProductSuccess");

        // The response names the IoT device of the deleted product. Its MQTT clients and tracked
        // topics are dropped so no connection is kept for it.
        SHMQTTManager.sharedManager(this).disconnectForDevice(deleteEvent.getResponse().getIotDevice());
        this.progress.stopAnimation();

        Intent returnIntent = new Intent(this.getApplicationContext(), B3.class);
        returnIntent.putExtra("didDelete", true);
        // Result code 1000 with didDelete true tells the calling screen that the product is gone.
        // setResult only hands this intent back to the caller.
        this.setResult(1000, returnIntent);
        finish();
    }

    @Subscribe
    public void onDeleteOwnedProductFailure(DeleteOwnedProductEvent.OnLoadingError deleteEvent) {
        SHLog.e(TAG, "DeleteOwnedProductFaied: " + deleteEvent.getErrorMessage());
        // The screen stays open after a failure, so the user can try again or go back. Nothing is
        // shown beyond the log line.
        this.progress.stopAnimation();
    }

    @Override
    public void onStart() {
        // Reported on every start, so returning to this screen counts again.
        SHAnalytics.reportDeleteOwnedProduct();

        // Any exception from fetching or registering with the bus is logged, and the activity
        // carries on without receiving events.
        try {
            this.bus = APIBus.getInstance();
            this.bus.register(this);
        } catch (Exception e) {
            SHLog.e(TAG, e.toString());
        }
        super.onStart();

    }

    @Override
    public void onStop() {
        // bus is null if onStart never assigned it. Otto's unregister throws for an object it does
        // not hold, and that exception is caught and logged.
        if (this.bus != null) {
            try {
                this.bus.unregister(this);
            } catch (Exception e) {
                SHLog.e(TAG, e.toString());
            }
        }
        super.onStop();
    }

    /**
     * Each call makes a fresh ActivitySpinner and replaces the reference, so the bus handlers stop
     * only the latest one.
     */
    private void showLoadingSpinner() {
        this.progress = new ActivitySpinner(this);
        this.progress.setLoadingPurpleWhiteArrow();
    }
}
