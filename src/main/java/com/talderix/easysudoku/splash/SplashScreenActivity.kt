/*
 * Full-screen, portrait splash Activity whose content is a custom View. On API levels below 31
 * that View draws a logo bitmap center-cropped to fill the screen, and its first draw starts the
 * switch to MainActivity. That first draw launches a main-thread coroutine. If App is not yet
 * initialized, the coroutine restarts the splash. Otherwise it runs App's two pre-launch awaits,
 * counts down the DB latch on views wider than 720px, waits 80ms, stores the view size in App,
 * then starts MainActivity and finishes. Key and back input are swallowed, lifecycle callbacks
 * only log, and onCreate's duration goes to SlowCallLogger.
 */
package com.talderix.easysudoku.splash

import app.analytics.Logging
import app.analytics.SlowCallLogger
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import app.core.App
import com.talderix.easysudoku.core.MainActivity
import com.talderix.easysudokuclassic.BuildConfig
import com.talderix.easysudokuclassic.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import app.log.LogPriority
import app.deviceinfo.AppUtils

/** MainActivity の表示 → こちらの finish() までのスプラッシュスクリーンActivity */
class SplashScreenActivity : Activity() {
    companion object SplashScreenActivityCompanion {
        /**
         * Set when the companion is initialized, so the "ms from SplashScreenActivity init" figure
         * in onDraw counts from the first use of this class in the process, not from each
         * onCreate.
         */
        private val startNanos = System.nanoTime()

        private fun writeDebug(text: String) =
            Logging.logMessage(LogPriority.DEBUG, "SplashScreenActivity", text)

        private fun writeInfo(text: String) =
            Logging.logMessage(LogPriority.INFO, "SplashScreenActivity", text)
    }

    @android.annotation.SuppressLint("SourceLockedOrientationActivity")
    public override fun onCreate(savedInstanceState: Bundle?) {
        val onCreateStartNanos = System.nanoTime()
        super.onCreate(savedInstanceState)
        writeInfo("onCreate START")

        val ciLogoView = LogoViewNoSysUi(this)
        val nanosAfterCiLogoView = System.nanoTime()
        setContentView(ciLogoView)

        // AppUtils にて、このActivityで画面を消す設定までこなしてもらっている
        val nanosBeforeSetContentView = System.nanoTime()
        AppUtils.setFullScreen(this)
        // Passing 0 for both animations removes the transition animation for this Activity.
        overridePendingTransition(0, 0)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) // 画面スリープ防止
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        val nanosAfterSetWindowFlag = System.nanoTime()

        // The four figures are in ms: the whole of onCreate, the View construction, the span that
        // covers setContentView, and the span that covers the full-screen, transition, keep-on and
        // orientation calls.
        val message = "onCreate END:" + (nanosAfterSetWindowFlag - onCreateStartNanos) / 1000_000 + "ms" +
                " newCiLogoView:" + (nanosAfterCiLogoView - onCreateStartNanos) / 1000_000 + "ms" +
                " setContentView:" + (nanosBeforeSetContentView - nanosAfterCiLogoView) / 1000_000 + "ms" +
                " setWindowFlag:" + (nanosAfterSetWindowFlag - nanosBeforeSetContentView) / 1000_000 + "ms"
        writeInfo(message)
        // The total onCreate time in ms is passed together with the breakdown message.
        SlowCallLogger.reportSlowCall(SplashScreenActivity::class.java, (nanosAfterSetWindowFlag - onCreateStartNanos) / 1000_000, message)
    }

    override fun onDestroy() {
        super.onDestroy()
        writeInfo("onDestroy")
    }

    /** Back 等が来無いようにしているが念の為 */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        writeInfo("onKeyDown pressed keyCode:$keyCode event:$event")

        // true を返した場合は呼び出し元での処理はしない
        return true
    }

    /** Back 等は無いがどの状態かのログとして */
    override fun onPause() {
        super.onPause()
        writeInfo("onPause")
    }

    override fun onResume() {
        super.onResume()
        writeInfo("onResume")
    }

    /** Back 等は無いがどの状態かのログとして */
    override fun onStop() {
        super.onStop()
        writeInfo("onStop")
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            // AppUtils にて、このActivityで画面を消す設定までこなしてもらっている
            writeInfo("hide system ui onWindowFocusChanged")
            // Full screen is applied again each time the window regains focus, not only in
            // onCreate.
            AppUtils.setFullScreen(this)
        }
    }

    /** 戻るキーは無視する */
    override fun onBackPressed() {
    }

    /** ロゴを表示する View */
    private class LogoViewNoSysUi(private val activity: Activity) : View(activity.applicationContext) {
        // ビットマップは遅延初期化
        private val ciLogo by lazy {
            // Decoded on first access, which happens only in onDraw on API levels below 31; on
            // newer versions the bitmap is never decoded.
            BitmapFactory.decodeResource(resources, R.drawable.ci_logo)
        }
        private val srcRect by lazy { Rect() }
        private val destRect by lazy { Rect() }
        private val paint by lazy { Paint() }

        // SplashScreenActivity を起動し直すための Intent
        private val intent by lazy { Intent(activity, SplashScreenActivity::class.java) }

        /**
         * Makes only the first onDraw start the transition; later redraws only log.
         */
        private var calledMain = false // これも mutex 取らずに使う。一回だけスレッド走ればいいから

        init {
            // ビットマップのスムーシングのための設定を加える
            paint.isFilterBitmap = true
            // Makes sure onDraw is called, which is needed even on API 31 and up, where nothing is
            // drawn but the transition is still started from onDraw.
            this.setWillNotDraw(false)
        }

        override fun onDraw(canvas: Canvas) {
            super.onDraw(canvas)
            writeInfo("CiLogoView.onDraw start")

            val w = width // view 幅
            val h = height // view の高さ
            val aspectRatio = w.toFloat() / h

            val sdkInt = Build.VERSION.SDK_INT
            // On API 31 and up nothing is drawn here; only the transition logic below runs.
            if (sdkInt < 31) {
                // この OS で画像差し替え
                var bitmapLeft = 0
                var bitmapTop = 0
                var bitmapRight = ciLogo.width
                var bitmapBottom = ciLogo.height
                // Portrait example: a 1000x1000 bitmap in a 1080x1920 view gives aspectRatio
                // 0.5625, croppedWidth 562.5 and delta 218.75, so the source is x 218..780 by y
                // 0..1000, scaled to fill the view.
                if (w < h) {
                    // 縦長なので左右カット
                    val croppedWidth = (bitmapBottom * aspectRatio).toFloat()
                    val delta = (bitmapRight - croppedWidth) / 2
                    bitmapLeft = delta.toInt()
                    bitmapRight = bitmapLeft + croppedWidth.toInt()
                } else {
                    //横長なので上下カット
                    val croppedHeight = (bitmapRight / aspectRatio).toFloat()
                    val delta = (bitmapBottom - croppedHeight) / 2
                    bitmapTop = delta.toInt()
                    bitmapBottom = bitmapTop + croppedHeight.toInt()
                }

                srcRect.set(bitmapLeft, bitmapTop, bitmapRight, bitmapBottom)
                destRect.set(0, 0, w, h)
                canvas.drawBitmap(ciLogo, srcRect, destRect, paint)
            }

            // やはり、この View の表示が終わり、View を破棄する準備が整ったら次の Activity を起動し、自身を QUIT する
            val calledMainFlag = calledMain
            if (!calledMainFlag) {
                calledMain = true
                // MainActivity 起動
                CoroutineScope(Dispatchers.Main).launch {
                    // If App is not ready, this Activity starts a fresh splash and finishes
                    // itself, so the new instance's first draw checks again.
                    val app = App.getInstanceIfInitialized("Splash")
                    if (null == app) {
                        writeDebug("CiLogoView.onDraw App is not initialized. -> restart")
                        AppUtils.mainHandler.post {
                            activity.startActivity(intent)
                            activity.finish()
                        }
                        return@launch
                    }

                    // Measured with currentTimeMillis, so millisAfterAwait is the combined time of
                    // both awaits in ms.
                    val nanosBeforeAwait = System.currentTimeMillis()
                    app.preLaunchMainActivitySharedPrefAwait.invoke()
                    app.preLaunchMainActivityAppConfigAwait.invoke()
                    val millisAfterAwait = System.currentTimeMillis() - nanosBeforeAwait

                    // w is the view width in px: a 720px-wide view counts as low spec and skips
                    // the countdown, while a 1080px-wide one performs it.
                    val isLowSpec = w <= 720
                    if (!isLowSpec) {
                        app.dbCountDownLatchCountDown()
                    }

                    // MainActivity 起動前に 80ms 待つ
                    val delay = 80L
                    delay(delay)
                    AppUtils.mainHandler.post {
                        // Stores the splash view's size, e.g. Pair(1080, 1920), before
                        // MainActivity is started.
                        app.levelRange = Pair(w, h)
                        val debugFlag = BuildConfig.debugFlag
                        writeDebug("CiLogoView.onDraw call MainActivity. [${(System.nanoTime() - startNanos) / 1000_000}ms from SplashScreenActivity init] (screen:${app.levelRange?.first}/${app.levelRange?.second})")
                        val intent = Intent(activity, MainActivity::class.java)
                        activity.startActivity(intent)
                        // Finishing right after startActivity removes the splash from the back
                        // stack, so back from MainActivity does not return here.
                        activity.finish()
                    }
                    // Logged as soon as the start is posted, before MainActivity actually
                    // launches.
                    writeDebug("CiLogoView.onDraw post" +
                            (if (isLowSpec) "" else " countDown CDL for DB and") +
                            " posting startMainActivity [Await:${millisAfterAwait}ms|delay:${delay}ms] lowSpec:${isLowSpec}")
                }
            }
            writeInfo("CiLogoView.onDraw end    calledMainFlag:$calledMainFlag")
        }

        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            // Only logs the offered sizes; the measurement itself is left to View.
            val width = MeasureSpec.getSize(widthMeasureSpec)
            val height = MeasureSpec.getSize(heightMeasureSpec)
            writeInfo("CiLogoView.onMeasure() :$width/$height")
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        }
    }
}
