/*
 * Combines the CRCs of two adjacent blocks into the CRC of their concatenation without reading the
 * data again, for any CRC described by width, polynomial, initial value, final XOR and reflection.
 * It builds the width-by-width GF(2) matrix that feeds one zero bit through the CRC register. It
 * then squares that matrix repeatedly and applies it to crc1 for each set bit of len2, before
 * XORing in crc2. The width-specific helpers only fix the definition, and bytesToLong and
 * longToBytes convert 4-byte big-endian values.
 */
package com.obdania.fontaine.utils;

/**
 * CRC 校验合并算法
 */
public class CRCCombiner {
    public static final CRC_Definition CRC6 = new CRC_Definition(6, 0x27, 0x3f, 0, false);
    public static final CRC_Definition CRC8 = new CRC_Definition(8, 0x07, 0, 0x55, false);
    public static final CRC_Definition CRC16_FALSE = new CRC_Definition(16, 0x1021, 0xffff, 0, false);
    public static final CRC_Definition CRC16_TRUE = new CRC_Definition(16, 0x8408, 0, 0, true);
    public static final CRC_Definition CRC32 = new CRC_Definition(32, 0xEDB88320L, 0xffffffffL, 0xffffffffL, true);
    public static final CRC_Definition CRC64 = new CRC_Definition(64, -3932672073523589310L, 0xffff_ffff_ffff_ffffL, 0xffff_ffff_ffff_ffffL, true);

    /**
     * In reflected mode poly sits in row 0 of the one-bit operator, otherwise in its top row, so
     * it must be given in the bit order that matches reflect.
     */
    public static final class CRC_Definition {
        private final int width;
        private final long poly, init, xorout;
        private final boolean reflect;

        public CRC_Definition(int width, long poly, long init, long xorout, boolean reflect) {
            this.width = width;
            this.poly = poly;
            this.init = init;
            this.xorout = xorout;
            this.reflect = reflect;
        }
    }

    /**
     * Reads the first four bytes big-endian and ignores the rest; the array needs at least four
     * bytes. {0x12,0x34,0x56,0x78} gives 0x12345678.
     */
    public static long bytesToLong(byte[] bytes) {
        long l = 0L;
        for (int i = 0; i < 4; i++) {
            l <<= 8;
            l ^= bytes[i] & 0xFF;
        }
        return l;
    }

    /**
     * Inverse of bytesToLong: keeps only the low 32 bits, most significant byte first.
     */
    public static byte[] longToBytes(long val) {
        byte[] b = new byte[4];
        for (int i = 0; i < 4; i++) {
            b[3 - i] = (byte) (val >>> (i * 8));
        }
        return b;
    }

    /**
     * @param crc1 带有初始矢量的crc码
     * @param crc2 带有初始矢量的crc码
     * @param len2 crc2的长度
     * @return 合并后的crc码，如果要给外部使用，需要重新减去初始异或矢量
     */
    public static long combineCrc6(long crc1, long crc2, long len2) {
        return crcCombine(CRC6, crc1, crc2, len2);
    }

    public static long combineCrc8(long crc1, long crc2, long len2) {
        return crcCombine(CRC8, crc1, crc2, len2);
    }

    /**
     * @param crc1 带有初始矢量的crc码
     * @param crc2 带有初始矢量的crc码
     * @param len2 crc2的长度
     * @return 合并后的crc码，如果要给外部使用，需要重新减去初始异或矢量
     */
    public static long combineCrc16(long crc1, long crc2, long len2) {
        return crcCombine(CRC16_FALSE, crc1, crc2, len2);
    }

    /**
     * @param crc1 带有初始矢量的crc码
     * @param crc2 带有初始矢量的crc码
     * @param len2 crc2的长度
     * @return 合并后的crc码，如果要给外部使用，需要重新减去初始异或矢量
     */
    public static long combineCrc32(long crc1, long crc2, long len2) {
        return crcCombine(CRC32, crc1, crc2, len2);
    }

    /**
     * @param crc1 带有初始矢量的crc码
     * @param crc2 带有初始矢量的crc码
     * @param len2 crc2的长度
     * @return 合并后的crc码，如果要给外部使用，需要重新减去初始异或矢量
     */
    public static long combineCrc64(long crc1, long crc2, long len2) {
        return crcCombine(CRC64, crc1, crc2, len2);
    }

    // ==========================  PRIVATE METHODS ==========================
    private static long gf2MatrixTimes(long[] mat, long vec) {
        long sum = 0L;
        int idx = 0;
        while (vec != 0L) {
            if ((vec & 1L) == 1L)
                sum ^= mat[idx];
            vec >>>= 1;
            idx += 1;
        }
        return sum;
    }

    /**
     * Row n becomes mat applied to mat[n], so square applies mat twice; square and mat must be
     * different arrays.
     */
    private static void gf2MatrixSquare(long[] square, long[] mat, int width) {
        for (int n = 0; n < width; n++)
            square[n] = gf2MatrixTimes(mat, mat[n]);
    }

    /**
     * @param definition 计算的方式
     * @param crc1       带有初始矢量的crc码
     * @param crc2       带有初始矢量的crc码
     * @param len2       crc2的长度
     * @return 合并后的crc码，如果要给外部使用，需要重新减去初始异或矢量
     */
    public static long crcCombine(CRC_Definition definition, long crc1, long crc2, long len2) {
        // A zero-length second block leaves crc1 as given, before the init/xorout adjustment
        // below.
        if (len2 == 0L)
            return crc1;
        int width = definition.width;

        long[] even = new long[width], odd = new long[width];

        // By linearity, crc(AB) = shift(crc1 ^ init ^ xorout) ^ crc2, so folding both constants in
        // here lets the final XOR with crc2 finish the result.
        crc1 ^= definition.init ^ definition.xorout;

        // Builds the one-zero-bit operator. Reflected, row n maps bit n to bit n-1 and the bit
        // shifted out feeds back poly. Unreflected, row n maps bit n to bit n+1 and the top bit
        // feeds back poly.
        if (definition.reflect) {
            odd[0] = definition.poly;
            long col = 1L;
            for (int n = 1; n < width; n++) {
                odd[n] = col;
                col = col << 1;
            }
        } else {
            long col = 2L;
            int n;
            for (n = 0; n < width - 1; n++) {
                odd[n] = col;
                col = col << 1;
            }
            odd[n] = definition.poly;
        }
        // even now shifts two zero bits and odd four, so the first square in the loop yields eight
        // bits, one byte; len2 therefore counts bytes.
        gf2MatrixSquare(even, odd, width);
        gf2MatrixSquare(odd, even, width);

        // Each square doubles the shift, and it is applied when the matching bit of len2 is set.
        // For len2 = 5 (binary 101), the 1-byte operator is applied, the 2-byte one is skipped,
        // then the 4-byte one is applied: five zero bytes in total.
        do {
            gf2MatrixSquare(even, odd, width);
            if ((len2 & 1L) == 1L)
                crc1 = gf2MatrixTimes(even, crc1);
            len2 >>>= 1;
            if (len2 == 0L)
                break;

            gf2MatrixSquare(odd, even, width);
            if ((len2 & 1L) == 1L)
                crc1 = gf2MatrixTimes(odd, crc1);
            len2 >>>= 1;
        } while (len2 != 0);
        crc1 ^= crc2;
        return crc1;

    }


}
