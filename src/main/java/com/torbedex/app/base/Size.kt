/*
 * Plain enum of size names with no fields or behaviour.
 */
package com.torbedex.app.base

enum class Size {
    small,
    medium,
    large,
    full,
    none,
    ssmall,
    fcMedium
}
