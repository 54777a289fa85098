/*
 * Holds a provider id with its pattern and skip path arrays; the id is reassignable.
 */
package com.torbedex.app.constants

class GameProviderRule(var providerId: String, val patternPaths: Array<String>, val skipPaths: Array<String>) {
}
