/*
 * Holds string constants only; nothing here runs. Request and answer keys name JSON fields, and
 * the endpoint keys name preference entries. Class and field names are kept as text so they can be
 * looked up by reflection without a compile-time reference.
 */
package com.lanviza;

/**
 * Names the SDK shares: request keys, preference keys, class and field names looked up by
 * reflection, and log messages.
 */
public class ClassNames {
    // start request keys
    public static final String KEY_API_TOKEN = "apiToken";
    public static final String KEY_SDK_VERSION = "sdkVersion";
    public static final String KEY_PROTOCOL_VERSION = "protocolVersion";
    public static final String KEY_TIMESTAMP = "timestamp";
    public static final String KEY_DEVICE_DATA = "deviceData";
    public static final String KEY_APP_DETAILS = "appDetails";
    public static final String KEY_TAGS = "tags";

    // start answer keys of a moved endpoint (code 122)
    public static final String KEY_ENDPOINT_URL = "endpointUrl";
    public static final String KEY_ENDPOINT_EXPIRATION = "endpointExpirationDate";

    // keys in the "lanviza.endpoint" preferences
    public static final String PREF_ENDPOINT_URL = "endpointUrl";
    /**
     * These equal the answer keys, so a value can be stored under the key it arrived with.
     */
    public static final String PREF_ENDPOINT_EXPIRATION = "endpointExpirationDate";

    // surface views handled by the screen capture
    public static final String PLAIN_SURFACE_VIEW_CLASS = "android.view.SurfaceView";
    public static final String HOLDER_SURFACE_VIEW_CLASS = "android.widget.VideoView";
    /**
     * Looked up by reflection at run time, so it depends on the platform class still having a
     * field of that name.
     */
    public static final String HOLDER_FIELD_NAME = "mSurfaceHolder";
    public static final String TEXT_VIEW_CLASS_NAME = "android.widget.TextView";
    public static final String CONCURRENT_QUEUE_CLASS_NAME = "java.util.concurrent.ConcurrentLinkedQueue";

    public static final String HOLDER_WRAP_MESSAGE = "Wrapping surface holder";
    /**
     * Ends with a space, so text appended to it stays separate.
     */
    public static final String HOLDER_REPLACED_MESSAGE = "Replaced surface holder ";
    public static final String BITMAP_OOM_MESSAGE = "Out of memory while creating the screenshot bitmap";
}
