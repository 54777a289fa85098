// Stand-in for JsBridge (not served): dispatches the page's yy:// bridge messages to registered handlers.
package com.github.lzyzsd.jsbridge

import android.content.Context
import android.net.Uri
import android.util.AttributeSet
import android.webkit.WebView
import org.json.JSONArray
import org.json.JSONObject

fun interface BridgeHandler {
    fun handler(data: String?, function: CallBackFunction)
}

fun interface CallBackFunction {
    fun onCallBack(data: String?)
}

open class BridgeWebView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    WebView(context, attrs) {

    private val messageHandlers = mutableMapOf<String, BridgeHandler>()

    fun registerHandler(handlerName: String, handler: BridgeHandler) {
        messageHandlers[handlerName] = handler
    }

    /** Asks the page for the messages it has queued. */
    fun flushMessageQueue() {
        loadUrl("javascript:WebViewJavascriptBridge._fetchQueue();")
    }

    /** Dispatches each {handlerName, data, callbackId} of the returned queue and answers the page. */
    fun handlerReturnData(url: String) {
        val queue = JSONArray(Uri.decode(url.removePrefix(RETURN_DATA)))
        for (i in 0 until queue.length()) {
            val message = queue.getJSONObject(i)
            val callbackId = message.optString("callbackId")
            // A message naming no registered handler is dropped here, whereas the library passes
            // it to its default handler.
            val handler = messageHandlers[message.optString("handlerName")] ?: continue
            handler.handler(message.optString("data").takeIf { message.has("data") }) { responseData ->
                if (callbackId.isNotEmpty()) {
                    val response = JSONObject().put("responseId", callbackId).put("responseData", responseData)
                    val escaped = response.toString().replace("\\", "\\\\").replace("'", "\\'")
                    loadUrl("javascript:WebViewJavascriptBridge._handleMessageFromNative('$escaped');")
                }
            }
        }
    }

    companion object {
        const val SCHEME = "yy://"
        const val RETURN_DATA = "yy://return/_fetchQueue/"
    }
}
