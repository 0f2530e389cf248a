// Stand-in for React Native's ReactPackage (host program): a package the host loads modules from.
package com.facebook.react

/**
 * Empty here; React Native's ReactPackage declares methods that create native modules and view
 * managers.
 */
interface ReactPackage
