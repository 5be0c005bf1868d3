/*
 * Decides whether an IP address is local: IPv4 bytes match private, loopback or link-local
 * prefixes, while IPv6 bytes are unwrapped if IPv4-mapped and otherwise matched as loopback,
 * unique-local or link-local; any other byte length counts as not local.
 */
package com.lorradex.schoolschedule

import java.net.InetAddress

object LocalAddressPolicy {
  fun isPrivate(address: InetAddress): Boolean = isPrivate(address.address)

  fun isPrivate(bytes: ByteArray): Boolean =
    when (bytes.size) {
      4 -> isPrivateIpv4(bytes)
      16 -> isPrivateIpv6(bytes)
      else -> false
    }

  private fun isPrivateIpv4(bytes: ByteArray): Boolean {
    val a = bytes[0].toInt() and 0xff
    val b = bytes[1].toInt() and 0xff
    return a == 10 ||
      a == 127 ||
      a == 172 && b in 16..31 ||
      a == 192 && b == 168 ||
      a == 169 && b == 254
  }

  private fun isPrivateIpv6(bytes: ByteArray): Boolean {
    val mappedPrefix = (0..9).all { bytes[it] == 0.toByte() } &&
      bytes[10] == 0xff.toByte() &&
      bytes[11] == 0xff.toByte()
    if (mappedPrefix) return isPrivateIpv4(bytes.copyOfRange(12, 16))

    val loopback = (0..14).all { bytes[it] == 0.toByte() } && bytes[15] == 0x01.toByte()
    if (loopback) return true

    val first = bytes[0].toInt() and 0xff
    val second = bytes[1].toInt() and 0xff
    // Masking with 0xfe accepts both fc and fd; fe80 passes the second test since 0x80 and 0xc0 is
    // 0x80, while fec0 gives 0xc0 and fails.
    return first and 0xfe == 0xfc || first == 0xfe && second and 0xc0 == 0x80
  }
}
