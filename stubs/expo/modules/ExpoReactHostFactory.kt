// Stand-in for Expo's ExpoReactHostFactory and the React host with its Expo module runtime: React
// Native and the Expo runtime cannot run on the JVM. The host creates the modules that
// expo-module.config.json registers, keeps the ReactContext's lifecycle state in step with the
// activity, fires the modules' lifecycle blocks and lets a caller, in place of the app's
// JavaScript, call a module's function by its name.
package expo.modules

import android.app.Activity
import android.content.Context
import com.facebook.react.ReactHost
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.ReactContext
import com.facebook.react.common.LifecycleState
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionBuilder
import org.json.JSONObject

object ExpoReactHostFactory {
  @JvmStatic
  fun getDefaultReactHost(context: Context, @Suppress("UNUSED_PARAMETER") packages: List<ReactPackage>): ReactHost = ExpoReactHost(context)
}

class ExpoReactHost(context: Context) : ReactHost {
  val reactContext = ReactContext(context)
  private val appContext = AppContext(reactContext)
  val modules: Map<String, ModuleDefinitionBuilder> = registered().map { it.definition() }.associateBy { it.name }

  private fun registered(): List<Module> {
    val config = JSONObject(javaClass.getResource("/expo-module.config.json")!!.readText())
    val names = config.getJSONObject("android").getJSONArray("modules")
    return (0 until names.length()).map { index ->
      (Class.forName(names.getString(index), true, javaClass.classLoader).getDeclaredConstructor().newInstance() as Module)
        .also { it.appContext = appContext }
    }
  }

  /** Calls a function, or reads a constant, as the app's JavaScript would: `Module.name`. */
  fun call(module: String, name: String, arguments: List<Any?>, promise: Promise) {
    val definition = modules[module] ?: return promise.reject("ERR_MODULE_NOT_FOUND", "No native module $module.", null)
    if (name in definition.constants) return promise.resolve(definition.constants[name])
    val function = definition.functions[name] ?: return promise.reject("ERR_FUNCTION_NOT_FOUND", "No function $module.$name.", null)
    try {
      function(arguments, promise)
    } catch (e: Exception) {
      promise.reject("ERR_FUNCTION_CALL", "$module.$name: ${e.message ?: e.javaClass.simpleName}", e)
    }
  }

  private fun fire(event: String) = modules.values.forEach { it.events[event]?.invoke() }

  override fun onHostResume(activity: Activity?) {
    appContext.currentActivity = activity
    reactContext.lifecycleState = LifecycleState.RESUMED
  }

  override fun onHostPause(activity: Activity?) {
    reactContext.lifecycleState = LifecycleState.BEFORE_RESUME
    fire("OnActivityEntersBackground")
  }

  override fun onHostDestroy(activity: Activity?) {
    reactContext.lifecycleState = LifecycleState.BEFORE_CREATE
    appContext.currentActivity = null
    fire("OnActivityDestroys")
  }

  /** Tears the host down, as a reload or the end of the app does. */
  fun destroy() = fire("OnDestroy")
}
