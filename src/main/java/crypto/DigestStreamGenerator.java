/*
 * Mixes and derives 32-byte keys through one shared BlockCipherCore. mixBlock XORs two 64-byte
 * inputs and then runs core.transform twice. deriveKey pads a 32-byte secret with EXPAND_CONSTANT
 * to fill a 64-byte block, transforms it once and keeps the first 32 bytes.
 */
package crypto;

import cipher.BlockCipherCore;

import org.bouncycastle.crypto.Digest;
import org.bouncycastle.util.Strings;

public final class DigestStreamGenerator {
  public static final byte[] EXPAND_CONSTANT =
      Strings.toByteArray("expand 32-byte to 64-byte state!");
  public final Digest digest1;
  public final Digest digest2;
  public final BlockCipherCore core = new BlockCipherCore();

  public DigestStreamGenerator(Digest d1) {
    digest1 = d1;
    digest2 = null;
  }

  public DigestStreamGenerator(Digest d1, Digest d2) {
    digest1 = d1;
    digest2 = d2;
  }

  public final void mixBlock(byte[] output, int outOffset, byte[] input, int inOffset,
      byte[] catInput, int catInOffset) {
    // Both inputs must hold 64 bytes from their offsets, and output must hold 32 bytes; a shorter
    // range throws ArrayIndexOutOfBoundsException.
    byte[] x = new byte[64];
    for (int i = 0; i < x.length; i++) {
      x[i] = (byte) (input[inOffset + i] ^ catInput[catInOffset + i]);
    }
    byte[] output1 = new byte[64];
    for (int i = 0; i < 32; i++) {
      output1[i] = x[i];
      output1[i + 32] = EXPAND_CONSTANT[i];
    }
    core.transform(output1, output1);
    // The second half of x is folded in only after the first transform, so the first half passes
    // through two transforms and the second through one.
    for (int i = 0; i < 32; i++) {
      output1[i] ^= x[i + 32];
    }
    core.transform(output1, output1);
    for (int i = 0; i < 32; i++) {
      output[outOffset + i] = output1[i];
    }
  }

  public final void deriveKey(byte[] output, int outOffset, byte[] secret, int secOffset) {
    byte[] secCopy = new byte[64];
    // Only 32 secret bytes are read, from secOffset onward.
    for (int i = 0; i < 32; i++) {
      secCopy[i] = secret[secOffset + i];
      secCopy[i + 32] = EXPAND_CONSTANT[i];
    }
    core.transform(secCopy, secCopy);
    for (int i = 0; i < 32; i++) {
      output[outOffset + i] = secCopy[i];
    }
  }
}
