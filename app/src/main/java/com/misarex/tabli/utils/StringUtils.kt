/*
 * Turns a byte array into readable lowercase hexadecimal text.
 */
package com.misarex.tabli.utils

class StringUtils {

    companion object {

        fun byteArrayToHexString(bytes: ByteArray): String {
            val sb: StringBuilder = StringBuilder(bytes.size * 2)
            // Each byte gives two digits and a space, with negative bytes shown unsigned: [0x0A,
            // -1] gives "0a ff " (with a trailing space), and an empty array gives "".
            for (b in bytes) sb.append(String.format("%02x ", b))
            return sb.toString()
        }
    }

}
