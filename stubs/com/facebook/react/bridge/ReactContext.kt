// Stand-in for React Native's ReactContext: the application context with the host's lifecycle state.
package com.facebook.react.bridge

import android.content.Context
import android.content.ContextWrapper
import com.facebook.react.common.LifecycleState

open class ReactContext(base: Context) : ContextWrapper(base) {
  @Volatile var lifecycleState: LifecycleState = LifecycleState.BEFORE_CREATE
}
