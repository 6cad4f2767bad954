package com.talvivan.ovconfigbluetooth.model.xr

/**
 * The RF channels in the order the radio steps through them; a repeater may not use the
 * transmitter's channel or either channel beside it in this list.
 */
object RepeaterChannels {
    val channels: List<Int> = (1..74).filter { it < 26 || it > 50 }
}
