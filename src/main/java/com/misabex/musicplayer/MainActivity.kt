package com.misabex.musicplayer

import android.Manifest
import android.annotation.SuppressLint
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.view.ViewGroup
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat

import com.misabex.musicplayer.databinding.ActivityMainBinding

import java.io.File

import org.json.JSONObject
import org.schabi.newpipe.extractor.NewPipe
import org.schabi.newpipe.extractor.ServiceList

/**
 * Activity principale — WebView plein écran.
 *
 * - Charge l'URL de l'app web.
 * - JS/DOM storage activés.
 * - Gère : sélecteur de fichiers audio, enregistrement des .mp3.
 * - Retour Android = retour WebView.
 */
class MainActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMainBinding
    private val webView: WebView get() = binding.webview

    // ── File chooser (import MP3/OGG) ─────────────────────────────────────
    private var fileChooserCallback: ValueCallback<Array<Uri>>? = null
    /** Reçoit les permissions runtime demandées à la détection d'une page web (caméra, etc.). */
    private val webPermLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { /* résultat ignoré : on renvoie les ressources demandées que ce soit accepté ou non */
        val pr = pendingWebPermission
        pendingWebPermission = null
        if (pr != null) {
            try { pr.grant(pr.resources) } catch (_: Throwable) {}
        }
    }
    private var pendingWebPermission: PermissionRequest? = null
    private val fileChooserLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val cb = fileChooserCallback
        fileChooserCallback = null
        if (cb == null) return@registerForActivityResult
        val parsed = WebChromeClient.FileChooserParams.parseResult(result.resultCode, result.data)
        cb.onReceiveValue(parsed)
    }

    // ── Fullscreen (vidéo HTML5) ──────────────────────────────────────────
    private var fullscreenView: android.view.View? = null
    private var fullscreenCallback: WebChromeClient.CustomViewCallback? = null
    private val chromeClient: WebChromeClient = object : WebChromeClient() {
        // Pas de plein écran vidéo : la vue personnalisée est refermée aussitôt.
        override fun onShowCustomView(view: android.view.View, callback: CustomViewCallback) {
            try { callback.onCustomViewHidden() } catch (_: Throwable) {}
        }
        override fun onHideCustomView() {
            val v = fullscreenView ?: return
            val decor = window.decorView as ViewGroup
            decor.removeView(v)
            fullscreenView = null
            fullscreenCallback?.onCustomViewHidden()
            fullscreenCallback = null
            // Hors flavor TV : orientation libre et écran plus maintenu allumé.
            // Dans tous les cas, les barres système sont réaffichées.
            if (!resources.getBoolean(R.bool.force_tv_portrait)) {
                requestedOrientation = android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }
            val controller = WindowCompat.getInsetsController(window, window.decorView)
            controller.show(WindowInsetsCompat.Type.systemBars())
        }
        override fun onProgressChanged(view: WebView, newProgress: Int) {
            if (newProgress >= 100) binding.swipe.isRefreshing = false
        }
        /** Demande les permissions runtime manquantes (caméra, micro) avant d'accorder la requête web. */
        override fun onPermissionRequest(request: PermissionRequest?) {
            if (request == null) return
            // Capture réservée à l'app web : toute autre origine est refusée.
            if (!isAppOrigin(request.origin)) { request.deny(); return }
            val needed = mutableListOf<String>()
            for (res in request.resources) {
                when (res) {
                    PermissionRequest.RESOURCE_VIDEO_CAPTURE -> {
                        if (ContextCompat.checkSelfPermission(this@MainActivity, Manifest.permission.CAMERA)
                            != PackageManager.PERMISSION_GRANTED) {
                            needed.add(Manifest.permission.CAMERA)
                        }
                    }
                    PermissionRequest.RESOURCE_AUDIO_CAPTURE -> {
                        if (ContextCompat.checkSelfPermission(this@MainActivity, Manifest.permission.RECORD_AUDIO)
                            != PackageManager.PERMISSION_GRANTED) {
                            needed.add(Manifest.permission.RECORD_AUDIO)
                        }
                    }
                }
            }
            if (needed.isEmpty()) {
                // Toutes les permissions système sont OK : on accorde les ressources demandées.
                try { request.grant(request.resources) } catch (_: Throwable) {}
            } else {
                pendingWebPermission = request
                webPermLauncher.launch(needed.toTypedArray())
            }
        }
        override fun onShowFileChooser(
            webView: WebView?,
            filePathCallback: ValueCallback<Array<Uri>>?,
            fileChooserParams: FileChooserParams?
        ): Boolean {
            // Annule l'éventuel callback précédent
            fileChooserCallback?.onReceiveValue(null)
            fileChooserCallback = filePathCallback

            try {
                // Intent personnalisé : fichiers audio, sélection multiple
                val intent = Intent(Intent.ACTION_GET_CONTENT).apply {
                    addCategory(Intent.CATEGORY_OPENABLE)
                    type = "audio/*"
                    putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                    putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("audio/*", "application/ogg"))
                }
                fileChooserLauncher.launch(intent)
            } catch (_: Exception) {
                // Fallback sur le createIntent natif WebView
                try {
                    val intent = fileChooserParams?.createIntent()
                    if (intent != null) {
                        fileChooserLauncher.launch(intent)
                    } else {
                        fileChooserCallback = null; return false
                    }
                } catch (_: Exception) {
                    fileChooserCallback?.onReceiveValue(null)
                    fileChooserCallback = null; return false
                }
            }
            return true
        }
    }

    // Patch injecté à chaque fin de chargement : document.hidden / visibilityState
    // sont forcés à "visible" et les événements visibilitychange / pagehide / blur
    // sont bloqués.
    private val VISIBILITY_PATCH = """
        (function(){
          try {
            // Force document.hidden = false et visibilityState = 'visible'
            Object.defineProperty(document, 'hidden',          { get: function(){ return false; } });
            Object.defineProperty(document, 'visibilityState', { get: function(){ return 'visible'; } });
            Object.defineProperty(document, 'webkitHidden',          { get: function(){ return false; } });
            Object.defineProperty(document, 'webkitVisibilityState', { get: function(){ return 'visible'; } });
            // Empêche tout listener de visibilitychange / pagehide / blur de se déclencher
            var blockEvents = ['visibilitychange','webkitvisibilitychange','pagehide','blur'];
            blockEvents.forEach(function(ev){
              document.addEventListener(ev, function(e){ e.stopImmediatePropagation(); }, true);
              window.addEventListener(ev, function(e){ e.stopImmediatePropagation(); }, true);
            });
            window.__blcAndroid = true;
          } catch(e) { /* noop */ }
        })();
    """.trimIndent()

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Référence à l'Activity transmise au service audio
        AudioKeeperService.setActivityRef(java.lang.ref.WeakReference(this))
        WindowCompat.setDecorFitsSystemWindows(window, true)
        @Suppress("DEPRECATION")
        window.statusBarColor = android.graphics.Color.parseColor("#0B0B11")
        @Suppress("DEPRECATION")
        window.navigationBarColor = android.graphics.Color.parseColor("#0B0B11")
        // Flavor TV : orientation paysage (capteur), écran maintenu allumé, plein écran.
        // Flavor par défaut : rien à faire, la ressource vaut false.
        if (resources.getBoolean(R.bool.force_tv_portrait)) {
            requestedOrientation = android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            // Masque les barres système tout de suite
            hideSystemBars()
            // Cookie posé avant le chargement de la WebView
            try {
                val cm = android.webkit.CookieManager.getInstance()
                cm.setAcceptCookie(true)
                // Max-Age 1 an (en secondes).
                cm.setCookie(
                    BuildConfigFallback.appUrl,
                    "blc_tv=1; Max-Age=31536000; path=/; Secure"
                )
                cm.flush()
            } catch (_: Throwable) {}
        }
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // TV : pas de pull-to-refresh
        if (resources.getBoolean(R.bool.force_tv_portrait)) {
            binding.swipe.isEnabled = false
            // Donne le focus à la WebView pour que les touches fléchées (DPAD) l'atteignent directement
            webView.isFocusable = true
            webView.isFocusableInTouchMode = true
            webView.requestFocus()
        }

        // Couleurs du pull-to-refresh (cyan/orange/rouge)
        binding.swipe.setColorSchemeColors(
            android.graphics.Color.parseColor("#22D3EE"),
            android.graphics.Color.parseColor("#FF7A45"),
            android.graphics.Color.parseColor("#F0584A")
        )
        binding.swipe.setProgressBackgroundColorSchemeColor(android.graphics.Color.parseColor("#17171F"))
        binding.swipe.setOnRefreshListener { webView.reload() }

        configureWebView()
        clearCacheOnNewVersion()
        webView.loadUrl(resolveAppUrl())
        hideUntilTvReady()

        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (fullscreenView != null) {
                    chromeClient.onHideCustomView()   // sort du fullscreen vidéo
                } else if (webView.canGoBack()) {
                    webView.goBack()
                } else {
                    finish()
                }
            }
        })
    }

    /** Vrai si l'URL est sur l'origine de l'app web. */
    private fun isAppOrigin(url: Uri?): Boolean {
        val app = Uri.parse(BuildConfigFallback.appUrl)
        return url?.scheme == app.scheme && url?.authority == app.authority
    }

    /** Construit l'URL de l'app. Flavor TV : tv=1&tvorient=portrait ; appareil en mode
     *  télévision : tv=1. */
    private fun resolveAppUrl(): String {
        val baseUrl = BuildConfigFallback.appUrl.trimEnd('/')
        if (resources.getBoolean(R.bool.force_tv_portrait)) {
            return "$baseUrl/app?tv=1&tvorient=portrait"
        }
        return try {
            val uiMode = getSystemService(Context.UI_MODE_SERVICE) as android.app.UiModeManager
            if (uiMode.currentModeType == android.content.res.Configuration.UI_MODE_TYPE_TELEVISION) "$baseUrl/app?tv=1"
            else "$baseUrl/app"
        } catch (_: Throwable) {
            "$baseUrl/app"
        }
    }

    /**
     * Flavor TV : si une touche DPAD / Entrée arrive alors que la WebView n'a pas le focus,
     * on lui redonne le focus et on rejoue l'événement clavier côté JS.
     */
    override fun dispatchKeyEvent(event: android.view.KeyEvent): Boolean {
        try {
            // Uniquement pour le flavor TV portrait
            if (resources.getBoolean(R.bool.force_tv_portrait)) {
                val code = event.keyCode
                val dpad = code == android.view.KeyEvent.KEYCODE_DPAD_UP
                        || code == android.view.KeyEvent.KEYCODE_DPAD_DOWN
                        || code == android.view.KeyEvent.KEYCODE_DPAD_LEFT
                        || code == android.view.KeyEvent.KEYCODE_DPAD_RIGHT
                        || code == android.view.KeyEvent.KEYCODE_DPAD_CENTER
                        || code == android.view.KeyEvent.KEYCODE_ENTER
                if (dpad && !webView.hasFocus()) {
                    webView.requestFocus()
                    // On dispatch manuellement l'event JS correspondant
                    val type = when (event.action) {
                        android.view.KeyEvent.ACTION_DOWN -> "keydown"
                        android.view.KeyEvent.ACTION_UP   -> "keyup"
                        else -> null
                    }
                    if (type != null) {
                        webView.evaluateJavascript(
                            "(function(){try{var e=new KeyboardEvent('$type',{bubbles:true});" +
                            "Object.defineProperty(e,'keyCode',{get:function(){return $code}});" +
                            "window.dispatchEvent(e)}catch(x){}})()", null
                        )
                    }
                    return true
                }
            }
        } catch (_: Throwable) {}
        return super.dispatchKeyEvent(event)
    }

    /** Mode immersif : barres système masquées, elles réapparaissent par swipe depuis le bord. */
    private fun hideSystemBars() {
        try {
            androidx.core.view.WindowCompat.setDecorFitsSystemWindows(window, false)
            val ctrl = androidx.core.view.WindowCompat.getInsetsController(window, window.decorView)
            // BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE : swipe depuis le bord → barre apparaît quelques s
            ctrl.systemBarsBehavior = androidx.core.view.WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            ctrl.hide(androidx.core.view.WindowInsetsCompat.Type.systemBars())
        } catch (_: Throwable) {}
    }

    /** Quand la fenêtre reprend le focus, on réapplique le mode immersif (flavor TV). */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus && resources.getBoolean(R.bool.force_tv_portrait)) {
            hideSystemBars()
        }
    }

    /** Jeton pour invalider les vérifications async lancées par une navigation précédente. */
    private var tvRevealToken: Int = 0

    /**
     * Flavor TV : la WebView reste cachée jusqu'à ce que #tv-root soit présent dans le DOM
     * (vérification JS toutes les 250 ms). Filet de sécurité : au bout de 8 s on affiche quand même.
     */
    private fun hideUntilTvReady() {
        if (!resources.getBoolean(R.bool.force_tv_portrait)) return
        val token = ++tvRevealToken
        binding.root.setBackgroundColor(android.graphics.Color.parseColor("#0B0B11"))
        webView.visibility = android.view.View.INVISIBLE
        val deadline = System.currentTimeMillis() + 8000L
        val handler = android.os.Handler(android.os.Looper.getMainLooper())

        val check = object : Runnable {
            override fun run() {
                if (token != tvRevealToken) return  // une nouvelle nav vient de partir
                webView.evaluateJavascript("document.getElementById('tv-root')?'1':'0'") { result ->
                    if (token != tvRevealToken) return@evaluateJavascript  // toujours valide ?
                    val isTv = result != null && result.contains("1")
                    val timedOut = System.currentTimeMillis() > deadline
                    if (isTv || timedOut) {
                        webView.visibility = android.view.View.VISIBLE
                    } else {
                        handler.postDelayed(this, 250)
                    }
                }
            }
        }
        // Premier check après un court délai
        handler.postDelayed(check, 250)
    }

    /**
     * Nettoie le cache WebView à chaque nouvelle version de l'app.
     */
    private fun clearCacheOnNewVersion() {
        try {
            val prefs = getSharedPreferences("blc_app", MODE_PRIVATE)
            val currentVersionCode = try {
                androidx.core.content.pm.PackageInfoCompat.getLongVersionCode(packageManager.getPackageInfo(packageName, 0))
            } catch (_: Throwable) { 0L }
            val recorded = prefs.getLong("cache_cleared_version", -1L)
            if (recorded != currentVersionCode) {
                // Nouvelle version installée : on purge TOUT le cache
                webView.clearCache(true)
                prefs.edit().putLong("cache_cleared_version", currentVersionCode).apply()
            }
        } catch (_: Throwable) {}
    }

    private fun configureWebView() {
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true          // localStorage
            databaseEnabled = true
            // LOAD_DEFAULT : cache local avec revalidation HTTP normale.
            cacheMode = WebSettings.LOAD_DEFAULT
            useWideViewPort = true
            loadWithOverviewMode = true
            allowContentAccess = true
            allowFileAccess = true
            mediaPlaybackRequiresUserGesture = false
            mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
            // UA mobile fixe, sans le marqueur "; wv)" de la WebView.
            val realUa = userAgentString
            // Extraire la version Chrome depuis l'UA natif pour la conserver
            val chromeVer = Regex("""Chrome/([\d.]+)""").find(realUa)?.groupValues?.get(1) ?: "126.0.0.0"
            userAgentString = "Mozilla/5.0 (Linux; Android 10; K) AppleWebKit/537.36 " +
                "(KHTML, like Gecko) Chrome/$chromeVer Mobile Safari/537.36"
            javaScriptCanOpenWindowsAutomatically = true
            setSupportMultipleWindows(false)
        }
        // Liste vide : l'en-tête X-Requested-With n'est envoyé à aucune origine
        try {
            if (androidx.webkit.WebViewFeature.isFeatureSupported(androidx.webkit.WebViewFeature.REQUESTED_WITH_HEADER_ALLOW_LIST)) {
                androidx.webkit.WebSettingsCompat.setRequestedWithHeaderOriginAllowList(
                    webView.settings, emptySet()
                )
            }
        } catch (_: Throwable) {}
        // Renderer prioritaire, même quand l'activité est en fond
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            webView.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, false)
        }
        webView.setBackgroundColor(android.graphics.Color.parseColor("#070418"))
        // Autorise l'inspection Chrome DevTools (chrome://inspect)
        WebView.setWebContentsDebuggingEnabled(true)

        // Bridges JS ↔ Android
        webView.addJavascriptInterface(AudioBridge(this), "AndroidAudio")
        webView.addJavascriptInterface(VideoResolveBridge(), "AndroidVideoResolver")
        // TvBridge uniquement sur flavor TV : pilote l'orientation
        if (resources.getBoolean(R.bool.force_tv_portrait)) {
            webView.addJavascriptInterface(TvBridge(), "AndroidTv")
        }

        webView.webViewClient = object : WebViewClient() {
            // Compteur d'essais de chargement pour le backoff : 1.5 s × essai, plafonné à 8 s.
            private var loadRetries = 0
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                // Liens mailto / tel / intent : navigation bloquée
                if (url.startsWith("mailto:") || url.startsWith("tel:") || url.startsWith("intent:")) {
                    return true
                }
                // Autre site : ouvert hors de la WebView, dont les ponts restent à l'app web
                if (url.startsWith("http") && !isAppOrigin(Uri.parse(url))) {
                    try { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) } catch (_: Throwable) {}
                    return true
                }
                return false // reste dans la WebView
            }
            // Chaque nouvelle page http : la WebView est cachée jusqu'à ce que le JS confirme
            // l'écran TV (voir hideUntilTvReady).
            override fun onPageStarted(view: WebView?, url: String?, favicon: android.graphics.Bitmap?) {
                super.onPageStarted(view, url, favicon)
                if (resources.getBoolean(R.bool.force_tv_portrait) && url?.startsWith("http") == true) {
                    hideUntilTvReady()
                }
            }
            // Erreur sur la page principale : nouvel essai de chargement avec backoff
            override fun onReceivedError(view: WebView?, request: android.webkit.WebResourceRequest?, error: android.webkit.WebResourceError?) {
                super.onReceivedError(view, request, error)
                if (request?.isForMainFrame == true) {
                    val delay = (1500L * (loadRetries + 1)).coerceAtMost(8000L)
                    loadRetries++
                    view?.postDelayed({
                        // On recharge l'URL de l'app
                        val url = resolveAppUrl()
                        view.loadUrl(url)
                    }, delay)
                }
            }
            // Si le renderer Chrome plante, on recrée l'Activity
            override fun onRenderProcessGone(view: WebView?, detail: android.webkit.RenderProcessGoneDetail?): Boolean {
                try {
                    recreate()
                } catch (_: Throwable) {}
                return true
            }
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // Succès : remet le backoff à zéro
                if (url?.startsWith("http") == true) loadRetries = 0
                // Injection du visibility-patch dès la fin du chargement.
                view?.evaluateJavascript(VISIBILITY_PATCH, null)
                // Flavor TV : pose les flags blc.tv + orientation par défaut dans
                // localStorage dès la fin du chargement.
                if (resources.getBoolean(R.bool.force_tv_portrait) && view != null) {
                    val js = "(function(){try{" +
                        "window.__blcAndroid=true;" +
                        "localStorage.setItem('blc.tv','1');" +
                        "sessionStorage.setItem('blc.tv','1');" +
                        // Portrait par défaut si aucune préférence n'existe
                        "if(!localStorage.getItem('blc.tvorient'))localStorage.setItem('blc.tvorient','portrait');" +
                        // Marque <html class=tv>
                        "document.documentElement.classList.add('tv');" +
                        "}catch(e){}})();"
                    view.evaluateJavascript(js, null)
                }
            }
        }

        webView.webChromeClient = chromeClient
    }

    /** Bridge JS↔Android : service audio (démarrage/arrêt, titre/artiste/miniature, état de
     *  lecture) et enregistrement des fichiers MP3. */
    private class AudioBridge(private val ctx: Context) {
        @android.webkit.JavascriptInterface
        fun start() { try { AudioKeeperService.start(ctx) } catch (_: Throwable) {} }
        @android.webkit.JavascriptInterface
        fun stop() { try { AudioKeeperService.stop(ctx) } catch (_: Throwable) {} }
        @android.webkit.JavascriptInterface
        fun setMetadata(title: String?, artist: String?, thumbnail: String?, durationSec: Double) {
            // Met à jour les métadonnées du service audio
            try {
                AudioKeeperService.update(
                    ctx, title, artist, thumbnail,
                    (durationSec * 1000).toLong().coerceAtLeast(0L),
                    null, null
                )
            } catch (_: Throwable) {}
        }
        @android.webkit.JavascriptInterface
        fun setPlayState(playing: Boolean, positionSec: Double) {
            try {
                AudioKeeperService.update(
                    ctx, null, null, null, null,
                    (positionSec * 1000).toLong().coerceAtLeast(0L),
                    playing
                )
            } catch (_: Throwable) {}
        }
        /** Sauvegarde un fichier MP3 binaire dans le dossier public Music/BLC Music/.
         *  @param fileName nom du fichier (par défaut "blc-<horodatage>.mp3" si vide)
         *  @param base64   contenu en base64
         *  @return true si écriture OK.
         */
        @android.webkit.JavascriptInterface
        fun saveMusic(fileName: String, base64: String): Boolean {
            return try {
                val bytes = android.util.Base64.decode(base64, android.util.Base64.DEFAULT)
                if (bytes.size < 1000) return false  // taille suspecte : rien à écrire

                val safeName = if (fileName.isNotBlank()) fileName else "blc-${System.currentTimeMillis()}.mp3"

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    // Android < 10 : écriture directe dans Environment.DIRECTORY_MUSIC
                    val dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "BLC Music")
                    if (!dir.exists()) dir.mkdirs()
                    val out = File(dir, safeName)
                    // Le fichier doit rester directement dans Music/BLC Music/
                    if (out.canonicalFile.parentFile != dir.canonicalFile) return false
                    out.writeBytes(bytes)
                    true
                } else {
                    // Android 10+ : MediaStore.Audio
                    val values = ContentValues().apply {
                        put(MediaStore.Audio.Media.DISPLAY_NAME, safeName)
                        put(MediaStore.Audio.Media.MIME_TYPE, "audio/mpeg")
                        put(MediaStore.Audio.Media.RELATIVE_PATH, "Music/BLC Music")
                        put(MediaStore.Audio.Media.IS_PENDING, 1)
                    }
                    val collection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                    val uri = ctx.contentResolver.insert(collection, values) ?: return false
                    ctx.contentResolver.openOutputStream(uri)?.use { it.write(bytes) } ?: return false
                    values.clear()
                    values.put(MediaStore.Audio.Media.IS_PENDING, 0)
                    ctx.contentResolver.update(uri, values, null, null)
                    true
                }
            } catch (_: Throwable) { false }
        }
    }

    private fun ensureNewPipeInit() {
        if (newPipeInitDone) return
        synchronized(this) {
            if (newPipeInitDone) return
            NewPipe.init(NewPipeDownloader.instance())
            newPipeInitDone = true
        }
    }
    @Volatile private var newPipeInitDone = false

    /** Resolver vidéo : JS appelle `AndroidVideoResolver.resolveStream(videoId, requestId)`.
     *
     *  On résout en thread background via NewPipe Extractor, puis on rappelle la WebView
     *  via evaluateJavascript (`window.__blcVideoResolved(requestId, jsonBase64)`).
     */
    private inner class VideoResolveBridge {
        @android.webkit.JavascriptInterface
        fun resolveStream(videoId: String, requestId: String) {
            val act = this@MainActivity
            Thread {
                val payload = try {
                    act.ensureNewPipeInit()
                    val url = "https://www.youtube.com/watch?v=$videoId"
                    val extractor = ServiceList.YouTube.getStreamExtractor(url)
                    extractor.fetchPage()
                    val audios = extractor.audioStreams
                    val bestAudio = audios?.maxByOrNull { it.averageBitrate }
                    val videos = extractor.videoStreams
                    val bestVideo = videos?.firstOrNull { !it.isVideoOnly } ?: videos?.firstOrNull()
                    JSONObject().apply {
                        put("ok", true)
                        put("audioUrl", bestAudio?.content)
                        put("videoUrl", bestVideo?.content)
                        put("title", extractor.name ?: "")
                        put("durationSec", extractor.length)
                    }.toString()
                } catch (t: Throwable) {
                    JSONObject().apply {
                        put("ok", false)
                        put("error", t.message ?: t.javaClass.simpleName ?: "unknown")
                    }.toString()
                }
                // Encode en base64 pour un passage sûr via evaluateJavascript
                val b64 = android.util.Base64.encodeToString(
                    payload.toByteArray(Charsets.UTF_8),
                    android.util.Base64.NO_WRAP
                )
                act.runOnUiThread {
                    try {
                        // requestId passé en littéral JSON échappé
                        act.webView.evaluateJavascript(
                            "(function(){try{window.__blcVideoResolved && " +
                            "window.__blcVideoResolved(${JSONObject.quote(requestId)},'$b64')}catch(e){}})();",
                            null
                        )
                    } catch (_: Throwable) {}
                }
            }.start()
        }
    }

    /** Pilote l'orientation depuis le JS. N'existe que sur le flavor TV. */
    private inner class TvBridge {
        @android.webkit.JavascriptInterface
        fun setOrientation(mode: String?) {
            val act = this@MainActivity
            act.runOnUiThread {
                try {
                    act.requestedOrientation = when (mode) {
                        "landscape" -> android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                        "portrait"  -> android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                        else        -> android.content.pm.ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
                    }
                } catch (_: Throwable) {}
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // Intentionnellement vide : la WebView n'est pas mise en pause
    }

    override fun onResume() {
        super.onResume()
        webView.onResume()
        // TV : on rend le focus à la WebView
        try {
            if (resources.getBoolean(R.bool.force_tv_portrait)) {
                webView.requestFocus()
            }
        } catch (_: Throwable) {}
    }

    override fun onStop() {
        super.onStop()
        // Intentionnellement vide
    }

    override fun onDestroy() {
        try { AudioKeeperService.stop(this) } catch (_: Throwable) {}
        binding.root.removeView(webView)
        webView.destroy()
        super.onDestroy()
    }
}
