/*
 * Text pushed to the view, with the event count that apply checks against the view's own count.
 */
package expo.modules.petnicknameinput

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

internal class PetNicknameInputState : Record {
  @Field
  var eventCount: Int = 0

  @Field
  var text: String = ""
}
