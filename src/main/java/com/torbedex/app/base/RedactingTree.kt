package com.torbedex.app.base

import timber.log.Timber

class RedactingTree : Timber.DebugTree() {
    /**
     * A match stops at the first character other than a letter, digit, _ . / ? = & or %.
     */
    private val urlRegex = Regex("https?://[\\w./?=&%]+")

    override fun log(
        priority: Int,
        tag: String?,
        message: String,
        t: Throwable?
    ) {
        // Redact URLs
        val redactedMessage = message.replace(urlRegex, "[REDACTED]")
        // Only the redacted text reaches DebugTree; the throwable is passed on unchanged.
        super.log(priority, tag, redactedMessage, t)
    }

}
