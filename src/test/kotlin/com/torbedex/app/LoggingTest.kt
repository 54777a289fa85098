/*
 * Checks logging through the messages Robolectric captures per tag: URLs hidden in a debug line,
 * errors handed to RxJava's global error hook, and the trace and event lines DataReportUtils
 * writes. Each test acts through app code, then reads the messages back by tag.
 */
package com.torbedex.app

import com.torbedex.app.model.ErrorBean
import com.torbedex.app.model.GameOptionData
import com.torbedex.app.utils.DataReportUtils
import com.torbedex.app.utils.PerformanceType
import io.reactivex.exceptions.UndeliverableException
import io.reactivex.plugins.RxJavaPlugins
import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowLog
import timber.log.Timber

/** J18: redacted logs, undeliverable RxJava errors, and the data reports. */
class LoggingTest : AppTest() {

    private fun logs(tag: String) = ShadowLog.getLogsForTag(tag).map { it.msg }

    @Test
    fun wholeUrlsAreRedacted() {
        // The URL with port, query, escapes and fragment, and the bare URL at the end, must each
        // become a single marker while the words around them stay.
        Timber.tag("Redact").d("open https://m-1.site.example:8443/a/b?token=a+b&x=%20#top now, http://x.example/")
        assertEquals("open [REDACTED] now, [REDACTED]", logs("Redact").last())
    }

    @Test
    fun undeliverableRxErrorsAreLoggedNotThrown() {
        // An IOException cause is logged by its message alone; any other cause is logged as a
        // header line followed by the exception's text.
        RxJavaPlugins.onError(UndeliverableException(IOException("connection reset")))
        RxJavaPlugins.onError(UndeliverableException(IllegalStateException("operator bug")))
        assertTrue(logs("RxJava").contains("Ignored network exception: connection reset"))
        assertTrue(logs("RxJava").any { it.startsWith("Undeliverable exception\njava.lang.IllegalStateException: operator bug") })
    }

    @Test
    fun tracesEventsAndErrorsAreReported() {
        val game = GameOptionData(0, "", 0, null, 0, "KP", "g1", null, null, null, null, 0L)
        DataReportUtils.traceStart(PerformanceType.game_loading, game)
        // The expected list shows that a second start while the trace runs closes the first one as
        // ABNORMAL and opens a new one, and traceStop then closes that one as NORMAL.
        DataReportUtils.traceStart(PerformanceType.game_loading)
        DataReportUtils.traceStop(PerformanceType.game_loading)
        assertEquals(
            listOf(
                "start game_loading", "game_loading Provider=KP", "game_loading Game_ID=g1", "game_loading Game_Name=",
                "game_loading STATUS=ABNORMAL", "stop game_loading", "start game_loading", "game_loading STATUS=NORMAL", "stop game_loading"
            ),
            logs("FirebasePerformance").filter { it.contains("game_loading") }
        )
        DataReportUtils.sendErrorBean(ErrorBean())
        assertTrue(logs("FirebaseAnalytics").last().startsWith("logEvent load_error"))
    }
}
