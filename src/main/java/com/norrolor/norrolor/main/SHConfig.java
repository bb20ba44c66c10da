/*
 * Static app settings: a per-install UUID kept in the private "norrolor_app" preferences and
 * cached in a static field, and a shared image loader set up once with disk caching.
 */
package com.norrolor.norrolor.main;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.UUID;

public class SHConfig {
	private static UUID uuid;

	public SHConfig() {

	}

	public static UUID getUUID(Context context) {
		// Cached after the first call until setUUID drops it, so other preference changes are not
		// reread.
		if (uuid != null) return uuid;
		// When the stored value is empty, a random UUID is made and saved with apply, which writes
		// asynchronously; otherwise the stored text is parsed.
		SharedPreferences prefs = context.getSharedPreferences("norrolor_app", Context.MODE_PRIVATE);
		String uuidStr = prefs.getString("uuid", "");
		if (uuidStr.equals("")) {
			uuid = UUID.randomUUID();
			prefs.edit().putString("uuid", uuid.toString()).apply();
		} else {
			uuid = UUID.fromString(uuidStr);
		}
		return uuid;
		}

	public static void setUUID(Context context, String uid) {
		SharedPreferences prefs = context.getSharedPreferences("norrolor_app", Context.MODE_PRIVATE);
		prefs.edit().putString("uuid", uid).apply();
		// Clearing the cache makes the next getUUID reread the stored value.
		uuid = null;
	}

	public static void clearUserData(Context context) {
		// Stores the value getUUID treats as missing, so the next call makes and saves a new UUID.
		setUUID(context, "");
	}

	public static ImageLoader getImageLoader(Context context) {
		ImageLoader imageLoader = ImageLoader.getInstance();

		// Only the first call configures the loader; later calls return the same instance.
		if (!imageLoader.isInited()) {
			DisplayImageOptions imageOptions = new DisplayImageOptions.Builder()
					.cacheOnDisk(true)
					.build();
			ImageLoaderConfiguration ilConfig = new ImageLoaderConfiguration.Builder(
					context).defaultDisplayImageOptions(imageOptions).build();
			imageLoader.init(ilConfig);
		}
		return imageLoader;
	}
}
