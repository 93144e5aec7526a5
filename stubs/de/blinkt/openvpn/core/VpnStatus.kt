// Stand-in for the OpenVPN engine library (de.blinkt.openvpn): only the members the app calls.
package de.blinkt.openvpn.core

import android.content.Intent
import java.util.concurrent.CopyOnWriteArrayList

/** The engine's status hub: listeners get every state change and byte count the engine reports. */
object VpnStatus {
    interface StateListener {
        fun updateState(state: String?, logmessage: String?, localizedResId: Int, level: ConnectionStatus?, intent: Intent?)
        fun setConnectedVPN(uuid: String?)
    }

    fun interface ByteCountListener {
        fun updateByteCount(inBytes: Long, outBytes: Long, diffIn: Long, diffOut: Long)
    }

    private val stateListeners = CopyOnWriteArrayList<StateListener>()
    private val byteCountListeners = CopyOnWriteArrayList<ByteCountListener>()

    @Volatile private var lastLevel = ConnectionStatus.LEVEL_NOTCONNECTED
    private var lastIn = 0L
    private var lastOut = 0L

    @JvmStatic fun addStateListener(listener: StateListener) { stateListeners.addIfAbsent(listener) }
    @JvmStatic fun addByteCountListener(listener: ByteCountListener) { byteCountListeners.addIfAbsent(listener) }

    /** A tunnel is up, or on its way up, unless the engine last reported NOTCONNECTED. */
    @JvmStatic fun isVPNActive(): Boolean = lastLevel != ConnectionStatus.LEVEL_NOTCONNECTED

    @JvmStatic fun updateStateString(state: String, message: String?, level: ConnectionStatus) {
        lastLevel = level
        if (level == ConnectionStatus.LEVEL_NOTCONNECTED) { lastIn = 0; lastOut = 0 }
        stateListeners.forEach { it.updateState(state, message, 0, level, null) }
    }

    /** Totals since the tunnel came up; listeners also get the change since the last report. */
    @Synchronized @JvmStatic fun updateByteCount(inBytes: Long, outBytes: Long) {
        val diffIn = inBytes - lastIn
        val diffOut = outBytes - lastOut
        lastIn = inBytes
        lastOut = outBytes
        byteCountListeners.forEach { it.updateByteCount(inBytes, outBytes, diffIn, diffOut) }
    }
}
