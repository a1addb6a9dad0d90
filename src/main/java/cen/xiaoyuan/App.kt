/*
 * Hilt application class whose onCreate stores this instance in the top-level application
 * variable, which stays uninitialized until then, and then initializes SpManager.
 */
package cen.xiaoyuan

import android.app.Application
import dagger.hilt.android.HiltAndroidApp

lateinit var application: Application

@HiltAndroidApp(Application::class)
class App : Hilt_App() {

    override fun onCreate() {
        super.onCreate()
        application = this
        SpManager.init(this)
    }

}
