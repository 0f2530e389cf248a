// Stand-in for Expo's UseCSSProps decorator (host program): layout styles are the host's; nothing to add here.
package expo.modules.kotlin.views.decorators

import expo.modules.kotlin.modules.ViewDefinitionBuilder

/**
 * Adds no props here, unlike Expo, which registers the view's CSS style props.
 */
@Suppress("FunctionName")
fun ViewDefinitionBuilder<*>.UseCSSProps() = Unit
