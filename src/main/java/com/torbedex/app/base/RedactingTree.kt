package com.torbedex.app.base

import timber.log.Timber

class RedactingTree : Timber.DebugTree() {
    /**
     * A match runs to the next whitespace, so ports, hyphens, plus signs and fragments are redacted too.
     */
    private val urlRegex = Regex("https?://\\S+")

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
