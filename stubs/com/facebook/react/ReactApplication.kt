// Stand-in for React Native's ReactApplication (host program): an application that owns the ReactHost.
package com.facebook.react

interface ReactApplication {
  val reactHost: ReactHost
}
