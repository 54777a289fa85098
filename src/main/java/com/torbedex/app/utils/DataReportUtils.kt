/*
 * Sends analytics events, error reports and tags to Firebase Analytics, an AppsFlyer helper and
 * OneSignal, and times named operations with Firebase Performance traces. Call init first: until
 * then the nullable Firebase handles turn logging and tracing into no-ops. Running traces live in
 * a map keyed by PerformanceType name. traceStart replaces any trace already running and marks it
 * ABNORMAL, while traceStop closes the trace as NORMAL and empties its slot. Purchase events are
 * sent at most once per transaction id, using a persisted list of ids already sent.
 */
package com.torbedex.app.utils

import android.app.Application
import android.os.Bundle

import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.ktx.Firebase
import com.google.firebase.perf.FirebasePerformance
import com.google.firebase.perf.ktx.performance
import com.google.firebase.perf.metrics.Trace
import com.torbedex.app.helper.SharedHelper
import com.torbedex.app.model.ErrorBean
import com.torbedex.app.model.GameOptionData
import com.onesignal.OneSignal

import org.json.JSONException
import org.json.JSONObject

import timber.log.Timber

object DataReportUtils {

    private var mFirebaseAnalytics: FirebaseAnalytics? = null
    private var mFirebasePerformance: FirebasePerformance? = null

    private fun setUserProperties(data: JSONObject? = null) {
        if (data == null) return
        // Each key-value pair becomes a Firebase user property, and a null value becomes an empty
        // string.
        val dataObj = data.getJSONObject("user_properties") ?: return
        try {
            for (key in dataObj.keys()) {
                val property = dataObj.get(key)
                mFirebaseAnalytics?.setUserProperty(key, property?.toString()?:"")
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    fun init(application: Application?) {
        try {
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(application!!)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        try {
            mFirebasePerformance = Firebase.performance
            for (type in PerformanceType.values()) {
                // Sets up one null slot per enum constant, so the map keeps enum order.
                traces[type.name] = null
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun logEvent(data: JSONObject? = null) {
        // Nothing is sent unless the object has a non-null "event" entry.
        val obj = data?.let {
            if (!it.isNull("event")) it else null
        } ?: return
        val eventName = obj.optString("event")
        val bundle = BundleUtils.convertJsonToBundle(obj)
        if (obj.has("user_properties")) {
            // User properties are set before the event is logged, so the event carries them.
            setUserProperties(data)
        }
        // Purchases are deduplicated. If "T1" is already stored, a second purchase with "T1"
        // returns here, and an empty id is never sent. A new id is saved before sending, so a
        // later repeat is dropped.
        if (eventName == "purchase") {
            val transactionId = obj.optString("transaction_id")
            val sendList: ArrayList<String> = SharedHelper.getSendOrderList()
            val sendItem = sendList.find { it == transactionId }
            //已經送過的訂單就return
            if (!sendItem.isNullOrEmpty()) return
            if (transactionId.length <= 0) return
            sendList.add(transactionId)
            SharedHelper.setSendOrderList(sendList)
        }
        mFirebaseAnalytics?.logEvent(eventName, bundle)
        AppsFlyerLibUtil.pushEvent(eventName, obj)
    }

    fun sendErrorBean(error: ErrorBean) {
        val bundle = Bundle()
        with(bundle){
            putString("code",error.code)
            putString("message",error.message)
            try {
                // The optional fields are added only when present.
                error.info?.let {
                    putString("info",it.toString())
                }
                error.extend?.let {
                    putString("extend",it)
                }
            }catch (e:Exception){

            }
        }

        mFirebaseAnalytics?.logEvent("load_error",bundle)
    }

    /**
     * 用於發送單純的事件, 單一
     */
    fun sendLogEvent(logName:String,vararg putData:LogEventData) {
        val bundle = Bundle()
        // Each pair becomes a string entry in the bundle.
        putData.forEach {
            bundle.putString(it.putName,it.putValue)
        }

        mFirebaseAnalytics?.logEvent(logName,bundle)
    }

    fun sentTags(data: JSONObject? = null) {
        if (data != null) {
            OneSignal.sendTags(data)
        }
    }

    /**
     * The key is the PerformanceType name, and a null value means no trace is running for that
     * type.
     */
    private val traces = LinkedHashMap<String, Trace?>()

    fun setTraceAttr(type: PerformanceType, attr: String, value: String) {
        Timber.tag("Performance").d("\u203c\ufe0f\ufe0fadd trace ${type.name} attr $attr:$value")
        traces[type.name]?.putAttribute(attr,value)
    }

    fun traceStart(type: PerformanceType, gameData: GameOptionData? = null) {
        Timber.tag("Performance").d("\u267b\ufe0ftraceStart ${type.name}")
        // If a trace was started and never stopped, it is closed now and tagged ABNORMAL.
        with(traces[type.name]) {
            if (this != null) {
                putAttribute("STATUS", "ABNORMAL")
                stop()
            }
        }
        // If init did not set up Performance, no new trace is created.
        val trace = mFirebasePerformance?.newTrace(type.name) ?: return
        traces[type.name] = trace
        trace.let {
            it.start()
            if (gameData != null) {
                // Missing game fields are recorded as empty strings.
                it.putAttribute("Provider", gameData.providerId ?: "")
                it.putAttribute("Game_ID", gameData.gameId ?: "")
                it.putAttribute("Game_Name", gameData.name?.enUS ?: "")
            }
        }
    }

    fun traceStop(type: PerformanceType) {
        Timber.tag("Performance").d("\u26d4\ufe0ftraceStop ${type.name}")
        traces[type.name]?.let {
            it.putAttribute("STATUS", "NORMAL")
            it.stop()
        }
        // Clearing the slot lets the next traceStart skip the ABNORMAL path.
        traces[type.name] = null
    }

}

@Throws(JSONException::class)
fun JSONObject.toMap(): Map<String, Any> {
    val map = mutableMapOf<String, Any>()
    keys().forEach {
        val value = get(it)
        map[it] = when (value) {
            is JSONObject -> value.toMap()
            else -> value
        }
    }
    return map
}
