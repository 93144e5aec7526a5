/*
 * Turns a comma-separated ACC management argument into an AccMessage holding its protocol,
 * fragment flag and Base64-decoded payload.
 */
package de.blinkt.openvpn.core

import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi

class AppCustomControl {

    companion object {
        @JvmStatic
        @OptIn(ExperimentalEncodingApi::class)
        fun parseAccMessage(argument: String): AccMessage {
            // protocol, frag_state, message
            val arguments = argument.split(',', limit = 3)

            if (arguments.size < 3) {
                throw IllegalArgumentException("Malformed ACC management message")
            }

            val protocol = arguments[0]
            val b64message = arguments[2]
            // Only the exact text "1" marks a fragment; "0" or anything else is false.
            val fragment = arguments[1] == "1"
            val message = Base64.decode(b64message)

            return AccMessage(protocol, fragment, message)
        }
    }
}
