/*
 * Fullscreen home screen that pages between a leading B1 page and one B2Fragment per owned
 * product, with a row of dot buttons that mirrors the current page. It registers on the shared
 * Otto bus. It asks for the customer when none is cached, and for the owned products on every
 * start. The pager is rebuilt through setPagerToIndex only once both have arrived, and then the
 * spinner is hidden. ownedProducts, currentPage and pagerAdapter are shared by the bus handlers,
 * the page listener and the rebuild path. Selecting a page reloads that product and may open its
 * MQTT connection.
 */
package com.norrolor.norrolor.main;

import Tools.SHLog;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import com.antonyt.infiniteviewpager.InfinitePagerAdapter;
import com.norrolor.norrolor.A_Series.A1;
import com.norrolor.norrolor.B_Series.B1;
import com.norrolor.norrolor.B_Series.B2Fragment;
import com.norrolor.norrolor.Communication.SHMQTTManager;
import com.norrolor.norrolor.E_Series.LightController;
import com.norrolor.norrolor.R;
import com.norrolor.norrolor.models.Device;
import com.norrolor.norrolor.models.OwnedProduct;
import com.norrolor.norrolor.models.Product;
import com.norrolor.norrolor.models.User;
import com.norrolor.norrolor.net.APIBus;
import com.norrolor.norrolor.net.rest_events.GetCustomerEvent;
import com.norrolor.norrolor.net.rest_events.GetOwnedProductEvent;
import com.norrolor.norrolor.net.rest_events.GetOwnedProductsEvent;
import com.norrolor.norrolor.ui.ActivitySpinner;
import com.norrolor.norrolor.ui.SHController;
import com.norrolor.norrolor.ui.SHViewPager;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

public class RootActivity extends FragmentActivity {
	private static final String TAG = "RootActivity";

	private SHViewPager viewPager;
	/**
	 * Replaced by each setPagerToIndex call. Its getVirtualCount (products plus one) sets how many
	 * dots refreshPages draws, while its getCount is the length of the possibly repeated fragment
	 * list.
	 */
	private RootPagerAdapter pagerAdapter;
	private Bus bus;

	private List<OwnedProduct> ownedProducts;
	/**
	 * Dot buttons built by refreshPages, one per virtual page; index 0 holds the navicon drawable
	 * for the B1 page.
	 */
	private List<Button> pages;
	/**
	 * Page index handed to setPagerToIndex on the next rebuild. It is saved in onPause and moved
	 * onto a newly added or linked product.
	 */
	private int currentPage;
	private ActivitySpinner progress;
	/**
	 * Set when onStart has a device ID to jump to but the products have not loaded yet.
	 * onGetOwnedProductsSuccess then does the jump and clears it, and a load failure drops it.
	 */
	private boolean needOwnedProductToRefresh;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_root);
		if (bus == null) {
			try {
				bus = APIBus.getInstance();
				bus.register(this);
			} catch (Exception err) {
				SHLog.e(TAG, err.toString());
			}
		}

		// When a customer is already cached, no customer event follows, so
		// onGetOwnedProductsSuccess builds the pager on its own.
		if (User.getInstance().getCustomer() == null)
			bus.post(new GetCustomerEvent.OnLoadingStart(SHConfig.getUUID(this).toString()));

		viewPager = (SHViewPager) findViewById(R.id.pager);
		pagerAdapter = new RootPagerAdapter(getSupportFragmentManager());
		// A null list gives a single B1 fragment, so the pager has a page to show while data
		// loads; paging stays off until setPagerToIndex turns it on.
		pagerAdapter.initFragments(null);
    	viewPager.setAdapter(pagerAdapter);
		viewPager.setPagingEnabled(false);

        final ViewPager.OnPageChangeListener onPageChangeListener = createOnPageChangeListener(viewPager);
        viewPager.addOnPageChangeListener(onPageChangeListener);

        refreshPages();
		showLoadingSpinner();
	}

	@Override
	protected void onStart() {
		User user = User.getInstance();
		// The linked device ID is cleared only once products are loaded; before that it is kept.
		if (SHController.hasLinkedDeviceId()) {
			if (ownedProducts != null) {
				SHController.setLinkDeviceId(null);
			}
		}
		// A non-empty existing device ID means a product page should be opened. This happens right
		// away when products are loaded, and is otherwise deferred to the next products response.
		if (!user.getExistingDeviceID().equals("")) {
			if (ownedProducts != null) {
				setCurrentPageAndRefresh();
			} else {
				needOwnedProductToRefresh = true;
			}
		}
		// Posted on every start, so the list is reloaded each time the screen comes back.
		bus.post(new GetOwnedProductsEvent.OnLoadingStart(SHConfig.getUUID(this).toString()));

		super.onStart();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Taken modulo the fragment count, so the large pager position becomes a small index that
		// setPagerToIndex adds back onto zeroOffset. With 3 products (4 fragments), item 12006 is
		// saved as 2.
		currentPage = viewPager.getCurrentItem() % pagerAdapter.getCount();
	}
	
	@Override
	protected void onDestroy() {
		if (bus != null) {
	        try {
				bus.unregister(this);
	        } catch (Exception err) {
	        	SHLog.e(TAG, err.toString());
	        }
		}
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (data != null) {
			// Only a result carrying this extra triggers the jump to a mirror product page.
			final String didAuthenticate = data.getStringExtra("nestDidAuthenticate");
			if (didAuthenticate != null) {
				for (int x = 0; x < pagerAdapter.getVirtualCount(); x++) {
					// getItem maps x into the fragment list, so x covers the B1 page and each
					// product page once. The first B2Fragment whose product is a MIRROR is chosen.
					if (pagerAdapter.getItem(x).getClass().equals(B2Fragment.class)) {
						B2Fragment fragment = ((B2Fragment)pagerAdapter.getItem(x));
						final OwnedProduct op = fragment.getOwnedProduct();
						if (op != null && op.getProduct() != null && op.getProduct().getProductType() == Product.ProductType.MIRROR) {
							final int index = x;
							// The first 200 ms delay rebuilds the pager on that page with a device
							// connection. The second, 200 ms later, opens LightController with the
							// product's JSON on the UI thread.
							viewPager.postDelayed(new Runnable() {
								@Override
								public void run() {
									setPagerToIndex(index, true);
									refreshPages();
									RootActivity.this.currentPage = index;
									Handler handler = new Handler();
									handler.postDelayed(new Runnable() {
										@Override
										public void run() {
											runOnUiThread(new Runnable() {
												@Override
												public void run() {
													Bundle b = new Bundle();
													b.putString("ownedProductJSON", op.toJson());
													Intent i = new Intent(RootActivity.this, LightController.class);
													i.putExtras(b);
													startActivity(i);
													overridePendingTransition(R.anim.down_slide_in, R.anim.still);
												}
											});
										}
									}, 200);
								}
							}, 200);
							break;
						}
					}
				}
			}
			// Independent of the extra above: any result with showReview set calls
			// Resources.rateThisApp.
			if (data.getBooleanExtra("showReview", false)) {
				Resources.rateThisApp(this);
			}
		}
	}

    private ViewPager.OnPageChangeListener createOnPageChangeListener(final ViewPager pager) {
        return new ViewPager.OnPageChangeListener() {
            // Last scroll state reported by onPageScrollStateChanged; read in onPageSelected.
            int pagerState;
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
            	if (pages == null && pagerState != SHViewPager.SCROLL_STATE_IDLE) return;
            	for (Button dot : pages) {
            		// Every dot is first reset, to green-inactive when the selected page is the B1
            		// page and to grey-inactive otherwise. The branch below then marks the navicon
            		// or the selected dot.
            		dot.setBackground(ContextCompat.getDrawable(RootActivity.this, (position % pages.size() == 0)? R.drawable.button_inactive_green: R.drawable.button_inactive));
            	}
				// The page is read from the adapter: the dots are rebuilt only after a new pager has
				// selected its page.
				if (position % pagerAdapter.getVirtualCount() == 0) {
					pages.get(0).setBackground(ContextCompat.getDrawable(RootActivity.this, R.drawable.navicon_active));
				} else {
					pages.get(position % pages.size()).setBackground(ContextCompat.getDrawable(RootActivity.this, R.drawable.button_active_green));
					pages.get(0).setBackground(ContextCompat.getDrawable(RootActivity.this, R.drawable.navicon_inactive));
            		// Page index minus one gives the product index. With 3 products (4 pages),
            		// position 12006 gives page 2 and product 1.
            		connectToDeviceAtIndex(position % pagerAdapter.getVirtualCount() - 1);
				}
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            	pagerState = state;
            }
        };
    }

	/**
	 * Opens the page of the product whose IoT device matches the user's existing device ID, and
	 * clears that ID so it is used once.
	 */
	private void setCurrentPageAndRefresh() {
		final User user = User.getInstance();
		for (final OwnedProduct product: ownedProducts) {
			if (product.getIotDevice() != null && product.getIotDevice().getId().equals(user.getExistingDeviceID())) {
				user.setExistingDeviceID("");
				viewPager.post(new Runnable() {
					@Override
					public void run() {
						// The page is the product index plus one because page 0 is B1, so a
						// product at index 2 lands on page 3. Posting to the pager's queue runs
						// the rebuild later on the UI thread rather than inside this loop.
						RootActivity.this.setPagerToIndex(ownedProducts.indexOf(product) + 1, true);
						RootActivity.this.refreshPages();
						RootActivity.this.currentPage = ownedProducts.indexOf(product) + 1;
					}
				});
			}
		}
	}

	private void refreshPages() {
		if (pagerAdapter.getVirtualCount() == 0) return;
		// Dot size of 7 dp converted to pixels. The margin is two thirds of it in integer math, so
		// at density 2 a 14 px dot gets 28/3 = 9 px margins.
		final int dotSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 7, getResources().getDisplayMetrics());
		LinearLayout pageControl = (LinearLayout)findViewById(R.id.pageControl);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dotSize, dotSize);
		params.setMargins(dotSize * 2/3, dotSize * 2/3, dotSize * 2/3, dotSize * 2/3);
		// Old dots are removed so each call redraws the row from scratch.
		if (pageControl.getChildCount() > 0)
			pageControl.removeAllViews();

		pages = new ArrayList<>();
		Drawable pageIconActiveDrawable = ContextCompat.getDrawable(this, R.drawable.button_active_green);
		Drawable naviconDrawable;
		Drawable pageIconInactiveDrawable;

		// On the B1 page the navicon is active and the other dots use the green inactive look. On
		// a product page the navicon is inactive and the dots are grey.
		if (viewPager.getCurrentItem() % pagerAdapter.getVirtualCount() == 0) {
			naviconDrawable = ContextCompat.getDrawable(this, R.drawable.navicon_active);
			pageIconInactiveDrawable = ContextCompat.getDrawable(this, R.drawable.button_inactive_green);
		} else {
			naviconDrawable = ContextCompat.getDrawable(this, R.drawable.navicon_inactive);
			pageIconInactiveDrawable = ContextCompat.getDrawable(this, R.drawable.button_inactive);
		}

		for (int x = 0; x < pagerAdapter.getVirtualCount(); x++) {
			Button dot = new Button(this);
			dot.setBackground(viewPager.getCurrentItem() % pagerAdapter.getVirtualCount() == x ? pageIconActiveDrawable : pageIconInactiveDrawable);
			pages.add(dot);
			pageControl.addView(dot, params);
		}
		// Whatever the loop set, the first dot always shows the navicon drawable.
		pages.get(0).setBackground(naviconDrawable);
	}

	@Subscribe
	public void onGetOwnedProductsSuccess(GetOwnedProductsEvent.OnLoaded event) {
		// A product to open is picked only when a previous list exists and the new one is longer.
		// It is the first product in the response when the old list was empty, otherwise the first
		// whose id is not in the old list. That product gets the popup flag and currentPage
		// becomes its index plus one; with old [a, b] and new [a, b, c], c is flagged and
		// currentPage is 3.
		if (ownedProducts != null && ownedProducts.size() < event.getResponse().size()) {
			for (int x = 0; x < event.getResponse().size(); x++) {
				OwnedProduct op = event.getResponse().get(x);
				if (ownedProducts.size() == 0) {
					op.setShowPopup(true);
					currentPage = event.getResponse().indexOf(op) + 1;
					break;
				}

				boolean haveObject = false;

				OwnedProduct associate = null;
				// associate becomes op whenever any old id differs from op's, so for an op with no
				// matching id it is op itself.
				for (OwnedProduct ownedProduct : ownedProducts) {
					if (op.getId().equals(ownedProduct.getId())) {
						haveObject = true;
					} else {
						associate = op;
					}
				}
				if (!haveObject) {
					if (associate != null) {
						associate.setShowPopup(true);
						currentPage = event.getResponse().indexOf(associate) + 1;
						break;
					}
				} else
					continue;
			}
		}
		// The new list replaces the old one for the adapter, the dots and the device lookups.
		ownedProducts = event.getResponse();
		User.getInstance().setOwnedProducts(ownedProducts);
		SHLog.v(TAG, "onGetOwnedProductsSuccess: "  + event.getResponse());

		Device device = null;
		// Only the first MIRROR product's IoT device gets an MQTT connection here.
		for (OwnedProduct product: ownedProducts) {
			if (product.getProduct().getProductType() == Product.ProductType.MIRROR) {
				device = product.getIotDevice();
				break;
			}
		}
		if (device != null)
			SHMQTTManager.sharedManager(this).connectForDevice(device);
		// Without a customer, the pager waits for onGetCustomerSuccess, which builds it with these
		// products.
		if (User.getInstance().getCustomer() != null) {
			setAdapterAndHideSpinner();
			refreshPages();
		}
		if (needOwnedProductToRefresh) {
			setCurrentPageAndRefresh();
			needOwnedProductToRefresh = false;
		}
	}

	@Subscribe
	public void onGetOwnedProductsFailure(GetOwnedProductsEvent.OnLoadingError event) {
		SHLog.e(TAG, "onGetOwnedProductsFailure: " + event.getErrorMessage());
		hideLoadingSpinner();
		// A deferred jump is dropped; the placeholder pager stays, with the spinner stopped.
		needOwnedProductToRefresh = false;
	}

	@Subscribe
	public void onGetCustomerSuccess(GetCustomerEvent.OnLoaded event) {
		SHLog.v(TAG, "onGetCustomerSuccess: " + event.getResponse());

		// Stored before the rebuild; setAdapterAndHideSpinner returns early if products are still
		// missing.
		User.getInstance().setCustomer(event.getResponse());
		setAdapterAndHideSpinner();
		refreshPages();
	}
	
	@Subscribe
	public void onGetCustomerFailure(GetCustomerEvent.OnLoadingError event) {
		SHLog.e(TAG, "onGetCustomerFailure: " + event.getErrorMessage());
		// With the products loaded, the pager is still built and the spinner hidden before this
		// screen closes for A1.
		setAdapterAndHideSpinner();
		Intent intent = new Intent(RootActivity.this, A1.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
		overridePendingTransition(R.anim.right_exit_slide_in, R.anim.right_exit_slide_out);
	}

	private void setAdapterAndHideSpinner() {
		// Waits for the owned products; onGetOwnedProductsSuccess calls it again when they arrive.
		if (ownedProducts == null) return;
		// No device connection here; only an explicit jump or a page selection connects.
		setPagerToIndex(currentPage, false);
		hideLoadingSpinner();
	}

	private void setPagerToIndex(int page, boolean connect) {
		// A fresh adapter is built from the current ownedProducts on each call instead of updating
		// the old one.
		RootPagerAdapter newAdapter = new RootPagerAdapter(getSupportFragmentManager());
		newAdapter.initFragments(ownedProducts);
		// With products, the wrapper lets the pager scroll past either end; with none, the plain
		// one-page adapter is used.
		InfinitePagerAdapter infinitePagerAdapter = new InfinitePagerAdapter(newAdapter);

		pagerAdapter = newAdapter;
		viewPager.invalidate();

		if (ownedProducts.size() > 0) {
			viewPager.setAdapter(infinitePagerAdapter);
		} else {
			viewPager.setAdapter(newAdapter);
		}
		// zeroOffset is the fragment count times 3000, a multiple of the count, so the item modulo
		// the count equals page. With 4 fragments, page 2 becomes item 12002.
		viewPager.setCurrentItem(pagerAdapter.zeroOffset() + page);
		pagerAdapter.notifyDataSetChanged();


		pagerAdapter = newAdapter;
		viewPager.invalidate();

		if (ownedProducts.size() > 0) {
			viewPager.setAdapter(infinitePagerAdapter);
		} else {
			viewPager.setAdapter(newAdapter);
		}
		viewPager.setCurrentItem(pagerAdapter.zeroOffset() + page);

		// The B1 page has no product; page 1 is product 0.
		if (connect && page % pagerAdapter.getVirtualCount() != 0)
			connectToDeviceAtIndex(page % pagerAdapter.getVirtualCount() - 1);
		// Paging, turned off in onCreate, is enabled from the first rebuild on.
		viewPager.setPagingEnabled(true);
	}

	/**
	 * True when some MIRROR product's IoT device has this id.
	 */
	private boolean ownedProductExists(String id) {
		for (OwnedProduct op: ownedProducts) {
			if (op.getProduct().getProductType() == Product.ProductType.MIRROR && op.getIotDevice().getId().equals(id)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Holds the fragment sequence the pager cycles through; every position is reduced modulo its
	 * size.
	 */
	private static class RootPagerAdapter extends FragmentStatePagerAdapter {
		List<Fragment> ownedProductFragments;
		/**
		 * List given to the last initFragments call; its size plus one is the virtual page count.
		 */
		List<OwnedProduct> products;
		public RootPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		/**
		 * Empties the old fragment list, then fills it. Null or no products give a lone B1; more
		 * than two give B1 followed by one B2Fragment per product; one or two give that sequence
		 * twice. So one product gives 4 fragments and two give 6, while getVirtualCount stays 2 or
		 * 3. Page indexes modulo the virtual count still match because the list repeats.
		 */
		void initFragments(List<OwnedProduct> ownedProducts) {
			if (ownedProductFragments == null) {
				ownedProductFragments = new ArrayList<>();
			} else {
				for (int x = 0; x < ownedProductFragments.size(); x++) {
					if (ownedProductFragments.get(x) == null) {
						ownedProductFragments.remove(x);
						continue;
					}
					destroyItem(null, x, null);
					ownedProductFragments.remove(x);
				}
			}
			products = ownedProducts;
			if (ownedProducts == null || ownedProducts.size() == 0) {
				ownedProductFragments.add(new B1());
				return;
			}
			if (2 < ownedProducts.size()) {
				ownedProductFragments.add(new B1());
				for (OwnedProduct op : ownedProducts) {
					if (op == null) {
						SHLog.e(TAG, "failed adding ownedProduct with value: " + op);
						continue;
					}
					ownedProductFragments.add(B2Fragment.newInstance(op.toJson()));
				}
			} else {
				for (int y = 0; y < 2; y ++) {
					ownedProductFragments.add(new B1());
					for (OwnedProduct op : ownedProducts) {
						// A product is skipped when its JSON does not parse back into an
						// OwnedProduct.
						if (OwnedProduct.fromJson(op.toJson()) == null) {
							SHLog.e(TAG, "failed adding ownedProduct with value: " + op.toJson());
							continue;
						}
						ownedProductFragments.add(B2Fragment.newInstance(op.toJson()));
					}
				}
			}
		}

		@Override
		public int getItemPosition(Object object) {
			// Fragments absent from the current list report POSITION_NONE, so after
			// notifyDataSetChanged the pager drops them instead of keeping stale pages.
			int index = ownedProductFragments.indexOf(object);
			if (index == -1) return POSITION_NONE;
			else return index;
		}

		/**
		 * A multiple of the fragment count, so zeroOffset() + page still maps to page in getItem;
		 * with 4 fragments it is 12000.
		 */
		public int zeroOffset() {
			return ownedProductFragments.size() * 3000;
		}

		@Override
		public Fragment getItem(int position) {
			// Positions are reduced modulo the list size, so 12006 with 4 fragments returns
			// fragment 2.
			return ownedProductFragments.size() == 0 ? null : ownedProductFragments.get(position % ownedProductFragments.size());
		}

		public int getVirtualCount() {
			// product count plus one for the leading B1 page
			return (products == null) ? 1 : products.size() + 1;
		}

		@Override
		public int getCount() {
			// Length of the repeated fragment list, not the virtual page count; onPause reduces
			// the pager position by this value.
			return ownedProductFragments == null ? 0 : ownedProductFragments.size();
		}
	}

	private void showLoadingSpinner() {
		progress = new ActivitySpinner(this);
		progress.setLoadingGreenWhiteArrow();
	}

	private void hideLoadingSpinner() {
		// Does nothing when no spinner has been created.
		if (progress != null)
			progress.stopAnimation();
	}

	public void deleteItemWithOwnedProductId(String ownedProductID) {
		int indexOfObjectToDelete = -1;
		// When several products share the id, the loop keeps the last one's index.
		for (OwnedProduct ownedProduct: ownedProducts) {
			if (ownedProduct.getId().equals(ownedProductID))
				indexOfObjectToDelete = ownedProducts.indexOf(ownedProduct);
		}

		if (indexOfObjectToDelete != -1) {
			// Removing from ownedProducts changes the list the next rebuild reads. The pager and
			// dots are then rebuilt on currentPage with a device connection.
			ownedProducts.remove(indexOfObjectToDelete);
			setPagerToIndex(currentPage, true);
			refreshPages();
			hideLoadingSpinner();
		}
	}

	private void connectToDeviceAtIndex(int index) {
		// Returns without action when no products are loaded; the index is taken modulo the
		// product count.
		if (ownedProducts == null || ownedProducts.size() <= 0) return;
		OwnedProduct ownedProduct = ownedProducts.get(index % ownedProducts.size());
		if (ownedProduct.getIotDevice() == null) return;
		// Posts a reload of this single product by UUID and product id. MQTT is opened only when
		// the device has a public MQTT URL.
		GetOwnedProductEvent.GetOwnedProductOpts opts = new GetOwnedProductEvent.GetOwnedProductOpts(SHConfig.getUUID(this).toString(), ownedProduct.getId());
		bus.post(new GetOwnedProductEvent.OnLoadingStart(opts));
		if (ownedProduct.getIotDevice().getPublicMqttUrl() != null) {
			SHMQTTManager.sharedManager(this).connectForDevice(ownedProduct.getIotDevice());
		}
	}
}
