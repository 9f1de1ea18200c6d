/*
 * At application start, passes this Application to PushManager's opted-in initialization.
 */
package com.privira.android

import android.app.Application

class PriviraApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        PushManager.initializeForOptedIn(this)
    }
}
