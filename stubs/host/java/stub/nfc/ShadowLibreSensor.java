/*
 * Stand-in for a FreeStyle Libre sensor on the NFC reader: Robolectric shadows of the hidden
 * android.nfc.tech.BasicTagTechnology (connect / isConnected / close / transceive) and of
 * android.nfc.tech.NfcV, answering from the LibreImage in `sensor` the commands SensorAsyncTask
 * sends: the empty command (its first use after connect is the patch info request, answered with
 * the patch info; later ones the status request, answered with the header blocks), 0x23 read
 * multiple blocks, the Libre Pro's 0xB3 read (two-byte block address) and B0/B1/A2 commands, and
 * the activation commands (0xA0 with the Libre 1 / Pro password, 0xA1 0x1B on Libre 2 / US 14-day),
 * which move a new sensor (state 1) to warming up (state 2). Replies start with the ISO 15693 flag
 * byte (0x00, or 0x01 + error code). dropAfter makes the tag leave after that many commands.
 * Also makes NfcV tags (tag(uid)).
 */
package stub.nfc;

import android.nfc.Tag;
import android.nfc.TagLostException;
import android.nfc.tech.NfcV;
import android.os.Bundle;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

public final class ShadowLibreSensor {
    public static volatile LibreImage sensor;
    /** Commands received, in order. */
    public static final List<byte[]> SENT = Collections.synchronizedList(new ArrayList<>());
    /** The tag is lost after this many transceive calls (-1: never). */
    public static volatile int dropAfter = -1;
    static volatile boolean connected;
    private static volatile int emptyCommands;

    private ShadowLibreSensor() {}

    public static void reset(LibreImage image) {
        sensor = image;
        SENT.clear();
        dropAfter = -1;
        connected = false;
        emptyCommands = 0;
    }

    /** An NfcV tag with the given id (hidden Tag.createMockTag). */
    public static Tag tag(byte[] uid) {
        Bundle extras = new Bundle();
        extras.putByte("respflags", (byte) 0);
        extras.putByte("dsfid", (byte) 0);
        int nfcV = 5; // TagTechnology.NFC_V
        try {
            try {
                Method m = Tag.class.getMethod("createMockTag", byte[].class, int[].class, Bundle[].class, long.class);
                return (Tag) m.invoke(null, uid, new int[] {nfcV}, new Bundle[] {extras}, 0L);
            } catch (NoSuchMethodException e) {
                Method m = Tag.class.getMethod("createMockTag", byte[].class, int[].class, Bundle[].class);
                return (Tag) m.invoke(null, uid, new int[] {nfcV}, new Bundle[] {extras});
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] ok(byte[] payload) {
        byte[] out = new byte[payload.length + 1];
        System.arraycopy(payload, 0, out, 1, payload.length);
        return out;
    }

    private static byte[] error(int code) { return new byte[] {0x01, (byte) code}; }

    private static byte[] read(LibreImage s, int first, int count) {
        if (first < 0 || count < 1 || first + count > s.blockCount()) return error(0x10);
        return ok(s.blocks(first, count));
    }

    private static void activate(LibreImage s) {
        if (s.memory[4] == 1) s.memory[4] = 2;
    }

    static synchronized byte[] answer(byte[] cmd) throws IOException {
        if (!connected) throw new IOException("Tag is not connected");
        SENT.add(cmd.clone());
        if (dropAfter >= 0 && SENT.size() > dropAfter) {
            connected = false;
            throw new TagLostException("Tag was lost.");
        }
        LibreImage s = sensor;
        if (s == null) throw new TagLostException("No sensor");
        if (cmd.length == 0) {
            return ++emptyCommands == 1 ? ok(s.patchInfo) : ok(Arrays.copyOf(s.memory, 24));
        }
        if (cmd.length < 2) return error(0x01);
        int code = cmd[1] & 0xFF;
        boolean pro = s.kind == LibreImage.Kind.PRO;
        if (code == 0x23 && cmd.length == 4) return read(s, cmd[2] & 0xFF, (cmd[3] & 0xFF) + 1);
        if (cmd.length < 3 || cmd[2] != 0x07) return error(0x01);
        switch (code) {
            case 0xB3:
                if (!pro || cmd.length != 6) return error(0x01);
                return read(s, (cmd[3] & 0xFF) | ((cmd[4] & 0xFF) << 8), (cmd[5] & 0xFF) + 1);
            case 0xB0:
                return pro ? ok(s.patchInfo) : error(0x01);
            case 0xB1:
            case 0xA2:
                return pro ? ok(new byte[0]) : error(0x01);
            case 0xA0:
                if (s.kind == LibreImage.Kind.LIBRE2 || s.kind == LibreImage.Kind.US14DAY || cmd.length < 5 || cmd[3] != (byte) 0xC2 || cmd[4] != (byte) 0xAD) return error(0x0F);
                activate(s);
                return ok(new byte[0]);
            case 0xA1:
                if (s.kind != LibreImage.Kind.LIBRE2 && s.kind != LibreImage.Kind.US14DAY) return error(0x01);
                if (cmd.length != 8 || cmd[3] != 0x1B) return error(0x02);
                if (!Arrays.equals(Arrays.copyOfRange(cmd, 4, 8), s.activationKey())) return error(0x0F);
                activate(s);
                return ok(new byte[0]);
            default:
                return error(0x01);
        }
    }

    @Implements(className = "android.nfc.tech.BasicTagTechnology", isInAndroidSdk = false)
    public static class ShadowBasicTagTechnology {
        @Implementation protected void connect() throws IOException {
            if (sensor == null) throw new TagLostException("No sensor in range");
            connected = true;
            emptyCommands = 0;
        }
        @Implementation protected boolean isConnected() { return connected; }
        @Implementation protected void close() throws IOException { connected = false; }
        @Implementation protected byte[] transceive(byte[] data, boolean raw) throws IOException { return answer(data); }
    }

    @Implements(NfcV.class)
    public static class ShadowNfcV extends ShadowBasicTagTechnology {
        @Implementation protected byte[] transceive(byte[] data) throws IOException { return answer(data); }
    }
}
