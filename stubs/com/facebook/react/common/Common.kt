// Stand-in for React Native's ReleaseLevel and LifecycleState.
package com.facebook.react.common

enum class ReleaseLevel { EXPERIMENTAL, CANARY, STABLE }

enum class LifecycleState { BEFORE_CREATE, BEFORE_RESUME, RESUMED }
