/*
 * Hosts one full-screen WebView inside a Compose Scaffold that loads the game page. Navigation to
 * that HTTPS host stays in the view, and every other URL goes to an external app through
 * ACTION_VIEW. For uploads, the page's file input reaches onShowFileChooser, which stores the
 * page's callback in uploadCallback and launches an image picker through fileChooserLauncher.
 * handleFileChooserResult later delivers the picked URIs and clears the callback. The webView
 * field is set by the AndroidView factory and is then used by script injection after each page
 * load and by back handling.
 */
package com.seltetix.yonogames

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import com.seltetix.yonogames.ui.theme.YonoGamesTheme

class MainActivity : ComponentActivity() {
    /**
     * Holds the page's pending upload callback between onShowFileChooser and
     * handleFileChooserResult; every path either answers it with URIs or null, or clears it, so
     * one request never gets two answers.
     */
    private var uploadCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Assigned only inside the AndroidView factory, so it stays uninitialized until the first
     * composition runs.
     */
    private lateinit var webView: WebView

    /**
     * Registered in a property initializer so registration happens before the activity starts, as
     * the Activity Result API requires; each result is forwarded to handleFileChooserResult.
     */
    val fileChooserLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { activityResult ->
        handleFileChooserResult(activityResult.resultCode, activityResult.data)
    }

    /**
     * A denial only shows a toast; nothing else reads this result, so upload attempts still
     * proceed.
     */
    private val storagePermissionLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
            if (!isGranted) {
                showToast("需要存储权限才能上传文件")
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 检查存储权限
        checkStoragePermission()

        enableEdgeToEdge()

        setContent {
            YonoGamesTheme {
                // innerPadding keeps the WebView clear of the system bars that enableEdgeToEdge
                // draws content under.
                Scaffold(modifier = Modifier.fillMaxSize()) { innerPadding ->
                    WebViewContainer(
                        modifier = Modifier
                            .padding(innerPadding),
                        fileChooserLauncher
                    )
                }
            }
        }
    }

    @Composable
    fun WebViewContainer(
        modifier: Modifier = Modifier,
        launcher: ActivityResultLauncher<Intent>
    ) {
        val context = LocalContext.current

        Box(
            modifier = modifier.fillMaxSize(),
            contentAlignment = Alignment.TopStart
        ) {
            AndroidView(
                factory = { ctx ->
                    WebView(ctx).apply {
                        // Captures the created view so activity-level code, such as script
                        // injection and back navigation, can reach it.
                        webView = this
                        // 基础配置
                        configureWebViewSettings()

                        // 目标域名在WebView内打开，其他链接交给外部应用
                        webViewClient = object : WebViewClient() {
                            // Runs after every finished load, including in-host navigations, so
                            // the canvas click listener is added again on each page.
                            override fun onPageFinished(view: WebView?, url: String?) {
                                // 页面加载完成后注入脚本
                                injectCanvasScript()
                            }

                            override fun shouldOverrideUrlLoading(
                                view: WebView?,
                                request: WebResourceRequest?
                            ): Boolean {
                                // A null request makes toString yield the text "null", which fails
                                // the host check and takes the external-intent path.
                                return handleUrl(context, request?.url.toString())
                            }

                            // Older API levels call this String overload instead; a null URL
                            // becomes an empty string.
                            @Deprecated("Deprecated in Java")
                            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                                return handleUrl(context, url ?: "")
                            }
                        }

                        webChromeClient = createChromeClient(context, launcher)

                        // 加载 URL
                        loadUrl("https://app.games.example/?inviteCode=INVITE_CODE")
                    }
                },
                modifier = Modifier
                    .fillMaxSize()
            )
        }
    }

    /**
     * Returns false to let the WebView load the URL itself, and true to cancel the load. For
     * example, an https URL whose host differs only in letter case still matches and stays in the
     * view, while the same host over http fails the scheme check and is sent out.
     */
    private fun handleUrl(context: Context, url: String): Boolean {
        // 检查是否是目标域名，如果是则在WebView内加载
        val uri = Uri.parse(url)
        return if (uri.scheme.equals("https", ignoreCase = true) &&
            uri.host.equals("app.games.example", ignoreCase = true)
        ) {
            // 是目标域名，让WebView正常加载（在手机内打开）
            false
        } else {
            // 不是目标域名，可以选择在浏览器中打开或阻止加载
            try {
                // Failures such as no installed app handling the scheme are caught below and shown
                // as a toast.
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                context.startActivity(intent)
                true // 阻止WebView加载这个URL，因为已经在浏览器中打开了
            } catch (e: Exception) {
                showToast("无法打开链接: ${e.message}", context)
                true // 即使打开浏览器失败，也阻止在WebView中加载非目标域名
            }
        }
    }

    private fun WebView.configureWebViewSettings() {
        // JavaScript and DOM storage serve the page's scripts. The wide viewport with overview
        // mode fits page width to the screen. Zoom gestures work with on-screen controls hidden,
        // and media may autoplay without a tap.
        settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            allowFileAccess = true
            allowContentAccess = true
            allowUniversalAccessFromFileURLs = true
            useWideViewPort = true
            loadWithOverviewMode = true
            setSupportZoom(true)
            builtInZoomControls = true
            displayZoomControls = false
            mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
            mediaPlaybackRequiresUserGesture = false
        }
        overScrollMode = WebView.OVER_SCROLL_IF_CONTENT_SCROLLS
    }

    private fun createChromeClient(
        context: Context,
        launcher: ActivityResultLauncher<Intent>
    ) = object : WebChromeClient() {
        override fun onShowFileChooser(
            webView: WebView?,
            filePathCallback: ValueCallback<Array<Uri>>?,
            fileChooserParams: FileChooserParams?
        ): Boolean {
            // Answers any earlier unanswered request with null before replacing it, so the page is
            // not left waiting on a dropped callback.
            uploadCallback?.onReceiveValue(null)
            uploadCallback = filePathCallback

            fileChooserParams ?: return false

            // 创建图片选择Intent
            val intent = fileChooserParams.createIntent()?.apply {
                type = "image/*"
                addCategory(Intent.CATEGORY_OPENABLE)
            } ?: return false

            return try {
                launcher.launch(intent)
                true
            } catch (_: Exception) {
                // The launch failed, so the stored callback is dropped and false tells WebView no
                // chooser is showing.
                uploadCallback = null
                showToast("无法启动文件选择器", context)
                false
            }
        }
    }

    private fun handleFileChooserResult(resultCode: Int, data: Intent?) {
        if (resultCode == Activity.RESULT_OK) {
            // Multi-select results arrive in clipData and take precedence over the single URI in
            // data. For example, picking two images gives a two-element array. RESULT_OK with
            // neither field present passes null, as does a cancel.
            val results = data?.clipData?.let { clip -> Array(clip.itemCount) { clip.getItemAt(it).uri } }
                ?: data?.data?.let { arrayOf(it) }
            uploadCallback?.onReceiveValue(results)
        } else {
            uploadCallback?.onReceiveValue(null)
        }
        // Cleared after answering so a later chooser request cannot answer this callback twice.
        uploadCallback = null
    }

    private fun checkStoragePermission() {
        // From API 33, media reads use granular permissions, so images need READ_MEDIA_IMAGES
        // instead of READ_EXTERNAL_STORAGE.
        val permission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Manifest.permission.READ_MEDIA_IMAGES
        } else {
            Manifest.permission.READ_EXTERNAL_STORAGE
        }
        storagePermissionLauncher.launch(permission)
    }

    private fun injectCanvasScript() {
        // Returns early if the factory has not yet assigned the view.
        if (!::webView.isInitialized) return
        // The script makes the element with id GameCanvas focusable and focuses it. On each click
        // it creates a hidden image-only file input, clicks it and removes it. That click opens
        // the native picker through onShowFileChooser; no result is read back, so the callback
        // argument is null.
        webView.evaluateJavascript("""
            (function() {
                const canvas = document.getElementById('GameCanvas');
                
                // 确保 Canvas 可聚焦
                canvas.tabIndex = 0;
                canvas.focus();
                
                // 增强点击处理
                canvas.addEventListener('click', function() {
                    const input = document.createElement('input');
                    input.type = 'file';
                    input.accept = 'image/*';
                    input.style.display = 'none';
                    
                    input.onchange = function(e) {
                        const file = e.target.files[0];
                        if (file) {
                            console.log('Selected file:', file.name);
                            // 这里添加实际的文件处理逻辑
                        }
                    };
                    
                    document.body.appendChild(input);
                    input.click();
                    document.body.removeChild(input);
                });
            })();
        """.trimIndent(), null)
    }

    /**
     * Defaults to the activity as context; calls from WebView callbacks pass the composable's
     * context instead.
     */
    private fun showToast(message: String, context: Context = this) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }

    /**
     * Expects webView to be assigned already by composition; page history is consumed first, and
     * only an empty history falls through to the default back behaviour.
     */
    override fun onBackPressed() {
        // 如果WebView可以返回上一页，则返回上一页
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            super.onBackPressed()
        }
    }
}
