// Stand-in for Expo's module base class and definition DSL (host program): a module's name,
// events, functions, lifecycle hooks and view, as the host reads them.
@file:Suppress("FunctionName")

package expo.modules.kotlin.modules

import android.app.Activity
import android.content.Intent
import android.view.View as AndroidView
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.events.OnActivityResultPayload
import expo.modules.kotlin.functions.Queues
import kotlin.reflect.KClass

abstract class Module {
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinitionData

  fun sendEvent(name: String, body: Map<String, Any?>? = null) = appContext.host.emit(this, name, body)
}

class FunctionDefinition(val types: List<Class<*>>, val body: (Array<Any?>) -> Any?) {
  var queue = Queues.DEFAULT
    private set

  fun runOnQueue(queue: Queues) = apply { this.queue = queue }
}

class ViewDefinition(val viewClass: Class<out AndroidView>, val props: Map<String, Pair<Class<*>, (AndroidView, Any?) -> Unit>>)

class ModuleDefinitionData(
  val name: String,
  val functions: Map<String, FunctionDefinition>,
  val onStartObserving: (() -> Unit)?,
  val onStopObserving: (() -> Unit)?,
  val onDestroy: (() -> Unit)?,
  val onNewIntent: ((Intent) -> Unit)?,
  val onActivityResult: ((Activity, OnActivityResultPayload) -> Unit)?,
  val view: ViewDefinition?,
)

class ViewDefinitionBuilder<T : AndroidView>(@PublishedApi internal val viewClass: Class<T>) {
  @PublishedApi internal val props = mutableMapOf<String, Pair<Class<*>, (AndroidView, Any?) -> Unit>>()

  /**
   * View event names are ignored in this stub; Expo records them as the events the view may send.
   */
  fun Events(vararg names: String) = Unit

  @Suppress("UNCHECKED_CAST")
  inline fun <reified P> Prop(name: String, noinline body: (T, P) -> Unit) {
    props[name] = P::class.java to { view, value -> body(view as T, value as P) }
  }
}

/**
 * Async functions with parameters are member extensions, so that a lambda without parameters picks the
 * builder's own zero-parameter overload and a bare return inside any of them gives Unit.
 */
abstract class FunctionOverloads {
  @PublishedApi
  internal abstract fun define(name: String, types: List<Class<*>>, body: (Array<Any?>) -> Any?): FunctionDefinition

  inline fun <reified P0, R> ModuleDefinitionBuilder.AsyncFunction(name: String, crossinline body: (P0) -> R) =
    define(name, listOf(P0::class.java)) { body(it[0] as P0) }

  inline fun <reified P0, reified P1, R> ModuleDefinitionBuilder.AsyncFunction(name: String, crossinline body: (P0, P1) -> R) =
    define(name, listOf(P0::class.java, P1::class.java)) { body(it[0] as P0, it[1] as P1) }

  inline fun <reified P0, reified P1, reified P2, R> ModuleDefinitionBuilder.AsyncFunction(
    name: String,
    crossinline body: (P0, P1, P2) -> R,
  ) = define(name, listOf(P0::class.java, P1::class.java, P2::class.java)) { body(it[0] as P0, it[1] as P1, it[2] as P2) }

  inline fun <reified P0, reified P1, reified P2, reified P3, R> ModuleDefinitionBuilder.AsyncFunction(
    name: String,
    crossinline body: (P0, P1, P2, P3) -> R,
  ) = define(name, listOf(P0::class.java, P1::class.java, P2::class.java, P3::class.java)) {
    body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3)
  }
}

class ModuleDefinitionBuilder : FunctionOverloads() {
  @PublishedApi internal var moduleName = ""
  @PublishedApi internal val functionDefinitions = mutableMapOf<String, FunctionDefinition>()
  @PublishedApi internal var viewDefinition: ViewDefinition? = null
  private var startObserving: (() -> Unit)? = null
  private var stopObserving: (() -> Unit)? = null
  private var destroy: (() -> Unit)? = null
  private var newIntent: ((Intent) -> Unit)? = null
  private var activityResult: ((Activity, OnActivityResultPayload) -> Unit)? = null

  fun Name(name: String) {
    moduleName = name
  }

  /**
   * Event names are ignored here; Expo records them as the events the module supports.
   */
  fun Events(vararg names: String) = Unit

  fun OnStartObserving(body: () -> Unit) {
    startObserving = body
  }

  fun OnStopObserving(body: () -> Unit) {
    stopObserving = body
  }

  fun OnDestroy(body: () -> Unit) {
    destroy = body
  }

  fun OnNewIntent(body: (Intent) -> Unit) {
    newIntent = body
  }

  fun OnActivityResult(body: (Activity, OnActivityResultPayload) -> Unit) {
    activityResult = body
  }

  @PublishedApi
  override fun define(name: String, types: List<Class<*>>, body: (Array<Any?>) -> Any?) =
    FunctionDefinition(types, body).also { functionDefinitions[name] = it }

  /**
   * Built the same as the zero-parameter AsyncFunction, and only without parameters; Expo's
   * Function runs synchronously and also takes parameters.
   */
  fun <R> Function(name: String, body: () -> R) = define(name, emptyList()) { body() }

  fun <R> AsyncFunction(name: String, body: () -> R) = define(name, emptyList()) { body() }

  inline fun <reified T : AndroidView> View(viewClass: KClass<T>, body: ViewDefinitionBuilder<T>.() -> Unit) {
    val builder = ViewDefinitionBuilder(viewClass.java).apply(body)
    viewDefinition = ViewDefinition(builder.viewClass, builder.props)
  }

  fun build() = ModuleDefinitionData(
    moduleName, functionDefinitions, startObserving, stopObserving, destroy, newIntent, activityResult, viewDefinition,
  )
}

fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder().apply(block).build()
