/**
 * Implements signed 32-bit fixed-point arithmetic whose count of fractional bits is set once by
 * the static block from precisionBits. The same block rescales the stored constants and
 * coefficient tables to that format, and it sets fracBits before its own calls to div and fromInt.
 * mul and div widen to long for the intermediate value. sqrt, sin, acos and pow are built on mul
 * and div with fixed iteration counts or polynomial evaluation. parseFixed and fromInt turn
 * decimal text or whole numbers into the format.
 */
public abstract class FixedMath {

	/**
	 * Count of fractional bits; the static block accepts 0 to 30 and otherwise leaves fracBits,
	 * one and the tables at zero. At 12, one is 4096, so fromInt(3) is 12288.
	 */
	private static int precisionBits = 12;
	private static int fracBits = 0;
	private static int fracMask = 0;
	/**
	 * decimalDigits and decimalScale (10^decimalDigits) cap how many fractional digits parseFixed
	 * keeps, so that fracPart * one stays within int; at 12 bits they are 5 and 100000.
	 */
	private static int decimalDigits;
	private static int decimalScale;
	public static int one;
	private static int half;
	public static int two;

	private static int pi;
	private static int halfPi;
	private static int degToRad;
	private static int ln2;
	private static int invLn2;

	/**
	 * Raw values are held at 31 fractional bits and shifted right by 31 - precisionBits in the
	 * static block; at 12 bits they become 31 and 680.
	 */
	private static final int[] sinCoeffsRaw = {
		16342350, 356589659
	};

	/**
	 * Held at 30 fractional bits rather than 31; the negative entry keeps its sign because >> is
	 * arithmetic.
	 */
	private static final int[] cosCoeffsRaw = {
		-20110432,
		79737141,
		227756102,
		1686557206
	};

	private static final int[] logCoeffsRaw = {
		1431655765,
		858993459,
		613566760,
		477218077,
		390489238,
		328862160,
		317788895
	};

	private static final int[] expCoeffsRaw = {
		357913941,
		-5965232,
		142029,
		-3550,
		88
	};

	private static int[] sinCoeffs = new int[sinCoeffsRaw.length];
	private static int[] cosCoeffs = new int[cosCoeffsRaw.length];
	private static int[] logCoeffs = new int[logCoeffsRaw.length];
	private static int[] expCoeffs = new int[expCoeffsRaw.length];

	/**
	 * The long keeps the full product before fracBits bits are dropped; at 12 bits mul(6144, 8192)
	 * = 50331648 >> 12 = 12288, that is 1.5 * 2 = 3. The cast back to int truncates results beyond
	 * the int range.
	 */
	public static int mul(int a, int b) {
		long product = (long) a * b;
		return (int)(product >> fracBits);
	}

	/**
	 * Shifts the numerator by 2*fracBits, divides, then shifts back by fracBits; div(fromInt(70),
	 * fromInt(100)) is 2867 at 12 bits. A zero den throws ArithmeticException.
	 */
	public static int div(int num, int den) {
		return (int)(((long) num << (fracBits << 1)) / den >> fracBits);
	}

    // Newton iteration with a fixed number of steps
    public static int sqrt(int x) {
        // Starts at (x + one) / 2 and has no convergence test; sqrt(fromInt(4)) goes 10240, 8396,
        // 8194, 8192 and then stays there.
        int z = (x + one) >> 1;
        for (int i = 0; i < 8; ++i) {
            z = (z + div(x, z)) >> 1;
        }
        return z;
    }



	public static final boolean isNonNegative(int value) {
		return value >= 0;
	}

    // Scales the raw constants and coefficients to the configured precision
    static {
        // fracBits must be set first, because the div and fromInt calls further down shift by it.
        if (precisionBits <= 30 && precisionBits >= 0) {
            fracBits = precisionBits;
            // The raw value is held at 29 fractional bits; at 12 bits pi becomes 12867 and halfPi
            // becomes 6433.
            pi = (precisionBits <= 29)
                 ? (1686629713 >> (29 - precisionBits))
                 : (1686629713 << (precisionBits - 29));
            halfPi = pi >> 1;
            one = 1 << precisionBits;
            half = one >> 1;
            two = one << 1;

            for (int i = 0; i < sinCoeffsRaw.length; ++i) {
                sinCoeffs[i] = (precisionBits <= 31)
                               ? (sinCoeffsRaw[i] >> (31 - precisionBits))
                               : (sinCoeffsRaw[i] << (precisionBits - 31));
            }
            for (int i = 0; i < cosCoeffsRaw.length; ++i) {
                cosCoeffs[i] = (precisionBits <= 30)
                               ? (cosCoeffsRaw[i] >> (30 - precisionBits))
                               : (cosCoeffsRaw[i] << (precisionBits - 30));
            }

            ln2 = (precisionBits <= 30)
                  ? (0x2C5C85FD >> (30 - precisionBits))
                  : (0x2C5C85FD << (precisionBits - 30));
            invLn2 = (precisionBits <= 30)
                     ? (0x5C551D94 >> (30 - precisionBits))
                     : (0x5C551D94 << (precisionBits - 30));

            for (int i = 0; i < logCoeffsRaw.length; ++i) {
                logCoeffs[i] = (precisionBits <= 31)
                               ? (logCoeffsRaw[i] >> (31 - precisionBits))
                               : (logCoeffsRaw[i] << (precisionBits - 31));
            }
            for (int i = 0; i < expCoeffsRaw.length; ++i) {
                expCoeffs[i] = (precisionBits <= 31)
                               ? (expCoeffsRaw[i] >> (31 - precisionBits))
                               : (expCoeffsRaw[i] << (precisionBits - 31));
            }

            fracMask = one - 1;
            // At 12 bits degToRad = div(12867, 737280) = 71, so toRadians(fromInt(90)) = 6390.
            degToRad = div(pi, fromInt(180));
            // limit = 2^(30 - precisionBits) keeps decimalScale * one at or below 2^30, so the
            // fracPart * one in parseFixed cannot overflow.
            int limit = 1 << (30 - precisionBits);
            decimalDigits = 0;
            // At 12 bits limit is 262144, and the loop stops at decimalScale 1000000 and
            // decimalDigits 6, one step past the limit; the next two lines take that back to
            // 100000 and 5.
            for (decimalScale = 1; decimalScale <= limit; decimalScale *= 10) {
                decimalDigits++;
            }
            decimalScale /= 10;
            decimalDigits--;
        }
    }


	public static int fromInt(int x) {
		return (x < 0) ? -(-x << fracBits) : x << fracBits;
	}

    public static int toInt(int x) {
        // Truncates toward zero: toInt(-6144) is -1, where a plain >> would give -2.
        return (x < 0) ? -(-x >> fracBits) : x >> fracBits;
    }

	/**
	 * "0.5" gives fracPart 50000, and 50000 * 4096 / 100000 = 2048 at 12 bits; "3." and ".25" are
	 * accepted. Integer.parseInt throws NumberFormatException on bad digits.
	 */
	public static int parseFixed(String s) {
		int intPart = 0, fracPart = 0;
		String fracStr = null;
		boolean negative = false;
		// The minus sign is stripped here and applied to the whole result, so "-0.5" keeps its
		// sign even though its integer part is zero.
		if (s.charAt(0) == '-') {			negative = true;
			s = s.substring(1, s.length());
		}
		int dot = s.indexOf('.');
		if (dot < 0) {
			intPart = Integer.parseInt(s);
		} else if (dot == 0) {
			intPart = 0;
			fracStr = s.substring(1, s.length());
		} else if (dot == s.length() - 1) {
			intPart = Integer.parseInt(s.substring(0, dot));
		} else {
			intPart = Integer.parseInt(s.substring(0, dot));
			fracStr = s.substring(dot + 1, s.length());
		}
		if (fracStr != null) {
            // Extra digits are dropped, not rounded: "0.123456" keeps 12345.
            if(fracStr.length() > decimalDigits) {
			    fracStr = fracStr.substring(0, decimalDigits);
            }
            if(fracStr.length() > 0) {
                fracPart = Integer.parseInt(fracStr);
                for(int i = 0; i < decimalDigits - fracStr.length(); i++) {
                    fracPart *= 10;
                }
            }
        }
		int result = (intPart << fracBits) + (fracPart * one / decimalScale);
		return negative ? -result : result;
	}


	public static int abs(int x) {
		if(x < 0) return -x; else return x;
	}

    // Reduces the angle to [0, pi/2] and evaluates a polynomial approximation
    public static int sin(int angle) {

        // Java's % keeps the sign of the dividend, so a negative angle needs 2pi added once to
        // land in [0, 2pi).
        int x = angle % (pi << 1);
        if(x < 0) x += pi << 1;

        int sign = 1;

        // The second quadrant is folded back by reflection about pi. The third is shifted down by
        // pi and the fourth is reflected about 2pi, and both of those flip the sign.
        if(x > halfPi && x <= pi) {
            x = pi - x;
        } else if(x > pi && x <= pi + halfPi) {
            x = x - pi;
            sign = -1;
        } else if(x > pi + halfPi) {
            x = (pi << 1) - x;
            sign = -1;
        }

        // Evaluates x * (1 - sinCoeffs[1] x^2 + sinCoeffs[0] x^4) in Horner form.
        int x2 = mul(x, x);

        int acc = sinCoeffs[0];
        acc = mul(acc, x2) - sinCoeffs[1];
        acc = mul(acc, x2) + one;

        return sign * mul(acc, x);
    }


    public static int cos(int angle) {

        return sin(halfPi - angle);
    }

    // Arc cosine of x in [-1, 1]: a polynomial approximation scaled by sqrt(1 - |x|)
    public static int acos(int x) {

        int sign = 1;
        int a = x;
        if (a < 0) {
            sign = -1;
            a = -a;
        }

        int a2 = sqrt(one - a);

        int acc = cosCoeffs[0];
        acc = mul(acc, a) + cosCoeffs[1];
        acc = mul(acc, a) - cosCoeffs[2];
        acc = mul(acc, a) + cosCoeffs[3];

        // For x >= 0 the two halfPi subtractions cancel, leaving mul(a2, acc). For x < 0 the
        // result is 2*halfPi - mul(a2, acc), the acos(-x) = pi - acos(x) reflection.
        int result = halfPi - mul(a2, acc);

        if (sign < 0) {
            result = -result;
        }
        return halfPi - result;
    }


    // Computes base^exp as exp(exp * ln(base))
    public static int pow(int base, int exp) {
		// A zero exponent returns one before any logarithm is taken, so pow(0, 0) is one.
		if (exp == 0) {
			return one;
		}
		if (base < 0) {
			return 0;
		}

        int absBase = base;
        int approxLog;

        if (base < 0) {
            approxLog = 0;
        } else if (absBase == 0) {
            approxLog = 0x80000001;
        } else {
            // Halves the base while it is at least two, counting in k, so base = m * 2^k with m in
            // [one, two); fromInt(8) gives m = one and k = 3.
            int k = 0;
            int m = absBase;
            while (m >= two) {
                m >>= 1;
                k++;
            }

            // The log of m comes from a series in y = x / (2 + x), with the even and odd powers of
            // y^4 split into two Horner chains; k * ln2 is then added.
            int x = m - one;

            int y = div(x, two + x);
            int y2 = mul(y, y);
            int y4 = mul(y2, y2);
            int acc = mul(y4, logCoeffs[1] + mul(y4, logCoeffs[3] + mul(y4, logCoeffs[5])))
                    + mul(y2, logCoeffs[0] + mul(y4, logCoeffs[2] + mul(y4, logCoeffs[4] + mul(y4, logCoeffs[6]))));

            approxLog = mul(ln2, k << fracBits) + x - mul(y, x - acc);
        }

        int z = mul(approxLog, exp);
        if (z == 0) {
            return one;
        }

        // q is |z| / ln2 rounded to the nearest whole number by adding half and masking off the
        // fraction. At 12 bits a kNum of 6000 gives 4096 and a kNum of 6200 gives 8192.
        int a = abs(z);
        int kNum = mul(a, invLn2);
        int q = (kNum + half) & ~fracMask;

        if (z < 0) {
            q = -q;
        }

        z -= mul(q, ln2);

        int zSq = mul(z, z);
        int pdeDenom = two + mul(zSq, expCoeffs[0] + mul(zSq, expCoeffs[1] + mul(zSq, expCoeffs[2] + mul(zSq, expCoeffs[3] + mul(zSq, expCoeffs[4])))));

        int expMinus = one + div(mul(two, z), pdeDenom - z);

        int powQ;
        if (q < 0) {
            // q holds a whole number, so q >> fracBits is a shift count: q = fromInt(2) gives
            // fromInt(4), and q = fromInt(-1) gives half.
            powQ = one >> (-q >> fracBits);
        } else {
            powQ = one << (q >> fracBits);
        }

        int result = mul(powQ, expMinus);
        return result;
    }

	public static int min(int a, int b) {
		return (a < b) ? a : b;
	}

	public static int max(int a, int b) {
		return (a > b) ? a : b;
	}

	public static int toRadians(int degrees) {
		return mul(degrees, degToRad);
	}

}
