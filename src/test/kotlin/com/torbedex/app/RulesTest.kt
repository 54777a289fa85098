/*
 * Tests the rules the other tests rest on, without the screens: version comparison, how the PWA
 * URL's query is built and kept, compound game ids, withdraw limits, how BaseObserver turns
 * failures into State values, and lookups of config values and i18n messages.
 */
package com.torbedex.app

import androidx.lifecycle.MutableLiveData
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.torbedex.app.common.state.State
import com.torbedex.app.common.state.StateType
import com.torbedex.app.constants.Config
import com.torbedex.app.data.GameModel
import com.torbedex.app.helper.SharedHelper
import com.torbedex.app.model.ConfigBean
import com.torbedex.app.model.ErrorBean
import com.torbedex.app.model.GameOptionBean
import com.torbedex.app.model.GameOptionData
import com.torbedex.app.model.I18n
import com.torbedex.app.model.UserData
import com.torbedex.app.model.Version
import com.torbedex.app.observer.BaseObserver
import com.torbedex.app.utils.UpdateUtils
import java.net.ConnectException
import java.net.UnknownHostException
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import retrofit2.HttpException
import retrofit2.Response

/** The rules the jobs rest on: versions, the PWA URL, server errors, config values, languages. */
class RulesTest : AppTest() {

    /**
     * Builds a ConfigBean from a minimal JSON with empty urls and Android version 1.0.0, plus the
     * given fields; for an empty string the template ends in ",}", and the replace makes it "}".
     */
    private fun config(json: String) = Gson().fromJson(
        """{"urls":{},"version":{"android":"1.0.0","ios":""},$json}""".replace(",}", "}"), ConfigBean::class.java
    )

    private fun needsUpdate(android: String) = UpdateUtils.isNeedUpdateApp(config("").copy(version = Version(android, "")))

    @Test
    fun versionComparisonAgainstTheInstalledOne() {
        // Against the installed 1.0.0, a higher part at any place counts as newer (1.0.1, 1.1),
        // and so does a suffix such as -abc, while an equal or lower version, including the
        // shorter 1.0, does not.
        assertTrue(needsUpdate("1.0.1"))
        assertTrue(needsUpdate("1.1"))
        assertTrue(needsUpdate("1.0.0-abc"))
        assertFalse(needsUpdate("1.0.0"))
        assertFalse(needsUpdate("0.10.0"))
        assertFalse(needsUpdate("1.0"))
        // With no installed version known, any version counts as newer.
        shadowOf(RuntimeEnvironment.getApplication().packageManager).getInternalMutablePackageInfo("com.sok.app").versionName = null
        assertTrue(needsUpdate("0.0.1"))
    }

    @Test
    fun pwaUrlParamsAreCollectedOnceEncodedAndRefreshed() {
        assertEquals("https://m.site.example", Config.getPwaSite())
        SharedHelper.setFriendCode("F1")
        // A pixel id of undefined is left out of the query, and values are percent-encoded: a
        // space becomes %20 and + becomes %2B.
        SharedHelper.setPixelId("undefined")
        SharedHelper.setUtmCampaign("summer sale+")
        assertEquals("https://m.site.example/?fc=F1&utm_campaign=summer%20sale%2B", Config.getPwaSite())
        SharedHelper.setFriendCode("F2")
        SharedHelper.setReferralCode("R1")
        // Values saved after the first call do not reach the URL until setPwaUrlParams("") clears
        // the kept query; then ac, fc and utm_campaign are rebuilt from the current values.
        assertEquals("https://m.site.example/?fc=F1&utm_campaign=summer%20sale%2B", Config.getPwaSite())

        SharedHelper.setPwaUrlParams("")
        assertEquals("https://m.site.example/?ac=R1&fc=F2&utm_campaign=summer%20sale%2B", Config.getPwaSite())
        SharedHelper.setReferralCode("R 2")
        Config.customSiteUrl = "https://m3.site.example"
        assertEquals("https://m3.site.example/?ac=R%202&fc=F2&utm_campaign=summer%20sale%2B", Config.getPwaSite())
    }

    @Test
    fun compoundGameIdsAndWithdrawLimits() {
        // The compound id holds the provider, mapping id, game type and game id, separated by |,
        // and both GameModel constructors split it the same way.
        val option = GameOptionData(0, "KP|m1|slot|g1", 0, null, 0, null, null, null, null, null, null, 0L)
        listOf(GameModel("c1", option), GameModel("c1", GameOptionBean(id = "KP|m1|slot|g1"))).forEach {
            assertEquals(listOf("KP", "m1", "slot", "g1"), listOf(it.provider, it.mappingId, it.gameType, it.gameId))
        }
        assertTrue(Gson().fromJson("""{"withdraw_limit":500.0}""", UserData::class.java).hasWithdrawLimit())
        assertFalse(Gson().fromJson("""{"withdraw_limit":0}""", UserData::class.java).hasWithdrawLimit())
    }

    @Test
    fun serverErrorsBecomeStates() {
        val data = MutableLiveData<String>("old")
        val states = MutableLiveData<State>()
        // Runs one error through a fresh BaseObserver and returns the State it posted, or null if
        // it posted none; states is reset first so an old value cannot pass for a new one.
        fun fail(e: Throwable, ignore: Boolean = false): State? {
            states.value = null
            BaseObserver(data, states, isIgnoreError = ignore).onError(e)
            idleFor(10)
            return states.value
        }
        fun http(body: String) = HttpException(Response.error<Any>(400, body.toResponseBody("application/json".toMediaType())))
        fun error(code: String) = """{"error":{"code":"$code","i18n":null,"message":"m","info":null,"extend":null}}"""

        // ERR_A201 maps to LOGOUT and also clears the observed data, which held old.
        assertEquals(StateType.LOGOUT, fail(http(error("ERR_A201")))!!.type)
        assertNull(data.value)
        val other = fail(http(error("ERR_G106")))!!
        assertEquals(StateType.ERROR, other.type)
        assertEquals("ERR_G106", other.error!!.code)
        // An empty error body gives a bare ERROR; a body that is not valid JSON gives ERROR with
        // the message error and an empty ErrorBean.
        assertEquals(State(StateType.ERROR), fail(http("")))
        assertEquals(State(StateType.ERROR, "error", ErrorBean()), fail(http("{")))
        // Lookup and connection failures become NETWORK_ERROR, named by the exception's simple
        // class name; a JSON parse failure stays ERROR.
        assertEquals(State(StateType.NETWORK_ERROR, "UnknownHostException", ErrorBean()), fail(UnknownHostException()))
        assertEquals(State(StateType.NETWORK_ERROR, "ConnectException", ErrorBean()), fail(ConnectException()))
        assertEquals(State(StateType.ERROR, "JsonParseException", ErrorBean()), fail(JsonParseException("x")))
        assertNull(fail(ConnectException(), ignore = true))

        BaseObserver(data, states).onNext("new")
        idleFor(10)
        assertEquals("new", data.value)
        assertEquals(State(StateType.SUCCESS), states.value)
    }

    @Test
    fun configValuesAndLocalizedMessages() {
        // apkUpdateMethods may be one URL for every package or an object keyed by package name; a
        // package that is not listed, or any other JSON type, gives null.
        assertEquals("https://apk/all", config(""""apkUpdateMethods":"https://apk/all"""").getApkUrlFromPackage("com.sok.app"))
        val perApp = config(""""apkUpdateMethods":{"com.sok.app":"https://apk/sok"}""")
        assertEquals("https://apk/sok", perApp.getApkUrlFromPackage("com.sok.app"))
        assertNull(perApp.getApkUrlFromPackage("com.other"))
        assertNull(config(""""apkUpdateMethods":[1]""").getApkUrlFromPackage("com.sok.app"))

        // appPaymentInBrowser is false for false, 0 and the string 0, and true for true, 1, a
        // string such as yes, or a missing key.
        listOf("false", "0", "\"0\"").forEach { assertFalse(it, config(""""appPaymentInBrowser":$it""").getAppPaymentInBrowser()) }
        listOf("true", "1", "\"yes\"").forEach { assertTrue(it, config(""""appPaymentInBrowser":$it""").getAppPaymentInBrowser()) }
        assertTrue(config(""""x":0""").getAppPaymentInBrowser())

        val error = ErrorBean("E", I18n("en", "th", "vi"), "m", null, null)
        assertEquals("en", error.getI18nMessage("en"))
        assertEquals("th", error.getI18nMessage("th"))
        // An unknown language falls back to the vi message, and a missing I18n gives an empty
        // string.
        assertEquals("vi", error.getI18nMessage("fr"))
        assertEquals("", error.copy(i18n = null).getI18nMessage("en"))
    }
}
