/*
 * Bit and hashing helpers for signature code: Unicode glyph naming, digit extraction and checksum
 * for LMS one-time signatures, generic key conversion, modular reductions, SHA3 and SHAKE hashing,
 * and a flow-collector wrapper that keeps an upstream cause. No state is shared; checksum depends
 * on extractBits, and the hashing helpers write into arrays owned by the caller.
 */
package app.util

import app.glide.StringConcat
import java.util.Locale
import kotlinx.coroutines.flow.FlowCollector
import org.bouncycastle.crypto.CipherParameters
import org.bouncycastle.crypto.digests.SHA3Digest
import org.bouncycastle.crypto.digests.SHAKEDigest
import org.bouncycastle.crypto.params.KeyParameter
import org.bouncycastle.operator.GenericKey
import org.bouncycastle.pqc.crypto.lms.LMOtsParameters

/**
 * The hex is uppercase and the prefix is chosen by its length; for 0x41 the hex is "41", so the
 * two-digit branch is taken, and codes above 0xFFFF take the else branch.
 */
fun toUnicodeName(code: Int): String {
    val hex = code.toString(16).uppercase(Locale.US)
    return when (hex.length) {
        1 -> StringConcat.concat("uni000", hex)
        2 -> StringConcat.concat("uni00", hex)
        3 -> StringConcat.concat("uni0", hex)
        else -> StringConcat.concat("uni", hex)
    }
}

/**
 * width must divide 8; digits are read from the high bits of each byte first. With width 4, index
 * 2 reads byte 1 shifted by 4 (its high nibble) and index 3 reads byte 1 with shift 0 (its low
 * nibble).
 */
fun extractBits(bytes: ByteArray, index: Int, width: Int): Int {
    val byteIndex = index * width / 8
    val shift = width * (index.inv() and (8 / width - 1))
    return (bytes[byteIndex].toInt() ushr shift) and ((1 shl width) - 1)
}

/**
 * Each digit contributes max minus its value, and the sum is shifted left by ls. With width 4 and
 * one zero byte, two digits give 15+15=30 before the shift.
 */
fun checksum(bytes: ByteArray, length: Int, parameters: LMOtsParameters): Int {
    val width: Int = parameters.w
    val max = (1 shl width) - 1
    var sum: Int = 0
    for (keyIndex in 0 until (length * 8 / width)) {
        val value = extractBits(bytes, keyIndex, width)
        sum += max - value
    }
    return sum shl parameters.ls
}

fun toKeyParameter(genericKey: GenericKey): CipherParameters {
    // Key parameters are returned as they are, raw bytes are wrapped, and any other representation
    // falls through to the exception.
    when (val r = genericKey.getRepresentation()) {
        is CipherParameters -> return r
        is ByteArray -> return KeyParameter(r)
    }
    throw IllegalArgumentException("unknown generic key type")
}

// Barrett reduction modulo 12289
fun barrettReduce(value: Short): Short {
    // The short is read as unsigned 16-bit, so (short)-1 becomes 65535 before the reduction.
    val i = value.toInt() and 0xFFFF
    return (i - ((i * 5) ushr 16) * 12289).toShort()
}

// Montgomery reduction modulo 12289
fun reduceInt(value: Int) = ((value * 12287 and 0x3FFFF) * 12289 + value ushr 18).toShort()

public fun CharSequence?.isEmptyOrNull(): Boolean {
    return this == null || this.isEmpty()
}

// Hashes the first 32 bytes and writes the digest back over them
fun sha3Digest256(z: ByteArray) {
    // z must hold at least 32 bytes, because both the update and the digest use its first 32.
    SHA3Digest(256).apply { update(z, 0, 32) }.doFinal(z, 0)
}

/**
 * Runs action with the upstream cause. If action throws something other than cause, cause is added
 * to it as suppressed and it is rethrown. The identity check avoids suppressing an exception into
 * itself, which would throw IllegalArgumentException.
 */
public suspend fun <T> FlowCollector<T>.collectSafely(action: suspend (FlowCollector<T>, Throwable?) -> Unit, cause: Throwable?) {
    var thrown: Throwable? = null
    try {
        action(this, cause)
    } catch (e: Throwable) {
        thrown = e
        throw e
    } finally {
        if (cause != null && cause !== thrown)
            thrown?.addSuppressed(cause)
    }
}

// Rejection-samples 1024 values below 61445 from the SHAKE-128 output stream
public fun fillSamplesFromShake(s: ShortArray, z: ByteArray) {
    // The whole of z seeds the sponge, and each doOutput call continues the same output stream.
    val shakeDigest = SHAKEDigest(128).apply { update(z, 0, z.size) }
    var i = 0
    while (true) {
        val b = ByteArray(256)
        shakeDigest.doOutput(b, 0, b.size)
        var j = 0
        while (j < b.size) {
            // Samples are little-endian 16-bit pairs; bytes 0x34, 0x12 give 0x1234 = 4660, which
            // is accepted.
            val sample = (b[j].toInt() and 0xFF) or ((b[j + 1].toInt() and 0xFF) shl 8)
            if (sample < 61445) {
                s[i++] = sample.toShort()
                // s must hold at least 1024 entries; the loop only ends here, squeezing new
                // 256-byte blocks until enough samples are accepted.
                if (i == (1024).toInt()) {
                    return
                }
            }
            j += 2
        }
    }
}
