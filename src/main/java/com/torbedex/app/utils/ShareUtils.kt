/*
 * Opens the Facebook share dialog for a link whose target, hashtag and app id arrive as query
 * parameters of one URL, and reports the outcome as share_dialog events through DataReportUtils.
 * shareToFacebook registers either the caller's callback or the built-in reporting one on a new
 * CallbackManager and returns that manager. The caller must pass activity results to the returned
 * manager for the callback to fire.
 */
package com.torbedex.app.utils

import android.net.Uri
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.FacebookSdk
import com.facebook.share.Sharer
import com.facebook.share.model.ShareHashtag
import com.facebook.share.model.ShareLinkContent
import com.facebook.share.widget.ShareDialog

class ShareUtils {


    /**
     * Default callback, used when shareToFacebook receives null. Each outcome sends one event with
     * a STATUS field, and errors that carry a message add a MESSAGE field.
     */
    var mShareCallback: FacebookCallback<Sharer.Result> = object : FacebookCallback<Sharer.Result> {
        override fun onCancel() {
            DataReportUtils.sendLogEvent("share_dialog", LogEventData("STATUS", "CANCEL"))
        }

        override fun onError(error: FacebookException) {
            if (error.message != null) {
                DataReportUtils.sendLogEvent("share_dialog", LogEventData("STATUS", "ERROR"), LogEventData("MESSAGE", "${error.message}"))
            } else {
                DataReportUtils.sendLogEvent("share_dialog", LogEventData("STATUS", "ERROR"))
            }
        }

        override fun onSuccess(result: Sharer.Result) {
            DataReportUtils.sendLogEvent("share_dialog", LogEventData("STATUS", "SUCCESS"))
        }

    }

    fun shareToFacebook(shareDialog: ShareDialog, url: String, shareCallback: FacebookCallback<Sharer.Result>?): CallbackManager? {
        // Without an initialized SDK nothing is registered or shown and null is returned, so
        // callers must handle a null manager.
        if (!FacebookSdk.isInitialized()) {
            return null
        }

        val callbackManager: CallbackManager = CallbackManager.Factory.create()
        if (shareCallback == null) {
            shareDialog.registerCallback(callbackManager, mShareCallback)
        } else {
            shareDialog.registerCallback(callbackManager, shareCallback)
        }

        // The SDK application id is taken from the URL's app_id and set before the dialog is
        // shown.
        var appID = "${Uri.parse(url).getQueryParameter("app_id")}"
        FacebookSdk.setApplicationId(appID)

        // href becomes the shared link and hashtag the dialog's hashtag, each read from its own
        // parse of the same URL.
        var href = "${Uri.parse(url).getQueryParameter("href")}"
        var hashtag = "${Uri.parse(url).getQueryParameter("hashtag")}"

        // If the dialog cannot show link content, only a CANNOT SHOW event is sent. The
        // already-registered manager is still returned.
        if (ShareDialog.canShow(ShareLinkContent::class.java)) {

            var content = ShareLinkContent.Builder()
                .setContentUrl(Uri.parse(href))
                .setShareHashtag(ShareHashtag.Builder()
                    .setHashtag(hashtag)
                    .build())
                .build()
            shareDialog.show(content)
        } else {
            DataReportUtils.sendLogEvent("share_dialog", LogEventData("STATUS", "CANNOT SHOW"))
        }

        return callbackManager
    }




}
