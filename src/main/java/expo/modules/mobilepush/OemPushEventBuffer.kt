/*
 * Keeps at most 32 event maps in arrival order and drops the oldest when full; drain returns them
 * all and empties the buffer.
 */
package expo.modules.mobilepush

class OemPushEventBuffer {
    private val events = ArrayDeque<Map<String, Any>>()

    fun add(event: Map<String, Any>) {
        if (events.size >= 32) events.removeFirst()
        events.addLast(event)
    }

    fun drain(): List<Map<String, Any>> = events.toList().also { events.clear() }

    fun stop(preserveColdOpen: Boolean) {
        if (preserveColdOpen) {
            // Keeps only events whose kind is OPEN.
            events.removeAll { event -> event["kind"] != "OPEN" }
        } else {
            events.clear()
        }
    }
}
