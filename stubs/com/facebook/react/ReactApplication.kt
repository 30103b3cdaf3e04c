// Stand-in for React Native's ReactApplication, ReactPackage, PackageList and
// ReactNativeApplicationEntryPoint: no native code or JavaScript bundle runs on the JVM.
package com.facebook.react

import android.app.Application
import android.content.Context

interface ReactApplication {
  val reactHost: ReactHost
}

interface ReactPackage

/** Autolinking lists no React Native packages here; Expo modules come from expo-module.config.json. */
class PackageList(@Suppress("UNUSED_PARAMETER") application: Application) {
  val packages: List<ReactPackage> = emptyList()
}

object ReactNativeApplicationEntryPoint {
  /** Loads no native libraries: there are none on the JVM. */
  @JvmStatic
  fun loadReactNative(@Suppress("UNUSED_PARAMETER") context: Context) {}
}
