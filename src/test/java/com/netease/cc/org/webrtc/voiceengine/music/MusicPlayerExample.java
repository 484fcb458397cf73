/*
 * Drives the music player through one full play under Robolectric's media shadows. It writes an
 * 8192-byte file and registers the same bytes as a one-second, 44100 Hz stereo audio/mpeg track,
 * with a decoder that passes input through unchanged. The listener prints events and counts
 * delivered bytes. Two latches let the test thread wait first for the end of play, then for state
 * 3 after stop(). Only then are position, pause, seek, volume, stop and release exercised, in that
 * order.
 */
package com.netease.cc.org.webrtc.voiceengine.music;

import android.app.Application;
import android.media.MediaFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A caller of the music player: writes a short file, plays it and prints the callbacks, then
 * pauses, seeks, sets a volume, stops and releases. The device's part (what the file holds and its
 * decoder) is registered with Robolectric's media framework.
 */
@RunWith(RobolectricTestRunner.class)
public class MusicPlayerExample {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // One array serves as both the file's contents and the track's samples. The file write
        // only makes the path exist on disk.
        byte[] pcm = new byte[8192];
        File file = new File(app.getCacheDir(), "example.mp3");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(pcm);
        }
        MediaFormat format = MediaFormat.createAudioFormat("audio/mpeg", 44100, 2);
        // KEY_DURATION is in microseconds, so this track reports one second.
        format.setLong(MediaFormat.KEY_DURATION, 1_000_000L);
        // The data source is keyed by the same path later given to play(), so an extractor opened
        // on that path finds this track.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(file.getPath()), format, pcm);
        // With both buffers 2048 bytes, the lambda copies each input buffer into its output, so
        // decoded bytes equal the registered samples.
        ShadowMediaCodec.addDecoder("audio/mpeg",
                new ShadowMediaCodec.CodecConfig(2048, 2048, (in, out) -> out.put(in)));

        // AtomicLong keeps the byte count consistent whichever thread delivers the callbacks.
        final AtomicLong bytes = new AtomicLong();
        final CountDownLatch ended = new CountDownLatch(1);
        final CountDownLatch stopped = new CountDownLatch(1);
        CCMiniMusicPlayer player = new CCMiniMusicPlayer(app, new CCMiniMusicPlayer.AudioListener() {
            @Override
            public void onVolumeChange(float volume) {
                System.out.println("volume: " + volume);
            }

            @Override
            public void onMusicStart(int sampleRate, int channels) {
                System.out.println("start: " + sampleRate + " Hz, " + channels + " channels");
            }

            @Override
            public void onAudioData(byte[] data, int length) {
                bytes.addAndGet(length);
            }

            @Override
            public void onStateChange(int state) {
                System.out.println("state: " + state);
                // Only state 3 releases the stop latch that the wait after stop() depends on.
                if (state == 3) {
                    stopped.countDown();
                }
            }

            @Override
            public void onError(int error) {
                System.out.println("error: " + error);
            }

            @Override
            public void onPlayEnd(String path) {
                System.out.println("end: " + path + ", " + bytes.get() + " PCM bytes");
                ended.countDown();
            }
        });

        player.play(file.getPath());
        // await returns false after 20 seconds without throwing, and the result is not checked, so
        // the run continues either way.
        ended.await(20, TimeUnit.SECONDS);
        System.out.println("duration: " + player.getMusicDurationUs() + " us, stream type "
                + player.getStreamType());
        player.pause();
        player.seek(0.5f);
        player.setVolume(0.456f);
        player.stop();
        // Waits up to 20 seconds for state 3 before reading the position; as above, a timeout is
        // not reported.
        stopped.await(20, TimeUnit.SECONDS);
        System.out.println("position after seek: " + player.getMusicTsMs() + " ms");
        player.release();
        System.out.println("released");
    }
}
