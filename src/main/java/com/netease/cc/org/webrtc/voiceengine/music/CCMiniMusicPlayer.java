/*
 * Plays a local audio file by pulling samples with MediaExtractor, decoding them with MediaCodec
 * and writing the PCM to an AudioTrack, while handing each decoded chunk to an AudioListener. The
 * public control methods only post messages to a HandlerThread, and handleMessage performs every
 * state change there, one message at a time. Two worker threads poll the shared state field: while
 * it is PLAY one feeds compressed samples into the codec and the other drains decoded PCM into the
 * track. Wired, Bluetooth and call-state listeners set up on MSG_INIT choose the output stream and
 * mute the track during calls. play must come first, since it creates the thread and posts
 * MSG_INIT ahead of MSG_START; release posts MSG_RELEASE and then joins the thread.
 */
package com.netease.cc.org.webrtc.voiceengine.music;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Implements Handler.Callback so every MSG_* code is handled in handleMessage on controlThread's
 * looper, which keeps state changes in the order they were requested.
 */
public class CCMiniMusicPlayer implements Handler.Callback {
    private final String TAG = "CCMiniMusicPlayer";
    private HandlerThread controlThread;
    private Handler controlHandler;
    /**
     * Internal message codes for handleMessage. MSG_INIT is posted only once, when the handler is
     * first created.
     */
    private final int MSG_INIT = 100;
    private final int MSG_START = 101;
    private final int MSG_PAUSE = 102;
    private final int MSG_RESUME = 103;
    private final int MSG_STOP = 104;
    private final int MSG_SEEK = 105;
    private final int MSG_RELEASE = 110;

    /**
     * Both workers are created on the first successful play and loop until state becomes RELEASE,
     * so later plays reuse the same threads.
     */
    private Thread inputThread = null, outputThread = null;
    /**
     * A 10 ms wait for dequeueInputBuffer and dequeueOutputBuffer, so each worker iteration
     * returns within about that time when the codec has no buffer ready.
     */
    private static final int TIMEOUT_US = 10000;
    private MediaCodec mMediaCodec;
    private MediaExtractor mediaExtractor;
    /**
     * feedData sets sawInputEOS when the extractor runs dry, and drainData sets sawOutputEOS when
     * the codec returns its end-of-stream flag. doPlay and doSeek clear both.
     */
    private boolean sawInputEOS = false, sawOutputEOS = false;
    /**
     * Reused output array that grows to the largest decoded chunk seen. The same array is passed
     * to onAudioData, so its contents are overwritten by the next chunk.
     */
    private byte[] decodeData = null;
    /**
     * durationUs comes from the track's KEY_DURATION. decoderTimeUs is the sample time of the last
     * buffer queued. presentTimeMs is the presentation time of the last chunk written, and doSeek
     * sets it to -1 until new output arrives.
     */
    long durationUs = 0;
    long decoderTimeUs = 0;
    long presentTimeMs = 0;
    /**
     * Assigned in registReceiver on MSG_INIT; initHeadSet reads the wired-headset state from it.
     */
    private AudioManager audioManager;

    private int sampleRate;
    private int channels;

    /*音乐音量控制(0-1)*/
    private float volume = 1.0f;
    /**
     * Toggled through MUSIC_LOCAL_PLAY. When false, doSetVolume sets the track to 0, but decoding
     * and onAudioData continue.
     */
    private boolean enableAudioTrackPlay = true;//是否支持本地播放

    /**
     * Each flag is true only while its worker is inside feedData or drainData;
     * waitMediaCodecFinish polls both.
     */
    private AtomicBoolean inputThreadWork = new AtomicBoolean(false);
    private AtomicBoolean outputThreadWork = new AtomicBoolean(false);

    /**
     * streamType is the stream the current AudioTrack was built on. targetStreamType is the one
     * updateStreamType wants, and drainData rebuilds the track when the two differ.
     */
    int streamType = AudioManager.STREAM_MUSIC;
    int targetStreamType = AudioManager.STREAM_MUSIC;

    /**
     * Command codes read from msg.arg1 in doControlMusic. They are separate from the internal
     * MSG_* codes.
     */
    public final static int MUSIC_PLAY = 0x01;
    public final static int MUSIC_PAUSE = 0x02;
    public final static int MUSIC_RESUME = 0x03;
    public final static int MUSIC_STOP = 0x04;
    public final static int MUSIC_SEEK = 0x05;
    public final static int MUSIC_VOLUME = 0x06;
    public final static int MUSIC_LOCAL_PLAY = 0x07;

    private String url;
    private Context mContext = null;
    private AudioTrack mAudioTrack;

    /**
     * Player states. id() is the value passed to AudioListener.onStateChange.
     */
    enum STATE {
        PLAY(1),
        PAUSE(2),
        STOP(3),
        RELEASE(4);

        private int mValue;
        private STATE(int value) {
            mValue = value;
        }

        public int id() {
            return mValue;
        }
    }

    /**
     * Changed only through changeState on the control thread. Both worker loops read it on every
     * iteration to decide whether to work, sleep or exit.
     */
    private STATE state = STATE.STOP;
    private AudioListener listener = null;

    /**
     * Only stores its arguments; no thread or receiver starts until play.
     */
    public CCMiniMusicPlayer(Context context, AudioListener listener) {
        this.listener = listener;
        this.mContext = context;
    }


    /*
        播放控制接口
     */
    public void play(String url) {
        // The control thread is created lazily on the first play and reused by later plays.
        if (controlThread == null) {
            controlThread = new HandlerThread("AudioDecodeThread");
            controlThread.start();
        }

        // When the handler is created, MSG_INIT is queued before any MSG_START. Audio manager and
        // receivers are therefore set up before doPlay runs.
        if (controlHandler == null) {
            controlHandler = new Handler(controlThread.getLooper(), this);
            controlHandler.obtainMessage(MSG_INIT).sendToTarget();
        }


        // doPlay accepts the request only from STOP, so calling play while playing or paused
        // produces ERROR_STATE through onError.
        controlHandler.obtainMessage(MSG_START, url).sendToTarget();
    }

    public void pause() {
        if (controlHandler != null) {
            controlHandler.obtainMessage(MSG_PAUSE).sendToTarget();
        }
    }

    public void resume() {
        if (controlHandler != null) {
            controlHandler.obtainMessage(MSG_RESUME).sendToTarget();
        }
    }

    public void stop() {
        if (controlHandler != null) {
            controlHandler.obtainMessage(MSG_STOP).sendToTarget();
        }
    }

    /**
     * The fraction travels boxed as msg.obj; arg1 and arg2 are unused. doSeek multiplies it by
     * durationUs.
     */
    public void seek(float percent) {
        if (controlHandler != null) {
            controlHandler.obtainMessage(MSG_SEEK, 0, 0, percent).sendToTarget();
        }
    }

    /**
     * Runs on the caller's thread, not through the handler, and stores the value even before a
     * track exists. Example: 0.456 formats to "0.46" and is stored as 0.46f; Locale.US keeps the
     * '.' separator that Float.valueOf parses.
     */
    public void setVolume(float volume) {
        //format到小数点后两位
        DecimalFormat decimalFormat=new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.US));
        this.volume = Float.valueOf(decimalFormat.format(volume));
        doSetVolume(this.volume);
    }

    /**
     * Called from setVolume, initAudioTrack, MUSIC_LOCAL_PLAY and the call-state listener. With no
     * track it returns before notifying the listener. The listener gets the requested value, while
     * the track gets the clamped one, e.g. -0.2 becomes 0.0.
     */
    private void doSetVolume(float v) {
        if (mAudioTrack == null) {
            return;
        }
        if (listener != null) {
            listener.onVolumeChange(v);
        }

        if (enableAudioTrackPlay && !isInCall) { //大于0.8按照0.8处理
            v = Math.max(Math.min(v, 0.8f), 0.0f);
        } else {
            // local playback is muted while it is disabled or a call is active
            v = 0.0f;
        }

        // Exceptions from the track's setVolume are swallowed, leaving the previous track volume
        // in place.
        try {
            mAudioTrack.setVolume(v);
        } catch (Exception e) {
        }
    }

    /**
     * Can return -1 briefly after a seek, until the output worker writes the next chunk.
     */
    public long getMusicTsMs() {
        return presentTimeMs;
    }

    public long getMusicDurationUs() {
        return durationUs;
    }

    /**
     * The RELEASE check only catches a second release after the first has finished, because state
     * changes only when MSG_RELEASE is handled.
     */
    public void release() {
        if (state == STATE.RELEASE) {
            return;
        }

        if (controlHandler != null) {
            controlHandler.obtainMessage(MSG_RELEASE).sendToTarget();
        }

        if (controlThread != null) {
            try {
                // quitSafely still runs the queued MSG_RELEASE before the looper exits, and join
                // blocks the caller until doRelease has joined the workers and freed the codec,
                // track and extractor.
                controlThread.quitSafely();
                controlThread.join();
                controlThread = null;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }


        // With the handler gone, pause, resume, stop and seek become no-ops.
        controlHandler = null;
    }

    /*
    Only in audioThread
     */
    private int doPlay(String url) {
        // Checks run in a fixed order: file exists, state is STOP, the format yields a decoder,
        // then the track starts. handleMessage forwards any non-zero result to onError.
        this.url = url;
        if (!isFileExist(url)) {
            return AudioListener.ERROR_FILE_NOT_EXIST;
        }

        boolean ret = (state == STATE.STOP);
        if (!ret) {
            return AudioListener.ERROR_STATE;
        }

        /*
        初始化Codec
         */
        ret = detectAudioFormat(url);
        if (!ret) {
            return AudioListener.ERROR_FORMAT;
        }

        ret = initAudioTrack(sampleRate, channels);
        if (!ret) {
            return AudioListener.ERROR_INIT_AUDIO_TRACK;
        }

        // PLAY is set before the workers start or resume, so their next loop iteration begins
        // feeding and draining at once.
        changeState(STATE.PLAY);
        decoderTimeUs = 0;
        presentTimeMs = 0;
        sawInputEOS = false;
        sawOutputEOS = false;

        listener.onMusicStart(sampleRate, channels);
        listener.onStateChange(STATE.PLAY.id());

        // These create threads only on the first play; after a stop the existing workers pick up
        // work again when state returns to PLAY.
        startInputThread();
        startOutputThread();
        return 0;
    }

    /**
     * Waits at most 100 × 10 ms, about one second, for both workers to leave their current call.
     * Callers change state first, so a worker that finishes does not start another call.
     */
    private void waitMediaCodecFinish() {
        for (int i = 100; (inputThreadWork.get() || outputThreadWork.get()); i --) {
            if (i <= 0) {
                break;
            }

            sleep(10);
        }
    }

    /*
    Only in audioThread
     */
    private void doStop() {
        // changeState refuses STOP from STOP or RELEASE, so a repeated stop does nothing. The
        // codec is stopped only after the workers are idle, so no worker is still using it.
        if (changeState(STATE.STOP)) {
            listener.onStateChange(state.id());

            waitMediaCodecFinish();
            try {
                mMediaCodec.stop();
                mMediaCodec.release();
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                mAudioTrack.stop();
                mAudioTrack.flush();
                mAudioTrack.release();
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                mediaExtractor.release();
                // Clearing the extractor makes the next detectAudioFormat create a fresh one; the
                // codec and track fields are replaced there and in newAudioTrack.
                mediaExtractor = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /*
    Only in audioThread
     */
    private void doPause() {
        // Allowed only from PLAY. The output worker stops writing because its loop only sleeps
        // while paused.
        boolean ret = changeState(STATE.PAUSE);
        if (ret) {
            listener.onStateChange(state.id());
            mAudioTrack.pause();
        }
    }

    /*
    Only in audioThread
     */
    private void doResume() {
        // This check is needed because changeState allows STOP to PLAY; without it, a resume after
        // stop would restart the workers against a released codec.
        if (state != STATE.PAUSE) {
            return;
        }

        boolean ret = changeState(STATE.PLAY);
        if (ret) {
            listener.onStateChange(state.id());
            mAudioTrack.play();
        }
    }

    /**
     * Pauses so the workers go idle, waits for them, then flushes the track and codec so audio
     * from before the seek is not heard. Example: percent 0.5 with durationUs 180000000 seeks to
     * the sync sample closest to 90000000 µs. A player that was paused stays paused.
     */
    private void doSeek(float percent) {
        if (state == STATE.STOP || state == STATE.RELEASE) {
            return;
        }

        STATE preState = state;
        doPause();
        waitMediaCodecFinish();
        mAudioTrack.pause();
        presentTimeMs = -1L;
        mAudioTrack.flush();
        mMediaCodec.flush();
        mediaExtractor.seekTo((long)(durationUs * percent), MediaExtractor.SEEK_TO_CLOSEST_SYNC);
        // A seek after the end of the stream starts feeding and draining again.
        sawInputEOS = false;
        sawOutputEOS = false;

        if (preState == STATE.PLAY) {
            doResume();
        }
    }

    /*
    Only in audioThread
     */
    private void doRelease() {
        //取消监听
        unRegisterReceiver();

        if (inputThread != null) {
            try {
                inputThread.join();
            } catch (Exception e) {

            }
            inputThread = null;
        }

        if (outputThread != null) {
            try {
                outputThread.join();
            } catch (Exception e) {

            }
            outputThread = null;
        }

        if (mMediaCodec != null) {
            try {
                mMediaCodec.stop();
                mMediaCodec.release();

            } catch (Exception e) {

            }

            mMediaCodec = null;
        }

        if (mAudioTrack != null) {
            try {
                mAudioTrack.stop();
                mAudioTrack.flush();
                mAudioTrack.release();

            } catch (Exception e) {

            }

            mAudioTrack = null;
        }

        if (mediaExtractor != null) {
            try {
                mediaExtractor.release();
            } catch (Exception e) {

            }

            mediaExtractor = null;
        }

        this.mContext = null;
    }

    /**
     * The old track is stopped and released here only if it is playing. Two channels select
     * stereo; any other count is configured as mono. Setting streamType here makes drainData's
     * comparison match the new track.
     */
    private void newAudioTrack(int samplerate, int channels) throws Exception {
        try {
            if (mAudioTrack != null && mAudioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                mAudioTrack.stop();
                mAudioTrack.flush();
                mAudioTrack.release();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        int buffersize = AudioTrack.getMinBufferSize(samplerate, (channels == 2) ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        streamType = targetStreamType;

        mAudioTrack = new AudioTrack(streamType, samplerate, (channels == 2) ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, buffersize, AudioTrack.MODE_STREAM);
        mAudioTrack.setPlaybackRate(samplerate);
    }

    /**
     * The stored volume is applied to the new track before play, so the rebuilt track starts at
     * the current level. Returns false if construction or play throws.
     */
    private boolean initAudioTrack(int samplerate, int channels) {
        boolean ret = true;
        try {
            newAudioTrack(samplerate, channels);
            doSetVolume(volume);
            mAudioTrack.play();
        } catch (Exception e) {
            ret = false;
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Only local file paths pass; File.exists decides.
     */
    private boolean isFileExist(String url) {
        boolean ret = false;
        try {
            File f = new File(url);
            ret = f.exists();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ret;
    }

    /*
    播放结束
     */
    private void onPlayEnd() {
        listener.onPlayEnd(url);
    }

    /**
     * Runs on a worker thread. It reports ERROR_DECODER and posts MSG_STOP, so teardown happens on
     * the control thread.
     */
    private void onCodecException() {
        listener.onError(AudioListener.ERROR_DECODER);
        stop();
    }

    /*
    解析audio格式
     */
    private boolean detectAudioFormat(String url) {
        // Takes the first track whose MIME type starts with "audio", builds a decoder for that
        // type and reads rate, channels and duration from its format. It configures the decoder
        // without a surface, starts it, caches its buffer arrays and selects the track. Returns
        // false when no audio track exists or an IOException occurs.
        boolean ret = true;
        try {
            if (mediaExtractor == null) {
                mediaExtractor = new MediaExtractor();
            }
            mediaExtractor.setDataSource(url);
            int trackCnt = mediaExtractor.getTrackCount();
            int availableTrack = -1;
            for (int i = 0; i < trackCnt; i++) {
                MediaFormat mf = mediaExtractor.getTrackFormat(i);
                String mime = mf.getString(MediaFormat.KEY_MIME);
                if (mime.startsWith("audio")) {
                    availableTrack = i;
                    break;
                }
            }

            if (availableTrack < 0) {
                return false;
            }

            /*
            解析音频参数
             */
            MediaFormat mediaFormat = mediaExtractor.getTrackFormat(availableTrack);
            String mime = mediaFormat.getString(MediaFormat.KEY_MIME);
            mMediaCodec = MediaCodec.createDecoderByType(mime);
            sampleRate = mediaFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            channels = mediaFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);

            durationUs = mediaFormat.getLong(MediaFormat.KEY_DURATION);
            mMediaCodec.configure(mediaFormat, null, null, 0);
            mMediaCodec.start();
            codecInputBuffers = mMediaCodec.getInputBuffers();
            codecOutputBuffers = mMediaCodec.getOutputBuffers();
            info = new MediaCodec.BufferInfo();
            mediaExtractor.selectTrack(availableTrack);
        } catch (IOException e) {
            ret = false;
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Buffer arrays indexed by the indices returned from dequeueInputBuffer and
     * dequeueOutputBuffer; drainData refreshes the output array on INFO_OUTPUT_BUFFERS_CHANGED.
     */
    private ByteBuffer[] codecInputBuffers;
    private ByteBuffer[] codecOutputBuffers;
    private MediaCodec.BufferInfo info;
    /*
    持续向codec喂数据, 阻塞式操作
     */
    private void feedData() {
        try {
            if (sawInputEOS) {
                sleep(100);
                return;
            }

            int inputBufIndex = mMediaCodec.dequeueInputBuffer(TIMEOUT_US);
            if (inputBufIndex >= 0) {
                ByteBuffer dstBuf = codecInputBuffers[inputBufIndex];
                int sampleSize = mediaExtractor.readSampleData(dstBuf, 0);
                if (sampleSize < 0) {
                    sawInputEOS = true;
                    sampleSize = 0;
                } else {
                    decoderTimeUs = mediaExtractor.getSampleTime();
                }

                mMediaCodec.queueInputBuffer(inputBufIndex, 0, sampleSize, decoderTimeUs, sawInputEOS ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                if (!sawInputEOS) {
                    mediaExtractor.advance();
                }
            }
        } catch (Exception e) {
            onCodecException();
            e.printStackTrace();
        }
    }

    /**
     * While in PLAY the loop does not sleep between calls; the 10 ms dequeue timeout and the 100
     * ms EOS sleep set the pace. Paused or stopped, it polls every 100 ms.
     */
    private void startInputThread() {
        if (this.inputThread == null) {
            this.inputThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (state != STATE.RELEASE) {
                        switch (state) {
                            case PLAY:
                                inputThreadWork.set(true);
                                feedData();
                                inputThreadWork.set(false);
                                break;

                            case PAUSE:
                            case STOP:
                            default:
                                sleep(100);
                                break;
                        }
                    }
                }
            });

            inputThread.start();
        }
    }

    /*
    从codec中读取播放数据, 阻塞式操作
     */
    private void drainData() {
        try {
            if (sawOutputEOS) {
                sleep(100);
                return;
            }
            int outputBufIndex = mMediaCodec.dequeueOutputBuffer(info, TIMEOUT_US);
            if (outputBufIndex >= 0) {
                ByteBuffer buf = codecOutputBuffers[outputBufIndex];

                // Example: chunks of 4096, then 8192, then 2048 bytes allocate 4096, reallocate to
                // 8192, then reuse the 8192-byte array.
                if (decodeData == null || decodeData.length < info.size) {
                    decodeData = new byte[info.size];
                    Log.i(TAG, "new alloc size " + info.size);
                }

                buf.get(this.decodeData, 0, info.size);
                buf.clear();

                if (info.size > 0) {
                    presentTimeMs = (info.presentationTimeUs / 1000);
                    // A headset change only sets targetStreamType; the track is rebuilt on the new
                    // stream here, before the next write.
                    if (targetStreamType != streamType) {
                        streamType = targetStreamType;
                        initAudioTrack(sampleRate, channels);
                    }

                    listener.onAudioData(decodeData, info.size);
                    mAudioTrack.write(this.decodeData, 0, info.size);
                }

                mMediaCodec.releaseOutputBuffer(outputBufIndex, false);
                // onPlayEnd fires once per stream end, while state stays PLAY; from then on
                // drainData only sleeps until a seek, stop or release.
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    sawOutputEOS = true;
                    onPlayEnd();
                }
            } else if (outputBufIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                codecOutputBuffers = mMediaCodec.getOutputBuffers();
            } else if (outputBufIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                MediaFormat oformat = mMediaCodec.getOutputFormat();
                mAudioTrack.setPlaybackRate(oformat.getInteger(MediaFormat.KEY_SAMPLE_RATE));
            }
        } catch (Exception e) {
            onCodecException();
            e.printStackTrace();
        }
    }

    /**
     * Mirrors the input loop. It drains while in PLAY and polls every 100 ms otherwise.
     */
    private void startOutputThread() {
        if (this.outputThread == null) {
            this.outputThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (state != STATE.RELEASE) {
                        switch (state) {
                            case PLAY:
                                outputThreadWork.set(true);
                                drainData();
                                outputThreadWork.set(false);
                                break;

                            case PAUSE:
                            case STOP:
                            default:
                                sleep(100);
                                break;
                        }
                    }
                }
            });

            outputThread.start();
        }
    }

    /**
     * Interruptions are printed and ignored, so a sleep cannot end a worker loop early.
     */
    private void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Allowed moves: PLAY to PAUSE, STOP or RELEASE; PAUSE to PLAY, STOP or RELEASE; STOP to PLAY
     * or RELEASE; nothing from RELEASE. A move to the current state returns false, and so does any
     * refused move.
     */
    private boolean changeState(STATE newState) {
        boolean ret = false;
        switch (state) {
            case PLAY: {
                if (newState == STATE.PAUSE || newState == STATE.STOP || newState == STATE.RELEASE) {
                    state = newState;
                    ret = true;
                }
            }
            break;

            case PAUSE: {
                if (newState == STATE.PLAY || newState == STATE.STOP || newState == STATE.RELEASE) {
                    state = newState;
                    ret = true;
                }
            }
            break;

            case STOP: {
                if (newState == STATE.PLAY || newState == STATE.RELEASE) {
                    ret = true;
                    state = newState;
                }
            }

            default:
                break;
        }

        return ret;
    }

    /**
     * A message-based entry that dispatches on msg.arg1 to the public methods and runs on the
     * caller's thread. obj must be a String for play, a Float for seek and volume, and a Boolean
     * for local play, or the cast throws.
     */
    public void doControlMusic(Message msg) {
        if (state == STATE.RELEASE) { //已经销毁
            return;
        }

        switch (msg.arg1) {
            case MUSIC_PLAY:
                play((String)msg.obj);
                break;

            case MUSIC_PAUSE:
                pause();
                break;

            case MUSIC_RESUME:
                resume();
                break;

            case MUSIC_STOP:
                stop();
                break;

            case MUSIC_SEEK:
                seek((Float)msg.obj);
                break;

            case MUSIC_VOLUME:
                setVolume((Float)msg.obj);
                break;

            case MUSIC_LOCAL_PLAY:
                // Unlike the other commands, this writes the flag and applies the volume directly
                // instead of going through the handler.
                this.enableAudioTrackPlay = (Boolean) msg.obj;
                doSetVolume(this.volume);
                break;

            default:
                break;
        }
    }

    @Override
    public boolean handleMessage(Message message) {
        int ret = 0;
        switch (message.what) {
            case MSG_INIT:
                registReceiver();
                break;

            case MSG_START:
                ret = doPlay((String) message.obj);
                if (ret != 0 && listener != null) {
                    listener.onError(ret);
                }
                break;

            case MSG_PAUSE:
                doPause();
                break;

            case MSG_RESUME:
                doResume();
                break;

            case MSG_STOP:
                doStop();
                break;

            case MSG_SEEK:
                doSeek((Float)message.obj);
                break;

            case MSG_RELEASE:
                // RELEASE is set before doRelease so both worker loops exit and the joins inside
                // doRelease can return.
                changeState(STATE.RELEASE);
                doRelease();
                break;

            default:
                break;
        }

        return false;
    }




    /**
     * Callbacks arrive on different threads: onMusicStart and onStateChange on the control thread,
     * onAudioData and onPlayEnd on the output worker, onError on the control thread or either
     * worker, and onVolumeChange on whichever thread changed the volume.
     */
    public interface AudioListener {
        /*
        Error codes
         */
        int ERROR_DECODER = 0x00;
        /**
         * ERROR_DECODER equals doPlay's success value 0, so handleMessage never sends it; it
         * reaches onError only through onCodecException.
         */
        int ERROR_FILE_NOT_EXIST = 0x01;
        int ERROR_FORMAT = 0x02;
        int ERROR_INIT_AUDIO_TRACK = 0x03;
        int ERROR_STATE = 0x04;

        /*
        音量event
         */
        void onVolumeChange(float volume);

        /*
        音频开始
         */
        void onMusicStart(int sampleRate, int channels);

        /*
        音频数据
         */
        void onAudioData(byte[] data, int length);

        /*
        状态改变
         */
        void onStateChange(int state);

        /*
        播放错误
         */
        void onError(int error);

        /*
        播放结束
         */
        void onPlayEnd(String file);
    }




    // Bluetooth headset objects
    private BluetoothProfile.ServiceListener mBTHeadsetListener = null;
    /**
     * These Bluetooth and wired-headset flags are updateStreamType's only inputs; the receivers
     * change them as broadcasts arrive.
     */
    private BroadcastReceiver mBTHeadsetReceiver = null;
    private BluetoothAdapter mBTAdapter = null;
    private BluetoothProfile mBTHeadsetProxy = null;

    private boolean mIsBTHeadsetPlugged = false;
    private boolean mIsBTHeadSetRegistered = false;

    private BroadcastReceiver ccHeadsetReceiver = null;
    private boolean mIsHeadSetRegistered = false;
    private boolean mIsWiredHeadsetPlugged = false;

    /********************************************************
     * Bluetooth Headset Broadcast Receiver
     ********************************************************/

    void initBluetooth(Context context) {
        // Returns without setting anything up unless the BLUETOOTH permission is granted. The
        // service listener keeps the headset proxy so unRegisterReceiver can close it.
        if (context == null) return;
        if (context.checkCallingOrSelfPermission(Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED)
            return;

        if (null == mBTHeadsetListener) {
            try {
                mBTHeadsetListener = new BluetoothProfile.ServiceListener() {
                    public void onServiceConnected(int profile, BluetoothProfile proxy) {
                        mBTHeadsetProxy = proxy;
                    }

                    public void onServiceDisconnected(int profile) {
                    }
                };
            } catch (Exception e) {
            }
        }

        if(!hasPermission(context, Manifest.permission.BLUETOOTH))
        {
            return;
        }

        try {
            mBTHeadsetReceiver = new BroadcastReceiver() {
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    // Only connection-state and adapter-state broadcasts change the flag; the
                    // audio-state and SCO actions in the filter fall through to updateStreamType
                    // with the flags unchanged.
                    if (action.equals(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)) {
                        int s = intent.getIntExtra(
                                BluetoothProfile.EXTRA_STATE,
                                -99);
                        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                        switch (s) {
                            case BluetoothHeadset.STATE_CONNECTED:
                                // A newly connected device counts only if its class advertises the
                                // audio or telephony service.
                                if (device != null && (device.getBluetoothClass().hasService(BluetoothClass.Service.AUDIO) || device.getBluetoothClass().hasService(BluetoothClass.Service.TELEPHONY)))
                                {
                                    mIsBTHeadsetPlugged = true;
                                }

                                break;
                            case BluetoothHeadset.STATE_DISCONNECTED:

                                mIsBTHeadsetPlugged = false;
                                break;

                        }

                    } else if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {

                        int s = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -99);
                        switch (s) {
                            case BluetoothAdapter.STATE_OFF:
                                mIsBTHeadsetPlugged = false;
                                break;

                            case BluetoothAdapter.STATE_ON:
                                // Turning the adapter on sets the flag even before any headset
                                // connects.
                                mIsBTHeadsetPlugged = true;
                                break;
                        }

                    }

                    updateStreamType();
                }
            };

        } catch (Exception e) {
        }

        // With no adapter the receiver is never registered, so mIsBTHeadSetRegistered stays false
        // and unRegisterReceiver skips it.
        mBTAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBTAdapter == null || mBTHeadsetListener == null) return;

        mBTAdapter.getProfileProxy(context, mBTHeadsetListener, BluetoothProfile.HEADSET);

        // A headset already connected at start counts as plugged.
        if (BluetoothProfile.STATE_CONNECTED == mBTAdapter.getProfileConnectionState(BluetoothProfile.HEADSET)) {
            mIsBTHeadsetPlugged = true;
        }

        IntentFilter bt = new IntentFilter(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        bt.addAction(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED);
        bt.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
        bt.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        context.registerReceiver(mBTHeadsetReceiver, bt);
        mIsBTHeadSetRegistered = true;

    }

    /********************************************************
     * Wired Headset Broadcast Receiver
     * Action: "Intent.ACTION_HEADSET_PLUG"
     ********************************************************/

    private void initHeadSet(Context context) {
        // Reads the wired-headset plug broadcasts and seeds the flag from audioManager, which
        // registReceiver must set first.
        if (ccHeadsetReceiver == null) {
            ccHeadsetReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    switch (action) {
                        case Intent.ACTION_HEADSET_PLUG:
                            // This local int shadows the player's state field inside the receiver.
                            // The value 1 means plugged, 0 means unplugged, and any other value
                            // leaves the flag unchanged.
                            int state = intent.getIntExtra("state", 0);
                            if (state == 1) {
                                mIsWiredHeadsetPlugged = true;
                            } else if (state == 0) {
                                mIsWiredHeadsetPlugged = false;
                            }
                            break;
                    }

                    updateStreamType();
                }
            };
        }

        if (context != null) {
            try {
                context.registerReceiver(ccHeadsetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
            } catch (Exception e) {
            }

            mIsHeadSetRegistered = true;
        }

        mIsWiredHeadsetPlugged = audioManager.isWiredHeadsetOn();
    }

    /**
     * True whenever the call state is not idle; doSetVolume then sets the track volume to 0.
     */
    private boolean isInCall = false;
    private PhoneStateListener phoneStateListener = null;
    /**
     * Created on the control thread during MSG_INIT, so callState callbacks come through that
     * thread's looper. The current call state is read right after listening starts, so a call
     * already in progress mutes playback at once.
     */
    private void initPhoneStateListener(Context context) {
        if (context != null) {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            phoneStateListener = new PhoneStateListener() {
                @Override
                public void onCallStateChanged(int state, String incomingNumber) {
                    super.onCallStateChanged(state, incomingNumber);
                    isInCall = (state != TelephonyManager.CALL_STATE_IDLE);
                    doSetVolume(volume);
                }
            };
            try {
                telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
                isInCall = (telephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE);
                doSetVolume(volume);
            } catch (Exception e) {
            }
        }
    }

    private boolean hasPermission(Context ctx, String strPermission)
    {
        int perm = ctx.checkCallingOrSelfPermission(strPermission);
        return perm == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Handles MSG_INIT on the control thread and needs mContext to be non-null. The final
     * updateStreamType picks the stream from the seeded flags before doPlay builds the first
     * track.
     */
    private void registReceiver() {

        audioManager = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
        initHeadSet(mContext);

        initBluetooth(mContext);

        initPhoneStateListener(mContext);

        updateStreamType();
    }

    /**
     * Closes the headset proxy, unregisters each receiver only if its registered flag is set, and
     * stops call-state updates with LISTEN_NONE. It must run before doRelease clears mContext.
     */
    private void unRegisterReceiver() {

        if (mBTAdapter != null)
        {
            if (mBTHeadsetProxy != null) {
                mBTAdapter.closeProfileProxy(BluetoothProfile.HEADSET, mBTHeadsetProxy);
                mBTHeadsetProxy = null;
            }
            mBTAdapter = null;
        }

        if (mBTHeadsetListener != null)
        {
            mBTHeadsetListener = null;
        }

        if (mContext != null) {
            if (ccHeadsetReceiver != null && mIsHeadSetRegistered) {
                try {
                    mContext.unregisterReceiver(ccHeadsetReceiver);
                } catch (Exception e) {
                }
                mIsHeadSetRegistered = false;
            }

            if (mBTHeadsetReceiver != null && mIsBTHeadSetRegistered) {
                try {
                    mContext.unregisterReceiver(mBTHeadsetReceiver);
                } catch (Exception e) {
                }
                mIsBTHeadSetRegistered = false;
            }

            if (phoneStateListener != null) {
                try {
                    ((TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE)).listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
                } catch (Exception e) {
                }
                phoneStateListener = null;
            }
        }

        ccHeadsetReceiver = null;
        mBTHeadsetReceiver = null;
    }

    /**
     * Example: with neither a Bluetooth nor a wired headset, the target becomes STREAM_VOICE_CALL;
     * plugging in either switches it back to STREAM_MUSIC. Only the target changes here, and
     * drainData rebuilds the track on its next non-empty chunk.
     */
    private void updateStreamType() {
        int audioType = AudioManager.STREAM_MUSIC;
        if (!mIsBTHeadsetPlugged && !mIsWiredHeadsetPlugged) {
            audioType = AudioManager.STREAM_VOICE_CALL;
        }

        if (audioType != targetStreamType) {
            targetStreamType = audioType;
        }
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public int getChannels() {
        return channels;
    }

    /**
     * Returns the rounded value before clamping, e.g. 0.95 even though the track plays at 0.8.
     */
    public float getMusicVolume ()
    {
        return volume;
    }


    /**
     * The stream of the current track, which can lag targetStreamType until drainData rebuilds it.
     */
    public int getStreamType() {
        return streamType;
    }
}
