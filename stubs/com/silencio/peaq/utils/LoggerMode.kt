/*
 * Stand-in for the peaq identity SDK's LoggerMode in this project's build, because that SDK can't
 * be had from any registry here. Only the mode PeaqManager uses.
 */
package com.silencio.peaq.utils

enum class LoggerMode {
    PRODUCTION
}
