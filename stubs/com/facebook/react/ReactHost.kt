// Stand-in for React Native's ReactHost with Expo's module runtime (host program). There is no JS
// engine: a run or a test plays the JS side through call, addListener and createView. The host
// creates every module the app's packages list, gives each an AppContext, runs the main component
// in the ReactActivity's root view and passes the activity's events to the modules.
package com.facebook.react

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.JsPromise
import expo.modules.kotlin.JsView
import expo.modules.kotlin.Promise
import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionData
import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

class ReactHost(context: Context, moduleClasses: List<Class<out Module>>) {
  private class Holder(val module: Module, val definition: ModuleDefinitionData) {
    val listeners = mutableMapOf<String, MutableList<(Map<String, Any?>?) -> Unit>>()
  }

  val appContext = AppContext(context.applicationContext, this)
  private val modules = LinkedHashMap<String, Holder>()
  private val views = mutableMapOf<View, JsView>()
  private var root: FrameLayout? = null

  /** The main component that the running activity started. */
  var mainComponentName: String? = null
    private set

  init {
    moduleClasses.forEach { type ->
      val module = type.getDeclaredConstructor().newInstance()
      module.appContext = appContext
      val definition = module.definition()
      modules[definition.name] = Holder(module, definition)
    }
  }

  val moduleNames: List<String> get() = modules.keys.toList()

  private fun holder(name: String) = modules[name] ?: throw IllegalArgumentException("Cannot find native module '$name'")

  // ---- the JS side ----

  /** Calls a Function or AsyncFunction of a module by name with JS-like arguments. */
  fun call(module: String, function: String, vararg args: Any?): JsPromise {
    val definition = holder(module).definition.functions[function]
      ?: throw IllegalArgumentException("$module.$function is not a function")
    val promise = JsPromise()
    val run = Runnable {
      try {
        val expected = definition.types.count { it != Promise::class.java }
        // Any count other than the exact one is refused here; Expo's runtime also accepts calls
        // that leave off trailing optional arguments.
        if (args.size != expected) {
          promise.reject("ERR_INVALID_ARGS_NUMBER", "Received ${args.size} arguments, but $expected was expected", null)
          return@Runnable
        }
        var index = 0
        val values = definition.types.map { if (it == Promise::class.java) promise else convert(args[index++], it) }
        val result = definition.body(values.toTypedArray())
        if (Promise::class.java !in definition.types) promise.resolve(if (result == Unit) null else result)
      } catch (error: Throwable) {
        promise.reject("ERR_UNEXPECTED", error.message, error)
      }
    }
    // Only MAIN-queue functions are deferred, to the main looper. Any other runs at once on the
    // calling thread and settles the promise before call returns, whereas Expo runs AsyncFunctions
    // off the JS thread.
    if (definition.queue == Queues.MAIN) Handler(Looper.getMainLooper()).post(run) else run.run()
    return promise
  }

  /** Adds a JS listener for a module's event; the returned function removes it. */
  fun addListener(module: String, event: String, listener: (Map<String, Any?>?) -> Unit): () -> Unit {
    val holder = holder(module)
    val first = synchronized(holder) {
      val empty = holder.listeners.values.all { it.isEmpty() }
      holder.listeners.getOrPut(event) { mutableListOf() }.add(listener)
      empty
    }
    if (first) holder.definition.onStartObserving?.invoke()
    return {
      val last = synchronized(holder) {
        holder.listeners[event]?.remove(listener) == true && holder.listeners.values.all { it.isEmpty() }
      }
      if (last) holder.definition.onStopObserving?.invoke()
    }
  }

  /** Creates a module's native view in the running activity's root view. */
  fun createView(module: String): JsView {
    val definition = holder(module).definition.view ?: throw IllegalArgumentException("$module has no view")
    val parent = checkNotNull(root) { "No running activity" }
    val view = definition.viewClass.getDeclaredConstructor(Context::class.java, AppContext::class.java)
      .apply { isAccessible = true }
      .newInstance(parent.context, appContext)
    parent.addView(view, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT))
    return JsView(view) { name, value ->
      val prop = definition.props[name] ?: throw IllegalArgumentException("Unknown prop '$name'")
      prop.second(view, convert(value, prop.first))
    }.also { views[view] = it }
  }

  /** Destroys the host, running each module's OnDestroy. */
  fun destroy() {
    modules.values.forEach { it.definition.onDestroy?.invoke() }
  }

  // ---- native side ----

  internal fun emit(module: Module, event: String, body: Map<String, Any?>?) {
    val holder = modules.values.firstOrNull { it.module === module } ?: return
    val listeners = synchronized(holder) { holder.listeners[event]?.toList().orEmpty() }
    listeners.forEach { it(body) }
  }

  internal fun viewEvent(view: View, event: String, body: Map<String, Any?>) {
    views[view]?.events?.add(event to body)
  }

  fun start(activity: Activity, mainComponentName: String?) {
    this.mainComponentName = mainComponentName
    appContext.currentActivity = activity
    root = FrameLayout(activity).also { activity.setContentView(it) }
  }

  fun onHostResume(activity: Activity) {
    appContext.currentActivity = activity
  }

  fun onHostDestroy(activity: Activity) {
    if (appContext.currentActivity !== activity) return
    appContext.currentActivity = null
    root = null
    views.clear()
  }

  fun onNewIntent(intent: Intent) {
    modules.values.forEach { it.definition.onNewIntent?.invoke(intent) }
  }

  fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
    val payload = expo.modules.kotlin.events.OnActivityResultPayload(requestCode, resultCode, data)
    modules.values.forEach { it.definition.onActivityResult?.invoke(activity, payload) }
  }

  fun onRequestPermissionsResult(requestCode: Int) {
    appContext.permissions?.onRequestPermissionsResult(requestCode)
  }

  companion object {
    /** Converts a JS-like value to a declared parameter type; a map becomes a Record by its @Field properties. */
    fun convert(value: Any?, type: Class<*>): Any? = when {
      value == null -> null
      type == Int::class.javaObjectType || type == Int::class.javaPrimitiveType -> (value as Number).toInt()
      type == Long::class.javaObjectType || type == Long::class.javaPrimitiveType -> (value as Number).toLong()
      type == Double::class.javaObjectType || type == Double::class.javaPrimitiveType -> (value as Number).toDouble()
      type == Float::class.javaObjectType || type == Float::class.javaPrimitiveType -> (value as Number).toFloat()
      type == Boolean::class.javaObjectType || type == Boolean::class.javaPrimitiveType -> value as Boolean
      Record::class.java.isAssignableFrom(type) -> {
        val map = value as Map<*, *>
        val record = type.getDeclaredConstructor().apply { isAccessible = true }.newInstance()
        // Map keys are matched to field names only; Expo also honours a key given in @Field.
        type.declaredFields.filter { it.isAnnotationPresent(Field::class.java) && map.containsKey(it.name) }.forEach {
          it.isAccessible = true
          it.set(record, convert(map[it.name], it.type))
        }
        record
      }
      type.isInstance(value) -> value
      else -> throw IllegalArgumentException("Cannot convert '$value' to ${type.simpleName}")
    }
  }
}
