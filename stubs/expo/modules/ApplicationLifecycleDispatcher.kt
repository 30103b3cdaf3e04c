// Stand-in for Expo's ApplicationLifecycleDispatcher: no Expo package of this app registers an
// application lifecycle listener, so there is nobody to dispatch to.
package expo.modules

import android.app.Application
import android.content.res.Configuration

object ApplicationLifecycleDispatcher {
  @JvmStatic
  fun onApplicationCreate(@Suppress("UNUSED_PARAMETER") application: Application) {}

  @JvmStatic
  fun onConfigurationChanged(@Suppress("UNUSED_PARAMETER") application: Application, @Suppress("UNUSED_PARAMETER") newConfig: Configuration) {}
}
