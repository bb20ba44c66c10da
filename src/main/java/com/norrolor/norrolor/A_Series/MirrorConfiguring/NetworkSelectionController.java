/*
 * Asks a paired device over Bluetooth for the Wi-Fi networks it can see, lists them, and opens
 * NetworkPasswordController for the one the user taps. onCreate reads the device, sku and linking
 * attempt from the intent extras and sends the scan command. The answer arrives as a
 * VisibleNetworks bus event, which updateUI turns into list rows and a report on the linking
 * attempt, posted through APIBus. Bus handlers run between onStart and onStop, where the activity
 * registers and unregisters itself. Bluetooth reconnect events disable and re-enable the list, a
 * disconnect closes the screen, and flags in the password screen's result decide what this screen
 * hands back to its caller.
 */
package com.norrolor.norrolor.A_Series.MirrorConfiguring;

import Tools.SHLog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norrolor.norrolor.B_Series.B2Fragment;
import com.norrolor.norrolor.Communication.SHBluetoothManager;
import com.norrolor.norrolor.Communication.SHNotification;
import com.norrolor.norrolor.R;
import com.norrolor.norrolor.main.Resources;
import com.norrolor.norrolor.models.Device;
import com.norrolor.norrolor.models.LinkingAttempt;
import com.norrolor.norrolor.models.Network;
import com.norrolor.norrolor.models.SHAnalytics;
import com.norrolor.norrolor.models.User;
import com.norrolor.norrolor.net.APIBus;
import com.norrolor.norrolor.net.rest_events.UpdateLinkingAttemptEvent;
import com.norrolor.norrolor.ui.ActivitySpinner;
import com.norrolor.norrolor.ui.ErrorView;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class NetworkSelectionController extends Activity {

	/**
	 * Tag for the SHLog errors raised while registering or unregistering on the bus.
	 */
	private static final String TAG = "LinkModeController";
	private ListView listView;
	private StableArrayAdapter adapter;
	private Device device;
	private String sku;
	private ActivitySpinner progress;
    private SwipeRefreshLayout swipeContainer;
    private ErrorView errorDialog;
    private LinkingAttempt linkingAttempt;
    /**
     * Set by the first list tap so that later taps cannot open a second password screen; onStart
     * clears it.
     */
    private boolean isTransitioning;
    private boolean isReconnecting;
    /**
     * True from a swipe refresh until the next network list arrives; a Bluetooth reconnect while
     * it is true sends the scan command again.
     */
    private boolean isRefreshing;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_network_selection);
		// The screen is built only on a fresh creation with a customer on the User instance,
		// because device and linking attempt come only from the launching intent; any other case
		// falls back to the root activity.
		if(savedInstanceState == null && User.getInstance().getCustomer() != null){
			Bundle extras = getIntent().getExtras();
			sku = extras.getString("sku", ""); 
			// Device and linking attempt arrive as JSON and are rebuilt here; later steps call
			// device.getId() and linkingAttempt.toJson() on them.
			device = Device.fromJson(extras.getString("device", ""));
			linkingAttempt = LinkingAttempt.fromJson(extras.getString("linkingAttempt", ""));
			// The spinner stays up until updateUI receives the first non-null network list.
			showLoadingSpinner();

            listView = (ListView) findViewById(R.id.listview); 
            final ImageButton cancel = (ImageButton) findViewById(R.id.cancel);

            swipeContainer = (SwipeRefreshLayout) findViewById(R.id.swiperefresh);
            swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

                @Override
                public void onRefresh() {
                    // Marks the refresh so that a reconnect in the middle of it repeats the
                    // command.
                    isRefreshing = true;
                    sendGetAvailableNetworksCommand();
                }
            });
			
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, final View view,
						final int position, long id) {

					if (!isTransitioning) {
                        isTransitioning = true;
						listView.postDelayed(new Runnable() {

							@Override
							public void run() {

								Resources.reEnableViewAfterDelay(listView);
								
								// getResult looks the network up by position in the adapter's map,
								// which holds the list order from when the adapter was built.
								Network selectedItem = adapter.getResult(position);
						
								Intent intent = new Intent(NetworkSelectionController.this, NetworkPasswordController.class);
								Bundle extras = new Bundle();
								extras.putString("device", device.toJson());
								extras.putString("network", selectedItem.toJson());
								extras.putString("sku", sku);
								extras.putString("linkingAttempt", linkingAttempt.toJson());
								intent.putExtras(extras);
								// onActivityResult reads the result flags from the returned data
								// without checking this request code.
								startActivityForResult(intent, 3000);
								overridePendingTransition(R.anim.right_slide_in, R.anim.left_exit_slide_out);
							}
						}, 100);
					}
				}
			});

            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Cancelling drops every Bluetooth device connection, not just this device's,
                    // then finishes after a 100 ms delay that follows the start of the scale
                    // animation.
                    Resources.reEnableViewAfterDelay(cancel);

                    cancel.startAnimation(AnimationUtils.loadAnimation(NetworkSelectionController.this, R.anim.scale));

                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            disconnectDevice();
                            finish();
                            overridePendingTransition(R.anim.right_exit_slide_in, R.anim.right_exit_slide_out);
                        }
                    },100);
                }
            });

            cancel.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Swaps the pressed and released drawables; returning false leaves the event
                    // unconsumed so the click listener still fires.
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            cancel.setImageDrawable(ContextCompat.getDrawable(NetworkSelectionController.this, R.drawable.back_button_purple_active));
                            break;
                        case MotionEvent.ACTION_UP:
                            cancel.setImageDrawable(ContextCompat.getDrawable(NetworkSelectionController.this, R.drawable.back_button_purple_inactive));
                            break;
                    }
                    return false;
                }
            });
			
			sendGetAvailableNetworksCommand();
		} else {
			Resources.fallbackToRootActivity(getApplicationContext(), this);
		}
	}
    
    @Override
   	protected void onResume() {
   		super.onResume();

   		Log.d("NetworkSelection", "The app just resumed");
   	}
    
    @Override
	protected void onPause() {
		super.onPause();

		Log.d("NetworkSelection", "The app just paused");
	}
    
	@Override
	protected void onStart() {
		super.onStart();
		
		SHAnalytics.reportNetworkSelectionController();
		
		// Cleared on each start so list taps work again after coming back from the password
		// screen.
		isTransitioning = false;

		// Subscribe to bus events
		try {
			APIBus.getInstance().register(this);
		} catch (Exception e) {
			SHLog.e(TAG, e.toString());
		}
    }

   @Override
   protected void onStop() {
	   super.onStop();
	   
	   // Unsubscribe from bus events
	   try {
			APIBus.getInstance().unregister(this);
		} catch (Exception e) {
			SHLog.e(TAG, e.toString());
		}
   }
   
   @Override
   public void finish() {
	   super.finish();
	   // progress is null when onCreate took the fallback path and never built the spinner.
	   if(progress != null) {
		   progress.stopAnimation();
	   }
   }

    private void sendGetAvailableNetworksCommand() {
        // Fire-and-forget: the device's answer arrives later as a VisibleNetworks bus event, not
        // as a return value.
        SHBluetoothManager.sharedManager(this).sendMessage("<CMD&RWN>", device.getId());
        SHAnalytics.reportWifiEvent("command", "<CMD&RWN>", null);
    }

	private void disconnectDevice() {
		// device is null when onCreate fell back, so nothing is disconnected in that case.
		if(device != null){
			SHBluetoothManager.sharedManager(this).disconnectAllDevices();
		}
	}
	
	private void updateUI(final List<Network> networks) {
		// A null list leaves the spinner running and reports nothing.
		if(networks != null){
			progress.stopAnimation();
			// Adapter and refresh indicator are changed on the UI thread, since the bus event that
			// calls this need not arrive there.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					
					// A new adapter replaces the old one on every scan result.
					adapter = new StableArrayAdapter(NetworkSelectionController.this, android.R.layout.simple_list_item_1, networks);
					listView.setAdapter(adapter);
					listView.requestLayout();
					adapter.notifyDataSetChanged();
                    swipeContainer.setRefreshing(false);
				}
			});

			// Notify API of visible networks
			linkingAttempt.setNetworksReceivedAt(new Date());
            List<String> networkStrings = new ArrayList<>();
			WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
			WifiInfo connectionInfo = wifiManager.getConnectionInfo();
			// getSSID returns the name wrapped in quotes, which are stripped here.
			String ssid = connectionInfo.getSSID().replaceAll("\"", "");
			// getFrequency exists only from Lollipop on; below that the value stays -1 and maps to
			// channel -1.
			int frequency = -1;
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
				frequency = connectionInfo.getFrequency();
			}
			int channel = convertFrequencyToChannel(frequency);
			// For example, an SSID of Home at 2437 MHz gives "Phone SSID: Home (channel: 6)".
			String currentNetwork = "Phone SSID: " + ssid + " (channel: " + channel + ")";
			// The phone's own network comes first, then each scanned network's toString in list
			// order.
			networkStrings.add(currentNetwork);
			for (int i=0; i<networks.size(); i++) {
				networkStrings.add(networks.get(i).toString());
			}
			linkingAttempt.setNetworksReceived(networkStrings);
			updateLinkingAttempt();
		}
	}
	
	/**
	 * Maps a Wi-Fi frequency in MHz to its channel number in 5 MHz steps. For example, 2437 gives
	 * (2437 - 2412) / 5 + 1 = 6, and 5180 gives (5180 - 5170) / 5 + 34 = 36. 2484 is channel 14,
	 * off that step. Anything outside both bands, including the -1 used when the frequency is
	 * unknown, gives -1.
	 */
	public static int convertFrequencyToChannel(int freq)
	{
	    if (freq >= 2412 && freq <= 2484)
	    {
	        return freq == 2484 ? 14 : (freq - 2412) / 5 + 1;
	    } else if (freq >= 5170 && freq <=5825)
	    {
	        // Integer division truncates frequencies between channels; the top of the range, 5825,
	        // gives (5825 - 5170) / 5 + 34 = 165.
	        return (freq - 5170) / 5 + 34;
	    } else
	    {
	        return -1;
	    }
	}

	public void updateLinkingAttempt() {
		// Posts the whole current linking attempt wrapped in an OnLoadingStart event on APIBus;
		// nothing here waits for a reply.
		UpdateLinkingAttemptEvent.UpdateLinkingAttemptOpts opts = new UpdateLinkingAttemptEvent.UpdateLinkingAttemptOpts(linkingAttempt);
		APIBus.getInstance().post(new UpdateLinkingAttemptEvent.OnLoadingStart(opts));
	}
	
	/**
	 * Adapter whose item ids are the positions; mIdMap maps each position to its network and is
	 * fixed when the adapter is built.
	 */
	private class StableArrayAdapter extends ArrayAdapter<Network> {
		 
	    public final HashMap<Integer, Network> mIdMap = new HashMap<Integer, Network>();
		Context mContext;
		final List<Integer> mKeys;
	
	    public StableArrayAdapter(Context context, int textViewResourceId, List<Network> objects) {
	        super(context, textViewResourceId, objects);
	        mContext = context;
	        mKeys = new ArrayList<Integer>();
	        // For three networks, the keys are 0, 1 and 2, and each maps to the network at that
	        // index.
	        for (int i = 0; i < objects.size(); ++i) {
	            mKeys.add(i);
	            mIdMap.put(i, objects.get(i));
	        }
	    }
	    
	    @Override
	    public long getItemId(int position) {
	      return mKeys.get(position);
	    }
	
	    @Override
	    public boolean hasStableIds() {
	      // Ids never change for one adapter instance, because each new scan result builds a new
	      // adapter instead of changing this one.
	      return true;
	    }
	    
	    public Network getResult(int position){
	    	// Returns null for a position outside the list the adapter was built with.
	    	return mIdMap.get(position);
	    }
	    
	    @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;
            // A recycled row is reused; a new one is inflated from network_layout only when none
            // is passed in.
            if (rowView == null)
	            rowView = LayoutInflater.from(mContext).inflate(R.layout.network_layout, parent, false);
            
            TextView text = (TextView) rowView.findViewById(R.id.SSID);
            ImageView image = (ImageView) rowView.findViewById(R.id.RSSIimage);
            
            // Get the data item for this position
            Network item = mIdMap.get(position);
            text.setText(item.ssid);
            image.setImageDrawable(item.signalStrengthImage(getContext()));
            return rowView;       
        }
	}

	@Subscribe
    public void onNotificationReceived(SHNotification.BluetoothReconnecting event) {

		// Stored as a label and value pair describing the Bluetooth state.
		String[] bluetoothConnected = {"Reconnect status:", "Attempting to reconnect"};
		linkingAttempt.setBluetoothConnected(bluetoothConnected);
		updateLinkingAttempt();

		isReconnecting = true;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The list is disabled so no network can be picked while the link is down.
				listView.setEnabled(false);
			}
		});
    }

    @Subscribe
    public void onNotificationReceived(SHNotification.BluetoothReconnected event) {

		String[] bluetoothConnected = {"Reconnect status:", "Successfully reconnected"};
		linkingAttempt.setBluetoothConnected(bluetoothConnected);
		updateLinkingAttempt();

		isReconnecting = false;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				listView.setEnabled(true);
			}
		});
		// A swipe scan that was in progress during the outage is sent again; isRefreshing stays
		// true until a list arrives.
		if (isRefreshing)
			sendGetAvailableNetworksCommand();
    }

    @Subscribe
    public void onNotificationReceived(SHNotification.BluetoothDisconnected event) {

		// Records the result and closes the screen without calling disconnectDevice.
		linkingAttempt.setResult("Bluetooth unexpectedly disconnected");
		updateLinkingAttempt();

		finish();
		overridePendingTransition(R.anim.right_exit_slide_in, R.anim.right_exit_slide_out);
    }

	@Subscribe
	public void onNotificationReceived(SHNotification.VisibleNetworks event) {

		// The content under "network_list" is cast unchecked to a list of networks.
		updateUI((List<Network>) event.getContents().get("network_list"));
		// Cleared after updateUI runs, even when the list was null.
		isRefreshing = false;
	}

	@Override
     protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            
            // The three flags are checked in turn; each true one sets result code 3000 and
            // finishes, and a later true flag replaces the result set by an earlier one.
            if(data != null){    
                  boolean didLink = data.getBooleanExtra("didLink", false);
                  if(didLink){
                      Intent previousScreen = new Intent(getApplicationContext(), B2Fragment.class);
                      previousScreen.putExtra("didLink", true);
                      setResult(3000, previousScreen);
                      finish();
                  }
                  
                  boolean didDisconnect = data.getBooleanExtra("didDisconnect", false);
                  if(didDisconnect){
                	  // Unlike the other two cases, a disconnect also drops all Bluetooth
                	  // connections before returning.
                	  disconnectDevice();
                	  Intent previousScreen = new Intent(getApplicationContext(), LinkModeController.class);
                	  previousScreen.putExtra("didDisconnect", true);
                	  setResult(3000, previousScreen);
                	  finish();
                  }
                  
                  boolean productExists = data.getBooleanExtra("productExists", false);
                  if(productExists){
                      Intent previousScreen = new Intent(getApplicationContext(), B2Fragment.class);
                      previousScreen.putExtra("productExists", true);
                      setResult(3000, previousScreen);
                      finish();
                  }
            }
     }
	
    /**
     * Keeps one ErrorView: the first call builds it inside main_view, later calls replace its
     * message and show it again, and theme and pointer are set each time.
     */
    protected void showErrorView(final String title, final String msg) {
		runOnUiThread(new Runnable() {
    	    @Override
    	    public void run() {
          	      if(errorDialog == null){
    				RelativeLayout container = (RelativeLayout) findViewById(R.id.main_view);
    				errorDialog = ErrorView.instantiate(NetworkSelectionController.this, title, msg, container);
    			} else {
    				errorDialog.setNewMessage(title, msg);
    				errorDialog.show();
    			}
          	    errorDialog.setBlueTheme();
          	    errorDialog.hidePointer();
    	    }
    	});
	}
   
   private void showLoadingSpinner(){
       // Built in onCreate before the views; updateUI and finish stop its animation.
       progress = new ActivitySpinner(NetworkSelectionController.this);
       progress.setLoadingPurpleWhiteArrow();
   }

}
