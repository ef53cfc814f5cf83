/*
 * Drives MainActivity under Robolectric through consent, the storage permission, the tabs, the
 * built-in server and the menu. Helpers start the activity and flush the main looper, read and
 * click the latest dialog or a menu item, and fetch pages over real sockets on 127.0.0.1.
 * startConsented skips the agreement by storing the first-run flag before start.
 */
package com.fenvorix.flash.player

import adapter.MainPagerAdapter
import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Environment
import android.text.Spanned
import android.text.style.URLSpan
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.mangshe.tvdown.R
import com.tencent.mmkv.MMKV
import databinding.ActivityMainBinding
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment.getApplication
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper.idleMainLooper
import org.robolectric.shadows.ShadowToast.getTextOfLatestToast
import permissions.PermissionNames.StoragePermissions
import server.ServerConfig
import java.io.File
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * Idling after setup runs whatever the activity posted to the main looper while starting.
     */
    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        .also { idleMainLooper() }

    /**
     * With granted false the storage permissions stay unheld, so the activity stops at the
     * permission reminder.
     */
    private fun startConsented(granted: Boolean = true): MainActivity {
        MMKV.initialize(getApplication())
        MMKV.defaultMMKV().encode("isFirstRunning", false)
        if (granted) shadowOf(getApplication()).grantPermissions(*StoragePermissions.ALL)
        return start()
    }

    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    private fun title() = dialog().findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text

    /**
     * Idling after the click lets any dialog or toast the listener triggers appear before the next
     * check.
     */
    private fun click(which: Int) = dialog().getButton(which).performClick().also { idleMainLooper() }

    private fun menu(activity: MainActivity, id: Int) =
        shadowOf(activity).clickMenuItem(id).also { idleMainLooper() }

    private fun tabs(activity: MainActivity) = ActivityMainBinding(activity.window.decorView)

    /**
     * Gives the body for 200 and the code as text otherwise; with nothing listening on the port
     * the connection throws.
     */
    private fun get(path: String, port: Int = ServerConfig.port) =
        (URL("http://127.0.0.1:$port$path").openConnection() as HttpURLConnection).run {
            if (responseCode == 200) String(inputStream.readBytes()) else responseCode.toString()
        }

    @Test
    fun consentAgreedIsRememberedAndRejectedAsksAgain() {
        start()
        assertEquals("用户服务协议及隐私政策", title())
        val text = dialog().findViewById<TextView>(R.id.text_view)!!.text as Spanned
        assertEquals(listOf("http://api.app-host.example/api/yhxy.html", "http://api.app-host.example/api/ys.html"),
            text.getSpans(0, text.length, URLSpan::class.java).map { it.url })
        // Refusing stores nothing, so the next start asks again.
        click(BUTTON_NEGATIVE)
        start()
        assertEquals("用户服务协议及隐私政策", title())
        // Agreeing clears the first-run flag and goes on to the permission reminder, which returns
        // on every start while storage is not held.
        click(BUTTON_POSITIVE)
        assertFalse(MMKV.defaultMMKV().decodeBool("isFirstRunning", true))
        assertEquals("权限提醒", title())
        start()
        assertEquals("权限提醒", title())
    }

    /**
     * Answers the recorded request with one result for both storage permissions by calling the
     * activity's handler as the system would.
     */
    private fun answerStorageRequest(result: Int): MainActivity {
        val activity = startConsented(granted = false)
        assertEquals("权限提醒", title())
        click(BUTTON_POSITIVE)
        val request = shadowOf(activity).lastRequestedPermission
        activity.onRequestPermissionsResult(request.requestCode, StoragePermissions.ALL, intArrayOf(result, result))
        idleMainLooper()
        return activity
    }

    @Test
    fun grantedStoragePermissionShowsTheTabs() {
        assertEquals(3, tabs(answerStorageRequest(PackageManager.PERMISSION_GRANTED)).tabLayout.tabCount)
    }

    @Test
    fun deniedStoragePermissionShowsAToast() {
        val activity = answerStorageRequest(PackageManager.PERMISSION_DENIED)
        assertEquals("权限获取失败！", getTextOfLatestToast())
        assertEquals(0, tabs(activity).tabLayout.tabCount)
    }

    /**
     * The file's content is its own name, which the server test reads back.
     */
    private fun addFile(directory: String, name: String) =
        File(Environment.getExternalStoragePublicDirectory(directory).apply { mkdirs() }, name).writeText(name)

    @Test
    fun heldPermissionShowsTabsListingTheirPublicFolders() {
        addFile(Environment.DIRECTORY_MOVIES, "a.mp4")
        addFile(Environment.DIRECTORY_PICTURES, "b.jpg")
        val binding = tabs(startConsented())
        assertNull(ShadowDialog.getLatestDialog())
        // Selecting a page and idling makes the pager create its fragment's view before the list
        // is read.
        val pages = (0 until 3).map { page ->
            binding.viewPager.currentItem = page
            idleMainLooper()
            val list = (binding.viewPager.adapter as MainPagerAdapter).getItem(page).view as ListView
            binding.tabLayout.getTabAt(page)!!.text to (0 until list.count).map { list.getItemAtPosition(it) }
        }
        // Each tab lists only its own folder; music has no file.
        assertEquals(listOf("视频" to listOf("a.mp4"), "图片" to listOf("b.jpg"), "音频" to emptyList()), pages)
    }

    @Test
    fun serverAnswersThePageTheFilesAndElse404() {
        // The space checks that the page's link still leads back to the file.
        addFile(Environment.DIRECTORY_MOVIES, "a b.mp4")
        startConsented()
        // single fails unless the page lists exactly one file.
        val link = Regex("href=\"([^\"]+)\"").findAll(get("/")).single().groupValues[1]
        // The body equals the name because addFile wrote it as content.
        assertEquals("a b.mp4", get(link))
        assertEquals("404", get("/Movies/c.mp4"))
        // '..' is not a served directory, so this path finds no file.
        assertEquals("404", get("/../a b.mp4"))
    }

    private fun enterPort(activity: MainActivity, text: String) {
        menu(activity, R.id.action_settings1)
        val field = dialog().findViewById<EditText>(R.id.edit_text_id)!!
        assertEquals(ServerConfig.port.toString(), field.text.toString())
        field.setText(text)
        click(BUTTON_POSITIVE)
    }

    @Test
    fun customPortMovesTheServer() {
        val activity = startConsented()
        val old = ServerConfig.port
        // Port 0 lets the OS pick a free port, released before the server binds it.
        val new = ServerSocket(0).use { it.localPort }
        enterPort(activity, new.toString())
        assertEquals(new, ServerConfig.port)
        get("/")
        // Nothing listens on the old port any more, so the connection fails.
        assertTrue(runCatching { get("/", old) }.isFailure)
    }

    @Test
    fun customPortOtherThan0To65535ShowsAToastAndKeepsTheServer() {
        val activity = startConsented()
        val port = ServerConfig.port
        // Non-numeric, too large and empty input all get the same toast.
        for (text in listOf("abc", "65536", "")) {
            enterPort(activity, text)
            assertEquals("请输入0-65535之间的数字", getTextOfLatestToast())
            // After each rejection the server still answers on the kept port.
            assertEquals(port, ServerConfig.port)
            get("/")
        }
    }

    /**
     * Returns the intent the chosen menu item tried to start, or null if none.
     */
    private fun openedPage(id: Int) = startConsented().let { menu(it, id); shadowOf(it).nextStartedActivity }

    @Test
    fun userAgreementMenuOpensItsPage() {
        assertEquals("http://api.app-host.example/api/yhxy.html", openedPage(R.id.action_settings2).dataString)
    }

    @Test
    fun privacyPolicyMenuOpensItsPageOrSaysThereIsNoBrowser() {
        assertEquals(Intent.ACTION_VIEW, openedPage(R.id.action_settings3).action)
        // checkActivities(true) makes starting an unresolvable intent fail, so the menu falls back
        // to a toast.
        shadowOf(getApplication()).checkActivities(true)
        openedPage(R.id.action_settings3)
        assertEquals("当前手机未安装浏览器", getTextOfLatestToast())
    }

    @Test
    fun feedbackSendsAMail() {
        val activity = startConsented()
        menu(activity, R.id.action_settings4)
        assertEquals("意见反馈", title())
        click(BUTTON_POSITIVE)
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO to "mailto", intent.action to intent.data!!.scheme)
        assertEquals("小下载问题反馈", intent.getStringExtra(Intent.EXTRA_SUBJECT))
        shadowOf(getApplication()).checkActivities(true)
        menu(activity, R.id.action_settings4)
        click(BUTTON_POSITIVE)
        assertEquals("当前手机未安装邮箱", getTextOfLatestToast())
    }

    @Test
    fun aboutShowsTheAppNameAndVersion() {
        menu(startConsented(), R.id.action_settings5)
        val texts = ArrayList<View>()
        dialog().window!!.decorView.findViewsWithText(texts, "小下载", View.FIND_VIEWS_WITH_TEXT)
        dialog().window!!.decorView.findViewsWithText(texts, "1.0", View.FIND_VIEWS_WITH_TEXT)
        // Both calls append to one list, matching contained text case-insensitively, so the total
        // counts views holding the name plus views holding the version.
        assertEquals(2, texts.size)
    }
}
