/*
 * Pairs a string name with a string value as one record.
 */
package com.torbedex.app.utils

data class LogEventData(val putName: String, val putValue: String)
