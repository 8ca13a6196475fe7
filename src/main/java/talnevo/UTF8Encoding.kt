/*
 * Decodes a byte array into a String as UTF-8.
 */
package talnevo

object UTF8Encoding {
    fun decode(bytes: ByteArray): String = String(bytes, Charsets.UTF_8)
}
