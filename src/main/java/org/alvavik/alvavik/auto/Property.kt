package org.alvavik.alvavik.auto

/**
 * Local constants for line cap and line join values.
 */
private object Property {
    // Line cap values
    const val LINE_CAP_ROUND = "round"

    // Line join values
    const val LINE_JOIN_ROUND = "round"
}
