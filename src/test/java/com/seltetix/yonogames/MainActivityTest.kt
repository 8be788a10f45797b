/*
 * Drives the real activity under Robolectric and inspects it through shadows of the WebView,
 * activity and application. A fresh activity is built and set up for each test, and tests reach
 * the page's WebView by searching the window's view tree. Checks cover the start page and its
 * settings, the storage-permission request, which links stay in the WebView and which leave the
 * app, the file chooser's round trip, the script run after a page loads, and back-key handling.
 */
package com.seltetix.yonogames

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebResourceRequest
import android.webkit.WebChromeClient.FileChooserParams
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Idling the main looper after setup runs any work the activity posted while starting, so
     * tests see its finished state.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        .also { shadowOf(Looper.getMainLooper()).idle() }

    /**
     * Depth-first search that returns the first WebView in tree order, or null if the subtree has
     * none.
     */
    private fun findWebView(view: View): WebView? = view as? WebView
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { findWebView(group.getChildAt(it)) } }

    /**
     * Lazy, so the search runs only in tests that use it; the non-null assertion throws if no
     * WebView exists.
     */
    private val webView by lazy { findWebView(activity.window.decorView)!! }

    @Test
    fun launchShowsTheGameSiteInAWebView() {
        assertEquals("https://app.games.example/?inviteCode=INVITE_CODE", shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled)
    }

    @Test
    fun refusedStoragePermissionShowsAToast() {
        val request = shadowOf(activity).lastRequestedPermission
        // Exactly one permission is requested, and a denial must produce the toast below.
        assertEquals(listOf("android.permission.READ_MEDIA_IMAGES"), request.requestedPermissions.toList())
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("需要存储权限才能上传文件", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun gameSiteLinksStayAndOthersGoToAnotherApp() {
        val client = shadowOf(webView).webViewClient
        shadowOf(activity).clearNextStartedActivities()
        val request = object : WebResourceRequest {
            // The upper-case host still counts as the game site, so host matching ignores case;
            // the link stays in the WebView and no activity starts.
            override fun getUrl() = Uri.parse("https://APP.games.example/play")
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        assertFalse(client.shouldOverrideUrlLoading(webView, request))
        assertNull(shadowOf(activity).nextStartedActivity)
        // A foreign host and the game host over plain http both return true and are handed to
        // another app as ACTION_VIEW.
        for (url in listOf("https://other.example/", "http://app.games.example/")) {
            assertTrue(client.shouldOverrideUrlLoading(webView, url))
            val intent = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW to Uri.parse(url), intent.action to intent.data)
        }
        // From here, starting an activity that nothing resolves throws, so the client must catch
        // it, still return true and show a toast.
        shadowOf(activity.application).checkActivities(true)
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://other.example/"))
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("无法打开链接: "))
    }

    @Test
    fun fileChooserHandsThePickedImageToThePage() {
        val client = shadowOf(webView).webChromeClient
        val params = object : FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT)
        }
        // Records every value passed to the page's callback; a null entry means the page received
        // no file.
        val results = mutableListOf<List<Uri>?>()
        val callback = ValueCallback<Array<Uri>> { results += it?.toList() }
        val image = Uri.parse("content://media/images/1")
        // Opens the chooser, checks the picker asks for openable images, then feeds back the given
        // result.
        fun choose(resultCode: Int, data: Intent?) {
            assertTrue(client.onShowFileChooser(webView, callback, params))
            val picker = shadowOf(activity).nextStartedActivityForResult.intent
            assertEquals("image/*" to true, picker.type to picker.hasCategory(Intent.CATEGORY_OPENABLE))
            shadowOf(activity).receiveResult(picker, resultCode, data)
        }
        choose(Activity.RESULT_OK, Intent().setData(image))
        choose(Activity.RESULT_CANCELED, null)
        // Together these two calls add exactly one null to results, and the call without params is
        // refused.
        assertTrue(client.onShowFileChooser(webView, callback, params))
        assertFalse(client.onShowFileChooser(webView, callback, null))
        assertEquals(listOf(listOf(image), null, null), results)
        // The picker launch now fails, so the chooser returns false and shows a toast.
        shadowOf(activity.application).checkActivities(true)
        assertFalse(client.onShowFileChooser(webView, callback, params))
        assertEquals("无法启动文件选择器", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun pageLoadInjectsTheCanvasScript() {
        shadowOf(webView).webViewClient.onPageFinished(webView, "https://app.games.example/")
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.contains("getElementById('GameCanvas')"))
    }

    @Test
    fun backGoesBackInThePageHistoryThenLeaves() {
        // Sends a full back press, key down then key up.
        fun pressBack() = listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)
            .forEach { activity.dispatchKeyEvent(KeyEvent(it, KeyEvent.KEYCODE_BACK)) }
        // When the page has history, back goes back once and the activity stays; without history
        // it finishes.
        shadowOf(webView).setCanGoBack(true)
        pressBack()
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertFalse(activity.isFinishing)
        shadowOf(webView).setCanGoBack(false)
        pressBack()
        assertTrue(activity.isFinishing)
    }
}
