package com.torbedex.app.helper

/**
 * Keys that carry error details in Branch link data, so they are never copied into the stored URL
 * params.
 */
val errorKeys = listOf("error_message", "error", "error_code")
