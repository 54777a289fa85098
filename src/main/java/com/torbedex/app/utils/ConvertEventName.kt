/*
 * Maps the app's own event names to AppsFlyer standard event names, with null marking events that
 * have no AppsFlyer counterpart.
 */
package com.torbedex.app.utils

object ConvertEventName {
    /**
     * Several keys share af_content_view. Because get also returns null for names not in the map,
     * a null result alone does not tell a listed but unmapped event from an unlisted one.
     */
    val appsFlyer = mapOf(
        "click_register" to null,
        "click_OTP_verify" to null,
        "click_binding_bank" to null,
        "click_free_credit" to null,
        "click_promo_code" to null,
        "sign_up_success" to "af_complete_registration",
        "OTP_verification_success" to null,
        "bank_verification_success" to "af_add_payment_info",
        "login_success" to "af_login",
        "click_deposit" to null,
        "submit_deposit" to "af_initiated_checkout",
        "purchase" to "af_purchase",
        "activity_click" to "af_content_view",
        "activity_detail" to "af_content_view",
        "lobby_click" to null,
        "open_page" to "af_content_view",
        "close_page" to null,
        "game_click" to null,
        "page_view" to "af_content_view",
        "search" to "af_search"
    )
}
