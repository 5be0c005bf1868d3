package com.lorradex.schoolschedule

import android.util.Log
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.lifecycle.ProcessCameraProvider
import java.io.File
import kotlin.jvm.internal.Ref

/**
 * A [ImageCapture.OnImageSavedCallback] implementation that handles the capture result
 * from the front camera. On error, it cleans up the temporary file and reports failure;
 * on success, it delivers the photo file.
 *
 * @param activity The WebViewActivity that owns the camera capture
 * @param provider Reference to the ProcessCameraProvider for unbinding on completion
 * @param callbackId The JS callback ID to deliver the result to
 * @param file The temp file where the capture was written
 */
class FrontCaptureCallback(
    private val activity: WebViewActivity,
    private val provider: Ref.ObjectRef<ProcessCameraProvider?>,
    private val callbackId: String,
    private val file: File
) : ImageCapture.OnImageSavedCallback {
    override fun onImageSaved(results: ImageCapture.OutputFileResults) {
        activity.unbindCamera(provider.element)
        activity.deliverPhotoFile(callbackId, file)
    }

    override fun onError(e: ImageCaptureException) {
        Log.e("WebViewActivity", "Front camera capture failed", e)
        activity.unbindCamera(provider.element)
        try {
            file.delete()
        } catch (ignored: Throwable) {
        }
        activity.runOnUiThread { reportFrontCaptureError(activity, callbackId) }
    }

    companion object {
        /**
         * Reports front camera capture failure to the JS callback.
         */
        fun reportFrontCaptureError(activity: WebViewActivity, callbackId: String) {
            activity.androidApi.onCameraResult(
                callbackId,
                false,
                null,
                "front_capture_failed"
            )
        }
    }
}
