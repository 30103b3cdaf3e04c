// Stand-in for the Expo module runtime's Promise and AppContext.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context

interface Promise {
  fun resolve(value: Any?)

  fun reject(code: String, message: String?, cause: Throwable?)
}

class AppContext(val reactContext: Context?) {
  @Volatile var currentActivity: Activity? = null
}
