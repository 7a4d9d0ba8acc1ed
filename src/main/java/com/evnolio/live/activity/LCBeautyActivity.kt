/*
 * Shows a camera preview in which each frame is drawn through a FaceUnity beauty renderer, and
 * lets the user adjust and save beauty parameters. Both renderers are created lazily:
 * initGLSurface gives the camera renderer to the GLSurfaceView, and its callbacks forward surface,
 * frame and camera-switch events to the FaceUnity renderer. A make-up switch sets a view's
 * visibility, is stored per user in settings, and decides whether leaving the screen asks to save.
 */
package com.evnolio.live.activity

import android.app.Dialog
import android.opengl.GLSurfaceView
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Switch
import androidx.databinding.DataBindingUtil
import com.faceunity.FURenderer
import com.faceunity.ui.BeautyControlView
import com.evnolio.live.AppUser
import com.evnolio.live.R
import com.evnolio.live.application.PMLokApp
import com.evnolio.live.databinding.ActivityBeautyBinding
import com.evnolio.live.support.CameraRenderer
import com.evnolio.live.util.ApplicationUtil
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

class LCBeautyActivity : BaseActivity() {

    /**
     * Set only at the end of onCreate; while it is false, onPause, onResume and onDestroy return
     * early and never force the lazy renderers into being before the views exist.
     */
    private var initialized = false
    
    /**
     * Reading it needs a current user, because the user's id is passed to build(); the control
     * panel and the camera callbacks share this one instance.
     */
    private val faceUnityRendererLazy = lazy {
        FURenderer.Builder(
            createPackageContext(packageName, 0)
        )
            .maxFaces(4)
            .createEGLContext(false)
            .needReadBackImage(false)
            .setOnFUDebugListener { _, _ -> }
            .inputTextureType(1)
            .build(AppUser.getInstance().user.id)
    }

    fun getFURenderer() = faceUnityRendererLazy.value

    /**
     * Must not be read before setContentView, since it looks up the sf_camera view; initGLSurface
     * is its first reader.
     */
    private val cameraRendererLazy = lazy {
        CameraRenderer(this, findViewById<GLSurfaceView>(R.id.sf_camera), object: CameraRenderer.OnRendererStatusListener {
            override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {
                getFURenderer().onSurfaceCreated()
            }

            override fun onSurfaceChanged(gl: GL10?, width: Int, height: Int) {
            }

            override fun onDrawFrame(
                cameraNV21Byte: ByteArray?,
                cameraTextureId: Int,
                cameraWidth: Int,
                cameraHeight: Int,
                mtx: FloatArray?,
                timeStamp: Long
            ) : Int {
                // Gives the FaceUnity renderer its own copy of the frame bytes, not the array
                // passed into the callback; a new array is allocated for every frame.
                val nv21Copy = ByteArray(cameraNV21Byte!!.size).apply {
                    System.arraycopy(cameraNV21Byte, 0, this, 0, cameraNV21Byte.size)
                }

                return getFURenderer().onDrawFrame(
                    nv21Copy, cameraWidth, cameraHeight
                )
            }

            override fun onCameraChange(currentCameraType: Int, cameraOrientation: Int) {
                getFURenderer().onCameraChange(currentCameraType, cameraOrientation)
            }

            override fun onSurfaceDestroy() {
                getFURenderer().onSurfaceDestroyed()
            }
        })
    }

    private fun getCameraRenderer() = cameraRendererLazy.value
    
    fun onClick(v: View?) {
        when (v?.id) {
            R.id.iv_back -> confirmExit()
            // Closes the beauty control panel and shows the menu again; iv_beauty_setting does the
            // reverse.
            R.id.v_blank -> {
                findViewById<RelativeLayout>(R.id.rl_faceunity_control).visibility = View.GONE
                findViewById<LinearLayout>(R.id.rl_menu).visibility = View.VISIBLE
            }
            // Saves and closes at once, without the dialog that back and iv_back may show through
            // confirmExit.
            R.id.iv_setting_finish -> {
                findViewById<BeautyControlView>( R.id.faceunity_control).saveParameter()
                finish()
            }
            R.id.iv_camera_reverse -> getCameraRenderer().changeCamera()
            R.id.iv_beauty_setting -> {
                findViewById<LinearLayout>(R.id.rl_menu).visibility = View.GONE
                findViewById<RelativeLayout>(R.id.rl_faceunity_control).visibility = View.VISIBLE
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = DataBindingUtil.setContentView<ActivityBeautyBinding>(this, R.layout.activity_beauty)
        binding.lifecycleOwner = this

        // Keeps the screen on and sets this window's brightness to 0.7 on WindowManager's 0 to 1
        // scale; the system brightness setting is left unchanged.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        val lp  = window.attributes
        lp.screenBrightness = 0.7f
        window.attributes = lp

        initView()
        initGLSurface()
        initialized = true
    }

    override fun onBackPressed() = confirmExit()

    override fun onDestroy() {
        super.onDestroy()
        if (!initialized) return
        getCameraRenderer().onDestroy()
        getFURenderer().onSurfaceDestroyed()
    }

    override fun onPause() {
        super.onPause()
        if (!initialized) return
        getCameraRenderer().onPause()
    }

    override fun onResume() {
        super.onResume()
        if (!initialized) return
        // The camera renderer's onCreate runs on every resume, paired with onPause, not only once.
        getCameraRenderer().onCreate()
        getCameraRenderer().onResume()
    }
    
    private fun setMakeUpEnabled(enabled: Boolean) {
        // ll_beauty_off is visible only while enabled is false; the key is the user id followed by
        // _IS_MAKE_UP, so each user keeps a separate value.
        findViewById<LinearLayout>(R.id.ll_beauty_off).visibility = if (enabled) View.GONE else View.VISIBLE
        
        // 保存美妆状态
        val editor = AppUser.getInstance().settings.edit()
        editor.putBoolean(AppUser.getInstance().user.id.toString() + "_IS_MAKE_UP", enabled)
        editor.apply()
    }
    
    private fun initView() {
        // 设置"关闭美妆"开关监听
        findViewById<Switch>(R.id.sw_turn_off_make_up)
            .setOnCheckedChangeListener { _, checked ->
                setMakeUpEnabled(checked)
            }
        
        // 获取保存的美妆状态
        val enabled = AppUser.getInstance().settings.getBoolean(AppUser.getInstance().user.id.toString() + "_IS_MAKE_UP", true)
        // Defaults to true when nothing is stored. The listener is attached first, so if setting
        // isChecked changes the switch, setMakeUpEnabled runs again with the same value.
        setMakeUpEnabled(enabled)
        findViewById<Switch>(R.id.sw_turn_off_make_up).isChecked = enabled
    }

    private fun initGLSurface() {
        findViewById<BeautyControlView>( R.id.faceunity_control).setOnFUControlListener(getFURenderer())
        // GLSurfaceView needs the client version before setRenderer and the render mode after it,
        // so keep this order; WHEN_DIRTY draws only when a render is requested.
        findViewById<GLSurfaceView>(R.id.sf_camera).setEGLContextClientVersion(2)
        findViewById<GLSurfaceView>(R.id.sf_camera).setRenderer(getCameraRenderer())
        findViewById<GLSurfaceView>(R.id.sf_camera).renderMode = GLSurfaceView.RENDERMODE_WHEN_DIRTY
    }
    
    /**
     * When the switch is checked, a dialog asks whether to save; both buttons close the screen
     * through removeActivity, but only Save stores parameters and shows a toast. When it is
     * unchecked, the screen finishes without saving.
     */
    private fun confirmExit() {
        // 检查"关闭美妆"是否已开启
        val isMakeUpOff = findViewById<Switch>(R.id.sw_turn_off_make_up).isChecked
        
        if (isMakeUpOff) {
            // 询问是否保存美颜设置
            val dialog = Dialog(this, R.style.DialogTheme)
            dialog.setContentView(R.layout.dialog_save_beauty)
            dialog.findViewById<View>(com.evnolio.chatlite.R.id.tv_cancel).setOnClickListener { view ->
                dialog.cancel()
                PMLokApp.getInstance().removeActivity(this)
            }

            dialog.findViewById<View>(R.id.tv_save).setOnClickListener { view ->
                dialog.dismiss()
                findViewById<BeautyControlView>( R.id.faceunity_control).saveParameter()
                ApplicationUtil.showToast(this@LCBeautyActivity, resources.getString(R.string.setting_success))
                PMLokApp.getInstance().removeActivity(this)
            }
            dialog.show()
        } else {
            finish()
        }
    }
}
