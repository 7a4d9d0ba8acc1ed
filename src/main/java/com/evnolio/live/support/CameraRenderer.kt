/*
 * Drives a GLSurfaceView from the camera preview. The preview callback stores each frame and
 * requests a render, and onDrawFrame passes the latest frame to the listener, which returns a
 * texture id that is drawn as a full-screen quad. The host calls onCreate to open the camera,
 * onPause and onDestroy to release it, and changeCamera to toggle facing. Frames cross from the
 * preview callback to the GL thread through the volatile frame field.
 */
package com.evnolio.live.support

import android.app.Activity
import android.hardware.Camera
import android.opengl.GLES20
import android.opengl.GLSurfaceView
import java.nio.ByteBuffer
import java.nio.ByteOrder
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

/**
 * Opens the camera, hands each NV21 preview frame to the listener on the GL thread, and draws the texture the
 * listener returns over the whole surface.
 */
class CameraRenderer(private val activity: Activity, private val glSurfaceView: GLSurfaceView,
                     private val listener: OnRendererStatusListener) : GLSurfaceView.Renderer {
    private var camera: Camera? = null
    private var cameraType = Camera.CameraInfo.CAMERA_FACING_FRONT
    private var orientation = 0
    private var frameWidth = 0
    private var frameHeight = 0
    /**
     * Written by the preview callback and read on the GL thread; it is null until the first frame
     * arrives and keeps the last frame after release.
     */
    @Volatile
    private var frame: ByteArray? = null
    private var program = 0
    /**
     * Holds 16 floats at 4 bytes each in native order; put leaves the position at the end, so
     * onDrawFrame rewinds it before use.
     */
    private val quad = ByteBuffer.allocateDirect(QUAD.size * 4).order(ByteOrder.nativeOrder()).asFloatBuffer().put(QUAD)

    fun onCreate() {
        openCamera()
    }

    fun onResume() {
        glSurfaceView.onResume()
    }

    fun onPause() {
        releaseCamera()
        glSurfaceView.onPause()
    }

    /**
     * The listener's teardown is queued onto the GL thread, where its GL state lives.
     */
    fun onDestroy() {
        releaseCamera()
        glSurfaceView.queueEvent { listener.onSurfaceDestroy() }
    }

    fun changeCamera() {
        // Release comes first because openCamera returns early while a camera is held; the
        // listener then receives the new facing and that sensor's orientation.
        releaseCamera()
        cameraType = if (cameraType == Camera.CameraInfo.CAMERA_FACING_FRONT) Camera.CameraInfo.CAMERA_FACING_BACK
        else Camera.CameraInfo.CAMERA_FACING_FRONT
        openCamera()
        listener.onCameraChange(cameraType, orientation)
    }

    private fun openCamera() {
        if (camera != null) return
        // Picks the first camera id with the wanted facing; if there is none, nothing opens and
        // camera stays null.
        val id = (0 until Camera.getNumberOfCameras()).firstOrNull { i ->
            Camera.CameraInfo().also { Camera.getCameraInfo(i, it) }.facing == cameraType
        } ?: return
        val info = Camera.CameraInfo().also { Camera.getCameraInfo(id, it) }
        orientation = info.orientation
        val c = Camera.open(id) ?: return
        val size = c.parameters.previewSize
        frameWidth = size.width
        frameHeight = size.height
        c.setPreviewCallback { data, _ ->
            frame = data
            glSurfaceView.requestRender()
        }
        c.startPreview()
        camera = c
    }

    private fun releaseCamera() {
        camera?.apply {
            setPreviewCallback(null)
            stopPreview()
            release()
        }
        camera = null
    }

    /**
     * Runs on the GL thread whenever the EGL context is created. The program is linked before the
     * listener sets up its own state.
     */
    override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {
        program = GLES20.glCreateProgram()
        GLES20.glAttachShader(program, shader(GLES20.GL_VERTEX_SHADER, VERTEX))
        GLES20.glAttachShader(program, shader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT))
        GLES20.glLinkProgram(program)
        listener.onSurfaceCreated(gl, config)
    }

    override fun onSurfaceChanged(gl: GL10?, width: Int, height: Int) {
        GLES20.glViewport(0, 0, width, height)
        listener.onSurfaceChanged(gl, width, height)
    }

    override fun onDrawFrame(gl: GL10?) {
        // Nothing is drawn before the first preview frame arrives.
        val data = frame ?: return
        // Passes 0 as the camera texture id and null as the matrix, so only the NV21 bytes and the
        // frame size describe the frame.
        val texture = listener.onDrawFrame(data, 0, frameWidth, frameHeight, null, System.nanoTime())
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
        // A texture id of 0 or less leaves just the cleared surface.
        if (texture <= 0) return
        GLES20.glUseProgram(program)
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture)
        val position = GLES20.glGetAttribLocation(program, "aPosition")
        quad.position(0)
        // Reads four floats per vertex with a 16-byte stride; the vertex shader splits them into
        // aPosition.xy for the corner and .zw for the texture coordinate.
        GLES20.glVertexAttribPointer(position, 4, GLES20.GL_FLOAT, false, 16, quad)
        GLES20.glEnableVertexAttribArray(position)
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
    }

    private fun shader(type: Int, source: String) = GLES20.glCreateShader(type).also {
        GLES20.glShaderSource(it, source)
        GLES20.glCompileShader(it)
    }

    interface OnRendererStatusListener {
        fun onSurfaceCreated(gl: GL10?, config: EGLConfig?)
        fun onSurfaceChanged(gl: GL10?, width: Int, height: Int)
        fun onDrawFrame(cameraNV21Byte: ByteArray?, cameraTextureId: Int, cameraWidth: Int, cameraHeight: Int,
                        mtx: FloatArray?, timeStamp: Long): Int
        fun onCameraChange(currentCameraType: Int, cameraOrientation: Int)
        fun onSurfaceDestroy()
    }

    companion object {
        /** x, y of each corner, then u, v of the texture there. */
        private val QUAD = floatArrayOf(-1f, -1f, 0f, 1f, 1f, -1f, 1f, 1f, -1f, 1f, 0f, 0f, 1f, 1f, 1f, 0f)
        private const val VERTEX = "attribute vec4 aPosition; varying vec2 vUv;" +
                "void main() { gl_Position = vec4(aPosition.xy, 0.0, 1.0); vUv = aPosition.zw; }"
        /**
         * Copies the red channel into all three colour outputs, so the texture is shown in grey.
         */
        private const val FRAGMENT = "precision mediump float; varying vec2 vUv; uniform sampler2D uTexture;" +
                "void main() { gl_FragColor = vec4(texture2D(uTexture, vUv).rrr, 1.0); }"
    }
}
