/*
 * Does exact decimal arithmetic on numbers kept as a sign, an array of base-10 digits and a scale,
 * so the value is the digits read as an integer times 10 to the minus scale. The parsing
 * constructor builds numbers from text, while add, subtract, multiply and divide return new
 * numbers through the private constructor and leave their operands unchanged. Addition and
 * subtraction share sum, which pads the operand with fewer decimals so both scales match, then
 * works on the bare digit arrays through plus, minus and compare. Results may keep leading zeros;
 * only format trims them when writing the number back as text.
 */
package com.nokia.mid.appl.cnv;

/**
 * Signed decimal number of any length: its digits (most significant first) and how many of them
 * stand after the decimal separator. Reads and writes the locale's separator
 * (ConverterCanvas.decimalSeparator); bad input and division by zero throw NumberFormatException.
 */
public class DecimalNumber {

    /**
     * Decimals a quotient keeps
     */
    private static final int QUOTIENT_DECIMALS = 24;

    private final boolean negative;

    /**
     * Most significant first, each 0 to 9; leading zeros occur, as in results of multiply and
     * plus.
     */
    private final byte[] digits;

    /**
     * Count of trailing digits that stand after the separator, e.g. 1 for "-12.5" with digits 1,
     * 2, 5.
     */
    private final int scale;

    /**
     * Parses an optional leading '-', digits and at most one decimal separator, e.g. "-12.5".
     */
    public DecimalNumber(String s) throws NumberFormatException {
        int start = s.startsWith("-") ? 1 : 0;
        int sep = s.indexOf(ConverterCanvas.decimalSeparator);
        // Rejects a bare "-", empty text and a separator at the start or right after the sign, as
        // in ".5"; "5." passes with scale 0.
        if (s.length() == start || sep == start) {
            throw new NumberFormatException(s);
        }
        // One slot per character less the sign and the separator, so every other character must be
        // a digit.
        byte[] d = new byte[s.length() - start - (sep < 0 ? 0 : 1)];
        int n = 0;
        for (int i = start; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c >= '0' && c <= '9') {
                d[n++] = (byte) (c - '0');
            } else if (i != sep) {
                // Only the first separator is exempt, so a second one or any other character
                // throws.
                throw new NumberFormatException(s);
            }
        }
        negative = start == 1;
        digits = d;
        scale = sep < 0 ? 0 : s.length() - sep - 1;
    }

    private DecimalNumber(boolean negative, byte[] digits, int scale) {
        this.negative = negative;
        this.digits = digits;
        this.scale = scale;
    }

    /**
     * True if the text parses as a number
     */
    public static boolean isValid(String s) {
        try {
            new DecimalNumber(s);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public DecimalNumber add(DecimalNumber n) {
        // sum takes the second operand's sign as a flag, so subtract passes it flipped instead of
        // building a negated copy.
        return sum(n, n.negative);
    }

    public DecimalNumber subtract(DecimalNumber n) {
        return sum(n, !n.negative);
    }

    public DecimalNumber multiply(DecimalNumber n) {
        // Schoolbook multiplication: an a-digit by b-digit product fits in a+b digits. Digit i
        // times digit j lands at i+j+1, and each row's last carry goes to i, which the next row
        // adds into and brings below 10. E.g. 12 × 5: row i=1 leaves 0 at 2 and carry 1 at 1, row
        // i=0 turns position 1 into 6, giving 0, 6, 0 = 60.
        byte[] r = new byte[digits.length + n.digits.length];
        for (int i = digits.length - 1; i >= 0; i--) {
            int carry = 0;
            for (int j = n.digits.length - 1; j >= 0; j--) {
                int k = i + j + 1;
                int v = r[k] + digits[i] * n.digits[j] + carry;
                r[k] = (byte) (v % 10);
                carry = v / 10;
            }
            r[i] += carry;
        }
        return new DecimalNumber(negative != n.negative, r, scale + n.scale);
    }

    /**
     * Quotient with QUOTIENT_DECIMALS decimals, the rest cut off
     */
    public DecimalNumber divide(DecimalNumber n) throws NumberFormatException {
        // Any all-zero divisor, such as "0.00", throws.
        if (isZero(n.digits)) {
            throw new NumberFormatException("/0");
        }
        // this / n = (digits * 10^(n.scale + q)) / (n.digits * 10^scale), scaled by 10^-q
        byte[] num = shift(digits, n.scale + QUOTIENT_DECIMALS);
        byte[] den = shift(n.digits, scale);
        // Long division: each step shifts the remainder one digit left, brings in the next
        // dividend digit and subtracts den while it fits, at most nine times since the remainder
        // was below den; rest has one digit more than den because it can reach ten times den. E.g.
        // 1 / 4 gives quotient digits 0, 2, 5, 0, ..., read with scale 24 as 0.25; further digits
        // are dropped, not rounded.
        byte[] q = new byte[num.length];
        byte[] rest = new byte[den.length + 1];
        for (int i = 0; i < num.length; i++) {
            System.arraycopy(rest, 1, rest, 0, rest.length - 1);
            rest[rest.length - 1] = num[i];
            while (compare(rest, den) >= 0) {
                rest = minus(rest, den);
                q[i]++;
            }
        }
        return new DecimalNumber(negative != n.negative, q, QUOTIENT_DECIMALS);
    }

    /**
     * Rounds half up to maxDecimals and drops trailing zeros after the separator
     */
    public String format(int maxDecimals) {
        byte[] d = digits;
        int sc = scale;
        if (sc > maxDecimals) {
            int keep = d.length - (sc - maxDecimals);
            byte[] r = new byte[keep + 1];
            System.arraycopy(d, 0, r, 1, keep);
            // Only the first dropped digit decides, half up on the magnitude; r has a spare
            // leading slot for the carry. E.g. 2.675 at 2 decimals: keep 3, dropped 5, so 2.68;
            // 0.999 rolls its nines over into 1.00.
            if (d[keep] >= 5) {
                int i = keep;
                while (r[i] == 9) {
                    r[i--] = 0;
                }
                r[i]++;
            }
            d = r;
            sc = maxDecimals;
        }
        int end = d.length;
        // Trailing zeros go only while decimals remain, so the zeros of 100 stay.
        while (sc > 0 && d[end - 1] == 0) {
            end--;
            sc--;
        }
        int first = 0;
        // At least one integer digit stays, so 0.5 keeps its 0.
        while (first < end - sc - 1 && d[first] == 0) {
            first++;
        }
        StringBuffer sb = new StringBuffer();
        // Tests the rounded digits, so -0.0001 at 2 decimals prints 0, not -0.
        if (negative && !isZero(d)) {
            sb.append('-');
        }
        if (end - sc <= first) {
            sb.append('0');
        }
        for (int i = first; i < end; i++) {
            if (i == end - sc) {
                sb.append(ConverterCanvas.decimalSeparator);
            }
            sb.append((char) ('0' + d[i]));
        }
        return sb.toString();
    }

    private DecimalNumber sum(DecimalNumber n, boolean nNegative) {
        int sc = Math.max(scale, n.scale);
        byte[] a = shift(digits, sc - scale);
        byte[] b = shift(n.digits, sc - n.scale);
        // Different signs subtract the smaller magnitude from the larger and take the larger's
        // sign: 1.5 - 2.25 becomes 225 - 150 = 75 at scale 2 with the second sign, -0.75.
        if (negative == nNegative) {
            return new DecimalNumber(negative, plus(a, b), sc);
        }
        if (compare(a, b) >= 0) {
            return new DecimalNumber(negative, minus(a, b), sc);
        }
        return new DecimalNumber(nNegative, minus(b, a), sc);
    }

    private static byte[] shift(byte[] d, int zeros) {
        // Appending zeros multiplies the value by 10 to the power zeros.
        byte[] r = new byte[d.length + zeros];
        System.arraycopy(d, 0, r, 0, d.length);
        return r;
    }

    private static boolean isZero(byte[] d) {
        for (int i = 0; i < d.length; i++) {
            if (d[i] != 0) {
                return false;
            }
        }
        return true;
    }

    private static int compare(byte[] a, byte[] b) {
        // Aligns both arrays at their last digit and reads missing leading positions as 0, so
        // leading zeros never change the result; only the sign of the return value counts.
        int len = Math.max(a.length, b.length);
        for (int i = 0; i < len; i++) {
            int x = digitAt(a, i - len + a.length);
            int y = digitAt(b, i - len + b.length);
            if (x != y) {
                return x - y;
            }
        }
        return 0;
    }

    private static int digitAt(byte[] d, int i) {
        return i < 0 ? 0 : d[i];
    }

    private static byte[] plus(byte[] a, byte[] b) {
        int len = Math.max(a.length, b.length) + 1;
        byte[] r = new byte[len];
        int carry = 0;
        for (int i = 1; i <= len; i++) {
            int v = digitAt(a, a.length - i) + digitAt(b, b.length - i) + carry;
            r[len - i] = (byte) (v % 10);
            carry = v / 10;
        }
        return r;
    }

    /**
     * a - b for a >= b, as long as a
     */
    private static byte[] minus(byte[] a, byte[] b) {
        byte[] r = new byte[a.length];
        int borrow = 0;
        for (int i = 1; i <= a.length; i++) {
            int v = a[a.length - i] - digitAt(b, b.length - i) - borrow;
            borrow = v < 0 ? 1 : 0;
            r[a.length - i] = (byte) (v + 10 * borrow);
        }
        return r;
    }
}
