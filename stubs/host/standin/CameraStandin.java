// Stand-in for the phone's camera, a device, under Robolectric (see the class comment).
package standin;

import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * A stand-in for the phone's camera under Robolectric, not part of the app (use it with
 * {@code @Config(shadows = CameraStandin.class)} and {@code @GraphicsMode(NATIVE)}). Robolectric's
 * own ShadowCamera hands the JPEG callback of takePicture an empty array; this one takes a picture
 * of {@link #scene}: a bitmap of that colour, compressed to a real JPEG by the run, handed to the
 * callback on the main looper after the shutter, as a camera does. {@link #showSurface} stands in
 * for the display, which gives a SurfaceView its surface (Robolectric never calls surfaceCreated).
 */
@Implements(Camera.class)
public class CameraStandin extends ShadowCamera {
    /** The colour the lens sees. */
    public static volatile int scene = 0xFFFFB070;
    /** The last JPEG handed to the app. */
    public static volatile byte[] lastPicture;

    @RealObject
    private Camera camera;

    @Implementation
    @Override
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        if (shutter != null) shutter.onShutter();
        Bitmap picture = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
        picture.eraseColor(scene);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        lastPicture = out.toByteArray();
        if (jpeg != null) new Handler(Looper.getMainLooper()).post(() -> jpeg.onPictureTaken(lastPicture, camera));
    }

    /** The display gives the view its surface: its holder's callbacks hear surfaceCreated. */
    public static void showSurface(SurfaceView view) {
        SurfaceHolder holder = view.getHolder();
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
        }
    }
}
