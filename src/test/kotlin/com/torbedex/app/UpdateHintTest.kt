/*
 * Shows CommonDialog with the config the test server serves, then checks its texts and that its
 * two buttons start views of the APK URL and of the site.
 */
package com.torbedex.app

import android.widget.TextView
import backend.Backend
import com.google.gson.Gson
import com.sok.app.R
import com.torbedex.app.activity.CommonDialog
import com.torbedex.app.model.ConfigBean
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** J11: the update hint dialog, bound to its view model. */
class UpdateHintTest : AppTest() {

    @Test
    fun showsTheVersionsAndOpensTheApkAndTheSite() {
        val activity = launchIndex().get()
        // The served config JSON is parsed into the ConfigBean the dialog takes, so its versions
        // and URLs come from the test data.
        val config = Gson().fromJson(Backend.config.toString(), ConfigBean::class.java)
        CommonDialog(config).show(activity.supportFragmentManager)
        idleFor(100)
        val view = dialog(activity)!!.requireView()
        assertEquals("New version available", view.findViewById<TextView>(R.id.tvTitle).text)
        assertEquals("Version 1.0.0 is ready. Please update the app.", view.findViewById<TextView>(R.id.tvContent).text)
        assertEquals("Current version: 1.0.0", view.findViewById<TextView>(R.id.tvCurrentVersion).text)
        // Each click starts one activity, and nextStartedActivity reads them back in order.
        view.findViewById<TextView>(R.id.btnUpdate).performClick()
        assertEquals("https://downloads.example/apk/SOK_v1.0.0_release.apk", shadowOf(activity).nextStartedActivity.dataString)
        view.findViewById<TextView>(R.id.btnWebsite).performClick()
        assertEquals("https://www.site.example", shadowOf(activity).nextStartedActivity.dataString)
    }
}
