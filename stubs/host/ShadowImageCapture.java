package host;

import android.graphics.Rect;
import android.net.Uri;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.ResolutionInfo;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.Executor;

import javax.imageio.ImageIO;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Host stand-in for the frame a phone's camera delivers to a photo capture, which Robolectric
 * lacks (its camera opens and configures a session but never produces a frame, so CameraX's
 * capture would wait for ever): a Robolectric shadow of CameraX's ImageCapture whose capture to a
 * file writes a plain black JPEG of the size CameraX configured for the bound camera's stream and
 * reports it saved on the caller's executor. Unbound, it fails as CameraX does (invalid camera); a
 * file it cannot write fails as a file error. Installed through robolectric.properties (shadows=...).
 */
@Implements(ImageCapture.class)
public class ShadowImageCapture {
    @RealObject private ImageCapture realCapture;

    @Implementation
    protected void takePicture(ImageCapture.OutputFileOptions options, Executor executor,
            ImageCapture.OnImageSavedCallback callback) {
        ResolutionInfo resolution = realCapture.getResolutionInfo();
        if (resolution == null) {
            ImageCaptureException e = new ImageCaptureException(ImageCapture.ERROR_INVALID_CAMERA,
                    "Not bound to a valid Camera [" + realCapture + "]", null);
            executor.execute(() -> callback.onError(e));
            return;
        }
        Rect crop = resolution.getCropRect();
        File file = options.getFile();
        try {
            if (!ImageIO.write(new BufferedImage(crop.width(), crop.height(), BufferedImage.TYPE_INT_RGB), "jpeg", file)) {
                throw new IOException("No JPEG writer");
            }
        } catch (IOException e) {
            ImageCaptureException error = new ImageCaptureException(ImageCapture.ERROR_FILE_IO, "Failed to write to file", e);
            executor.execute(() -> callback.onError(error));
            return;
        }
        executor.execute(() -> callback.onImageSaved(new ImageCapture.OutputFileResults(Uri.fromFile(file))));
    }
}
