// Stand-in for the Facebook SDK's share dialog (not rebuilt): it can show only for a signed-in account a test or run has set.
package com.facebook.share.widget

import android.app.Activity
import android.util.Log
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.share.Sharer
import com.facebook.share.model.ShareLinkContent

class ShareDialog(private val activity: Activity) {

    private var callback: FacebookCallback<Sharer.Result>? = null

    fun registerCallback(callbackManager: CallbackManager, callback: FacebookCallback<Sharer.Result>) {
        this.callback = callback
    }

    fun show(content: ShareLinkContent) {
        Log.d("ShareDialog", "share ${content.contentUrl} ${content.shareHashtag?.hashtag}")
        // This shows nothing and reports success at once, whereas the SDK reports only after the
        // user shares or cancels.
        callback?.onSuccess(Sharer.Result(null))
    }

    companion object {
        @JvmStatic
        fun canShow(contentType: Class<*>) = AccessToken.getCurrentAccessToken() != null
    }
}
