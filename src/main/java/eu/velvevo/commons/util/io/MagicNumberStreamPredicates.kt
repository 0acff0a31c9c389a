package eu.velvevo.commons.util.io

import eu.velvevo.commons.util.collections.IPredicate
import eu.velvevo.commons.util.collections.IPredicateFactory
import eu.velvevo.commons.util.collections.PredicateFormula
import eu.velvevo.commons.util.lang.MutableInt
import java.io.InputStream

/**
 * Predicats sur le debut d'un flux (nombre magique), pour les formules de PredicateFormula.
 *
 * Un terme est le nombre magique ecrit en hexadecimal, par exemple `504B0304 | 25504446` retient
 * un zip ou un pdf. Le terme est satisfait quand le flux commence par ces octets. Si le flux
 * supporte mark/reset, il est remis au debut apres la lecture (plusieurs termes peuvent alors le
 * lire), sinon les octets lus sont consommes.
 */
object MagicNumberStreamPredicates {

  val FACTORY: IPredicateFactory<InputStream> = object : IPredicateFactory<InputStream> {
    override fun compilePredicate(pExp: CharSequence, pOffset: MutableInt, pEnd: Int): IPredicate<InputStream> {
      val start = pOffset.fValue
      while (pOffset.fValue < pEnd) {
        val c = pExp[pOffset.fValue]
        // The term ends where PredicateFormula expects it to. The offset is left on that character
        // for the parser.
        if (PredicateFormula.isReservedChar(c) || PredicateFormula.isSpace(c)) break
        pOffset.fValue++
      }
      val hex = pExp.subSequence(start, pOffset.fValue)
      // Two hex digits make one byte, so an empty or odd-length term is rejected: "504B0304" gives
      // 4 bytes.
      if (hex.isEmpty() || hex.length % 2 != 0) throw IllegalArgumentException("Hexadecimal magic number expected at offset $start in: $pExp")
      val bytes = ByteArray(hex.length / 2) { i ->
        val hi = Character.digit(hex[2 * i], 16)
        val lo = Character.digit(hex[2 * i + 1], 16)
        if (hi < 0 || lo < 0) throw IllegalArgumentException("Invalid hexadecimal magic number '$hex' in: $pExp")
        ((hi shl 4) or lo).toByte()
      }
      return MagicNumberPredicate(bytes)
    }
  }

  class MagicNumberPredicate(val magic: ByteArray) : IPredicate<InputStream> {
    override fun match(pStream: InputStream): Boolean {
      val canReset = pStream.markSupported()
      // The read limit equals the magic length, so reset() stays valid after reading exactly those
      // bytes.
      if (canReset) pStream.mark(magic.size)
      try {
        // readNBytes reads until it has the size or reaches end of stream. A stream shorter than
        // the magic gives fewer bytes and so no match.
        val head = pStream.readNBytes(magic.size)
        return head.contentEquals(magic)
      } finally {
        // This runs in finally, so the stream is reset even if the read throws.
        if (canReset) pStream.reset()
      }
    }
  }
}
