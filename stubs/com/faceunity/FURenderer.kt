/*
 * Stand-in for FaceUnity's beauty renderer (com.faceunity.FURenderer, not served; its engine is native): it keeps the
 * beauty parameters the panel sets and passes each camera frame through unchanged, as the brightness (Y plane) of the
 * NV21 frame in a GL texture, whose id it returns for the camera renderer to draw.
 */
package com.faceunity

import android.content.Context
import android.opengl.GLES20
import java.nio.ByteBuffer

class FURenderer private constructor() : OnFUControlListener {
    private val params = HashMap<String, Float>()
    private var texture = 0

    override fun onParamChanged(name: String, value: Float) {
        params[name] = value
    }

    fun onSurfaceCreated() {
        val ids = IntArray(1)
        GLES20.glGenTextures(1, ids, 0)
        texture = ids[0]
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
    }

    fun onDrawFrame(nv21: ByteArray, width: Int, height: Int): Int {
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture)
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, width, height, 0, GLES20.GL_LUMINANCE,
                GLES20.GL_UNSIGNED_BYTE, ByteBuffer.wrap(nv21, 0, width * height))
        return texture
    }

    fun onCameraChange(cameraType: Int, orientation: Int) {}

    fun onSurfaceDestroyed() {
        if (texture != 0) GLES20.glDeleteTextures(1, intArrayOf(texture), 0)
        texture = 0
    }

    fun interface OnFUDebugListener {
        fun onFpsChange(fps: Double, renderTime: Double)
    }

    class Builder(context: Context) {
        fun maxFaces(n: Int) = this
        fun createEGLContext(create: Boolean) = this
        fun needReadBackImage(readBack: Boolean) = this
        fun setOnFUDebugListener(listener: OnFUDebugListener) = this
        fun inputTextureType(type: Int) = this
        fun build(userId: Int) = FURenderer()
    }
}
