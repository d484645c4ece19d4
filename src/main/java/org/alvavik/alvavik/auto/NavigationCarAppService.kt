/*
 * Entry point the Android Auto host binds to. It decides which hosts may connect and creates a
 * NavigationSession for each session the host opens.
 */
package org.alvavik.alvavik.auto

import android.content.pm.ApplicationInfo
import androidx.car.app.CarAppService
import androidx.car.app.Session
import androidx.car.app.validation.HostValidator

/**
 * CarAppService entry point for Android Auto.
 * This service is discovered by the car system when the user connects to Android Auto.
 */
class NavigationCarAppService : CarAppService() {

    override fun createHostValidator(): HostValidator {
        // Debug builds accept any host; release builds only accept the known car hosts
        return if (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0) {
            HostValidator.ALLOW_ALL_HOSTS_VALIDATOR
        } else {
            // Release builds check the connecting host against an allowlist array resource shipped
            // in the car app library.
            HostValidator.Builder(applicationContext)
                .addAllowedHosts(androidx.car.app.R.array.hosts_allowlist_sample)
                .build()
        }
    }

    /**
     * Each call returns a new NavigationSession, so no session state is kept in this service.
     */
    override fun onCreateSession(): Session {
        return NavigationSession()
    }
}
