/*
 * Formats a byte as two lowercase hex digits: 10 gives 0a, -1 gives ff.
 */
package com.example.mylinkspaste

internal object HexByteFormatter : ((Byte) -> CharSequence) {
            override fun invoke(b: Byte): CharSequence = "%02x".format(b)
        }
