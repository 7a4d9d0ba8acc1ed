/*
 * Stand-in for FaceUnity's beauty renderer (com.faceunity, not served): what the beauty panel tells the renderer.
 */
package com.faceunity

fun interface OnFUControlListener {
    /** A beauty parameter (0..1) changed. */
    fun onParamChanged(name: String, value: Float)
}
