/*
 * Formats one byte as two uppercase hex digits, so 10 gives "0A".
 */
package com.example.mylinkspaste

internal object ResourceHashHexFormatter : (Byte) -> CharSequence {
    override fun invoke(value: Byte): CharSequence = "%02X".format(value)
}
