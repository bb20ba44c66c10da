/*
 * Models one lighting profile (a brightness plus a color temperature) that is either a built-in
 * preset, built from a type code by the constructor, or a record parsed from server JSON by
 * fromJson. Server values (name, brightness, colorTemperature) are copied into separate working
 * fields by update(). Editor code then changes those working fields through their setters, and
 * setDefaultBrightness and setDefaultColorTemp reset them from a per-type table. The same object
 * also carries Nest camera state, which toNestCam() copies into a new NestCam. displayLuxString
 * and displayColorTemperatureString format values as text for display.
 */
package com.norrolor.norrolor.models;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.norrolor.norrolor.R;

import java.text.DecimalFormat;

public class SavedPlace {
    // types of SavedPlaces
    public static final int placeTypeSunLight = 0;
    public static final int placeTypeOvercast = 1;
    public static final int placeTypeRestaurant = 2;
    public static final int placeTypeCandlelit = 3;
    public static final int placeTypeOffice = 4;
    public static final int placeTypeNestCam = 5;
    public static final int placeTypeAdd = 6;
    public static final int placeTypeUndefined = 7;

    // nestcam update type
    public static final int NestCamUpdateTypeUnspecified = 0;
    public static final int NestCamUpdateTypeStreamingStatus = 1;
    public static final int NestCamUpdateTypeSelectedStatus = 2;
    public static final int NestCamUpdateTypeBrightness = 3;

    // SavedPlace default config
    private static int DEFAULT_BRIGHTNESS = 50;
    private static int DEFAULT_COLOR_TEMPERATURE = 4000;

    /**
     * The preset constructor assigns 1 to 5 depending on the type; types Add and Undefined leave
     * it at 0.
     */
    private int profileId;
    /**
     * SavedPlace has no no-argument constructor, so Gson does not run one when parsing. A JSON
     * record without a placeType key therefore keeps the int default 0, which equals
     * placeTypeSunLight.
     */
    public int placeType;
    private String originalName;
    private String placeId;
    // local record of whether or not a place is saved
    private boolean mIsExisting = false;
    // ---------------------------------------------------------
    // These are the fields that match the SavedPlaces table on the server side
    @SerializedName("_id")
    private String id;
    private String ownedProductId;
    private String customerId;
    private String thumbnailImageUrl;
    private String previewImageUrl;
    private String name;
    /**
     * These are server-side doubles; update() and toNestCam() truncate them to int, so 67.9
     * becomes 67.
     */
    private double colorTemperature;
    private double brightness;
    // kelvin values
    private int calColorTemperature;
    // brightness values
    private int calBrightness;
    //----------------------------------------------------------
    // nest video url, kept locally
    private String nestVideoUrl;
    //----------------------------------------------------------
    // nestcam state
    public boolean selected = false;
    /**
     * This camera state is not part of toString and is only carried across to a NestCam by
     * toNestCam().
     */
    private boolean isNestOnline;
    private boolean isNestStreaming;
    private String nestDeviceId;
    private String nestCustomerId;

    // resources in drawables
    private int thumbNailImage;
    /**
     * This holds a drawable resource id, not a URL; getImage() returns the thumbnail instead when
     * the type is Undefined.
     */
    private int image;
    // ---------------------------------------------------------
    // saved place editor
    private String workingName;
    // working values
    private int mWorkingBrightness;
    /**
     * The editor reads and writes these working values; they start from the preset table in the
     * constructor or from server values in update().
     */
    private int mWorkingColorTemperature;

    // bitmap photo
    private transient Bitmap mPhoto;

    // set for places built by the preset constructor
    private boolean isPreset;

    // light meter
    private double brightnessLux;

    // constructor for preset images
    public SavedPlace(Context context, int aType) {
        // The server-side values are zeroed first, then one branch fills in the drawables, working
        // values, calBrightness, profileId and localized name. Type NestCam (5) matches no branch,
        // so its name stays null and its drawable ids stay 0. The context is only used in the five
        // preset branches.
        placeType = aType;
        originalName = "originalName";
        placeId = "placeId";
        ownedProductId = "ownedProductId";
        isPreset = true;
        colorTemperature = 0;
        brightness = 0;
        calBrightness = 0;
        calColorTemperature = 0;
        mWorkingColorTemperature = 0;
        mWorkingBrightness = 0;

        if (placeType == SavedPlace.placeTypeUndefined) {
            setName("");

        } else if (placeType == placeTypeSunLight) {
            thumbNailImage = R.drawable.preset_sunny_small;
            image = R.drawable.preset_sunny_large;
            // These numbers mirror the table in setDefaultBrightness and setDefaultColorTemp, so
            // resetting a preset returns it to its constructed values.
            mWorkingBrightness = 80;
            mWorkingColorTemperature = 5000;
            // calBrightness is set equal to the working brightness, while calColorTemperature
            // stays 0.
            calBrightness = 80;
            profileId = 4;
            setName(context.getResources().getString(R.string.sunlight));

        } else if (placeType == placeTypeOvercast) {
            thumbNailImage = R.drawable.preset_overcast_small;
            image = R.drawable.preset_overcast_large;
            mWorkingBrightness = 60;
            mWorkingColorTemperature = 5800;
            calBrightness = 60;
            profileId = 5;
            setName(context.getResources().getString(R.string.overcast));

        } else if (placeType == placeTypeRestaurant) {
            thumbNailImage = R.drawable.preset_restaurant_small;
            image = R.drawable.preset_restaurant_large;
            mWorkingBrightness = 53;
            mWorkingColorTemperature = 3200;
            calBrightness = 53;
            profileId = 2;
            setName(context.getResources().getString(R.string.restaurant));

        } else if (placeType == placeTypeCandlelit) {
            thumbNailImage = R.drawable.preset_candlelit_small;
            image = R.drawable.preset_candlelit_large;
            mWorkingBrightness = 27;
            mWorkingColorTemperature = 2700;
            calBrightness = 27;
            profileId = 1;
            setName(context.getResources().getString(R.string.candlelit));

        } else if (placeType == placeTypeOffice) {
            thumbNailImage = R.drawable.preset_office_small;
            image = R.drawable.preset_office_large;
            mWorkingBrightness = 67;
            mWorkingColorTemperature = 4000;
            calBrightness = 67;
            profileId = 3;
            setName(context.getResources().getString(R.string.office));

        } else if (placeType == placeTypeAdd) {
            thumbNailImage = R.drawable.preset_add;
            image = R.drawable.preset_add;
            setName("");

        }
    }

    /**
     * Only the server-side fields are listed; local, working and camera fields are omitted.
     */
    @Override
    public String toString() {
        return "SavedPlace{" +
                "id='" + id + '\'' +
                ", ownedProductId='" + ownedProductId + '\'' +
                ", customerId='" + customerId + '\'' +
                ", thumbnailImageUrl='" + thumbnailImageUrl + '\'' +
                ", previewImageUrl='" + previewImageUrl + '\'' +
                ", name='" + name + '\'' +
                ", colorTemperature=" + colorTemperature +
                ", brightness=" + brightness +
                ", calColorTemperature=" + calColorTemperature +
                ", calBrightness=" + calBrightness +
                '}';
    }

    /**
     * Gson maps the JSON key "_id" to id and every other key by field name. mPhoto is transient,
     * so it is never read from or written to JSON. Malformed JSON makes Gson throw
     * JsonSyntaxException.
     */
    public static SavedPlace fromJson(String jsonString) {
        Gson gson = new Gson();
        return gson.fromJson(jsonString, SavedPlace.class);
    }

    public String getId() {
        return id;
    }
    public void setId(String id) {
        this.id = id;
    }
    public String getOwnedProductId() {
        return ownedProductId;
    }
    public void setOwnedProductId(String ownedProductId) {
        this.ownedProductId = ownedProductId;
    }
    public String getCustomerId() {
        return customerId;
    }
    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }
    public String getThumbnailImageUrl() {
        return thumbnailImageUrl;
    }
    public void setThumbnailImageUrl(String thumbnailImageUrl) {
        this.thumbnailImageUrl = thumbnailImageUrl;
    }
    public String getPreviewImageUrl() {
        return previewImageUrl;
    }
    public void setPreviewImageUrl(String previewImageUrl) {
        this.previewImageUrl = previewImageUrl;
    }
    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }
    public double getColorTemperature() {
        return colorTemperature;
    }
    public void setColorTemperature(double colorTemperature) {
        this.colorTemperature = colorTemperature;
    }
    public double getBrightness() {
        return brightness;
    }
    public void setBrightness(double brightness) {
        this.brightness = brightness;
    }
    /**
     * This returns the int field widened to a double.
     */
    public double getCalColorTemperature() {
        return calColorTemperature;
    }
    public void setCalColorTemperature(int calColorTemperature) {
        this.calColorTemperature = calColorTemperature;
    }
    public int getCalBrightness() {
        return calBrightness;
    }
    public void setCalBrightness(int calBrightness) {
        this.calBrightness = calBrightness;
    }
    public int getPlaceType() {
        return placeType;
    }
    public void setPhoto(Bitmap photo) {
        mPhoto = photo;
    }
    public Bitmap getPhoto() {
        return mPhoto;
    }
    public void setThumbNailImage(int thumbNailImage) {
        this.thumbNailImage = thumbNailImage;
    }
    public int getThumbNailImage() {
        return thumbNailImage;
    }
    public void setImage(int image) {
        this.image = image;
    }
    public int getImage() {
        // if this is a user created SavedPlace
        if (placeType == SavedPlace.placeTypeUndefined) {
            // For user-created places the thumbnail serves as the large image too.
            return thumbNailImage;
        }
        return image;
    }
    /**
     * This returns workingName, the edited name, not the server name returned by getName().
     */
    public String name() {
        return workingName;
    }
    public void setIsExisting(boolean isExisting) {
        mIsExisting = isExisting;
    }
    public boolean getIsExisting() {
        return mIsExisting;
    }
    public void setWorkingBrightness(int workingBrightness) {
        mWorkingBrightness = workingBrightness;
    }
    public int getWorkingBrightness() {
        return mWorkingBrightness;
    }
    public void setWorkingColorTemperature(int workingColorTemperature) {
        mWorkingColorTemperature = workingColorTemperature;
    }
    public int getWorkingColorTemperature() {
        return mWorkingColorTemperature;
    }
    public String getPlaceId() {
        return placeId;
    }
    public void setOriginalName(String originalName) {
        this.originalName = originalName;
    }
    public String getOriginalName() {
        return originalName;
    }
    public void setWorkingName(String workingName) {
        this.workingName = workingName;
    }
    public String getWorkingName() {
        return workingName;
    }
    public int getProfileId() {
        return profileId;
    }
    public void setNestVideoUrl(String url) {
        nestVideoUrl = url;
    }
    public String getNestVideoUrl() {
        return nestVideoUrl;
    }
    public void setNestDeviceId(String deviceId) {
        nestDeviceId = deviceId;
    }
    public String getNestDeviceId() {
        return nestDeviceId;
    }
    public void setNestCustomerId(String customerId) {
        nestCustomerId = customerId;
    }
    public String getNestCustomerId() {
        return nestCustomerId;
    }
    /**
     * For example, a restaurant resets to 53, while NestCam, Add and Undefined fall through to 50.
     */
    public void setDefaultBrightness() {
        if (placeType == SavedPlace.placeTypeSunLight) {
            mWorkingBrightness = 80;
        } else if (placeType == SavedPlace.placeTypeOvercast) {
            mWorkingBrightness = 60;
        } else if (placeType == SavedPlace.placeTypeRestaurant) {
            mWorkingBrightness = 53;
        } else if (placeType == SavedPlace.placeTypeCandlelit) {
            mWorkingBrightness = 27;
        } else if (placeType == SavedPlace.placeTypeOffice) {
            mWorkingBrightness = 67;
        } else {
            mWorkingBrightness = SavedPlace.DEFAULT_BRIGHTNESS;
        }
    }
    /**
     * For example, a candlelit place resets to 2700, while NestCam, Add and Undefined fall through
     * to 4000.
     */
    public void setDefaultColorTemp() {
        if (placeType == SavedPlace.placeTypeSunLight) {
            mWorkingColorTemperature = 5000;
        } else if (placeType == SavedPlace.placeTypeOvercast) {
            mWorkingColorTemperature = 5800;
        } else if (placeType == SavedPlace.placeTypeRestaurant) {
            mWorkingColorTemperature = 3200;
        } else if (placeType == SavedPlace.placeTypeCandlelit) {
            mWorkingColorTemperature = 2700;
        } else if (placeType == SavedPlace.placeTypeOffice) {
            mWorkingColorTemperature = 4000;
        } else {
            mWorkingColorTemperature = SavedPlace.DEFAULT_COLOR_TEMPERATURE;
        }
    }

    /**
     * This marks the place as existing and seeds the editor from the server values, truncating
     * doubles, so a brightness of 67.9 becomes 67. Gson-built records start with working values of
     * 0 unless the JSON carries them, so this should run before the editor reads those values.
     */
    public void update() {
        setIsExisting(true);
        setWorkingColorTemperature((int) getColorTemperature());
        setWorkingBrightness((int) getBrightness());
        setWorkingName(getName());
    }

    @SuppressLint("DefaultLocale")
    public String displayLuxString() {
        String result;
        // Under 1000 the value is formatted with grouping and up to three decimals, for example
        // 850 gives "850 lux". From 1000 to 9999 it is shown in thousands with one decimal, for
        // example 2400 gives "2.4k lux". From 10000 up there are no decimals, for example 23400
        // gives "23k lux". Negative values take the first branch.
        if (brightnessLux < 1000) {
            DecimalFormat formatter = new DecimalFormat();
            result = formatter.format(brightnessLux)
                    + " lux";
        } else if (brightnessLux < 10000){
            double number = brightnessLux / 1000;
            // String.format uses the device's default locale, so the decimal separator may be a
            // comma; that is why the lint warning is suppressed.
            result = String.format("%.1fk lux", number);
        } else {
            double number = brightnessLux / 1000;
            result = String.format("%.0fk lux", number);
        }
        return result;
    }

    /**
     * This formats the working value, not the server value; in an English locale 5800 becomes
     * "5,800".
     */
    public String displayColorTemperatureString() {
        DecimalFormat formatter = new DecimalFormat();
        return formatter.format(getWorkingColorTemperature());
    }

    public void setNestOnline(boolean isOnline) {
        isNestOnline = isOnline;
    }

    public boolean isNestOnline() {
        return isNestOnline;
    }

    public void setIsNestStreaming(boolean isStreaming) {
        isNestStreaming = isStreaming;
    }

    public boolean isNestStreaming() {
        return isNestStreaming;
    }

    /**
     * The result gets both the working brightness and the server brightness, the latter as the
     * original brightness, with doubles truncated to int. It also gets the public selected flag.
     */
    public NestCam toNestCam() {
        NestCam camera = new NestCam();
        camera.setNestCamId(this.getId());
        camera.setNestCamDeviceId(this.getNestDeviceId());
        camera.setCustomerId(this.getCustomerId());
        camera.setOwnedProductId(this.getOwnedProductId());
        camera.setName(this.getName());
        camera.setWorkingBrightness(this.getWorkingBrightness());
        camera.setCalBrightness(this.getCalBrightness());
        camera.setOriginalBrightness((int) this.getBrightness());
        camera.setColorTemperature((int) this.getColorTemperature());
        camera.setCalColorTemperature((int) this.getCalColorTemperature());
        camera.setThumbnailImageUrl(this.getThumbnailImageUrl());
        camera.setPreviewImageUrl(this.getPreviewImageUrl());
        camera.setVideoUrl(this.getNestVideoUrl());
        camera.setIsOnline(this.isNestOnline());
        camera.setIsStreaming(this.isNestStreaming());
        camera.setIsSelected(selected);
        return camera;
    }

    /**
     * This nulls both image URLs, so toString and toNestCam report null for them afterwards.
     */
    public void scrubImages() {
        thumbnailImageUrl = null;
        previewImageUrl = null;
    }

    /**
     * The answer comes from placeType alone, so the Add type (6) also counts as a preset.
     */
    public boolean isPreset() {
        if (placeType == SavedPlace.placeTypeUndefined || placeType == SavedPlace.placeTypeNestCam) {
            return false;
        }
        return true;
    }

    /**
     * This is the exact complement of isPreset().
     */
    public boolean isSavedPlaceOrNestCam() {
        if (placeType == SavedPlace.placeTypeUndefined || placeType == SavedPlace.placeTypeNestCam) {
            return true;
        }
        return false;
    }
}
