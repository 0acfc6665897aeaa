/*
 * Drives real banner loads against a local ad server process under Robolectric, checking listener
 * calls and the request and event lines the server prints. AdServer starts once per test JVM;
 * setUp points the SDK at it and clears its log, so every count belongs to one test. await idles
 * the main looper in a loop, so posted answers, timeouts and callbacks run while the test thread
 * waits. The views, errors and calls lists record what the listeners received, in order.
 */
package com.alrebex.banner

import android.app.Activity
import android.view.MotionEvent
import android.view.View
import android.os.Looper
import com.alrebex.RXError
import com.alrebex.RXSDK
import com.alrebex.adlibrary.web.webview.RBaseWebView
import com.alrebex.cache.database.repository.BannerRepository
import com.alrebex.out.RXAdInfo
import com.alrebex.out.RXSdkAd
import com.alrebex.out.banner.RXBannerEventListener
import java.net.ServerSocket
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The stand-in ad server of stubs/, run once for all tests; [requests] holds the lines it printed. */
object AdServer {
    /**
     * Port 0 lets the server pick a free port, which it announces on its first output line.
     */
    private val process = ProcessBuilder("python3", "stubs/ad_server.py", "0", "stubs/offers.json").start()
    private val output = process.inputStream.bufferedReader()
    /**
     * Blocks until the server prints its first line; everything after listening on is the base
     * url.
     */
    val url = output.readLine().substringAfter("listening on ")
    val requests = CopyOnWriteArrayList<String>()

    init {
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        // A daemon thread keeps reading, so the server never blocks on a full pipe and each later
        // line becomes countable.
        thread(isDaemon = true) { output.forEachLine { requests += it } }
    }

    /**
     * Counts lines containing the text, so a fragment can match inside a longer request or event
     * line.
     */
    fun count(text: String) = requests.count { text in it }
}

@RunWith(RobolectricTestRunner::class)
class BannerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val views = mutableListOf<RXBannerView>()
    private val errors = mutableListOf<RXError>()
    private val calls = mutableListOf<String>()
    private val loadListener = object : RXSdkAd.RXBannerAdListener {
        override fun success(adInfo: RXAdInfo, bannerView: RXBannerView) { views += bannerView }
        override fun failure(adInfo: RXAdInfo, error: RXError) { errors += error }
    }
    private val eventListener = object : RXBannerEventListener {
        override fun onAdShow(adInfo: RXAdInfo) { calls += "show" }
        override fun onAdClick(adInfo: RXAdInfo) { calls += "click" }
        override fun onAdClose(adInfo: RXAdInfo) { calls += "close" }
        override fun onRenderFail(adInfo: RXAdInfo, error: RXError) { calls += "renderFail" }
        override fun onRenderSuccess(view: View) { calls += "renderSuccess" }
    }

    @Before
    fun setUp() {
        RXSDK.init(app, AdServer.url)
        AdServer.requests.clear()
    }

    /**
     * Builds a controller with delay 0.0 and the shared loadListener, and starts its load at once.
     */
    private fun load(unitId: String) = BannerLoadController(app, unitId, 0.0, loadListener).also { it.load() }

    private fun await(condition: () -> Boolean) {
        // At most 400 rounds of 25 ms, about ten seconds, before the test fails.
        repeat(400) {
            // Idling first runs any posted answer before the condition is checked.
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(25)
        }
        throw AssertionError("timed out")
    }

    /**
     * Each fragment needs just one matching line, and different fragments may match different
     * lines.
     */
    private fun awaitServer(vararg texts: String) = await { texts.all { AdServer.count(it) > 0 } }

    /** A banner view from a real load, attached to an activity, with [eventListener] set. */
    private fun attachedBanner(): RBaseWebView {
        load("unit-banner")
        await { views.isNotEmpty() }
        views[0].setEventListener(eventListener)
        // setContentView attaches the banner to a window, which makes it create and load its web
        // view.
        Robolectric.buildActivity(Activity::class.java).setup().get().setContentView(views[0])
        // Index 0 holds the web view because RXBannerView inserts it under its close control.
        await { views[0].getChildAt(0) is RBaseWebView }
        return views[0].getChildAt(0) as RBaseWebView
    }

    /**
     * Robolectric loads no page, so the test fires the client's finish callback itself.
     */
    private fun finishPage(web: RBaseWebView) = shadowOf(web).webViewClient.onPageFinished(web, null)

    @Test
    fun loadsFromTheServerThenFromTheCache() {
        val controller = load("unit-banner")
        await { views.size == 1 }
        // The second load is checked without waiting, so it must answer synchronously from the
        // cache.
        controller.load()
        assertEquals(2, views.size)
        awaitServer("\"name\":\"rx_load_banner_success\"", "\"is_cache\":false", "\"is_cache\":true")
        // Only the first load reached the server, with ad type 2 for banners.
        assertEquals(1, AdServer.count("GET /offers?unit_id=unit-banner&ad_type=2&request_id="))
    }

    @Test
    fun failsWhenNotInitialisedOrAlreadyLoading() {
        // The second load starts while the first is pending, so it fails with AD_REQUESTING.
        load("unit-banner").load()
        assertEquals(listOf(RXError.AD_REQUESTING), errors)
        // An empty url makes isInitialized false, so the next load fails with NOT_INITIALIZED.
        RXSDK.serverUrl = ""
        load("unit-banner")
        assertEquals(listOf(RXError.AD_REQUESTING, RXError.NOT_INITIALIZED), errors)
    }

    @Test
    fun failsOnAnInvalidOfferAnEmptyAnswerOrANetworkError() {
        load("unit-invalid")
        await { errors == listOf(RXError.AD_ERROR_OFFER) }
        load("unit-empty")
        await { errors.size == 2 }
        // Binding port 0 and closing it leaves a port with nothing listening, so the request fails
        // with NETWORK_ERROR.
        RXSDK.init(app, "http://localhost:" + ServerSocket(0).use { it.localPort })
        load("unit-banner")
        await { errors == listOf(RXError.AD_ERROR_OFFER, RXError.AD_ERROR_OFFER, RXError.NETWORK_ERROR) }
        assertEquals(0, views.size)
    }

    @Test
    fun aLoadAfterATimeoutReachesTheListener() {
        // This socket is bound but never accepts, so a request to it waits without an answer.
        ServerSocket(0).use { silent ->
            RXSDK.init(app, "http://localhost:${silent.localPort}")
            val controller = load("unit-banner")
            // Advancing the looper clock five seconds fires the load timeout without real waiting.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
            assertEquals(listOf(RXError.AD_LOAD_TIMEOUT), errors)
            // Closing the socket ends the hung request; the sleep gives its failure time to
            // arrive, and the last check shows it adds no second error.
            silent.close()
            Thread.sleep(300)
            RXSDK.init(app, AdServer.url)
            controller.load()
            await { views.size == 1 }
            assertEquals(listOf(RXError.AD_LOAD_TIMEOUT), errors)
        }
    }

    @Test
    fun rendersTheMarkupAndReportsSuccessOrFailure() {
        val web = attachedBanner()
        // The offer for unit-banner carries markup, so that markup is loaded rather than an image
        // tag.
        assertEquals("<a href=\"#\">Banner</a>", shadowOf(web).lastLoadDataWithBaseURL.data)
        finishPage(web)
        @Suppress("DEPRECATION")
        shadowOf(web).webViewClient.onReceivedError(web, -2, "unreachable", null)
        assertEquals(listOf("renderSuccess", "show", "renderFail"), calls)
        // The quote after rx_banner_render keeps that fragment from matching the longer success
        // and failure names.
        awaitServer("rx_banner_render\"", "rx_banner_render_success", "rx_banner_render_failure")
    }

    @Test
    fun showReportsTheMarkupHitsImpressionsAndEmptiesTheCache() {
        finishPage(attachedBanner())
        assertEquals(listOf("renderSuccess", "show"), calls)
        // org.json escapes a slash as backslash-slash, so the markup appears as Banner<\/a> inside
        // the event line.
        awaitServer("\"name\":\"rx_banner_adm_show\"", "Banner<\\/a>", "GET /impression/offer-1")
        // Showing the banner removes the unit's cached offer.
        assertNull(BannerRepository.getBannerByUnitId("unit-banner"))
    }

    /**
     * A finger-up event, the only touch action RXBannerView counts as a click.
     */
    private fun tap(web: RBaseWebView) = web.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0f, 0f, 0))

    @Test
    fun clickOpensTheTargetAndTracksClickUrlsOnce() {
        val web = attachedBanner()
        tap(web)
        tap(web)
        assertEquals(listOf("click", "click"), calls)
        // Robolectric records started activities instead of launching them, so the target url can
        // be read back.
        assertEquals("https://example.com/landing", shadowOf(app).nextStartedActivity.dataString)
        await { AdServer.count("rx_banner_jump_target_success") == 2 }
        awaitServer("rx_banner_jump_success", "GET /click/offer-1")
        // Across both taps the click url is fetched once and rx_banner_notice is sent once, while
        // each tap still opens the target.
        assertEquals(1, AdServer.count("GET /click/offer-1"))
        assertEquals(1, AdServer.count("rx_banner_notice"))
    }

    @Test
    fun clickReportsATargetThatNoAppOpens() {
        // With activity checking on, Robolectric throws ActivityNotFoundException when nothing
        // resolves the intent, which drives the target failure path.
        shadowOf(app).checkActivities(true)
        tap(attachedBanner())
        awaitServer("rx_banner_jump_success", "rx_banner_jump_target_failure")
    }

    @Test
    fun closeClearsTheWebViewAndRemovesTheBanner() {
        val web = attachedBanner()
        // Child 1 is the close control, drawn above the web view at index 0.
        views[0].getChildAt(1).performClick()
        assertEquals(listOf("close"), calls)
        assertNull(views[0].parent)
        assertNull(web.parent)
        // Closing must also detach and destroy the web view, not just remove the banner.
        assertTrue(shadowOf(web).wasDestroyCalled())
        awaitServer("rx_banner_close")
    }
}
