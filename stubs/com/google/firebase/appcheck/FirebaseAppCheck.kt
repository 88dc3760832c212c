// Stand-in for Firebase App Check (see README): keeps the provider factory the app installs.
package com.google.firebase.appcheck

import com.google.firebase.appcheck.playintegrity.PlayIntegrityAppCheckProviderFactory

class FirebaseAppCheck private constructor() {
    var providerFactory: PlayIntegrityAppCheckProviderFactory? = null
        private set

    fun installAppCheckProviderFactory(factory: PlayIntegrityAppCheckProviderFactory) {
        providerFactory = factory
    }

    companion object {
        private val instance = FirebaseAppCheck()

        @JvmStatic
        fun getInstance() = instance
    }
}
