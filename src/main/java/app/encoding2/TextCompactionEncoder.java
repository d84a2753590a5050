package app.encoding2;

import java.math.BigInteger;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Helper class to encode and append bytes and strings in PDF417 compaction modes.
 */
public final class TextCompactionEncoder {
    private static final int SUBMODE_ALPHA = 0;
    private static final int SUBMODE_LOWER = 1;
    private static final int SUBMODE_MIXED = 2;
    private static final int SUBMODE_PUNCT = 3;

    public static final byte[] MIXED;
    public static final byte[] PUNCT;

    static {
        // Entries 0 to 29 are the MIXED submode values; zero entries mark unused slots and get no
        // lookup.
        MIXED = new byte[] {
                '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '&', 13 /* carriage return */,
                9 /* horizontal tab */, ',', ':', '#', '-', '.', '$', '/', '+', '%', '*', '=', '^', 0, ' ',
                0, 0, 0
        };
        // The lookup for a character is its index here. CR, tab, comma, colon, dash, period,
        // dollar, slash and asterisk also appear in MIXED with different indices.
        PUNCT = new byte[] {
                ';', '<', '>', '@', '[', '\\', ']', '_', '`', '~', '!', 13 /* carriage return */,
                9 /* horizontal tab */, ',', ':', 10 /* line feed */, '-', '.', '$', '/', '"', '|',
                '*', '(', ')', '?', '{', '}', '\'', 0
        };
    }

    public static final byte[] mixedLookup;
    public static final byte[] punctLookup;

    public static final Charset DEFAULT_ENCODING = StandardCharsets.ISO_8859_1;

    static {
        // The table is indexed by character code, so every character looked up must be below 128.
        // A -1 means the character is absent from that submode.
        mixedLookup = new byte[128];
        Arrays.fill(mixedLookup, (byte) -1);
        for (int i = 0; i < MIXED.length; i++) {
            // Skipping zeros keeps unused slots from mapping character 0 to an index.
            if (MIXED[i] > 0) {
                mixedLookup[MIXED[i]] = (byte) i;
            }
        }
        punctLookup = new byte[128];
        Arrays.fill(punctLookup, (byte) -1);
        for (int i = 0; i < PUNCT.length; i++) {
            if (PUNCT[i] > 0) {
                punctLookup[PUNCT[i]] = (byte) i;
            }
        }
    }

    /**
     * Compact byte array to compacted codes chunks and append these to {@code builder}.
     *
     * @param bytes
     *            Byte array to encode, starting at index 0
     * @param len
     *            Number of bytes to encode
     * @param mode
     *            Current compaction mode; a single byte in mode 0 gets the shift marker
     * @param builder
     *            {@link StringBuilder}, where the results get appended
     */
    public static void appendByteCompaction(byte[] bytes, int len, int mode, StringBuilder builder) {
        if (len == 1 && mode == 0) {
            builder.append('\u0391');
        } else if (len % 6 == 0) {
            builder.append('\u039c');
        } else {
            builder.append('\u0385');
        }
        int idx = 0;
        // Encode sixpacks
        if (len >= 6) {
            char[] chars = new char[5];
            // Six bytes form a 48-bit value below 2^48 = 281,474,976,710,656. That is under 900^5
            // = 590,490,000,000,000, so five base-900 digits always suffice.
            for (idx = 0; len - idx >= 6; idx += 6) {
                // Encode 6 bytes into 5 chars
                long t = 0;
                for (int i = 0; i < 6; i++) {
                    t <<= 8;
                    // The mask keeps negative bytes from sign-extending, so 0xFF adds 255, not -1.
                    t += bytes[idx + i] & 0xFF;
                }
                // Convert to base 900
                for (int i = 0; i < 5; i++) {
                    // Digits are produced least significant first, hence the reversed output loop.
                    chars[i] = (char) (t % 900);
                    t /= 900;
                }
                // Output in reverse order
                for (int i = 5 - 1; i >= 0; i--) {
                    builder.append(chars[i]);
                }
            }
        }
        // Encode remaining bytes (less than 6)
        for ( ; idx < len; idx++) {
            builder.append((char) (bytes[idx] & 0xFF));
        }
    }

    /**
     * Numeric compaction, max 44 digits per chunk.
     *
     * @param digits
     *            Numeric string
     * @param start
     *            Numeric substring, start
     * @param count
     *            Numeric substring, length
     * @param builder
     *            {@link StringBuilder}, where the results get appended
     */
    public static void appendNumericCompaction(String digits, int start, int count, StringBuilder builder) {
        StringBuilder part = new StringBuilder((count / 3) + 1);
        final BigInteger dom = BigInteger.valueOf(900);
        final BigInteger zero = BigInteger.valueOf(0);
        int idx = 0;
        while (idx < count) {
            part.setLength(0);
            // Each chunk takes at most 44 digits, so 100 digits become chunks of 44, 44 and 12.
            int len = Math.min(44, count - idx);

            // The leading 1 preserves leading zeros. For example, "007" becomes 1007, which is
            // 1*900 + 107, and is appended as 1 then 107.
            String numbers = "1" + digits.substring(start + idx, start + idx + len);
            BigInteger bigint = new BigInteger(numbers);
            do {
                part.append((char) bigint.mod(dom).intValue());
                bigint = bigint.divide(dom);
            } while (!bigint.equals(zero));
            // Reverse temporary string when converting to final result
            for (int i = part.length() - 1; i >= 0; i--) {
                builder.append(part.charAt(i));
            }

            idx += len;
        }
    }

    /**
     * Does the actual work for text compaction.
     *
     * Returns the mode where the state machine stopped.
     *
     * @param msg
     *            Message to be encoded
     * @param start
     *            Substring of {@code msg} to be encoded, starting point
     * @param len
     *            Substring of {@code msg} to be encoded, length
     * @param builder
     *            {@link StringBuilder}, where the results are appended
     * @param startmode
     *            Focus mode for text compaction
     * @return Focus mode, where compaction ended
     */
    public static int appendTextCompaction(CharSequence msg, int start, int len, StringBuilder builder,
                                              int startmode) {
        // Holds one base-30 value per entry, combined into pairs after the loop.
        StringBuilder tmp = new StringBuilder(len);

        int submode = startmode;
        int idx = 0;
        // len must be at least 1, since a character is read before the end check at the bottom.
        // Branches that continue re-examine the same character in the new submode without
        // advancing idx.
        while (true) {
            char ch = msg.charAt(start + idx);
            switch (submode) {
                case SUBMODE_ALPHA:
                    if (isUpperOrSpace(ch)) {
                        if (ch == ' ') {
                            tmp.append((char) 26); // space
                        } else {
                            // Maps A to Z onto 0 to 25; 26 is space.
                            tmp.append((char) (ch - 65));
                        }
                    } else {
                        if (isLowerOrSpace(ch)) {
                            submode = SUBMODE_LOWER;
                            tmp.append((char) 27); // ll
                            continue;
                        } else if (isMixedChar(ch)) {
                            submode = SUBMODE_MIXED;
                            tmp.append((char) 28); // ml
                            continue;
                        } else {
                            // A punctuation shift covers this one character only, and submode
                            // stays unchanged.
                            tmp.append((char) 29); // ps
                            tmp.append((char) punctLookup[ch]);
                            break;
                        }
                    }
                    break;

                case SUBMODE_LOWER:
                    if (isLowerOrSpace(ch)) {
                        if (ch == ' ') {
                            tmp.append((char) 26); // space
                        } else {
                            // Maps a to z onto 0 to 25; 26 is space.
                            tmp.append((char) (ch - 97));
                        }
                    } else {
                        if (isUpperOrSpace(ch)) {
                            // A one-character shift back to upper; submode stays LOWER.
                            tmp.append((char) 27); // as
                            tmp.append((char) (ch - 65));
                            // space cannot happen here, it is also in "Lower"
                            break;
                        } else if (isMixedChar(ch)) {
                            submode = SUBMODE_MIXED;
                            tmp.append((char) 28); // ml
                            continue;
                        } else {
                            tmp.append((char) 29); // ps
                            tmp.append((char) punctLookup[ch]);
                            break;
                        }
                    }
                    break;

                case SUBMODE_MIXED:
                    if (isMixedChar(ch)) {
                        tmp.append((char) mixedLookup[ch]);
                    } else {
                        if (isUpperOrSpace(ch)) {
                            tmp.append((char) 28); // ul
                            submode = SUBMODE_ALPHA;
                            continue;
                        } else if (isLowerOrSpace(ch)) {
                            tmp.append((char) 27); // ll
                            submode = SUBMODE_LOWER;
                            continue;
                        } else {
                            if (start + idx + 1 < len) {
                                char ch2 = msg.charAt(start + idx + 1);

                                if (isPunctChar(ch2)) {
                                    submode = SUBMODE_PUNCT;
                                    tmp.append((char) 25); // pl
                                    continue;
                                }
                            }
                            tmp.append((char) 29); // ps
                            tmp.append((char) punctLookup[ch]);
                        }
                    }
                    break;

                default:
                case SUBMODE_PUNCT:
                    if (isPunctChar(ch)) {
                        tmp.append((char) punctLookup[ch]);
                    } else {
                        tmp.append((char) 29); // ul
                        submode = SUBMODE_ALPHA;
                        continue;
                    }
                    break;
            }
            // idx advances only here, so a switch that ends in continue does not consume a
            // character.
            if (++idx >= len) {
                break;
            }
        }

        // Second part, encode everything from tmp to pairs (and as requested singles)
        char prev = 0;
        for (idx = 0; idx < tmp.length(); idx++) {
            if (idx % 2 != 0) {
                // Pairs combine as first*30 + second. For example, values 1 and 2 give 32.
                prev = (char) ((prev * 30) + tmp.charAt(idx));
                builder.append(prev);
            } else {
                prev = tmp.charAt(idx);
            }
        }
        // Last single
        if (tmp.length() % 2 != 0) {
            // An odd count is padded with 29, so 3 entries [1, 2, 4] give 32 then 149.
            builder.append((char) ((prev * 30) + 29)); // ps
        }

        // The caller can pass this back as startmode to continue from the same submode.
        return submode;
    }

    public static boolean isLowerOrSpace(char ch) {
        return ch == ' ' || (ch >= 97 && ch <= 122);
    }

    public static boolean isUpperOrSpace(char ch) {
        return ch == ' ' || (ch >= 65 && ch <= 90);
    }

    public static boolean isDigit(char ch) {
        return ch >= '0' && ch <= '9';
    }

    public static boolean isMixedChar(char ch) {
        // Also works as a range check against the 128-entry table; characters of 128 or more throw
        // ArrayIndexOutOfBoundsException.
        return mixedLookup[ch] != -1;
    }

    // Textcompaction punctuation characters
    private static boolean isPunctChar(char ch) {
        return punctLookup[ch] != -1;
    }
}
