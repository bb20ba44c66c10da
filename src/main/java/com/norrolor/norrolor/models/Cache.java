/*
 * Keeps two process-wide mutable maps from string keys to camera preview and thumbnail URL
 * strings, reached through static access.
 */
package com.norrolor.norrolor.models;

import java.util.HashMap;
import java.util.Map;

public class Cache {
    public static Map<String, String> nestCamPreviewUrls = new HashMap<>();
    public static Map<String, String> nestCamThumbnailUrls = new HashMap<>();
}
