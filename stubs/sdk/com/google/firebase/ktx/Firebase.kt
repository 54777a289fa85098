// Stand-in for Firebase's Kotlin entry point (not rebuilt): the receiver of the performance and remoteConfig extensions.
package com.google.firebase.ktx

object Firebase
