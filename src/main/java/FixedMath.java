/**
 * Fixed-point helpers with 12 fractional bits; angles are fixed-point radians
 * (25736 is a full turn, 12868 is pi).
 */
public final class FixedMath {
    /**
     * FIXED_HALF parses as 1 << (12 - 1) = 2048, half of one fixed unit, because shift binds
     * looser than minus; toInt adds it to round.
     */
    private static final int FIXED_SHIFT = 12;
    private static final int FIXED_ONE = 1 << FIXED_SHIFT;
    private static final int FIXED_HALF = 1 << FIXED_SHIFT - 1;
    // Sine of 0..90 whole degrees in fixed point.
    private static final int[] sineTable;

    private FixedMath() {
    }

    public static int toFixed(int value) {
        // Whole numbers from -524288 to 524287 still fit in an int after the shift, so 3 becomes
        // 12288.
        return value << FIXED_SHIFT;
    }

    public static int toInt(int fixedValue) {
        // Adds half a unit before the arithmetic shift, so 6144 (1.5) gives 8192 >> 12 = 2 and
        // 5120 (1.25) gives 7168 >> 12 = 1.
        int adjusted = fixedValue >= 0 ? fixedValue + FIXED_HALF : fixedValue - FIXED_HALF;
        return adjusted >> FIXED_SHIFT;
    }

    public static int fixedMul(int a, int b) {
        // When a has no fractional bits it is a whole number, so scaling b by it is exact: a =
        // 8192 (2.0), b = 6144 (1.5) gives 2 * 6144 = 12288 (3.0). The next branch does the same
        // for b.
        if ((a & 4095) == 0) {
            return (a >> FIXED_SHIFT) * b;
        } else if ((b & 4095) == 0) {
            return a * (b >> FIXED_SHIFT);
        } else {
            // The sign is settled first and both operands are made positive, so the masks and
            // shifts below work on magnitudes; the sign is put back on return.
            boolean negative = false;
            if (a < 0 && b > 0 || a > 0 && b < 0) {
                negative = true;
            }

            if (a < 0) {
                a = -a;
            }

            if (b < 0) {
                b = -b;
            }

            // Large operands lose low bits before multiplying to avoid overflow.
            int shift = 0;
            if (a > 413695 || b > 413695) {
                shift = 2;
            }

            if (a > 4100095 || b > 4100095) {
                shift = 4;
            }

            if (a > 41025535 || b > 41025535) {
                shift = 6;
            }

            if (shift > 0) {
                // Precedence makes this 2 << (shift - 1), that is 4, 16 or 64, and it is added to
                // both operands before their low bits are dropped.
                int bias = 2 << shift - 1;
                a += bias;
                b += bias;
            }

            // Each operand is split into a whole part (bits above 12) and a fraction (low 12
            // bits), and the four partial products are summed at 12 fractional bits. The cross
            // terms lose shift bits from each factor, so they shift right by 2 * shift less. With
            // shift 0, a = 6144 (1.5) and b = 10240 (2.5) give 8192 + 1024 + 2048 + 4096 = 15360
            // (3.75).
            int product = ((a >> FIXED_SHIFT) * (b >> FIXED_SHIFT) << FIXED_SHIFT)
                    + ((a & 4095) * (b & 4095) >> FIXED_SHIFT)
                    + ((((a & -4096) >> shift) * ((b & 4095) >> shift)) >> (FIXED_SHIFT - (shift << 1)))
                    + ((((a & 4095) >> shift) * ((b & -4096) >> shift)) >> (FIXED_SHIFT - (shift << 1)));
            // Both operands are non-negative here, so a negative sum means the int wrapped, and
            // that is reported as an ArithmeticException.
            if (product < 0) {
                throw new ArithmeticException("Overflow");
            }

            return negative ? -product : product;
        }
    }

    public static int sin(int x) {
        // Brings the angle into 0..25736 by whole turns; 25736 itself is kept as it is.
        while (x < 0) {
            x += 25736;
        }

        if (x > 25736) {
            x %= 25736;
        }

        // One degree is taken as 71.4 fixed units, so degrees = x * 10 / 714, and x = 1100 gives
        // 15.
        int degrees = x * 10 / 714;
        int tenths = 0;
        // Tenths come from the same division done at ten times the scale, so x = 1100 gives 154 -
        // 150 = 4, which is 15.4 degrees. At the five exact quarter-turn values the tenths stay 0.
        if (x != 0 && x != 6434 && x != 12868 && x != 19302 && x != 25736) {
            tenths = x * 100 / 714 - degrees * 10;
        }

        // The angle is folded into 0..90 by quadrant. 91..180 becomes 180 - a, 181..270 becomes
        // -(a - 180), and anything higher becomes -(360 - a). For example, x = 8000 is 112.0
        // degrees, which mirrors to 68.0 and gives sineTable[68] = 3797.
        if (degrees <= 90) {
            return interpolateSine(degrees, tenths);
        } else if (degrees <= 180) {
            int mirrored = 1800 - degrees * 10 - tenths;  // 180 - angle, in tenths of a degree
            return interpolateSine(mirrored / 10, mirrored % 10);
        } else if (degrees <= 270) {
            return -interpolateSine(degrees - 180, tenths);
        } else {
            int mirrored = 3600 - degrees * 10 - tenths;  // 360 - angle, in tenths of a degree
            return -interpolateSine(mirrored / 10, mirrored % 10);
        }
    }

    private static int interpolateSine(int degrees, int tenths) {
        // Interpolates linearly between whole-degree entries when tenths is 1..9 and degrees is
        // below 90; otherwise it returns the entry itself. For 15.4 degrees this is 1060 + 68 * 4
        // / 10 = 1087.
        return tenths > 0 && tenths < 10 && degrees < 90 ? sineTable[degrees] + (sineTable[degrees + 1] - sineTable[degrees]) * tenths / 10 : sineTable[degrees];
    }

    public static int cos(int x) {
        // Adds a quarter turn. 6435 is one above the value sin treats as exact pi/2, and cos(0) =
        // sin(6435) still lands on 90 degrees, giving 4096.
        return sin(x + 6435);
    }

    /**
     * Expects a fixed-point degree value (callers pass toFixed of whole degrees), divides it by
     * 180 and then multiplies by pi.
     */
    public static int toRadians(int degrees) {
        boolean negative = false;
        int numerator = degrees;
        int divisor = 180 << FIXED_SHIFT;
        int quotient;
        if (divisor == FIXED_ONE) {
            quotient = numerator;
        } else if ((divisor & 4095) == 0) {
            // 180 << 12 has zero low bits, so this branch applies and the value is divided by
            // plain 180. toFixed(90) = 368640 becomes 2048 (0.5), and fixedMul(2048, 12868) = 290
            // + 6144 = 6434, the pi/2 value that sin expects.
            quotient = numerator / (divisor >> FIXED_SHIFT);
        } else {
            int shift = 0;
            if (numerator < 0) {
                numerator = -numerator;
                negative = true;
            }

            if (divisor < 0) {
                divisor = -divisor;
                negative = !negative;
            }

            if (numerator > 413695) {
                shift = 3;
            }

            if (numerator > 4100095) {
                shift = 4;
            }

            if (numerator > 8257535) {
                shift = 6;
            }

            if (numerator > 32833535) {
                shift = 8;
            }

            if (numerator > 132120575) {
                shift = 10;
            }

            if (shift > 0) {
                int bias = 2 << shift - 1;
                numerator += bias;
                divisor += bias;
            }

            quotient = (numerator << FIXED_SHIFT - shift) / (divisor >> shift);
            quotient = negative ? -quotient : quotient;
        }
        // 12868 is pi in fixed point
        return fixedMul(quotient, 12868);
    }

    static {
        // Entry 0 keeps the array default of 0, and entry 90 is 4096, a full 1.0.
        int[] table = new int[90 + 1];
        table[1] = 71;
        table[2] = 142;
        table[3] = 214;
        table[4] = 285;
        table[5] = 357;
        table[6] = 428;
        table[7] = 499;
        table[8] = 570;
        table[9] = 641;
        table[10] = 711;
        table[11] = 781;
        table[12] = 851;
        table[13] = 921;
        table[14] = 990;
        table[15] = 1060;
        table[16] = 1128;
        table[17] = 1197;
        table[18] = 1265;
        table[19] = 1333;
        table[20] = 1400;
        table[21] = 1468;
        table[22] = 1534;
        table[23] = 1600;
        table[24] = 1665;
        table[25] = 1730;
        table[26] = 1795;
        table[27] = 1859;
        table[28] = 1922;
        table[29] = 1985;
        table[30] = 2048;
        table[31] = 2109;
        table[32] = 2170;
        table[33] = 2230;
        table[34] = 2290;
        table[35] = 2349;
        table[36] = 2407;
        table[37] = 2464;
        table[38] = 2521;
        table[39] = 2577;
        table[40] = 2632;
        table[41] = 2686;
        table[42] = 2740;
        table[43] = 2793;
        table[44] = 2845;
        table[45] = 2896;
        table[46] = 2946;
        table[47] = 2995;
        table[48] = 3043;
        table[49] = 3091;
        table[50] = 3137;
        table[51] = 3183;
        table[52] = 3227;
        table[53] = 3271;
        table[54] = 3313;
        table[55] = 3355;
        table[56] = 3395;
        table[57] = 3434;
        table[58] = 3473;
        table[59] = 3510;
        table[60] = 3547;
        table[61] = 3582;
        table[62] = 3616;
        table[63] = 3649;
        table[64] = 3681;
        table[65] = 3712;
        table[66] = 3741;
        table[67] = 3770;
        table[68] = 3797;
        table[69] = 3823;
        table[70] = 3849;
        table[71] = 3872;
        table[72] = 3895;
        table[73] = 3917;
        table[74] = 3937;
        table[75] = 3956;
        table[76] = 3974;
        table[77] = 3991;
        table[78] = 4006;
        table[79] = 4020;
        table[80] = 4033;
        table[81] = 4045;
        table[82] = 4056;
        table[83] = 4065;
        table[84] = 4073;
        table[85] = 4080;
        table[86] = 4086;
        table[87] = 4090;
        table[88] = 4093;
        table[89] = 4095;
        table[90] = 4096;
        sineTable = table;
    }
}
