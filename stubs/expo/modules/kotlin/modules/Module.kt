// Stand-in for the Expo module runtime's Module and ModuleDefinition DSL: the blocks the two
// modules declare, kept so that the host can call them by name.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise

abstract class Module {
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinitionBuilder
}

fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit) = ModuleDefinitionBuilder().apply(block)

@Suppress("FunctionName", "UNCHECKED_CAST")
class ModuleDefinitionBuilder {
  var name = ""
  val constants = mutableMapOf<String, Any?>()
  val functions = mutableMapOf<String, (List<Any?>, Promise) -> Unit>()
  val events = mutableMapOf<String, () -> Unit>()

  fun Name(name: String) {
    this.name = name
  }

  fun Constants(vararg values: Pair<String, Any?>) {
    constants += values
  }

  fun <R> Function(name: String, body: () -> R) {
    functions[name] = { _, promise -> promise.resolve(body()) }
  }

  // Here the last parameter always gets the promise and the others are cast unconverted, while
  // Expo converts each argument to its declared type and passes a Promise only to a parameter
  // typed Promise.
  fun <P0> AsyncFunction(name: String, body: (P0) -> Unit) {
    functions[name] = { _, promise -> body(promise as P0) }
  }

  fun <P0, P1> AsyncFunction(name: String, body: (P0, P1) -> Unit) {
    functions[name] = { a, promise -> body(a[0] as P0, promise as P1) }
  }

  fun <P0, P1, P2> AsyncFunction(name: String, body: (P0, P1, P2) -> Unit) {
    functions[name] = { a, promise -> body(a[0] as P0, a[1] as P1, promise as P2) }
  }

  fun <P0, P1, P2, P3, P4> AsyncFunction(name: String, body: (P0, P1, P2, P3, P4) -> Unit) {
    functions[name] = { a, promise -> body(a[0] as P0, a[1] as P1, a[2] as P2, a[3] as P3, promise as P4) }
  }

  fun OnActivityEntersBackground(body: () -> Unit) {
    events["OnActivityEntersBackground"] = body
  }

  fun OnActivityDestroys(body: () -> Unit) {
    events["OnActivityDestroys"] = body
  }

  fun OnDestroy(body: () -> Unit) {
    events["OnDestroy"] = body
  }
}
