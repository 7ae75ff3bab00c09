/*
 * Formats one byte as two lowercase hex digits, so -1 gives "ff".
 */
package com.example.mylinkspaste

internal object ChecksumHexFormatter : (Byte) -> CharSequence {
    override fun invoke(value: Byte): CharSequence = "%02x".format(value)
}
