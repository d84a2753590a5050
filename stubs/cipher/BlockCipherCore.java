// Stand-in for the bundled library's cipher core that crypto.DigestStreamGenerator mixes blocks with:
// the ChaCha permutation (12 rounds, no feed-forward) over one 64-byte block, as SPHINCS-256 hashes use it.
// Bouncy Castle holds the same (pqc.crypto.sphincs.Permute) only package-private.
package cipher;

import org.bouncycastle.util.Pack;

public final class BlockCipherCore {
    private static final int[] QR = {0, 4, 8, 12, 1, 5, 9, 13, 2, 6, 10, 14, 3, 7, 11, 15,
            0, 5, 10, 15, 1, 6, 11, 12, 2, 7, 8, 13, 3, 4, 9, 14};

    /** Reads 64 bytes of in as 16 little-endian words, permutes them and writes them to out (may be in). */
    public void transform(byte[] out, byte[] in) {
        int[] x = Pack.littleEndianToInt(in, 0, 16);
        for (int r = 0; r < 12; r += 2) {
            for (int q = 0; q < QR.length; q += 4) {
                int a = QR[q], b = QR[q + 1], c = QR[q + 2], d = QR[q + 3];
                x[a] += x[b]; x[d] = Integer.rotateLeft(x[d] ^ x[a], 16);
                x[c] += x[d]; x[b] = Integer.rotateLeft(x[b] ^ x[c], 12);
                x[a] += x[b]; x[d] = Integer.rotateLeft(x[d] ^ x[a], 8);
                x[c] += x[d]; x[b] = Integer.rotateLeft(x[b] ^ x[c], 7);
            }
        }
        Pack.intToLittleEndian(x, out, 0);
    }
}
