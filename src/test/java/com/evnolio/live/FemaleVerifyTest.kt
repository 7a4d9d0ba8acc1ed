/*
 * Drives the female verification screen end to end under Robolectric against the test server. Each
 * test either logs in or registers, builds the screen, and plays the user and the device's camera,
 * gallery and media decoder. It then checks both the views and what the server stored for the
 * account. A child screen (picker, recorder, uploader, bank form) is built as a real activity from
 * the intent the parent started. Its result is fed back to the parent with receiveResult using
 * that same request intent, so the order start, build, finish, deliver must be kept. The private
 * helpers at the end carry out the repeated user and device steps.
 */
package com.evnolio.live

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.GridView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.fragment.app.DialogFragment
import com.evnolio.live.activity.LCBindPhoneActivity
import com.evnolio.live.activity.LCDueBankActivity
import com.evnolio.live.activity.LCFemaleRegisterSelectImageActivity
import com.evnolio.live.activity.LCFemaleVerifyActivity
import com.evnolio.live.activity.LCRecordActivity
import com.evnolio.live.activity.LCVideoUploadActivity
import com.evnolio.live.config.PayConfig
import com.evnolio.live.dialog.SubmitVerifyConfirmDialog2
import com.evnolio.live.fragment.SelectCountryFragment
import com.evnolio.live.widget.CompressProgressDialog
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.URL
import java.time.Duration
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class FemaleVerifyTest {

    /**
     * Runs before every test and grants the camera, audio and storage permissions on the shadow
     * application, so screens that check them can go on without a runtime request.
     */
    @Before
    fun grantPermissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // FileProvider keeps the folders of the first test that used it; each test has its own
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    @Test
    fun albumTakesAPhotoWithTheCameraUploadsItAndDeletesIt() {
        // Logs in with sex = 2, the value the sign-up test expects the server to store for a
        // registered account. The returned account is the server-side record that the assertions
        // read.
        val account = TestServer.login(sex = 2)
        val activity = Robolectric.buildActivity(LCFemaleVerifyActivity::class.java).setup().get()
        val photos = activity.findViewById<GridView>(R.id.gv_photos)
        // The photo grid always holds one extra cell, the add tile at position 0. Its count is
        // therefore the number of photos plus one.
        TestServer.waitFor { photos.adapter?.count == 1 }

        addPhotoWithCamera(activity)
        TestServer.waitFor { photos.adapter.count == 2 }
        // single() fails unless exactly one photo reached the server. Its path is then fetched
        // over HTTP to prove the bytes were uploaded and not only recorded.
        val stored = TestServer.server.account(account.id).photos.single()
        assertTrue(URL(stored["path"] as String).readBytes().isNotEmpty())

        // The row for position 1 is built directly from the adapter rather than taken from
        // laid-out children. Clicking its delete icon must remove the photo from both the grid and
        // the server.
        photos.adapter.getView(1, null, photos).findViewById<View>(R.id.iv_delete).performClick()
        TestServer.waitFor { photos.adapter.count == 1 }
        assertTrue(TestServer.server.account(account.id).photos.isEmpty())
    }

    @Test
    fun verificationVideoIsRecordedUploadedAndShown() {
        TestServer.login(sex = 2)
        // Registers an app for ACTION_VIDEO_CAPTURE so that resolving the capture intent finds an
        // activity, as addPhotoWithCamera does for pictures.
        installApp(MediaStore.ACTION_VIDEO_CAPTURE)
        val activity = Robolectric.buildActivity(LCFemaleVerifyActivity::class.java).setup().get()
        val grid = activity.findViewById<GridView>(R.id.gv_verify_video)
        TestServer.waitFor { grid.adapter?.count == 1 }

        // Tapping the first cell starts the record screen for a result. That request intent is
        // reused both to build the screen and to route its result back.
        grid.performItemClick(null, 0, 0)
        val request = shadowOf(activity).nextStartedActivityForResult
        val record = Robolectric.buildActivity(LCRecordActivity::class.java, request.intent).setup().get()
        val camera = shadowOf(record).nextStartedActivityForResult
        val video = "recorded video".toByteArray()
        // Plays the camera app: it writes the bytes to the EXTRA_OUTPUT uri the record screen
        // asked for, then answers RESULT_OK with no data.
        record.contentResolver.openOutputStream(camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)!!)!!
            .use { it.write(video) }
        shadowOf(record).receiveResult(camera.intent, Activity.RESULT_OK, null)
        // The record screen uploads and then finishes, so waiting on isFinishing puts the result
        // checks after the upload.
        TestServer.waitFor { record.isFinishing }

        val result = shadowOf(record).resultIntent
        assertEquals(Activity.RESULT_OK, shadowOf(record).resultCode)
        // The returned remote path must serve exactly the bytes the camera wrote, which proves
        // that file is the one uploaded.
        assertEquals(String(video), String(URL(result.getStringExtra("video_qiniu_path")).readBytes()))
        // Gives the returned local path a decoder frame, so the verify screen finds one when the
        // result arrives.
        frame(result.getStringExtra("video_local_path")!!)
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, result)
        // One add cell plus the new verification video gives 2.
        assertEquals(2, grid.adapter.count)
    }

    @Test
    fun largePickedVideoIsCompressedUploadedAndAddedToMyVideos() {
        val account = TestServer.login(sex = 2)
        // Every video the media player opens reports 30 000 ms, under the 60 second limit, so only
        // the file's size sets this clip apart.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(30_000, 0) }
        val activity = Robolectric.buildActivity(LCFemaleVerifyActivity::class.java).setup().get()
        val grid = activity.findViewById<GridView>(R.id.gv_videos)
        TestServer.waitFor { grid.adapter?.count == 1 }

        grid.performItemClick(null, 0, 0)
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, pick.intent.action)
        // 9 * 1024 * 1024 = 9 437 184 zero bytes, large enough that the screen takes the compress
        // path asserted through is_compress below.
        val picked = File.createTempFile("clip", ".mp4").apply { writeBytes(ByteArray(9 * 1024 * 1024)) }
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))

        // The upload screen is started only once compression ends, so the dialog is checked after
        // that start appears.
        TestServer.waitFor { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val progress = ShadowDialog.getLatestDialog() as CompressProgressDialog
        // The latest dialog must be the compress progress dialog, and it must already be dismissed
        // when the upload screen starts.
        assertFalse(progress.isShowing)
        val upload = shadowOf(activity).nextStartedActivityForResult
        assertTrue(upload.intent.getBooleanExtra("is_compress", false))
        val uploader = Robolectric.buildActivity(LCVideoUploadActivity::class.java, upload.intent).setup().get()
        TestServer.waitFor { uploader.isFinishing }

        val result = shadowOf(uploader).resultIntent
        // The uploader's returned video_url must equal the url of the one video the server stored
        // for the account.
        assertEquals(result.getStringExtra("video_url"), TestServer.server.account(account.id).videos.single()["url"])
        frame(result.getStringExtra("local_url")!!)
        shadowOf(activity).receiveResult(upload.intent, Activity.RESULT_OK, result)
        assertEquals(2, grid.adapter.count)
    }

    @Test
    fun payoutDetailsFromTheBankScreenAreSubmittedWithTheIdentityAndConfirmed() {
        val account = TestServer.login(sex = 2)
        // Seeds the server account directly with media under the server's seed folder. Six photos
        // and two videos meet the minimums that submit checks.
        val media = "${TestServer.server.baseUrl()}/upload/seed"
        repeat(6) {
            account.photos.add(mapOf("id" to "$it", "name" to "p$it.jpg", "path" to "$media/p$it.jpg",
                "thumb" to "$media/p$it.jpg", "ctime" to "0", "hits" to "0", "status" to "1"))
        }
        repeat(2) { account.videos.add(mapOf("id" to it, "url" to "$media/v$it.mp4")) }
        // the last submission was rejected
        account.identity = mutableMapOf<String, Any>("real_name" to "Ann Lee", "ID_number" to "X1", "status" to 2,
            "video_url" to "$media/verify.mp4", "whatsapp_status" to 2, "twitter_status" to 1)
        // Each seeded video url gets a decoder frame keyed by url, because these videos are remote
        // rather than local files.
        listOf("v0.mp4", "v1.mp4", "verify.mp4").forEach { frameOfUrl("$media/$it") }
        val activity = Robolectric.buildActivity(LCFemaleVerifyActivity::class.java).setup().get()
        // Each expected count includes one add cell: 6+1 photos, 2+1 videos and 1+1 verification
        // video.
        TestServer.waitFor {
            activity.findViewById<GridView>(R.id.gv_photos).adapter?.count == 7 &&
                activity.findViewById<GridView>(R.id.gv_videos).adapter?.count == 3 &&
                activity.findViewById<GridView>(R.id.gv_verify_video).adapter?.count == 2
        }
        // The stored identity drives the submit label, and its saved real name is filled into the
        // form.
        assertEquals("Review failed, submit again", activity.findViewById<TextView>(R.id.tv_submit).text.toString())
        assertEquals("Ann Lee", activity.findViewById<EditText>(R.id.et_name).text.toString())
        // each contact's review label follows its own status
        assertEquals(activity.getString(R.string.shen_he_bu_tong_guo), activity.findViewById<TextView>(R.id.tv_whatsapp_status).text.toString())
        assertEquals(activity.getString(R.string.shen_he_tong_guo), activity.findViewById<TextView>(R.id.tv_twitter_status).text.toString())

        activity.findViewById<View>(R.id.cl_bank).performClick()
        val request = shadowOf(activity).nextStartedActivityForResult
        val bank = Robolectric.buildActivity(LCDueBankActivity::class.java, request.intent).setup().get()
        // Reads the server's country list, so the chosen entries' country_name can be matched in
        // the picker and their num compared with what is stored.
        val countries = countries()
        pickCountry(bank, R.id.clPayee, countries[0])
        bank.findViewById<EditText>(R.id.etPayeeAddress).setText("1 Main St")
        pickCountry(bank, R.id.clBankAddress, countries[1])
        bank.findViewById<EditText>(R.id.etSwiftCode).setText("BANKUS33")
        bank.findViewById<EditText>(R.id.etIban).setText("GB00 1234")
        // the bound texts change on the next frame
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertEquals(countries[0].optString("country_name"), bank.findViewById<TextView>(R.id.tvPayee).text.toString())
        assertEquals(countries[1].optString("country_name"), bank.findViewById<TextView>(R.id.tvBankAddress).text.toString())
        // Done sets the bank form's result. It is then delivered to the verify screen by hand with
        // the original request intent.
        bank.findViewById<View>(R.id.tvDone).performClick()
        shadowOf(activity).receiveResult(request.intent, shadowOf(bank).resultCode, shadowOf(bank).resultIntent)

        activity.findViewById<EditText>(R.id.et_phone).setText("5550100")
        activity.findViewById<CheckBox>(R.id.cb_statement).isChecked = true
        activity.findViewById<View>(R.id.tv_submit).performClick()
        TestServer.waitFor { ShadowDialog.getLatestDialog() is SubmitVerifyConfirmDialog2 }
        val identity = TestServer.server.account(account.id).identity
        // Submitting resets the status to 0. The countries are stored as num codes and the IBAN
        // field as account_number. The earlier video_url is kept because no new verification video
        // was recorded.
        assertEquals(0, identity["status"])
        assertEquals(countries[0].optString("num"), identity["payee_country"])
        assertEquals(countries[1].optString("num"), identity["bank_country"])
        assertEquals("1 Main St", identity["payee_address"])
        assertEquals("BANKUS33", identity["swift_code"])
        assertEquals("GB00 1234", identity["account_number"])
        assertEquals("5550100", identity["phone"])
        assertEquals("$media/verify.mp4", identity["video_url"])

        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_confirm).performClick()
        // Confirming the dialog closes the verify screen.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun signUpRegistersTheAccountThenUploadsItsAlbumAndVideos() {
        // Clearing the user id and session leaves the app logged out, so submit must register an
        // account first.
        AppUser.getInstance().user.id = 0
        PayConfig.setSESSION_ID(null)
        // The is_register extra with nickname, country, birthday and login data opens the screen
        // in sign-up mode. The nickname is checked on the new server account below.
        val intent = Intent(RuntimeEnvironment.getApplication(), LCFemaleVerifyActivity::class.java)
            .putExtra("is_register", true).putExtra("nickname", "Ann").putExtra("country", "63")
            .putExtra("birthday", "2000-01-01").putExtra("loginType", 4).putExtra("openId", "fb-1")
        val activity = Robolectric.buildActivity(LCFemaleVerifyActivity::class.java, intent).setup().get()
        addAlbumFromGallery(activity, 5)
        // uploaded when taken, recorded once the account exists
        addPhotoWithCamera(activity)
        // Five gallery photos, one camera photo and the add cell make 7.
        TestServer.waitFor { activity.findViewById<GridView>(R.id.gv_photos).adapter.count == 7 }
        addVideos(activity, 2)
        addVerificationVideo(activity)
        activity.findViewById<EditText>(R.id.et_name).setText("Ann Lee")
        activity.findViewById<EditText>(R.id.et_id_number).setText("X1")
        activity.findViewById<CheckBox>(R.id.cb_statement).isChecked = true
        activity.findViewById<View>(R.id.tv_submit).performClick()

        // Both conditions must hold: the app is logged in after registering, and the confirm
        // dialog is shown.
        TestServer.waitFor { AppUser.getInstance().isLogin && ShadowDialog.getLatestDialog() is SubmitVerifyConfirmDialog2 }
        val account = TestServer.server.account(AppUser.getInstance().user.id)
        assertEquals(2, account.sex)
        assertEquals("Ann", account.nickname)
        assertEquals("Ann Lee", account.identity["real_name"])
        // The album and videos reach the account only after it exists, so this waits on its own.
        // The 6 photos are the 5 picked plus the camera one.
        TestServer.waitFor { account.photos.size == 6 && account.videos.size == 2 }
        assertTrue(URL(account.photos[0]["path"] as String).readBytes().isNotEmpty())

        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_confirm).performClick()
        // no phone given: the phone is bound next
        assertEquals(LCBindPhoneActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun submitSaysWhatIsMissingAndTheServerRefusesAnEmptyName() {
        val account = TestServer.login(sex = 2)
        val activity = Robolectric.buildActivity(LCFemaleVerifyActivity::class.java).setup().get()
        TestServer.waitFor { activity.findViewById<GridView>(R.id.gv_verify_video).adapter?.count == 1 &&
                activity.findViewById<GridView>(R.id.gv_photos).adapter?.count == 1 }
        val submit = activity.findViewById<View>(R.id.tv_submit)

        // Each submit reports only the first missing requirement, in this order: photos, videos,
        // verification video, statement, then the server's own check.
        submit.performClick()
        assertToast("Upload at least 6 photos")
        addAlbumFromGallery(activity, 6)
        // Gallery photos reach the server as soon as they are added, before any submit.
        assertEquals(6, TestServer.server.account(account.id).photos.size)
        submit.performClick()
        assertToast("Upload at least 2 videos")
        addVideos(activity, 2)
        submit.performClick()
        assertToast("Record a verification video first")
        addVerificationVideo(activity)
        submit.performClick()
        assertToast("Please accept the statement first")
        activity.findViewById<CheckBox>(R.id.cb_statement).isChecked = true
        submit.performClick()
        // All local checks pass, so the request reaches the server. Its refusal of the empty
        // real_name is what the toast shows.
        assertToast("real_name is required")
        assertFalse(ShadowDialog.getLatestDialog() is SubmitVerifyConfirmDialog2)
        // the form is usable again to add the name
        assertEquals(View.GONE, activity.findViewById<View>(R.id.rl_loading).visibility)
    }

    @Test
    fun pickedVideosMustBeOnTheDeviceAndUnderAMinute() {
        TestServer.login(sex = 2)
        // 61 000 ms is one second over the 60 second limit named in the toast.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(61_000, 0) }
        val activity = Robolectric.buildActivity(LCFemaleVerifyActivity::class.java).setup().get()
        val grid = activity.findViewById<GridView>(R.id.gv_videos)
        TestServer.waitFor { grid.adapter?.count == 1 }

        grid.performItemClick(null, 0, 0)
        val pick = shadowOf(activity).nextStartedActivityForResult
        val long = File.createTempFile("long", ".mp4").apply { writeBytes(ByteArray(1024)) }
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(long)))
        assertToast("The video must be under 60 seconds")

        grid.performItemClick(null, 0, 0)
        val again = shadowOf(activity).nextStartedActivityForResult
        // A file uri for a path that does not exist must be refused with its own message.
        shadowOf(activity).receiveResult(again.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(File("/no/such.mp4"))))
        assertToast("Video not found on the device")
        // Neither refused pick may start the upload screen.
        assertNull(shadowOf(activity).peekNextStartedActivityForResult())
    }

    @Test
    fun aSubmittedFormIsLockedUntilReviewed() {
        val account = TestServer.login(sex = 2)
        // Status 0 is the value a submission leaves, as the bank test asserts, and it must load
        // the form read-only.
        account.identity = mutableMapOf<String, Any>("real_name" to "Ann Lee", "ID_number" to "X1", "status" to 0)
        val activity = Robolectric.buildActivity(LCFemaleVerifyActivity::class.java).setup().get()
        val submit = activity.findViewById<TextView>(R.id.tv_submit)
        TestServer.waitFor { submit.text.toString() == "Submitted, under review" }
        assertFalse(submit.isEnabled)
        assertFalse(activity.findViewById<View>(R.id.et_name).isEnabled)
        // The phone field is checked only after the main looper runs its queued work, since it is
        // disabled later than the other fields.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertFalse(activity.findViewById<View>(R.id.et_phone).isEnabled)

        // Tapping the add cell must not open the photo chooser.
        activity.findViewById<GridView>(R.id.gv_photos).performItemClick(null, 0, 0)
        assertFalse(ShadowDialog.getLatestDialog()?.isShowing ?: false)

        activity.findViewById<View>(R.id.cl_bank).performClick()
        val bank = Robolectric.buildActivity(LCDueBankActivity::class.java,
            shadowOf(activity).nextStartedActivityForResult.intent).setup().get()
        // A bank form opened from a locked form is read-only as well: its country row opens no
        // picker and the IBAN field is disabled.
        bank.findViewById<View>(R.id.clPayee).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(bank.supportFragmentManager.findFragmentByTag(SelectCountryFragment::class.java.name))
        assertFalse(bank.findViewById<View>(R.id.etIban).isEnabled)
    }

    // ---- the user's steps and the device's part ----

    private fun addAlbumFromGallery(activity: LCFemaleVerifyActivity, count: Int) {
        // Taps the add cell and picks the chooser's second item, the gallery. The picker must
        // allow up to 6 images.
        activity.findViewById<GridView>(R.id.gv_photos).performItemClick(null, 0, 0)
        ShadowDialog.getLatestDialog().findViewById<LinearLayout>(R.id.ll_items).getChildAt(1).performClick()
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(6, request.intent.getIntExtra("max_size", 0))
        // The picker screen asks the gallery in turn, and the test answers with ClipData holding
        // count JPEG files.
        val picker = Robolectric.buildActivity(LCFemaleRegisterSelectImageActivity::class.java, request.intent).setup().get()
        val gallery = shadowOf(picker).nextStartedActivityForResult
        val picked = Intent()
        // The first uri creates the ClipData with an empty label and count - 1 more are added, so
        // count = 5 gives five uris.
        picked.clipData = ClipData.newRawUri("", picture())
        repeat(count - 1) { picked.clipData!!.addItem(ClipData.Item(picture())) }
        shadowOf(picker).receiveResult(gallery.intent, Activity.RESULT_OK, picked)
        // The picker's own result is handed to the verify screen as if the picker had returned to
        // it.
        shadowOf(activity).receiveResult(request.intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        // The expected count includes the add cell, so this holds only when the grid held no
        // photos before.
        TestServer.waitFor { activity.findViewById<GridView>(R.id.gv_photos).adapter.count == count + 1 }
    }

    /**
     * Taps the chooser's first item, the camera, and answers the capture intent as a camera app
     * would.
     */
    private fun addPhotoWithCamera(activity: LCFemaleVerifyActivity) {
        installApp(MediaStore.ACTION_IMAGE_CAPTURE)
        activity.findViewById<GridView>(R.id.gv_photos).performItemClick(null, 0, 0)
        ShadowDialog.getLatestDialog().findViewById<LinearLayout>(R.id.ll_items).getChildAt(0).performClick()
        val camera = shadowOf(activity).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.action)
        // the camera app writes the picture where it was asked to
        val output = camera.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        activity.contentResolver.openOutputStream(output)!!.use { it.write(jpeg()) }
        // The result data is null because the picture already sits at EXTRA_OUTPUT.
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null)
    }

    /** Videos as the upload screen returns them. */
    private fun addVideos(activity: LCFemaleVerifyActivity, count: Int) {
        // Each video gets a fresh empty temp file with a decoder frame and a server url v0, v1 and
        // so on. callOnActivityResult hands it to the result handler under REQUEST_VIDEO_UPLOAD
        // without building the upload screen.
        repeat(count) {
            val local = File.createTempFile("video", ".mp4").path
            frame(local)
            shadowOf(activity).callOnActivityResult(LCFemaleVerifyActivity.REQUEST_VIDEO_UPLOAD, Activity.RESULT_OK,
                Intent().putExtra("local_url", local).putExtra("video_url", "${TestServer.server.baseUrl()}/upload/v$it.mp4"))
        }
    }

    /** A verification video as the record screen returns it. */
    private fun addVerificationVideo(activity: LCFemaleVerifyActivity) {
        val local = File.createTempFile("verify", ".mp4").path
        frame(local)
        // Hands the recorded paths to the result handler under REQUEST_VIDEO_RECORD, using the
        // same extras the record screen returns.
        shadowOf(activity).callOnActivityResult(LCFemaleVerifyActivity.REQUEST_VIDEO_RECORD, Activity.RESULT_OK,
            Intent().putExtra("video_local_path", local)
                .putExtra("video_qiniu_path", "${TestServer.server.baseUrl()}/upload/verify.mp4"))
    }

    /**
     * Returns the entries of data.msg in server order.
     */
    private fun countries(): List<JSONObject> {
        val list = JSONObject(URL("${TestServer.server.baseUrl()}/app/misc/country_list.php").readText())
            .getJSONObject("data").getJSONArray("msg")
        return (0 until list.length()).map { list.getJSONObject(it) }
    }

    /** Opens the country picker from the row and taps the country. */
    private fun pickCountry(bank: LCDueBankActivity, row: Int, country: JSONObject) {
        bank.findViewById<View>(row).performClick()
        // list and position are set inside the waitFor lambda. It reruns until the dialog fragment
        // is attached, its list has an adapter, and an item equals the country's name.
        var list: ListView? = null
        var position = -1
        TestServer.waitFor {
            val fragment = bank.supportFragmentManager.findFragmentByTag(SelectCountryFragment::class.java.name) as? DialogFragment
            list = fragment?.view?.findViewById(R.id.lv_country)
            val adapter = list?.adapter
            // -1 covers both a missing adapter and no match, which keeps the wait going.
            position = if (adapter == null) -1 else (0 until adapter.count).indexOfFirst { adapter.getItem(it) == country.getString("country_name") }
            position >= 0
        }
        // Clicking the row picks the country. The next wait makes sure the picker is gone before
        // another row is opened.
        list!!.performItemClick(null, position, 0)
        TestServer.waitFor { bank.supportFragmentManager.findFragmentByTag(SelectCountryFragment::class.java.name) == null }
    }

    private fun assertToast(text: String) {
        // Only the latest toast is compared, so each check must follow the action that shows its
        // text.
        TestServer.waitFor { ShadowToast.getTextOfLatestToast() == text }
    }

    /** Makes an app answer the action, as the device's camera app does. */
    private fun installApp(action: String) {
        // One ResolveInfo registered for the bare action intent makes lookups for that action
        // resolve.
        val info = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.example.camera"; name = "Camera" } }
        shadowOf(RuntimeEnvironment.getApplication().packageManager).addResolveInfoForIntent(Intent(action), info)
    }

    /** The device's media decoder: the video at the path has a first frame. */
    private fun frame(path: String) = ShadowMediaMetadataRetriever.addFrame(path, 1000, bitmap())

    /**
     * Remote videos are keyed by url together with an empty header map.
     */
    private fun frameOfUrl(url: String) = ShadowMediaMetadataRetriever.addFrame(url, HashMap(), 1000, bitmap())

    /**
     * An 8 by 8 ARGB bitmap serves as every first frame.
     */
    private fun bitmap() = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)

    private fun picture(): Uri = Uri.fromFile(File.createTempFile("pic", ".jpg").apply { writeBytes(jpeg()) })

    /**
     * Encodes a black 64 by 48 RGB image with ImageIO, so the camera and gallery steps hand over
     * real JPEG bytes.
     */
    private fun jpeg(): ByteArray {
        val out = ByteArrayOutputStream()
        ImageIO.write(BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", out)
        return out.toByteArray()
    }
}
