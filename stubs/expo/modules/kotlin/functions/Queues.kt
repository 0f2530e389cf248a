// Stand-in for Expo's Queues (host program).
package expo.modules.kotlin.functions

enum class Queues { MAIN, DEFAULT }
