package com.evnolio.live.support

import android.app.Activity
import android.view.View
import android.view.ViewGroup

/**
 * The beauty pipeline of a call: the camera through the beauty renderer, drawn in the call's own-picture container
 * and tuned by the beauty panel, with each frame handed on (to the RTC engine) and the last one captured on demand.
 */
interface IFaceUnityController {
    fun setOnDrawFrame(l: (backImage: ByteArray?, cameraNV21Byte: ByteArray?, cameraTextureId: Int, cameraWidth: Int,
                           cameraHeight: Int, mvpMatrix: FloatArray?, timeStamp: Long) -> Unit)

    fun setOnCameraChange(l: (facing: Int, cameraRotation: Int) -> Unit)
    fun init(activity: Activity, controlView: View, container: ViewGroup)
    fun changeCamera()
    fun onGLRenderCreate()
    fun onGLRenderResume()
    fun onGLRenderPause()
    fun onGLRenderDestroy()
    fun onFuRendererSurfaceDestroyed()
    fun screenshot(cb: Callback?)
}
