package unnamed;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.b.a_2;
import javax.microedition.b.e;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Receiver;
import javax.sound.midi.Sequencer;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Transmitter;

import com.telbelia.j2em.Emulator;

/**
 * The game's canvas and frame loop, with its byte, record and sound helpers.
 */
public final class StreamUtil extends a_2 implements Runnable {
    public static StreamUtil instance;
    public Thread thread;
    /**
     * Milliseconds a frame, read by the loop every frame.
     */
    public long frameTime;
    private volatile boolean running = true;
    private volatile Drawable screen;

    /**
     * Creates the instance, makes it the emulator's current screen and starts its loop.
     */
    public static void init(javax.microedition.c.a_2 midlet) {
        instance = new StreamUtil();
        Emulator.getInstance().setCurrentDisplayable(instance);
        instance.thread = new Thread(instance, "game loop");
        instance.thread.start();
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    public void setScreen(Drawable next) {
        if (screen != null)
            screen.hide();
        screen = next;
        next.show();
        next.onShow();
    }

    /**
     * Each frame updates the current screen and asks for a redraw, then sleeps the rest of the
     * frame. A finished screen ends the loop and the emulator.
     */
    public void run() {
        while (running) {
            long start = System.currentTimeMillis();
            Drawable current = screen;
            if (current != null) {
                current.update();
                if (current.isFinished()) {
                    Emulator.getInstance().finish();
                    return;
                }
            }
            Emulator.getInstance().requestRedraw();
            long rest = start + frameTime - System.currentTimeMillis();
            try {
                Thread.sleep(rest > 0 ? rest : 1);
            } catch (InterruptedException ex) {
                return;
            }
        }
    }

    public void b(e g) {
        if (screen != null)
            screen.paint(g);
    }

    public void e(int key) {
        if (screen != null)
            screen.onEvent(key);
    }

    /**
     * A MIDI sequencer playing the resource at uri, or null when the resource is missing or no
     * sequencer can be opened.
     */
    public Object createPlayer(String uri, String mediaType) {
        InputStream in = getClass().getResourceAsStream(uri);
        if (in == null)
            return null;
        Sequencer sequencer = null;
        try {
            sequencer = MidiSystem.getSequencer();
            sequencer.open();
            sequencer.setSequence(new BufferedInputStream(in));
            sequencer.start();
            return sequencer;
        } catch (Exception ex) {
            closePlayer(sequencer);
            return null;
        }
    }

    /**
     * -1 repeats endlessly.
     */
    public static void setLoopCount(Object player, int count) {
        if (player != null)
            ((Sequencer) player).setLoopCount(count);
    }

    /**
     * Sets the channel volume (controller 7) of all 16 channels, 0..100 onto 0..127.
     */
    public static void setVolume(Object player, int volume) {
        if (player == null)
            return;
        try {
            for (Transmitter t : ((Sequencer) player).getTransmitters()) {
                Receiver r = t.getReceiver();
                for (int ch = 0; ch < 16; ch++)
                    r.send(new ShortMessage(ShortMessage.CONTROL_CHANGE, ch, 7, volume * 127 / 100), -1);
            }
        } catch (Exception ex) {
        }
    }

    public static void closePlayer(Object player) {
        if (player != null)
            ((Sequencer) player).close();
    }

    /**
     * Four bytes, big-endian.
     */
    public static void writeInt(int value, byte[] data, int offset) {
        data[offset] = (byte) (value >>> 24);
        data[offset + 1] = (byte) (value >>> 16);
        data[offset + 2] = (byte) (value >>> 8);
        data[offset + 3] = (byte) value;
    }

    public static int readInt(byte[] data, int offset) {
        return (data[offset] << 24) | (data[offset + 1] & 255) << 16 | (data[offset + 2] & 255) << 8 | (data[offset + 3] & 255);
    }

    public static void readFully(DataInputStream in, byte[] buf, int off, int len) throws IOException {
        in.readFully(buf, off, len);
    }

    /**
     * The records are kept in the emulator's resource file for name: their count, then each one's
     * length and bytes.
     */
    public static void saveRecord(String name, byte[][] records) {
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(Emulator.getInstance().resourceFile(name)))) {
            out.writeInt(records.length);
            for (byte[] record : records) {
                out.writeInt(record.length);
                out.write(record);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Null when nothing was saved under name.
     */
    public static byte[][] loadRecord(String name) {
        File file = Emulator.getInstance().resourceFile(name);
        if (!file.exists())
            return null;
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            byte[][] records = new byte[in.readInt()][];
            for (int i = 0; i < records.length; i++) {
                records[i] = new byte[in.readInt()];
                in.readFully(records[i]);
            }
            return records;
        } catch (IOException ex) {
            return null;
        }
    }
}
