/*
 * Stand-in for the peaq identity SDK's client (com.silencio.peaq.Peaq) in this project's build,
 * because that SDK can't be had from any registry here. Only the members PeaqManager calls: it
 * keeps the node URL, the seed and the logger mode it is given and connects to nothing.
 */
package com.silencio.peaq

import com.silencio.peaq.utils.LoggerMode

class Peaq(val baseUrl: String, val seed: String?) {

    var loggerMode: LoggerMode? = null
        private set

    fun setLoggerMode(mode: LoggerMode) {
        loggerMode = mode
    }
}
