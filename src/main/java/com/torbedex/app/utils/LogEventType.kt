/*
 * Fixed set of four kinds, named as lowercase identifiers.
 */
package com.torbedex.app.utils

enum class LogEventType {
    load_error, share_dialog, ssl_certificate_error, pwa_version_cached
}
