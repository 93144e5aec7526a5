/*
 * Names the stages of a speed test, each paired with a display label.
 */
package com.brasania.vpn.model

enum class SpeedPhase(val label: String) {
    IDLE("Ready"), PING("Measuring ping"), DOWNLOAD("Download"), UPLOAD("Upload"), DONE("Complete"), ERROR("Test failed")
}
