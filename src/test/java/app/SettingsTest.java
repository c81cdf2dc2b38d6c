/*
 * Saves settings before the game starts, then checks that the start reads them back and plays
 * music at the saved volume.
 */
package app;

import static org.junit.Assert.*;

import java.io.File;

import javax.sound.midi.MidiDeviceReceiver;
import javax.sound.midi.Sequencer;
import javax.sound.midi.Synthesizer;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.telbelia.j2em.Emulator;

public class SettingsTest {
    @ClassRule
    public static TemporaryFolder dir = new TemporaryFolder();

    @BeforeClass
    public static void saveThenStart() {
        Emulator.getInstance().setResourcePattern(new File(dir.getRoot(), "%s.rms").getPath());
        // The values differ from the defaults of level 1 and volume 50, and coins is negative, so
        // its sign must survive the record.
        App.flags = 3;
        App.musicOn = true;
        App.sfxOn = false;
        App.volume = 30;
        App.pauseMs = 700;
        App.scale = 2;
        App.level = 7;
        App.score = 123456;
        App.coins = -5;
        App.stars = 9;
        App.saveSettings();
        Emulator.getInstance().start("app.App");
    }

    @Test
    public void aStartReadsBackTheSavedSettings() {
        assertArrayEquals(new int[] { 3, 30, 700, 2, 7, 123456, -5, 9 },
                new int[] { App.flags, App.volume, App.pauseMs, App.scale, App.level, App.score, App.coins, App.stars });
        assertTrue(App.musicOn);
        assertFalse(App.sfxOn);
    }

    /**
     * Reads controller 7 of channel 15, the last of the channels setVolume writes, from the
     * synthesizer behind the sequencer's first transmitter.
     */
    private static int channelVolume(Object player) {
        MidiDeviceReceiver receiver = (MidiDeviceReceiver) ((Sequencer) player).getTransmitters().get(0).getReceiver();
        return ((Synthesizer) receiver.getMidiDevice()).getChannels()[15].getController(7);
    }

    @Test
    public void musicPlaysOnceStopsAndTakesTheVolumeAsked() {
        // the started game plays its music at the saved volume
        Sequencer playing = (Sequencer) App.musicPlayer;
        assertTrue(playing.isOpen());
        // 30 * 127 / 100 is 38 in integer arithmetic.
        assertEquals(30 * 127 / 100, channelVolume(playing));
        App.playMusic("/music.mid", 80);
        // Asking again while the music plays keeps the same player.
        assertSame(playing, App.musicPlayer);
        App.stopMusic();
        assertFalse(playing.isOpen());
        // Stopping closes the sequencer and clears musicPlayer.
        assertNull(App.musicPlayer);
        App.playMusic("/music.mid", 80);
        assertNotNull(App.musicPlayer);
        // 80 * 127 / 100 gives 101.
        assertEquals(80 * 127 / 100, channelVolume(App.musicPlayer));
        App.stopMusic();
    }
}
