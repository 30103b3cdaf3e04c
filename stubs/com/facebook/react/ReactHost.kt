// Stand-in for React Native's ReactHost: the activity lifecycle calls that reach it.
package com.facebook.react

import android.app.Activity

interface ReactHost {
  fun onHostResume(activity: Activity?)

  fun onHostPause(activity: Activity?)

  fun onHostDestroy(activity: Activity?)
}
