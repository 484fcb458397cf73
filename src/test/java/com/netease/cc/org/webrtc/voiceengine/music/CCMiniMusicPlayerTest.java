/*
 * Drives CCMiniMusicPlayer against Robolectric's media shadows: setUp registers a 4096-byte audio
 * track under a cache file, plus a decoder that copies each input buffer to its output, so the PCM
 * the listener receives must equal the file bytes. The player works on its own threads, so every
 * test waits on the Events recorder, whose add wakes waiters, and asserts against a snapshot taken
 * under the same lock. The gate latch lets a test stall the decoder before its first buffer.
 */
package com.netease.cc.org.webrtc.voiceengine.music;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaFormat;
import android.media.PlayerBase;
import android.os.Looper;
import android.os.Message;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CCMiniMusicPlayerTest {

    private static final String MIME = "audio/mpeg";
    /**
     * Upper bound in milliseconds for every wait; a wait that runs past it fails the test with the
     * events seen so far.
     */
    private static final long WAIT_MS = 20000;

    /** Records the callbacks; a test waits on it for an event with a generous bound. */
    static class Events implements CCMiniMusicPlayer.AudioListener {
        final List<String> log = new ArrayList<>();
        final ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        /**
         * Recorded from onStateChange and onAudioData, so the release test can check that those
         * threads ended.
         */
        Thread controlThread, outputThread;

        synchronized void add(String event) {
            log.add(event);
            notifyAll();
        }

        synchronized void await(String event, int times) throws InterruptedException {
            long end = System.currentTimeMillis() + WAIT_MS;
            // A loop, not a single wait: wait can return early or for an unrelated event, so the
            // count is checked again each time against the remaining time; await("state 1", 2)
            // returns only once two such entries exist.
            while (Collections.frequency(log, event) < times) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    fail("waited for " + times + " x '" + event + "', got " + log);
                }
                wait(left);
            }
        }

        void await(String event) throws InterruptedException {
            await(event, 1);
        }

        synchronized List<String> snapshot() {
            // A copy taken under the lock, so assertions do not race with callback threads
            // appending.
            return new ArrayList<>(log);
        }

        @Override
        public void onVolumeChange(float volume) {
            add("volume " + volume);
        }

        @Override
        public void onMusicStart(int sampleRate, int channels) {
            add("start " + sampleRate + " " + channels);
        }

        /**
         * Synchronized because the output thread writes here from its own thread; it adds no log
         * entry, so audio data never wakes an await.
         */
        @Override
        public synchronized void onAudioData(byte[] data, int length) {
            outputThread = Thread.currentThread();
            pcm.write(data, 0, length);
        }

        @Override
        public void onStateChange(int state) {
            controlThread = Thread.currentThread();
            add("state " + state);
        }

        @Override
        public void onError(int error) {
            add("error " + error);
        }

        @Override
        public void onPlayEnd(String file) {
            add("end " + file);
        }
    }

    private Application app;
    private Events events;
    private CCMiniMusicPlayer player;
    private byte[] data;
    private String path;
    private Thread inputThread;
    // The decoder waits at this gate before its first buffer, so a test can act before data flows.
    private CountDownLatch gate;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        events = new Events();
        player = new CCMiniMusicPlayer(app, events);
        data = new byte[4096];
        // Non-constant bytes that repeat every 256, so a dropped or reordered buffer would change
        // the PCM comparison.
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (i * 7);
        }
        path = writeFile("song.mp3");
        MediaFormat format = MediaFormat.createAudioFormat(MIME, 44100, 2);
        // 2,000,000 microseconds is 2 s; queriesGiveFormatAndPosition expects this value back
        // unchanged.
        format.setLong(MediaFormat.KEY_DURATION, 2_000_000L);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), format, data);
        // A count of zero makes await return at once, so by default the decoder never stalls.
        gate = new CountDownLatch(0);
        // Input and output buffers of 1024 bytes pass the 4096-byte track in four buffers; the
        // lambda reads the gate field on each call, so replacing the field later takes effect.
        ShadowMediaCodec.addDecoder(MIME, new ShadowMediaCodec.CodecConfig(1024, 1024, (in, out) -> {
            inputThread = Thread.currentThread();
            try {
                gate.await(WAIT_MS, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // Copies input straight to output, which is why the PCM must match data byte for byte.
            out.put(in);
        }));
    }

    @After
    public void tearDown() {
        // Ends the player's threads after each test; tests that replace player rely on this
        // releasing the latest one.
        player.release();
    }

    private String writeFile(String name) throws IOException {
        File file = new File(app.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        return file.getPath();
    }

    /**
     * Builds the Message doControlMusic reads: the command in arg1 and its argument in obj.
     */
    private static Message control(int code, Object obj) {
        Message msg = Message.obtain();
        msg.arg1 = code;
        msg.obj = obj;
        return msg;
    }

    @Test
    public void playsLocalFileThroughListener() throws Exception {
        player.play(path);
        events.await("end " + path);
        // Expected order for one play: volume first, then start with the track's rate and
        // channels, playing state 1, and finally end with the path.
        assertEquals(Arrays.asList("volume 1.0", "start 44100 2", "state 1", "end " + path), events.snapshot());
        assertArrayEquals(data, events.pcm.toByteArray());
    }

    @Test
    public void playErrors() throws Exception {
        // A file that does not exist is expected to give error 1.
        player.play(new File(app.getCacheDir(), "missing.mp3").getPath());
        events.await("error 1");

        String video = writeFile("clip.mp4");
        // A file whose only track has a video format is expected to give error 2.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(video),
                MediaFormat.createVideoFormat("video/avc", 320, 240), data);
        player.play(video);
        events.await("error 2");

        player.play(path);
        // An immediate second play is expected to give error 4, and start must appear only once.
        player.play(path);
        events.await("error 4");
        assertEquals(1, Collections.frequency(events.snapshot(), "start 44100 2"));
    }

    @Test
    public void pauseAndResume() throws Exception {
        player.play(path);
        events.await("end " + path);
        // Pause after the end still reports state 2, and resume reports state 1 a second time.
        player.pause();
        events.await("state 2");
        player.resume();
        events.await("state 1", 2);
    }

    @Test
    public void stopThenPlayAgain() throws Exception {
        player.play(path);
        events.await("end " + path);
        player.stop();
        events.await("state 3");
        player.play(path);
        events.await("end " + path, 2);
        // Both plays deliver the whole track, so the PCM holds 8192 bytes.
        assertEquals(2 * data.length, events.pcm.size());
    }

    @Test
    public void seekResumesWhenPlayingAndStaysPausedWhenPaused() throws Exception {
        player.play(path);
        events.await("end " + path);
        assertTrue(player.getMusicTsMs() >= 0);
        // A seek while playing is expected to pass through paused (2) and back to playing (1).
        player.seek(0f);
        events.await("state 1", 2);
        assertEquals(Arrays.asList("state 1", "state 2", "state 1"), states());
        // a seek after the end feeds and drains again, up to a new end
        events.await("end " + path, 2);

        player.pause();
        // A seek while paused must not resume: the states go straight from 2 to 3 on stop.
        player.seek(0.25f);
        player.stop();
        events.await("state 3");
        assertEquals(Arrays.asList("state 1", "state 2", "state 1", "state 2", "state 3"), states());
    }

    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (String event : events.snapshot()) {
            if (event.startsWith("state")) {
                states.add(event);
            }
        }
        return states;
    }

    @Test
    public void volumeRoundsAndFiresOnlyWithTrack() throws Exception {
        Locale before = Locale.getDefault();
        // German formatting writes decimals with a comma; 0.456 must still round to 0.46 at two
        // places.
        Locale.setDefault(Locale.GERMANY);
        try {
            player.setVolume(0.456f);
        } finally {
            Locale.setDefault(before);
        }
        assertEquals(0.46f, player.getMusicVolume(), 0f);
        player.play(path);
        events.await("end " + path);
        // set before any track: no callback then, applied when the track is made
        assertEquals(1, Collections.frequency(events.snapshot(), "volume 0.46"));
        assertTrue(events.snapshot().indexOf("volume 0.46") < events.snapshot().indexOf("start 44100 2"));
        assertEquals(0.46f, trackVolume(), 0f);
        player.setVolume(0.3f);
        events.await("volume 0.3");
        assertEquals(0.3f, trackVolume(), 0f);
        // The tests expect 1.0 to set the track volume to 0.8, while 0.46 and 0.3 pass through
        // unchanged.
        player.setVolume(1f);
        assertEquals(0.8f, trackVolume(), 0f);
    }

    private float trackVolume() throws Exception {
        // Reads mLeftVolume of the player's private mAudioTrack by reflection on PlayerBase, where
        // that field is declared.
        Field track = CCMiniMusicPlayer.class.getDeclaredField("mAudioTrack");
        track.setAccessible(true);
        Field left = PlayerBase.class.getDeclaredField("mLeftVolume");
        left.setAccessible(true);
        return left.getFloat(track.get(player));
    }

    @Test
    public void controlMessagesDriveThePlayer() throws Exception {
        player.doControlMusic(control(CCMiniMusicPlayer.MUSIC_PLAY, path));
        events.await("end " + path);
        player.doControlMusic(control(CCMiniMusicPlayer.MUSIC_VOLUME, 0.5f));
        events.await("volume 0.5");
        // Turning local play off fires the volume callback again with 0.5 but sets the track to 0.
        player.doControlMusic(control(CCMiniMusicPlayer.MUSIC_LOCAL_PLAY, false));
        events.await("volume 0.5", 2);
        assertEquals(0f, trackVolume(), 0f);
        player.doControlMusic(control(CCMiniMusicPlayer.MUSIC_PAUSE, null));
        player.doControlMusic(control(CCMiniMusicPlayer.MUSIC_SEEK, 0.1f));
        player.doControlMusic(control(CCMiniMusicPlayer.MUSIC_RESUME, null));
        player.doControlMusic(control(CCMiniMusicPlayer.MUSIC_STOP, null));
        events.await("state 3");
        // Pause, seek and resume by message give 2 and then 1; the seek while paused adds no state
        // of its own.
        assertEquals(Arrays.asList("state 1", "state 2", "state 1", "state 3"), states());
    }

    @Test
    public void queriesGiveFormatAndPosition() throws Exception {
        player.play(path);
        events.await("end " + path);
        assertEquals(44100, player.getSampleRate());
        assertEquals(2, player.getChannels());
        assertEquals(2_000_000L, player.getMusicDurationUs());
        assertEquals(0L, player.getMusicTsMs());
    }

    /** Plays with the decoder held back, sends the broadcast, then lets the data flow. */
    private int streamTypeAfterBroadcastWhilePlaying(Intent intent) throws Exception {
        // The setUp player is released and replaced, and the gate is closed with count 1 before
        // play, so the stall applies from the first buffer.
        player.release();
        events = new Events();
        player = new CCMiniMusicPlayer(app, events);
        gate = new CountDownLatch(1);
        player.play(path);
        events.await("state 1");
        assertEquals(AudioManager.STREAM_VOICE_CALL, player.getStreamType());
        app.sendBroadcast(intent);
        // Runs the main looper so the broadcast is delivered before the gate opens.
        shadowOf(Looper.getMainLooper()).idle();
        // applied only on the next decoded buffer
        assertEquals(AudioManager.STREAM_VOICE_CALL, player.getStreamType());
        // Opening the gate lets the buffers flow; the stream type read after the end shows whether
        // the broadcast was applied.
        gate.countDown();
        events.await("end " + path);
        return player.getStreamType();
    }

    @Test
    public void wiredHeadsetRoutesToMusic() throws Exception {
        // A headset plug with state 1 is expected to move output from the voice-call stream to the
        // music stream.
        assertEquals(AudioManager.STREAM_MUSIC, streamTypeAfterBroadcastWhilePlaying(
                new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1)));
    }

    @Test
    public void bluetoothRoutesToMusicOnlyWithPermission() throws Exception {
        Intent bluetoothOn = new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON);
        // Without the BLUETOOTH permission the same broadcast is expected to keep the voice-call
        // stream; after the permission is granted, it moves to the music stream.
        assertEquals(AudioManager.STREAM_VOICE_CALL, streamTypeAfterBroadcastWhilePlaying(bluetoothOn));
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH);
        assertEquals(AudioManager.STREAM_MUSIC, streamTypeAfterBroadcastWhilePlaying(bluetoothOn));
    }

    @Test
    public void releaseEndsThreadsAndLaterCallsDoNothing() throws Exception {
        player.play(path);
        events.await("end " + path);
        player.release();
        // All three worker threads must have ended once release returns.
        assertFalse(events.controlThread.isAlive());
        assertFalse(events.outputThread.isAlive());
        assertFalse(inputThread.isAlive());

        List<String> before = events.snapshot();
        player.doControlMusic(control(CCMiniMusicPlayer.MUSIC_PLAY, path));
        player.pause();
        player.stop();
        player.seek(0.5f);
        player.setVolume(0.2f);
        player.release();
        // No further events after release: every command is ignored, and a second release adds
        // nothing.
        assertEquals(before, events.snapshot());
    }
}
