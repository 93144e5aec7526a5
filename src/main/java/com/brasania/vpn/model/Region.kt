/*
 * Lists six world regions plus ALL, each paired with a display label.
 */
package com.brasania.vpn.model

enum class Region(val label: String) {
    ALL("All"),
    EUROPE("Europe"),
    AMERICAS("Americas"),
    ASIA("Asia"),
    MIDDLE_EAST("Middle East"),
    AFRICA("Africa"),
    OCEANIA("Oceania"),
}
