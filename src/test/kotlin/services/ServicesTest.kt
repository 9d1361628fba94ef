/*
 * These tests drive the services around the game through the same entry points the program calls:
 * consent-gated logging and analytics, feedback posts, fetched text screens, sound volume, toasts,
 * the install referrer, the debug log, external intents and the crash-compensation notice.
 * Asynchronous work is settled in three ways: an empty runBlocking on a service's dispatcher,
 * Host.idleMain for the main looper, and awaitTrue polling. LocalServer serves the files the
 * program fetches and records each request. Private and static fields are read through the
 * reflective helpers at the end of this file.
 */
package services

import a4.b_2
import android.content.Intent
import android.media.SoundPool
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import app.analytics.AnalyticsState
import app.analytics.Logging
import app.analytics2.AnalyticsBridge
import app.audio.SoundPlayer
import app.bootstrap.AppBootstrap
import app.core.App
import app.core.ExternalIntents
import app.core.HttpTextScreen
import app.core.ScreenRender
import app.core.ToastHelper
import app.debug.LogBuffer
import app.debug.VersionScreen
import app.debuginfo.FeedbackView
import app.deviceinfo.AppUtils
import app.input.TouchHandler
import app.installreferrer.InstallReferrer
import app.log.LogPriority
import app.sound.SoundEffect
import app.sound.VolumeSetting
import app.analytics.TokenPrefs
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.messaging.FirebaseMessaging
import com.talderix.easysudokuclassic.R
import host.FakeGl
import host.Host
import host.LocalServer
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.net.ServerSocket
import java.util.Calendar
import java.util.GregorianCalendar
import java.util.TimeZone
import java.util.UUID

/** The services around the game, each job through the classes the program calls. */
@RunWith(RobolectricTestRunner::class)
class ServicesTest {
    /**
     * The Robolectric application of the running test, which is the context every service here is
     * given.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun logLineAndErrorAreHeldUntilConsentThenReachCrashlyticsAndAnalytics() {
        // A random id keeps the checks to this test's own entries, because the Crashlytics and
        // analytics lists can still hold entries from earlier tests.
        val id = UUID.randomUUID().toString()
        val logging = staticField<CoroutineDispatcher>(Logging::class.java, "dispatcher")
        Logging.setLoggingAble(app, false) // as the debug screen's switch
        // An empty block run on Logging's dispatcher and waited for, so that the consent switch
        // has been handled before anything is logged.
        runBlocking(logging) {}
        val crashlytics = FirebaseCrashlytics.getInstance()
        Logging.logMessage(LogPriority.INFO, "Test", "line-$id")
        Logging.reportException(IllegalStateException("held-$id"))
        AnalyticsState.logEvent("EV_consent", mapOf("id" to id))
        val analytics = FirebaseAnalytics.getInstance(app)
        // With consent off, neither the line nor the exception may reach Crashlytics yet, and the
        // analytics event is held back as well.
        assertFalse(crashlytics.loggedMessages.any { "line-$id" in it || "held-$id" in it })
        assertFalse(analytics.loggedEvents.any { it.params.getString("id") == id })

        Logging.setLoggingAble(app, true) // what the program's consent step calls
        runBlocking(logging) {}
        // A line held before consent is sent later with a bracketed prefix that contains "[(" and
        // ends in ")TestLog]". A line logged after consent (checked below) is sent as exactly
        // "[TestLog] " followed by the text.
        assertTrue(crashlytics.loggedMessages.any { "[(" in it && it.endsWith(")TestLog] line-$id") })
        // A held exception is flushed as a log message carrying the ReportedUnderUnprepared
        // marker, not as a recorded exception.
        assertTrue(crashlytics.loggedMessages.any { "==ReportedUnderUnprepared==" in it && "held-$id" in it })
        assertTrue(analytics.loggedEvents.any { it.name == "EV_consent" && it.params.getString("id") == id })
        Logging.logMessage(LogPriority.INFO, "Test", "after-$id")
        assertTrue(crashlytics.loggedMessages.contains("[TestLog] after-$id"))
        val dead = android.os.DeadObjectException("after-$id") // the crash filter's kind: not reported
        Logging.reportException(dead)
        val error = IllegalArgumentException("after-$id")
        Logging.reportException(error)
        // The test waits for the later error first, so that if reports are handled in order, the
        // absence of the DeadObjectException that was reported earlier is a real result rather
        // than a race.
        assertTrue(awaitTrue { error in crashlytics.recordedExceptions })
        assertFalse(dead in crashlytics.recordedExceptions)
    }

    @Test
    fun analyticsEventsCarryTheirParametersToBothAnalyticsServices() {
        Logging.setLoggingAble(app, true)
        AppBootstrap.start(app, true)
        // This waits for the logging dispatcher and then for the main looper, so the bootstrap's
        // service setup has finished before the event is tracked.
        runBlocking(staticField<CoroutineDispatcher>(Logging::class.java, "dispatcher")) {}
        Host.idleMain()
        val params = mapOf("Level" to "3", "Result" to UUID.randomUUID().toString())
        AnalyticsBridge.track("GAME_Result", params) // the libraries' events go this way
        val event = FirebaseAnalytics.getInstance(app).loggedEvents.last { it.name == "GAME_Result" }
        // The whole parameter map is compared, so an extra, missing or renamed key on the Firebase
        // side fails the test.
        assertEquals(params, event.params.keySet().associateWith { event.params.getString(it) })
        // The b_2 stub records events only while its session is active, so this also shows that
        // the bootstrap started that session.
        assertEquals("GAME_Result", b_2.getLoggedEvents().last())
        assertEquals(params, b_2.getLoggedEventParams().last())
    }

    @Test
    fun theDailyStreaksDayCountIsOneAcrossTheSpringForwardNight() {
        val zone = TimeZone.getDefault()
        // The default zone is swapped for one with a daylight-saving change and restored in the
        // finally block, so other tests keep the machine's zone.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"))
        try {
            // Clocks went forward on 8 March 2026, so that midnight and the next lie 23 hours apart.
            val march8 = GregorianCalendar(2026, Calendar.MARCH, 8, 12, 0).timeInMillis
            val march9 = GregorianCalendar(2026, Calendar.MARCH, 9, 12, 0).timeInMillis
            // The two noons lie 23 hours apart, which is 82,800,000 ms, so a plain division by
            // 86,400,000 would floor to 0. Expecting 1, with the later time passed first, means
            // the count goes by calendar days.
            assertEquals(1L, AppUtils.daysBetween(march9, march8))
        } finally {
            TimeZone.setDefault(zone)
        }
    }

    @Test
    fun feedbackFormRefusesEmptyMessageAndBadEmailAndPostsAGoodOne() {
        LocalServer.files["/apps/module/feedback.php"] = "200"
        val host = Host.start()
        val a = host.activity
        val form: FeedbackView.FeedbackListener = host.activity.screenRender.dialogScreen!!.field("_feedbackListener")
        // Only POSTs to the feedback path count, and the baseline taken from before lets the
        // checks ignore requests that other tests left in LocalServer.
        fun posts() = LocalServer.requests.filter { it.path == "/apps/module/feedback.php" && it.method == "POST" }
        val before = posts().size
        fun submit() { a.findViewById<View>(R.id.submit_button)!!.performClick(); Host.idleMain() }
        fun visible(id: Int) = a.findViewById<View>(id)!!.visibility == View.VISIBLE

        // "A" is the caller code, which the accepted post must carry back in its callerCode field.
        form.onFeedback(FeedbackView.FeedbackType.FEEDBACK, "A", ""); Host.idleMain()
        assertTrue(visible(R.id.form_layout))
        // A message of spaces only is refused: the error shows and the form stays open.
        a.findViewById<EditText>(R.id.feedback_input)!!.setText("   ")
        submit()
        assertTrue(visible(R.id.feedback_error) && visible(R.id.form_layout))

        form.onFeedback(FeedbackView.FeedbackType.CONTACT, "A", ""); Host.idleMain()
        a.findViewById<EditText>(R.id.feedback_input)!!.setText("The timer stops")
        // This text has no @, so the email check refuses it even though the message is filled in
        // and the terms box is ticked.
        a.findViewById<EditText>(R.id.email_input)!!.setText("player at mail")
        a.findViewById<CheckBox>(R.id.terms_check)!!.isChecked = true
        submit()
        assertTrue(visible(R.id.email_error) && visible(R.id.form_layout))
        // The pause lets a post started in the background arrive before the count is compared, so
        // a wrongly sent post would be caught.
        Thread.sleep(300)
        assertEquals(before, posts().size)

        a.findViewById<EditText>(R.id.email_input)!!.setText("player@mail.example")
        submit()
        assertFalse(visible(R.id.form_layout))
        // Queued toast texts are joined by blank lines, so only the part after the last one is the
        // newest message.
        assertEquals(a.getString(R.string.feedback_sent), ShadowToast.getTextOfLatestToast().toString().substringAfterLast("\n\n"))
        // The one accepted submit leads to at least two posts. Every post carries the message and
        // the caller code, and at least one carries the email address.
        assertTrue(awaitTrue { posts().size >= before + 2 })
        val bodies = posts().drop(before).map { org.json.JSONObject(it.body) }
        assertTrue(bodies.all { it.getString("feedback") == "The timer stops" && it.getString("callerCode") == "A" })
        assertTrue(bodies.any { it.optString("emailAddress") == "player@mail.example" })
    }

    @Test
    fun licenceScreenShowsTheFetchedTextAndAnErrorWhenTheServerIsDown() {
        val prefix = "The following sets forth attribution notices"
        LocalServer.files["/apps/open_source_licenses.txt"] = "$prefix for the libraries.\nLibrary A"
        val host = Host.start()
        val a = host.activity
        val text: HttpTextScreen.TextCallback = a.screenRender.dialogScreen!!.field("_myTextViewListener")
        val body = a.findViewById<TextView>(R.id.bodyText)!!
        // What the options' about button sends
        text.onResult(System.getProperty("app.maker.origin") + "/apps/open_source_licenses.txt", "Licences", prefix)
        Host.idleMain()
        assertEquals("Licences", a.findViewById<TextView>(R.id.titleText)!!.text.toString())
        assertTrue(body.text.toString(), awaitTrue { Host.idleMain(); body.text.startsWith(prefix) })
        assertTrue(body.text.endsWith("Library A"))

        // The socket takes a free port and is closed again by use, so nothing is listening on it
        // when the screen tries to fetch from it.
        val closedPort = ServerSocket(0).use { it.localPort }
        text.onResult("http://127.0.0.1:$closedPort/apps/open_source_licenses.txt", "Licences", prefix)
        Host.idleMain()
        // On a failed fetch, the body shows loadErrorText formatted with the screen's title.
        assertTrue(awaitTrue { Host.idleMain(); body.text.toString() == a.getString(R.string.loadErrorText, "Licences") })
        a.findViewById<View>(R.id.closeButton)!!.performClick()
        assertEquals(View.GONE, a.findViewById<View>(R.id.warningLayout)!!.visibility)
    }

    @Test
    fun soundEffectsPlayAtTheChosenVolumeAndTheMenuButtonCyclesIt() {
        SoundEffect.preload(app)
        // Waits until preload's work on the sound scope has run, so the SoundPool holds the loaded
        // effects before anything is played.
        runBlocking(staticField<CoroutineDispatcher>(SoundEffect::class.java, "soundScope")) {}
        val pool = shadowOf(staticField<SoundPool>(SoundPlayer::class.java, "soundPool"))
        val seButton = ScreenRender.PartsCallback {} // the bottom menu's SE volume button
        // A touch handler that accepts every touch, passed to dispatch as the part that was
        // pressed.
        val anyPart = object : TouchHandler {
            override fun onTouchUp(x: Float, y: Float) = true
            override fun onBackPressed() = false
            override fun onTouchDown(x: Float, y: Float) = true
            override fun onTouchMove(x: Float, y: Float) = true
            override fun isEnabled() = true
            override fun onFling(velocityX: Float, velocityY: Float) = false
        }
        SoundEffect.applyVolumeSetting(VolumeSetting.HIGH)
        // Each dispatch moves the setting one step: HIGH, then MID, then LOW, then ZERO, then back
        // to HIGH. Each step is also saved, since the stored index read back through
        // prefLoadSeVolume must match.
        for (expected in listOf(VolumeSetting.HIGH, VolumeSetting.MID, VolumeSetting.LOW, VolumeSetting.ZERO, VolumeSetting.HIGH)) {
            assertEquals(expected, SoundEffect.volumeSetting)
            assertEquals(expected, VolumeSetting.fromIndex(App.getInstance().diContainer.prefLoadSeVolume()))
            // Clearing the record of past plays lets single() below see only this pass's play.
            pool.clearPlayed()
            SoundEffect.BUTTON_PUSH02.play()
            val played = pool.getResourcePlaybacks(R.raw.button_push02)
            if (expected == VolumeSetting.ZERO) assertTrue(played.isEmpty())
            else assertEquals(expected.level.volume, played.single().leftVolume, 0f)
            seButton.dispatch(anyPart, 0)
        }
    }

    @Test
    fun toastsAreShownAndQueuedTextsAccumulate() {
        ToastHelper.showText(app, "first-toast")
        ToastHelper.showResource(app, R.string.feedback_sent)
        Host.idleMain()
        // Both texts are queued before the main looper runs, so the single toast shown holds both,
        // joined by a blank line.
        assertTrue(ShadowToast.getTextOfLatestToast().toString().endsWith("first-toast\n\n" + app.getString(R.string.feedback_sent)))
    }

    @Test
    fun installReferrerIsReadOnceCachedAndClassifiesTheStopReport() {
        // A fresh install from an organic search: the referrer is read at the app's first start.
        System.setProperty("install.referrer", "utm_source=google&utm_medium=organic")
        try {
            // Clears the singleton through reflection and, on the next line, its stored
            // preferences, so that getOrCreate builds a new instance and reads the referrer
            // instead of returning cached values.
            InstallReferrer::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
            app.getSharedPreferences(app.packageName + "_InstallReferrer", 0).edit().clear().commit()
            val referrer = InstallReferrer.getOrCreate(app)
            // installVersion is filled in asynchronously once the referrer has been read, so the
            // test polls for it.
            assertTrue(awaitTrue { referrer.installVersion != null })
            assertEquals(mapOf("utm_source" to "google", "utm_medium" to "organic"), referrer.referrerParams)
            assertEquals(app.packageManager.getPackageInfo(app.packageName, 0).versionName, referrer.installVersion)
            // A second call must return the cached instance, not read the referrer again.
            assertSame(referrer, InstallReferrer.getOrCreate(app))
            Logging.setLoggingAble(app, true)
            // Pausing and stopping the activity triggers the stop report, which is recorded in
            // Crashlytics with a name taken from the organic-search referrer.
            Host.start().controller.pause().stop()
            assertTrue(awaitTrue { FirebaseCrashlytics.getInstance().recordedExceptions.any { "onStopOrganicSearch" in it.message.orEmpty() } })
        } finally {
            // Cleared even on failure, so later tests start without a referrer.
            System.clearProperty("install.referrer")
        }
    }

    @Test
    fun debugLogKeepsItsLastSixtyLinesAndTheVersionScreenShowsThem() {
        LogBuffer.clear()
        // 61 lines go into a buffer that keeps 60, so line1 is dropped.
        for (i in 1..61) LogBuffer.log(app, "line$i")
        val lines = LogBuffer.getLastDebugString().trimEnd('\n').split("\n")
        assertEquals(60, lines.size)
        // Lines are numbered by their place in the buffer, not by when they were logged: the first
        // kept line is numbered 1 and holds line2, and the last is numbered 60 and holds line61.
        assertTrue(lines.first().startsWith("1[") && lines.first().endsWith("]line2"))
        assertTrue(lines.last().startsWith("60[") && lines.last().endsWith("]line61"))
        val screen = VersionScreen(app)
        screen.setDebugEnabled(true)
        // Drawing with the fake GL is what copies the debug log into the version label.
        screen.draw(FakeGl.create())
        assertEquals(LogBuffer.getLastDebugString(), screen.field<graphics.sprites.TextSprite>("versionLabel").text)
    }

    @Test
    fun shareRateAndStoreLinksBuildTheirIntents() {
        // The Robolectric shadow of the application records each started activity, and
        // nextStartedActivity returns them in order.
        val started = shadowOf(app)
        ExternalIntents.shareApp(app)
        val share = started.nextStartedActivity
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals("text/plain", share.type)
        assertEquals(app.getString(R.string.shareTextPrefix) + app.packageName, share.getStringExtra(Intent.EXTRA_TEXT))

        assertTrue(ExternalIntents.openStoreListing(app)) // the review dialog's rate button
        val store = started.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals("market://details?id=" + app.packageName, store.dataString)
        // An activity started from the application context rather than from an activity needs
        // FLAG_ACTIVITY_NEW_TASK on Android.
        assertTrue(store.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)

        // With activity checking on, Robolectric throws ActivityNotFoundException when no activity
        // resolves the intent. openStoreListing turns that into a false result and an
        // openStoreError toast.
        started.checkActivities(true) // no store app on this device
        assertFalse(ExternalIntents.openStoreListing(app, "com.other.game"))
        Host.idleMain()
        assertTrue(ShadowToast.getTextOfLatestToast().toString().endsWith(app.getString(R.string.openStoreError)))
    }

    @Test
    fun crashCompensationNoticeOpensWhenTheConfigNamesThisDevice() {
        val token = FirebaseMessaging.getInstance().token.result
        // The device's messaging token is stored where the program looks for it, so the config
        // below can name this device.
        TokenPrefs.obtain(app).setString(TokenPrefs.PrefKey.Token.name, token)
        val dir = "/apps/config/easysudokuclassic/"
        // The config holds tab-separated key and value lines. The token list is comma-separated
        // with another entry first, so the match must look past the first entry.
        LocalServer.files[dir + "esc1_config.txt"] = "CrashCompensationAble\ttrue\nCrashCompensationToken\tsomeone,$token\n"
        // The compensation request carries the token as a query parameter, and the reply supplies
        // the amount and the title's prefix.
        LocalServer.files[dir + "esc1_crash_comp.php?token=$token"] = """{"amount":30,"label":"Sorry: "}"""
        try {
            val host = Host.start()
            val notice: app.screen.CompensationScreen = host.activity.screenRender.dialogScreen!!.field("noticeDialog")
            assertTrue(awaitTrue { host.drawFrames(1); notice.isVisible })
            assertEquals(30, notice.field<Int>("compensation"))
            assertTrue(notice.field<app.text.TextModel>("title").text.startsWith("Sorry: "))
        } finally {
            // Removes the config so that later tests do not open the notice. The compensation file
            // is left in place.
            LocalServer.files.remove(dir + "esc1_config.txt")
        }
    }
}

/**
 * Polls the condition every 20 ms until it holds or the time runs out, and then checks once more
 * after the deadline. With the default 10,000 ms that is at most about 500 polls. It returns false
 * instead of throwing, so each caller decides how to fail.
 */
internal fun awaitTrue(millis: Long = 10_000, done: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + millis
    while (System.currentTimeMillis() < end) {
        if (done()) return true
        Thread.sleep(20)
    }
    return done()
}

/**
 * Reads a static field, including a private one, declared on owner itself; superclasses are not
 * searched, and getDeclaredField throws NoSuchFieldException for an unknown name. The cast to T is
 * unchecked, so a wrong type fails where the caller uses the value, not here.
 */
@Suppress("UNCHECKED_CAST")
internal fun <T> staticField(owner: Class<*>, name: String): T =
    owner.getDeclaredField(name).apply { isAccessible = true }.get(null) as T

/** A private field of the program's object (the views and listeners the program joined). */
@Suppress("UNCHECKED_CAST")
internal fun <T> Any.field(name: String): T {
    // The search starts at the object's runtime class and walks up through its superclasses. The
    // first class that declares the name wins, so a subclass field hides a superclass field with
    // the same name. If no class declares it, NoSuchFieldException is thrown.
    var c: Class<*>? = javaClass
    while (c != null) {
        val f = c.declaredFields.firstOrNull { it.name == name }
        if (f != null) return f.apply { isAccessible = true }.get(this) as T
        c = c.superclass
    }
    throw NoSuchFieldException(name)
}
