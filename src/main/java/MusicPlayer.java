/*
 * Plays short MIDI sound effects and music tracks on a background thread that polls shared static
 * request flags every 30 ms. Callers post work through requestPlay and requestStop, and run
 * decides when to act on it. A play goes through playCurrent, which closes any loaded Player and
 * builds a new one in createPlayer. createPlayer takes the resource name and byte length from
 * getSoundPath, and getTrackDelay spaces out successive starts. The two menu sounds are read into
 * memory once at construction so they can be replayed without opening their resources again.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MusicPlayer implements Runnable {
    private static Engine settings = null;
    /**
     * Once set by activate it is never cleared here, so from then on requestStop ignores every
     * stop request.
     */
    public static boolean active = false;
    public static Player player;
    /**
     * Byte count of the last resource chosen by getSoundPath; createPlayer sizes its read buffer
     * from it, so it is only valid right after that call.
     */
    public static int fileLength;
    /**
     * True while a requested track is waiting for run to play it; requestPlay drops new requests
     * while this is set.
     */
    public static boolean playPending = false;
    public static boolean stopRequested = false;
    public static int trackIndex = 0;
    /**
     * Index of the track whose Player was last built, or -1 when none is loaded.
     */
    public static int loadedTrack = -1;
    public Thread thread = null;
    /**
     * Wall-clock ms when the current Player was started; 0 until the first start.
     */
    public static long lastPlayTime = 0L;
    public static InputStream selectStream;
    public static InputStream confirmStream;
    /**
     * Preloaded bytes for indices 28 and 27, used by createPlayer instead of reading the resource
     * each time.
     */
    public static byte[] selectBytes;
    public static byte[] confirmBytes;

    /**
     * The field is null for every new instance, so each construction starts a polling thread and
     * then preloads the menu sounds.
     */
    public MusicPlayer() {
        if (this.thread == null) {
            this.thread = new Thread(this);
            this.thread.start();
            loadMenuSounds();
        }
    }

    public final void activate() {
        active = true;
    }

    public final void loadMenuSounds() {
        try {
            selectStream = "a".getClass().getResourceAsStream("/menu_select.mid");
            confirmStream = "a".getClass().getResourceAsStream("/menu_confirm.mid");
            // The array sizes match the lengths getSoundPath gives for indices 28 and 27;
            // readFully fails if a resource is shorter, and the catch below swallows that.
            selectBytes = new byte[131];
            confirmBytes = new byte[262];
            new DataInputStream(selectStream).readFully(selectBytes);
            new DataInputStream(confirmStream).readFully(confirmBytes);
            selectStream.close();
            confirmStream.close();
            selectStream = null;
            confirmStream = null;
        } catch (Exception ex) {
        }
        System.gc();
    }

    public final void run() {
        while (Engine.running) {
            if (stopRequested) {
                MusicPlayer.closePlayer(1);
                // Nothing is loaded after a stop, so the closed-player check below does not drop
                // the requests that come later.
                loadedTrack = -1;
                stopRequested = false;
                playPending = false;
            }
            // A state of 0 is Player.CLOSED; closePlayer closes the Player but keeps the
            // reference, so this drops pending and stop flags while a closed track is still marked
            // as loaded.
            if (loadedTrack != -1 && player != null && player.getState() == 0) {
                stopRequested = false;
                playPending = false;
            }
            // Any nonzero start time below 500 is raised to 500; real clock values are far larger,
            // so normally this does nothing.
            if (lastPlayTime != 0L) {
                if (lastPlayTime < 500L) {
                    lastPlayTime = 500L;
                }
            }
            // Playback is only attempted while music or sound effects are enabled; otherwise the
            // request stays pending.
            // It also stays pending until the delay for the loaded track has passed since that
            // track started.
            // For example, track 20 waits 10000 ms and unlisted tracks wait 200 ms.
            if ((Engine.sfxEnabled || Engine.locationSoundOn) && playPending
                    && System.currentTimeMillis() - lastPlayTime > getTrackDelay(loadedTrack)) {
                // playCurrent returns true on every path, so each attempted request is cleared
                // whether or not a sound actually started.
                playPending = !playCurrent();
            }
            try {
                Thread.sleep(30L);
            } catch (Exception ex) {
            }
            Thread.yield();
        }
        Thread.yield();
    }

    /**
     * Maps a sound index to its resource path and stores that file's byte length in fileLength as
     * a side effect. For example, index 6 gives "/fx_zap.mid" and sets fileLength to 1685. An
     * index outside 0 to 34 returns the empty string and leaves fileLength as it was.
     */
    public static final String getSoundPath(int index) {
        String resourceName = "";
        switch (index) {
            case 0: {
                resourceName = "/fx_stat_beauty.mid";
                fileLength = 337;
                break;
            }
            case 1: {
                resourceName = "/fx_stat_health.mid";
                fileLength = 212;
                break;
            }
            case 2: {
                resourceName = "/fx_stat_humor.mid";
                fileLength = 98;
                break;
            }
            case 3: {
                resourceName = "/fx_stat_culture.mid";
                fileLength = 346;
                break;
            }
            case 4: {
                resourceName = "/fx_blocked.mid";
                fileLength = 343;
                break;
            }
            case 5: {
                resourceName = "/fx_loosing_point.mid";
                fileLength = 190;
                break;
            }
            case 6: {
                resourceName = "/fx_zap.mid";
                fileLength = 1685;
                break;
            }
            case 7: {
                resourceName = "/m_dance.mid";
                fileLength = 546;
                break;
            }
            case 8: {
                resourceName = "/m_concert.mid";
                fileLength = 1293;
                break;
            }
            case 9: {
                resourceName = "/quest_complete.mid";
                fileLength = 423;
                break;
            }
            case 10: {
                resourceName = "/game_saved.mid";
                fileLength = 310;
                break;
            }
            case 11: {
                resourceName = "/m_level_up.mid";
                fileLength = 294;
                break;
            }
            case 12: {
                resourceName = "/m_sleep.mid";
                fileLength = 365;
                break;
            }
            case 13: {
                resourceName = "/m_end_miniGame.mid";
                fileLength = 226;
                break;
            }
            case 14: {
                resourceName = "/m_home.mid";
                fileLength = 608;
                break;
            }
            case 15: {
                resourceName = "/m_gym.mid";
                fileLength = 1330;
                break;
            }
            case 16: {
                resourceName = "/m_restobar.mid";
                fileLength = 793;
                break;
            }
            case 17: {
                resourceName = "/m_style_salon.mid";
                fileLength = 716;
                break;
            }
            case 18: {
                resourceName = "/m_night_club.mid";
                fileLength = 923;
                break;
            }
            case 19: {
                resourceName = "/m_theatre.mid";
                fileLength = 660;
                break;
            }
            case 20: {
                resourceName = "/m_citymap.mid";
                fileLength = 1804;
                break;
            }
            case 21: {
                resourceName = "/m_title.mid";
                fileLength = 1745;
                break;
            }
            case 22: {
                resourceName = "/fx_Ringtone.mid";
                fileLength = 176;
                break;
            }
            case 23: {
                resourceName = "/fx_Speak.mid";
                fileLength = 164;
                break;
            }
            case 24: {
                resourceName = "/reaction_positive.mid";
                fileLength = 238;
                break;
            }
            case 25: {
                resourceName = "/reaction_negative.mid";
                fileLength = 887;
                break;
            }
            case 26: {
                resourceName = "/reaction_neutre.mid";
                fileLength = 219;
                break;
            }
            case 27: {
                resourceName = "/menu_confirm.mid";
                fileLength = 262;
                break;
            }
            case 28: {
                resourceName = "/menu_select.mid";
                fileLength = 131;
                break;
            }
            case 29: {
                resourceName = "/buzz.mid";
                fileLength = 131;
                break;
            }
            case 30: {
                resourceName = "/cash.mid";
                fileLength = 184;
                break;
            }
            case 31: {
                resourceName = "/redNote.mid";
                fileLength = 98;
                break;
            }
            case 32: {
                resourceName = "/green.mid";
                fileLength = 98;
                break;
            }
            case 33: {
                resourceName = "/yellow.mid";
                fileLength = 98;
                break;
            }
            case 34: {
                resourceName = "/blue.mid";
                fileLength = 106;
                break;
            }
        }
        return resourceName;
    }

    /**
     * Minimum time in ms after a track starts before a pending request may play. Indices not
     * listed get 200 ms.
     */
    public static final int getTrackDelay(int index) {
        // Indices 0, 5, 13, 22 to 25 and 27 and above, as well as -1 for no loaded track, fall
        // through to the 200 ms default.
        int delay = 0;
        switch (index) {
            case 4: {
                delay = 2000;
                break;
            }
            case 1: {
                delay = 2000;
                break;
            }
            case 2: {
                delay = 1000;
                break;
            }
            case 3: {
                delay = 3000;
                break;
            }
            case 6: {
                delay = 5000;
                break;
            }
            case 7: {
                delay = 6000;
                break;
            }
            case 8: {
                delay = 4000;
                break;
            }
            case 9: {
                delay = 2000;
                break;
            }
            case 10: {
                delay = 2000;
                break;
            }
            case 11: {
                delay = 3000;
                break;
            }
            case 12: {
                delay = 2000;
                break;
            }
            case 14: {
                delay = 5000;
                break;
            }
            case 15: {
                delay = 5000;
                break;
            }
            case 16: {
                delay = 4000;
                break;
            }
            case 17: {
                delay = 4000;
                break;
            }
            case 18: {
                delay = 3000;
                break;
            }
            case 19: {
                delay = 5000;
                break;
            }
            case 20: {
                delay = 10000;
                break;
            }
            case 21: {
                delay = 9000;
                break;
            }
            case 26: {
                delay = 2000;
                break;
            }
            default: {
                delay = 200;
                break;
            }
        }
        return delay;
    }

    /**
     * The index is not used; every sound is MIDI.
     */
    public static final String getMimeType(int index) {
        return "audio/midi";
    }

    /**
     * The index is not used; it closes the single shared Player and leaves the reference in place,
     * so later code can still read its state.
     */
    public static final void closePlayer(int index) {
        if (player != null) {
            try {
                player.close();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Builds and starts a Player for the requested trackIndex unless sound is off or a filter
     * below applies. Whatever happens, it returns true, which tells run to clear the request.
     */
    public static final boolean playCurrent() {
        if (!Engine.sfxEnabled) {
            return true;
        }
        // With forcedAmbient set, only indices 14 to 19 may start; any other request is consumed
        // silently.
        if (Engine.sfxEnabled && Engine.forcedAmbient && (trackIndex < 14 || trackIndex > 19)) {
            return true;
        }
        if ((trackIndex >= 35 || trackIndex < 0) && trackIndex > 35) {
            return true;
        }
        // Skips playback when the clock reads earlier than the last start time.
        if (System.currentTimeMillis() - lastPlayTime < 0L) {
            return true;
        }
        // The previous Player is closed before its field is overwritten by createPlayer.
        if (loadedTrack != -1) {
            closePlayer(trackIndex);
        }
        // If creation fails, player still refers to the previous Player, and the calls below go to
        // it or throw into the catch.
        createPlayer(trackIndex);
        try {
            // Muting sets level 0 and the mute flag; unmuting restores level 100 and clears the
            // flag, so the volume never carries over from an earlier state.
            if (Engine.muted) {
                System.out.println("Volum 0");
                ((VolumeControl) player.getControl("VolumeControl")).setLevel(0);
                ((VolumeControl) player.getControl("VolumeControl")).setMute(true);
            } else {
                ((VolumeControl) player.getControl("VolumeControl")).setLevel(100);
                ((VolumeControl) player.getControl("VolumeControl")).setMute(false);
            }
            player.start();
            // The start time is recorded only after start succeeds, so run measures the delay in
            // getTrackDelay from here.
            lastPlayTime = System.currentTimeMillis();
        } catch (Exception ex) {
        }
        // Set even when creation or start failed, so the next request still closes this Player
        // first.
        loadedTrack = trackIndex;
        return true;
    }

    /**
     * Replaces the shared player with a realized and prefetched Player for the given index; any
     * failure is swallowed, and player keeps its previous value.
     */
    private static final void createPlayer(int soundIndex) {
        InputStream stream = null;
        try {
            ByteArrayInputStream byteStream;
            // Indices 28 and 27 read from the preloaded arrays filled by loadMenuSounds.
            if (soundIndex == 28) {
                byteStream = new ByteArrayInputStream(selectBytes);
            } else if (soundIndex == 27) {
                byteStream = new ByteArrayInputStream(confirmBytes);
            } else {
                // getSoundPath must run before the buffer is allocated, because it is the call
                // that sets fileLength for this index.
                stream = "a".getClass().getResourceAsStream(getSoundPath(soundIndex));
                byte[] buffer = new byte[fileLength];
                new DataInputStream(stream).readFully(buffer);
                byteStream = new ByteArrayInputStream(buffer);
            }
            try {
                // The shared player is replaced here; realize and prefetch load the MIDI data
                // before start is called in playCurrent.
                player = Manager.createPlayer(byteStream, getMimeType(soundIndex));
                player.realize();
                player.prefetch();
            } catch (Exception ex) {
            }
            // For the preloaded menu sounds the stream is null, so this throws and gc is skipped
            stream.close();
            System.gc();
        } catch (Exception ex) {
        }
    }

    /**
     * A request is accepted only when none is pending, so the first request wins. A second call
     * made before run has handled the first has no effect, even on trackIndex.
     */
    public static final synchronized void requestPlay(boolean play, int trackIndex) {
        if (!playPending) {
            playPending = play;
            MusicPlayer.trackIndex = trackIndex;
        }
    }

    /**
     * Honored only before activate has been called; after that, stop requests are ignored.
     */
    public static final synchronized void requestStop(boolean stop) {
        if (!active) {
            stopRequested = stop;
        }
    }
}
