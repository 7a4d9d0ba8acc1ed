/*
 * Builds the beauty pipeline behind IFaceUnityController. init creates a GLSurfaceView whose
 * CameraRenderer feeds each NV21 frame to a FURenderer, keeps the processed frame for screenshots,
 * and forwards frame and camera-change events to the callbacks set on the controller. The
 * lifecycle methods only forward to the CameraRenderer, so they do nothing before init.
 */
package com.evnolio.live.support

import android.app.Activity
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.Rect
import android.graphics.YuvImage
import android.opengl.GLSurfaceView
import android.view.View
import android.view.ViewGroup
import com.evnolio.live.AppUser
import com.evnolio.live.R
import com.faceunity.FURenderer
import com.faceunity.ui.BeautyControlView
import java.io.ByteArrayOutputStream
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

object FaceUnityTool {
    @JvmStatic
    fun createFaceUnityController(activity: Activity): IFaceUnityController = FaceUnityController(activity)
}

/** The camera renderer feeding the beauty renderer (as on the beauty screen) in a GL surface in the call's view. */
private class FaceUnityController(private val activity: Activity) : IFaceUnityController {
    private var onDrawFrame: ((ByteArray?, ByteArray?, Int, Int, Int, FloatArray?, Long) -> Unit)? = null
    private var onCameraChange: ((Int, Int) -> Unit)? = null
    private var cameraRenderer: CameraRenderer? = null
    @Volatile
    private var lastFrame: YuvImage? = null
    /**
     * Built on first access for the current user's id. That access happens in init on the main
     * thread when the control view holds the beauty panel, and otherwise on the GL thread at
     * surface creation.
     */
    private val fuRenderer by lazy {
        FURenderer.Builder(activity).maxFaces(4).createEGLContext(false).needReadBackImage(true).inputTextureType(1)
                .build(AppUser.getInstance().user.id)
    }

    override fun setOnDrawFrame(l: (ByteArray?, ByteArray?, Int, Int, Int, FloatArray?, Long) -> Unit) {
        onDrawFrame = l
    }

    override fun setOnCameraChange(l: (Int, Int) -> Unit) {
        onCameraChange = l
    }

    override fun init(activity: Activity, controlView: View, container: ViewGroup) {
        val surface = GLSurfaceView(activity)
        val renderer = CameraRenderer(activity, surface, object : CameraRenderer.OnRendererStatusListener {
            override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) = fuRenderer.onSurfaceCreated()

            override fun onSurfaceChanged(gl: GL10?, width: Int, height: Int) {}

            override fun onDrawFrame(cameraNV21Byte: ByteArray?, cameraTextureId: Int, cameraWidth: Int,
                                     cameraHeight: Int, mtx: FloatArray?, timeStamp: Long): Int {
                // The beauty renderer gets a copy, so the callback receives both the processed
                // copy (first) and the camera's own bytes (second). The non-null assertion holds
                // because CameraRenderer returns before calling when it has no frame.
                val frame = cameraNV21Byte!!.copyOf()
                val texture = fuRenderer.onDrawFrame(frame, cameraWidth, cameraHeight)
                // Only wraps the array, leaving JPEG encoding to screenshot; the volatile field
                // hands it from the GL thread to the caller's thread.
                lastFrame = YuvImage(frame, ImageFormat.NV21, cameraWidth, cameraHeight, null)
                onDrawFrame?.invoke(frame, cameraNV21Byte, texture, cameraWidth, cameraHeight, mtx, timeStamp)
                return texture
            }

            override fun onCameraChange(currentCameraType: Int, cameraOrientation: Int) {
                fuRenderer.onCameraChange(currentCameraType, cameraOrientation)
                onCameraChange?.invoke(currentCameraType, cameraOrientation)
            }

            override fun onSurfaceDestroy() = fuRenderer.onSurfaceDestroyed()
        })
        // Selects a GLES 2.0 context to match CameraRenderer's GLES20 calls; it must be set before
        // setRenderer.
        surface.setEGLContextClientVersion(2)
        surface.setRenderer(renderer)
        // Renders only on requestRender, which CameraRenderer calls once per preview frame.
        surface.renderMode = GLSurfaceView.RENDERMODE_WHEN_DIRTY
        // Index 0 places the preview beneath the container's other children.
        container.addView(surface, 0, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT))
        controlView.findViewById<BeautyControlView>(R.id.faceunity_control)?.setOnFUControlListener(fuRenderer)
        cameraRenderer = renderer
    }

    override fun changeCamera() {
        cameraRenderer?.changeCamera()
    }

    override fun onGLRenderCreate() {
        cameraRenderer?.onCreate()
    }

    override fun onGLRenderResume() {
        cameraRenderer?.onResume()
    }

    override fun onGLRenderPause() {
        cameraRenderer?.onPause()
    }

    override fun onGLRenderDestroy() {
        cameraRenderer?.onDestroy()
    }

    override fun onFuRendererSurfaceDestroyed() = fuRenderer.onSurfaceDestroyed()

    /** The last frame drawn, or null before the first. */
    override fun screenshot(cb: Callback?) {
        val frame = lastFrame
        if (cb == null) return
        // Before the first frame, the callback still gets a call, with null.
        if (frame == null) return cb.onScreenshot(null)
        val jpeg = ByteArrayOutputStream()
        // Encodes the NV21 frame to JPEG at quality 90 and decodes it back into a bitmap, all on
        // the calling thread.
        frame.compressToJpeg(Rect(0, 0, frame.width, frame.height), 90, jpeg)
        cb.onScreenshot(BitmapFactory.decodeByteArray(jpeg.toByteArray(), 0, jpeg.size()))
    }
}
