/*
 * Stand-in for the memory of a FreeStyle Libre sensor (Libre 1, Libre 2 with its encrypted FRAM,
 * US 14-day, Libre Pro/H): builds the tag id, the patch info and the memory image of a sensor of a
 * given age and state, filled with known raw glucose values, for ShadowLibreSensor to serve.
 *
 * Libre 1 family layout (43 FRAM blocks of 8 bytes, then more memory): byte 4 state; 26 trend
 * index; 27 history index; 16 trend records at 28; 32 history records at 124; age (minutes) at
 * 316-317. Libre 2 / US 14-day: the same layout, the first 43 blocks XOR-encrypted with a key stream
 * from tag id, patch info and block number (encrypted when read). Libre Pro/H: state at 4, age at
 * 74-75, trend index 76, history count 78-79, trend at 80, history (oldest first) from 176.
 * A record is 6 bytes, the raw value in its first 14 bits (little endian).
 */
package stub.nfc;

import java.util.ArrayList;
import java.util.List;

public final class LibreImage {
    public enum Kind { LIBRE1, LIBRE2, US14DAY, PRO }

    public final Kind kind;
    public final byte[] uid;
    public final byte[] patchInfo;
    /** Plain memory (never encrypted here). */
    public final byte[] memory;
    public final int ageMinutes;

    private LibreImage(Kind kind, byte[] uid, byte[] patchInfo, byte[] memory, int ageMinutes) {
        this.kind = kind;
        this.uid = uid;
        this.patchInfo = patchInfo;
        this.memory = memory;
        this.ageMinutes = ageMinutes;
    }

    /** Raw value of the history record written at sensor minute 15*k. */
    public static int historyRaw(int k) { return 900 + (k * 37) % 1500; }

    /** Raw value of the trend record of sensor minute m. */
    public static int trendRaw(int m) { return 1200 + (m * 11) % 900; }

    public static LibreImage libre1(int ageMinutes, int state) { return libreFamily(Kind.LIBRE1, ageMinutes, state); }
    public static LibreImage libre2(int ageMinutes, int state) { return libreFamily(Kind.LIBRE2, ageMinutes, state); }
    public static LibreImage us14day(int ageMinutes, int state) { return libreFamily(Kind.US14DAY, ageMinutes, state); }

    private static byte[] uid(int seed) {
        return new byte[] {(byte) (0x31 + seed), (byte) 0x9C, 0x12, (byte) 0xA5, 0x05, 0x00, 0x07, (byte) 0xE0};
    }

    /** History records present (written at minutes 15, 30, ..., with a 3-minute lag). */
    private static int historyCount(int ageMinutes) { return Math.max(0, (ageMinutes - 3) / 15); }

    private static void record(byte[] mem, int at, int raw) {
        mem[at] = (byte) raw;
        mem[at + 1] = (byte) (((raw >> 8) & 0x3F) | 0x80); // top bits: flags, not glucose
        mem[at + 2] = 0x5A;
        mem[at + 3] = 0x21;
        mem[at + 4] = 0x00;
        mem[at + 5] = 0x03;
    }

    private static LibreImage libreFamily(Kind kind, int age, int state) {
        byte[] mem = new byte[244 * 8];
        mem[4] = (byte) state;
        int h = historyCount(age);
        mem[26] = (byte) (age % 16);
        mem[27] = (byte) (h % 32);
        for (int m = Math.max(1, age - 15); m <= age; m++) record(mem, 28 + 6 * ((m - 1) % 16), trendRaw(m));
        for (int k = Math.max(1, h - 31); k <= h; k++) record(mem, 124 + 6 * ((k - 1) % 32), historyRaw(k));
        mem[316] = (byte) age;
        mem[317] = (byte) (age >> 8);
        mem[326] = (byte) 0xC0; // maximum life 14 days (20160 minutes)
        mem[327] = 0x4E;
        byte[] info = switch (kind) {
            case LIBRE1 -> new byte[] {(byte) 0xDF, 0x00, 0x00, 0x01, 0x01, 0x02};
            case LIBRE2 -> new byte[] {(byte) 0x9D, 0x08, 0x30, 0x01, 0x2C, 0x1A};
            default -> new byte[] {(byte) 0xE5, 0x00, 0x03, 0x02, 0x40, 0x12};
        };
        return new LibreImage(kind, uid(kind.ordinal()), info, mem, age);
    }

    public static LibreImage pro(int age, int state) {
        int h = historyCount(age);
        int size = Math.max(1100 * 8, ((176 + 6 * h) / 8 + 80) * 8);
        byte[] mem = new byte[size];
        mem[4] = (byte) state;
        mem[74] = (byte) age;
        mem[75] = (byte) (age >> 8);
        mem[76] = (byte) (age % 16);
        mem[78] = (byte) h;
        mem[79] = (byte) (h >> 8);
        for (int m = Math.max(1, age - 15); m <= age; m++) record(mem, 80 + 6 * ((m - 1) % 16), trendRaw(m));
        for (int k = 1; k <= h; k++) record(mem, 176 + 6 * (k - 1), historyRaw(k));
        return new LibreImage(Kind.PRO, uid(9), new byte[] {0x70, 0x00, 0x10, 0x00, 0x00, 0x00}, mem, age);
    }

    /** History values newest first (up to max), as a reader should decode them. */
    public List<Integer> history(int max) {
        List<Integer> out = new ArrayList<>();
        for (int k = historyCount(ageMinutes); k >= 1 && out.size() < max; k--) out.add(historyRaw(k));
        return out;
    }

    /** The 16 trend values newest first. */
    public List<Integer> trend() {
        List<Integer> out = new ArrayList<>();
        for (int m = ageMinutes; m > ageMinutes - 16; m--) out.add(m >= 1 ? trendRaw(m) : 0);
        return out;
    }

    public int state() { return memory[4]; }

    /** Bytes of memory blocks [first, first+count) as the tag sends them (encrypted where it is). */
    public byte[] blocks(int first, int count) {
        byte[] out = new byte[count * 8];
        System.arraycopy(memory, first * 8, out, 0, count * 8);
        if (kind == Kind.LIBRE2 || kind == Kind.US14DAY) {
            for (int b = first; b < first + count && b < 43; b++) {
                int[] key = keyStream(b);
                for (int k = 0; k < 8; k++) {
                    int w = key[k / 2];
                    out[(b - first) * 8 + k] ^= (byte) (k % 2 == 0 ? w : w >> 8);
                }
            }
        }
        return out;
    }

    public int blockCount() { return memory.length / 8; }

    // ---- the Libre 2 / US 14-day FRAM key stream ----
    private static final int[] K = {0xA0C5, 0x6860, 0x0000, 0x14C6};

    private static int mix(int v) {
        int r = v >>> 2;
        if ((v & 1) != 0) r ^= K[1];
        if ((v & 2) != 0) r ^= K[0];
        return r & 0xFFFF;
    }

    private int u16(int hi, int lo) { return ((uid[hi] & 0xFF) << 8) | (uid[lo] & 0xFF); }

    private int[] keyStream(int block) {
        int info = ((patchInfo[5] & 0xFF) << 8) | (patchInfo[4] & 0xFF);
        int arg = kind == Kind.US14DAY ? (block < 3 || block >= 40 ? 0xCADC : info) : info ^ 0x44;
        return keyWords(block, arg);
    }

    /** The four key bytes the Libre 2 activation command (0xA1 0x1B) must carry for this tag id. */
    public byte[] activationKey() {
        int[] w = keyWords(0x1B, 0x1B6A);
        int lo = w[0] ^ 0x4163, hi = w[1] ^ 0x4344;
        return new byte[] {(byte) lo, (byte) (lo >> 8), (byte) hi, (byte) (hi >> 8)};
    }

    private int[] keyWords(int x, int y) {
        int s0 = (u16(5, 4) + x + y) & 0xFFFF;
        int s1 = (u16(3, 2) + K[2]) & 0xFFFF;
        int s2 = (u16(1, 0) + 2 * x) & 0xFFFF;
        int s3 = 0x241A ^ K[3];
        int a = mix(s0) ^ s3, b = mix(a) ^ s2, c = mix(b) ^ s1, d = mix(c) ^ s0;
        int e = mix(d), f = mix(e ^ a), g = mix(f ^ b), h = mix(g ^ c);
        return new int[] {d ^ h, c ^ g, b ^ f, a ^ e};
    }
}
