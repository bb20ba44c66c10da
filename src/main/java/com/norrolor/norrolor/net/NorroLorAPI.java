/*
 * Declares the REST endpoints as a Retrofit interface; Retrofit generates the implementation and
 * resolves each path against the instance's base URL. Every method sends uuid and version headers.
 * GET methods pass their arguments as query parameters, form-encoded methods as form fields, and
 * saved-place creation as multipart parts. Each method returns a Call that the caller must execute
 * or enqueue, and the instance's converter turns the response body into the declared type. Several
 * paths are declared more than once, and the versions differ only in the fields they send.
 */
package com.norrolor.norrolor.net;

import com.norrolor.norrolor.models.AccessToken;
import com.norrolor.norrolor.models.Customer;
import com.norrolor.norrolor.models.Device;
import com.norrolor.norrolor.models.LinkingAttempt;
import com.norrolor.norrolor.models.NestCam;
import com.norrolor.norrolor.models.OwnedProduct;
import com.norrolor.norrolor.models.Product;
import com.norrolor.norrolor.models.SavedPlace;
import com.norrolor.norrolor.net.rest_events.Status;

import java.util.List;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Query;

public interface NorroLorAPI {

    /**
     * This method and createLinkingAttempt are the only ones that also send a model header.
     */
    @GET("customer/get")
    Call<Customer> getCustomer(@Header("uuid") String uuid, @Header("model") String model, @Header("version") String version);

    /**
     * Because the method is form-encoded, the credentials travel in the request body, not the URL.
     */
    @FormUrlEncoded
    @POST("login")
    Call<Customer> login(@Header("uuid") String uuid, @Header("version") String version, @Field("email") String email, @Field("password") String password);

    @GET("logout")
    Call<Status> logout(@Header("uuid") String uuid, @Header("version") String version);

    @FormUrlEncoded
    @POST("customer/create")
    Call<Customer> createCustomer(@Header("uuid") String uuid, @Header("version") String version, @Field("email") String email, @Field("password") String password, @Field("firstName") String firstName, @Field("lastName") String lastName);

    /**
     * Takes the same fields as createCustomer. Retrofit leaves a null field out of the form, so
     * passing null omits that field.
     */
    @FormUrlEncoded
    @POST("customer/updateCustomer")
    Call<Customer> updateCustomer(@Header("uuid") String uuid, @Header("version") String version, @Field("email") String email, @Field("password") String password, @Field("firstName") String firstName, @Field("lastName") String lastName);

    @FormUrlEncoded
    @POST("customer/info")
    Call<Customer> customerInfo(@Header("uuid") String uuid, @Header("version") String version, @Field("email") String email);

    @FormUrlEncoded
    @POST("customer/forgotPassword")
    Call<Status> forgotPassword(@Header("uuid") String uuid, @Header("version") String version, @Field("email") String email);

    /**
     * Shares its path with getProductsByType. This one sends productSku and expects one Product;
     * the other sends an int productType and expects a list.
     */
    @GET("product/get")
    Call<Product> getProductBySku(@Header("uuid") String uuid, @Header("version") String version, @Query("productSku") String productSku);

    @GET("product/get")
    Call<List<Product>> getProductsByType(@Header("uuid") String uuid, @Header("version") String version, @Query("productType") int productType);

    /**
     * Without the ownedProductId query, this path is declared to return a list; getOwnedProduct
     * adds the query and expects one object.
     */
    @GET("ownedProduct/get")
    Call<List<OwnedProduct>> getOwnedProducts(@Header("uuid") String uuid, @Header("version") String version);

    @GET("ownedProduct/get")
    Call<OwnedProduct> getOwnedProduct(@Header("uuid") String uuid, @Header("version") String version, @Query("ownedProductId") String ownedProductId);

    /**
     * createPending, getOrCreate and create take the same three fields and differ only in path.
     */
    @FormUrlEncoded
    @POST("ownedProduct/createPending")
    Call<OwnedProduct> createPendingOwnedProduct(@Header("uuid") String uuid, @Header("version") String version, @Field("productSku") String productSku, @Field("deviceId") String deviceId, @Field("serialNumber") String serialNumber);

    @FormUrlEncoded
    @POST("ownedProduct/getOrCreate")
    Call<OwnedProduct> getOrCreateOwnedProduct(@Header("uuid") String uuid, @Header("version") String version, @Field("productSku") String productSku, @Field("deviceId") String deviceId, @Field("serialNumber") String serialNumber);

    /**
     * dateOfPurchase_secs is a primitive int, so it is always sent; null string fields are left
     * out.
     */
    @FormUrlEncoded
    @POST("ownedProduct/register")
    Call<OwnedProduct> registerOwnedProduct(@Header("uuid") String uuid, @Header("version") String version, @Field("ownedProductId") String ownedProductId, @Field("dateOfPurchase_secs") int dateOfPurchase_secs, @Field("email") String email, @Field("retailer") String retailer, @Field("serialNumber") String serialNumber);

    @FormUrlEncoded
    @POST("ownedProduct/update")
    Call<OwnedProduct> updateOwnedProduct(@Header("uuid") String uuid, @Header("version") String version, @Field("ownedProductId") String ownedProductId, @Field("nickname") String nickname);

    @FormUrlEncoded
    @POST("ownedProduct/create")
    Call<OwnedProduct> createOwnedProduct(@Header("uuid") String uuid, @Header("version") String version, @Field("productSku") String productSku, @Field("deviceId") String deviceId, @Field("serialNumber") String serialNumber);

    @FormUrlEncoded
    @POST("ownedProduct/delete")
    Call<OwnedProduct> deleteOwnedProduct(@Header("uuid") String uuid, @Header("version") String version, @Field("ownedProductId") String ownedProductId);

    /**
     * Each image part name closes the quoted name and appends a filename. Retrofit writes
     * name="<value>", so the header reads name="thumbnailImageFile";
     * filename="thumbnailImageFile.jpg", and the part is sent as a file. The type of each part
     * comes from its RequestBody.
     */
    @Multipart
    @POST("ownedProduct/savedPlace/create")
    Call<SavedPlace> createSavedPlace(@Header("uuid") String uuid, @Header("version") String version, @Part("ownedProductId") RequestBody ownedProductId, @Part("thumbnailImageFile\"; filename=\"thumbnailImageFile.jpg\"") RequestBody thumbnailImageFile, @Part("previewImageFile\"; filename=\"previewImageFile.jpg\"") RequestBody previewImageFile, @Part("colorTemperature") RequestBody colorTemperature, @Part("brightness") RequestBody brightness, @Part("name") RequestBody name);

    @GET("ownedProduct/savedPlace/get")
    Call<List<SavedPlace>> getSavedPlace(@Header("uuid") String uuid, @Header("version") String version, @Query("ownedProductId") String ownedProductId);

    /**
     * brightness is a boxed Integer, so a null value leaves it out and only the other fields are
     * sent.
     */
    @FormUrlEncoded
    @POST("ownedProduct/savedPlace/update")
    Call<SavedPlace> updateSavedPlace(@Header("uuid") String uuid, @Header("version") String version, @Field("savedPlaceId") String savedPlaceId, @Field("brightness") Integer brightness, @Field("name") String name);

    /**
     * Declared to return a String, so the Retrofit instance needs a converter that can produce
     * String.
     */
    @FormUrlEncoded
    @POST("ownedProduct/savedPlace/delete")
    Call<String> deleteSavedPlace(@Header("uuid") String uuid, @Header("version") String version, @Field("savedPlaceId") String savedPlaceId, @Field("ownedProductId") String ownedProductId);

    /**
     * As in updateSavedPlace, a null brightness is omitted from the form.
     */
    @FormUrlEncoded
    @POST("device/calLUXProfile/update")
    Call<SavedPlace> updatePreset(@Header("uuid") String uuid, @Header("version") String version, @Field("deviceId") String deviceId, @Field("profileId") String profileId, @Field("brightness") Integer brightness);

    /**
     * Every argument is a reference type, so any null is left out and one call can carry just some
     * of the fields. Retrofit sends arrays and the List as repeated fields: networksReceived
     * ["a","b"] becomes networksReceived=a&networksReceived=b.
     */
    @FormUrlEncoded
    @POST("device/linkingAttempt/update")
    Call<LinkingAttempt> updateLinkingAttempt(
            @Header("uuid") String uuid, @Header("version") String version,
            @Field("linkingAttemptId") String linkingAttemptId,
            @Field("bluetoothConnectedAt") Long bluetoothConnectedAt,
            @Field("bluetoothConnected") String[] bluetoothConnected,
            @Field("deviceId") String deviceId,
            @Field("networksReceivedAt") Long networksReceivedAt,
            @Field("networksReceived") List<String> networksReceived,
            @Field("typedSpecialCharacter") Boolean typedSpecialCharacter,
            @Field("sentConfigureCommandAt") Long sentConfigureCommandAt,
            @Field("sentConfigureCommand") String[] sentConfigureCommand,
            @Field("receivedResponseAt") Long receivedResponseAt,
            @Field("receivedResponse") String[] receivedResponse,
            @Field("result") String result);

    /**
     * Has no body parameters and is not form-encoded, so Retrofit sends this POST with an empty
     * body.
     */
    @POST("device/linkingAttempt/create")
    Call<LinkingAttempt> createLinkingAttempt(@Header("uuid") String uuid, @Header("version") String version, @Header("model") String model);

    /**
     * Sends deviceId in the form body of a POST rather than as a query.
     */
    @FormUrlEncoded
    @POST("device/get")
    Call<Device> getDevice(@Header("uuid") String uuid, @Header("version") String version, @Field("deviceId") String deviceId);

    /**
     * Two overloads share this path. This one sends only isDefaultDevice; the next sends the alarm
     * and timer fields, all primitive ints that are always sent.
     */
    @FormUrlEncoded
    @POST("device/update")
    Call<Device> updateDevice(@Header("uuid") String uuid, @Header("version") String version, @Field("deviceId") String deviceId, @Field("isDefaultDevice") int isDefaultDevice);

    @FormUrlEncoded
    @POST("device/update")
    Call<Device> updateDevice(@Header("uuid") String uuid, @Header("version") String version, @Field("deviceId") String deviceId, @Field("isAlarmActive") int isAlarmActive, @Field("alarmTime_secs") int alarmTime_secs, @Field("alarmRepeatInterval") int alarmRepeatInterval, @Field("isTimerActive") int isTimerActive, @Field("timerExecutionTime_secs") int timerExecutionTime_secs);

    /**
     * refresh and get take the same field and are declared to return the same list type.
     */
    @FormUrlEncoded
    @POST("customer/nestCams/refresh")
    Call<List<NestCam>> refreshNestCams(@Header("uuid") String uuid, @Header("version") String version, @Field("ownedProductId") String ownedProductId);

    @FormUrlEncoded
    @POST("customer/nestCams/get")
    Call<List<NestCam>> getNestCams(@Header("uuid") String uuid, @Header("version") String version, @Field("ownedProductId") String ownedProductId);

    /**
     * Three overloads share this path, each sending one value with nestCamId: brightness as an
     * int, isStreaming as a string, and selected as a boolean, which is written as true or false.
     */
    @FormUrlEncoded
    @POST("customer/nestCams/update")
    Call<NestCam> updateNestCams(@Header("uuid") String uuid, @Header("version") String version, @Field("nestCamId") String nestCamId, @Field("brightness") int brightness);

    @FormUrlEncoded
    @POST("customer/nestCams/update")
    Call<NestCam> updateNestCams(@Header("uuid") String uuid, @Header("version") String version, @Field("nestCamId") String nestCamId, @Field("isStreaming") String isStreaming);

    @FormUrlEncoded
    @POST("customer/nestCams/update")
    Call<NestCam> updateNestCams(@Header("uuid") String uuid, @Header("version") String version, @Field("nestCamId") String nestCamId, @Field("selected") boolean selected);

    @FormUrlEncoded
    @POST("customer/nestCams/delete")
    Call<String> deleteNestCam(@Header("uuid") String uuid, @Header("version") String version, @Field("nestCamDeviceId") String nestCamDeviceId);

    /**
     * Unlike the overload above, this one also sends ownedProductId.
     */
    @FormUrlEncoded
    @POST("customer/nestCams/delete")
    Call<String> deleteNestCam(@Header("uuid") String uuid, @Header("version") String version, @Field("nestCamDeviceId") String nestCamDeviceId, @Field("ownedProductId") String ownedProductId);

    /**
     * The Java parameter pin is sent as the form field code, as in the three deauthorize calls.
     */
    @FormUrlEncoded
    @POST("customer/authorize/nest")
    Call<AccessToken> nestAuthentication(@Header("uuid") String uuid, @Header("version") String version, @Field("code") String pin);

    @FormUrlEncoded
    @POST("customer/deauthorize/nest")
    Call<AccessToken> nestDeauthentication(@Header("uuid") String uuid, @Header("version") String version, @Field("code") String pin);

    @FormUrlEncoded
    @POST("customer/deauthorize/alexa")
    Call<AccessToken> alexaDeauthentication(@Header("uuid") String uuid, @Header("version") String version, @Field("code") String pin);

    @FormUrlEncoded
    @POST("customer/deauthorize/ifttt")
    Call<AccessToken> iftttDeauthentication(@Header("uuid") String uuid, @Header("version") String version, @Field("code") String pin);

}
