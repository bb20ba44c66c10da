package com.norrolor.norrolor.A_Series;

import Tools.SHLog;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;

import com.norrolor.norrolor.A_Series.MirrorConfiguring.LinkModeController;
import com.norrolor.norrolor.R;
import com.norrolor.norrolor.main.Resources;
import com.norrolor.norrolor.models.Product;
import com.norrolor.norrolor.models.SHAnalytics;
import com.norrolor.norrolor.models.User;
import com.norrolor.norrolor.net.APIBus;
import com.norrolor.norrolor.net.rest_events.GetProductsByTypeEvent;
import com.norrolor.norrolor.ui.ActivitySpinner;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

/**
 * Add-product screen: lists the mirror models from the server. Tapping one starts linking it in
 * LinkModeController; this screen closes once a mirror has been linked.
 */
public class A6 extends Activity {

    private static final String TAG = "A6";

    private ListView listView;
    private ActivitySpinner progress;
    private List<Product> products = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_a6);

        // As on the other screens, a restored instance or one without a customer goes back to the
        // root activity.
        if (savedInstanceState == null && User.getInstance().getCustomer() != null) {
            listView = (ListView) findViewById(R.id.listview);
            final ImageButton cancel = (ImageButton) findViewById(R.id.cancel);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // LinkModeController reads the chosen product from "productJSON".
                    Intent intent = new Intent(A6.this, LinkModeController.class);
                    intent.putExtra("productJSON", products.get(position).toJson());
                    startActivityForResult(intent, 3000);
                    overridePendingTransition(R.anim.right_slide_in, R.anim.left_exit_slide_out);
                }
            });

            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cancel.startAnimation(AnimationUtils.loadAnimation(A6.this, R.anim.scale));
                    // The 100 ms delay lets the press animation play before the screen closes.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            finish();
                            overridePendingTransition(R.anim.still, R.anim.down_slide_out);
                        }
                    }, 100);
                }
            });

            // The answer arrives in onGetProductsSuccess or onGetProductsFailure, after onStart
            // has registered this screen on the bus.
            showLoadingSpinner();
            APIBus.getInstance().post(new GetProductsByTypeEvent.OnLoadingStart(Product.ProductType.MIRROR));
        } else {
            Resources.fallbackToRootActivity(getApplicationContext(), this);
        }
    }

    /**
     * LinkModeController hands back "didLink" or "productExists" once the mirror is linked or
     * already owned; the result is passed on and this screen closes too.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (data != null && (data.getBooleanExtra("didLink", false) || data.getBooleanExtra("productExists", false))) {
            setResult(3000, data);
            finish();
            overridePendingTransition(R.anim.still, R.anim.down_slide_out);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        SHAnalytics.reportChooseProductModel();

        try {
            APIBus.getInstance().register(this);
        } catch (Exception e) {
            SHLog.e(TAG, e.toString());
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        try {
            APIBus.getInstance().unregister(this);
        } catch (Exception e) {
            SHLog.e(TAG, e.toString());
        }
    }

    /// GetProductsByTypeEvents ////////////////////////////////////////////

    @Subscribe
    public void onGetProductsSuccess(GetProductsByTypeEvent.OnLoaded event) {
        hideLoadingSpinner();

        products = event.getResponse();
        // Each row shows the model name of one product, in the order the server gave.
        List<String> names = new ArrayList<>();
        for (Product product : products) {
            names.add(product.getProductName2(this));
        }
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
    }

    @Subscribe
    public void onGetProductsFailure(GetProductsByTypeEvent.OnLoadingError event) {
        SHLog.e(TAG, "onGetProductsFailure: " + event.getErrorMessage());
        hideLoadingSpinner();
        Resources.errorAlertWithNotification(this, event.getCode());
    }

    /// UI ///////////////////////////////////////////////////////////////////

    private void showLoadingSpinner() {
        progress = new ActivitySpinner(this);
        progress.setLoadingPurpleWhiteArrow();
    }

    private void hideLoadingSpinner() {
        if (progress != null) {
            progress.stopAnimation();
        }
    }
}
