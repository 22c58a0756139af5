/*
 * Builds fixed-length random strings from the 36 characters 0-9 and a-z, refilling one buffer per
 * instance on each call.
 */
package ml.lenali.kunko.user.account;

import java.util.Random;

/**
 * Random string generator using digits and lowercase letters.
 */

public class RandomString {

    /**
     * Generate a random string.
     */
    public String nextString() {
        // Each position is drawn independently from symbols, overwriting the previous contents.
        for (int idx = 0; idx < buf.length; ++idx)
            buf[idx] = symbols[random.nextInt(symbols.length)];
        return new String(buf);
    }

    private static final char[] symbols;

    static {
        StringBuilder tmp = new StringBuilder();
        for (char ch = '0'; ch <= '9'; ++ch)
            tmp.append(ch);
        for (char ch = 'a'; ch <= 'z'; ++ch)
            tmp.append(ch);
        symbols = tmp.toString().toCharArray();
    }

    private final Random random = new Random();

    private final char[] buf;

    public RandomString(int length) {
        // Lengths below 1 are rejected, so every result has at least one character.
        if (length < 1)
            throw new IllegalArgumentException("length < 1: " + length);
        buf = new char[length];
    }
}
