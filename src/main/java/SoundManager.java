/*
 * Plays one sound effect at a time through MMAPI and keeps the sound and vibration switches in
 * static state. The constructor reads resource 500: six content-type strings for
 * `Manager.createPlayer`, then a slot count and, per slot, an index into those strings.
 * `playSound` maps ids from 501 upward onto slots and loads the bytes of the resource named by
 * that id. It then starts a new player held in a static field, which `stopSound` stops, frees and
 * clears.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class SoundManager implements PlayerListener {

    private static GameCore game;
    private int[] soundIds;
    private String[] soundFiles;

    private static boolean soundEnabled;
    private static boolean vibrateEnabled;

    private final void loadConfig() {
        try {
            InputStream in = game.getResourceLoader().getResourceStreamById(500);
            DataInputStream s = new DataInputStream(in);

            soundFiles = new String[6];

            for (int idx = 0; idx < 6; idx++) {
                soundFiles[idx] = s.readUTF();
            }

            soundIds = new int[s.readInt()];
            // Slots left unread keep -1, which `playSound` treats as silent.
            GameCore.fillInts(soundIds, -1);

            {
                int idx = 0;
                // Reading stops at the end of the data or when the table is full, whichever comes
                // first.
                while (s.available() > 0 && idx < soundIds.length) {
                    try {
                        int readInt = s.readInt();
                        soundIds[idx++] = readInt;
                    } catch (Exception e) {
                        GameCore.printError(e);
                    }
                }
            }
            s.close();
            in.close();
        } catch (Exception e) {
            GameCore.printError(e);
        }
    }

    public SoundManager(GameCore g) {
        game = g;
        this.soundIds = null;
        this.soundFiles = null;
        this.loadConfig();
    }

    public final void checkLoaded() {
        if (this.soundIds == null) {
            GameCore.printError(null);
        }
    }

    public final void release() {
        this.soundIds = null;
        if (this.soundFiles != null) {
            GameCore.clearArray(this.soundFiles);
        }
        stopSound();
    }

    public static void setSoundEnabled(boolean v) {
        soundEnabled = v;
    }

    public static boolean isSoundEnabled() {
        return soundEnabled;
    }

    public static boolean isVibrateEnabled() {
        return vibrateEnabled;
    }

    public final void play2(int soundId) {
        playSound(soundId);
    }

    public final void playSound(int soundId) {
        // sound ids start at 501
        int offset;
        // Example: id 503 gives offset 2 and plays slot 2 if the table has more than two entries.
        // Ids below 501, ids past the table, or an unloaded table give -1.
        int sfxIndex = (soundId < 501 || this.soundIds == null) ? -1 : ((offset = soundId - 501) >= 0 && offset < this.soundIds.length ? offset : -1);
        if (sfxIndex < 0) {
            return;
        }
        if (this.soundIds[sfxIndex] == -1 || !soundEnabled) {
            return;
        }
        if (player != null) {
            // 400 is `Player.STARTED`. A higher slot never interrupts a lower one that is still
            // playing: with slot 2 playing, a request for slot 4 is ignored, while a request for
            // slot 1 replaces it.
            if (sfxIndex > currentSoundIndex && player.getState() == 400) {
                return;
            }
            stopSound();
        }
        currentSoundIndex = sfxIndex;
        try {
            // The sound data resource is looked up by the decimal text of the id, and its content
            // type comes from `soundFiles` via the slot's index.
            InputStream in = new ByteArrayInputStream(game.getResourceLoader().readResourceBytes(soundId + ""));
            player = Manager.createPlayer(in, this.soundFiles[this.soundIds[sfxIndex]]);
            in.close();
            player.realize();
            player.prefetch();
            player.setMediaTime(0L);
            player.start();
        } catch (Exception e) {
            GameCore.printError(e);
        }
    }

    public static void stopSound() {
        if (player != null) {
            try {
                player.stop();
                player.deallocate();
                player.close();
            } catch (Exception e) {
                GameCore.printError(e);
            }
            player = null;
        }
    }

    public static void setVibrateEnabled(boolean b) {
        vibrateEnabled = b;
    }

    public final void playerUpdate(Player arg0, String arg1, Object arg2) {
    }

    private static int currentSoundIndex;
    private static Player player = null;

    public static boolean isPlaying() {
        if (player != null) {
            return player.getState() == 400;
        }
        return false;
    }

    public static void vibrate2() {
        if ((vibrateEnabled)) {
            // Vibrates for 250 milliseconds, only when vibration is enabled.
            Display.getDisplay(game.getMidlet()).vibrate(250);
        }
    }
}
