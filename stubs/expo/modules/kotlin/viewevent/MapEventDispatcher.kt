// Stand-in for Expo's view event dispatcher (host program): a view's event reaches the JS side
// under the property's name.
package expo.modules.kotlin.viewevent

import expo.modules.kotlin.views.ExpoView
import kotlin.reflect.KProperty

class MapEventDispatcher {
  operator fun getValue(thisRef: ExpoView, property: KProperty<*>) = ViewEventCallback(thisRef, property.name)
}

class ViewEventCallback(private val view: ExpoView, private val name: String) {
  operator fun invoke(body: Map<String, Any?>) = view.appContext.host.viewEvent(view, name, body)
}
