// Stand-in for the OpenVPN engine library (de.blinkt.openvpn): only the members the app calls.
package de.blinkt.openvpn.core

import java.io.Reader

/** Reads an .ovpn profile's directives; a profile needs at least one remote. */
class ConfigParser {
    class ConfigParseError(message: String) : Exception(message)

    private val options = mutableMapOf<String, MutableList<List<String>>>()

    fun parseConfig(reader: Reader) {
        var inBlock: String? = null
        reader.readLines().forEach { raw ->
            val line = raw.trim()
            when {
                // This stub skips inline blocks such as <ca> entirely, while the real parser keeps
                // their contents as the profile's inline files.
                inBlock != null -> if (line == "</$inBlock>") inBlock = null
                line.startsWith("<") && line.endsWith(">") && !line.startsWith("</") -> inBlock = line.substring(1, line.length - 1)
                line.isEmpty() || line.startsWith("#") || line.startsWith(";") -> Unit
                else -> line.split(Regex("\\s+")).let { options.getOrPut(it[0].lowercase()) { mutableListOf() }.add(it.drop(1)) }
            }
        }
    }

    fun convertProfile(): VpnProfile {
        val remote = options["remote"]?.firstOrNull()?.takeIf { it.isNotEmpty() }
            ?: throw ConfigParseError("No remote in the profile")
        val proto = remote.getOrNull(2) ?: options["proto"]?.firstOrNull()?.firstOrNull() ?: "udp"
        return VpnProfile(remote[0], remote.getOrNull(1)?.toIntOrNull() ?: 1194, !proto.startsWith("tcp"))
    }
}
