package com.talvivan.ovfactoryconfig.adapter

import android.text.InputFilter
import android.text.Spanned

/**
 * Keeps a MAC address entry in the form AA:BB:CC:DD:EE:FF: only hex digits are taken, upper
 * cased, a colon goes before every pair after the first, and at most 12 digits fit.
 */
class MacAddressInputFilter : InputFilter {

    override fun filter(
        source: CharSequence, start: Int, end: Int, dest: Spanned, dstart: Int, dend: Int
    ): CharSequence {
        var digits = dest.subSequence(0, dstart).count { it != ':' }
        val room = 12 - digits - dest.subSequence(dend, dest.length).count { it != ':' }
        val result = StringBuilder()
        var added = 0
        for (c in source.subSequence(start, end)) {
            val digit = c.uppercaseChar()
            if (digit !in '0'..'9' && digit !in 'A'..'F') continue
            if (added == room) break
            val afterColon = if (result.isEmpty()) dstart > 0 && dest[dstart - 1] == ':' else false
            if (digits > 0 && digits % 2 == 0 && !afterColon) result.append(':')
            result.append(digit)
            digits++
            added++
        }
        return result
    }
}
