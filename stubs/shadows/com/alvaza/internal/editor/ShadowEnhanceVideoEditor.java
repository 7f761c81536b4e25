/*
 * Stand-in: the native engine behind EnhanceVideoEditor. It keeps the media handed to it and
 * plays them as one timeline on a looper (prepared, position ticks, seek done, completion),
 * asks the custom-draw layers to draw while playing and exporting, exports by writing a text
 * description of what it was handed at the save path (start, progress, end), fills snapshots with
 * a colour taken from the time, and reads media info from the file itself (image size, MP4 header,
 * WAV header and samples, MP3 frames decoded by jlayer).
 */
package com.alvaza.internal.editor;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;

import com.alvaza.internal.editor.modal.AudioObject;
import com.alvaza.internal.editor.modal.CustomDrawM;
import com.alvaza.internal.editor.modal.ImageObject;
import com.alvaza.internal.editor.modal.M;
import com.alvaza.internal.editor.modal.MGroup;
import com.alvaza.internal.editor.modal.MediaInfo;
import com.alvaza.internal.editor.modal.MediaObject2;
import com.alvaza.internal.editor.modal.OverlayImage;
import com.alvaza.internal.editor.modal.TransitionM;
import com.alvaza.internal.editor.modal.VideoConfig2;

import org.mp4parser.IsoFile;
import org.mp4parser.boxes.sampleentry.AudioSampleEntry;
import org.mp4parser.boxes.iso14496.part12.MediaHeaderBox;
import org.mp4parser.boxes.iso14496.part12.MovieBox;
import org.mp4parser.boxes.iso14496.part12.MovieHeaderBox;
import org.mp4parser.boxes.iso14496.part12.SampleTableBox;
import org.mp4parser.boxes.iso14496.part12.SyncSampleBox;
import org.mp4parser.boxes.iso14496.part12.TrackBox;
import org.mp4parser.boxes.iso14496.part12.TrackHeaderBox;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.JavaLayerException;
import javazoom.jl.decoder.SampleBuffer;

/**
 * Emulates the native editor under Robolectric. The native calls land on this shadow's lists and
 * counters, and each outcome goes back to EnhanceVideoEditor through postEventFromNative on the
 * looper captured at setup, so events arrive only as that looper runs. Playback, export and
 * snapshots are timed and computed here from the handed media alone: no video frame is rendered or
 * encoded, and op codes, filters and noise levels change nothing.
 */
@Implements(EnhanceVideoEditor.class)
public class ShadowEnhanceVideoEditor {
    /** Looper time between two position events while playing. */
    static final int TICK_MS = 40;
    /** Looper time the export takes per frame it encodes. */
    static final int FRAME_MS = 10;
    /** The end code of a cancelled export (VirtualVideo.WHAT_EXPORT_CANCEL). */
    static final int EXPORT_CANCELED = -8;
    /**
     * Hands out 1, 2, 3 and so on as native context values, so each editor gets a distinct
     * non-zero handle with no native object behind it.
     */
    private static final AtomicLong contexts = new AtomicLong();
    /** The export modes by the ordinal the editor hands over (EnhanceVideoEditor.ExportMode). */
    private static final String[] EXPORT_MODES = {"normal", "fast join", "reverse", "fast reverse", "gif", "webp", "convert"};

    @RealObject
    private EnhanceVideoEditor realObject;
    private Object editorRef;
    private Handler handler;
    private final List<M> sources = new ArrayList<>();
    private final List<M> audioSources = new ArrayList<>();
    private boolean autoRepeat;
    private boolean playing;
    private int position;
    private long lastTick;
    private int[] videoParams;
    /** The size the timeline was built at: custom-draw layers draw at it while playing. */
    private int buildWidth, buildHeight;
    private int exportMode;
    private boolean exporting;
    private String savePath;
    private int exportedMs;
    private int savingProgress;

    /**
     * Empty here: the support flag, provider info, tokens and asset manager are all dropped.
     */
    @Implementation
    protected static void native_init(boolean supported, String providerInfo, String[] tokens, Object assetManager) {
    }

    /**
     * Empty here: every op code and its arguments are ignored.
     */
    @Implementation
    protected static void native_opC(int opCode, int... args) {
    }

    @Implementation
    protected void native_setup(Object editorRef, Object renderNode) {
        this.editorRef = editorRef;
        Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        handler = new Handler(looper);
        ReflectionHelpers.setField(realObject, "m_lNativeContext", contexts.incrementAndGet());
    }

    @Implementation
    protected void native_release() {
        native_stop();
        exporting = false;
        handler.removeCallbacksAndMessages(null);
        ReflectionHelpers.setField(realObject, "m_lNativeContext", 0L);
    }

    @Implementation
    protected void native_finalize() {
        native_release();
    }

    @Implementation
    protected void native_reset() {
        native_stop();
        sources.clear();
        audioSources.clear();
    }

    /**
     * The media is only held, never opened or checked, and 0 comes back whatever is handed.
     */
    @Implementation
    protected int native_addDataSource(M media) {
        sources.add(media);
        return 0;
    }

    /**
     * With clip (the player's replace) the audio held so far is dropped first; null adds nothing.
     */
    @Implementation
    protected int native_addAudioSource(M media, boolean clip) {
        if (clip) {
            audioSources.clear();
        }
        if (media != null) {
            audioSources.add(media);
        }
        return 0;
    }

    /**
     * The new media takes the old one's place, else goes before the next one, else at the end.
     */
    @Implementation
    protected int native_updateDataSource(M oldMedia, M newMedia, M nextMedia, boolean byTime, boolean byClip) {
        // byTime and byClip are ignored here; only the order of the held list changes.
        int at = sources.indexOf(oldMedia);
        sources.remove(oldMedia);
        if (newMedia != null) {
            sources.remove(newMedia);
            if (at < 0) {
                at = sources.indexOf(nextMedia);
            }
            sources.add(at < 0 ? sources.size() : at, newMedia);
        }
        return 0;
    }

    /**
     * The filter type and data are dropped, and 0 comes back, so nothing that is played or
     * exported changes.
     */
    @Implementation
    protected int native_customFilter(int type, byte[] data) {
        return 0;
    }

    /**
     * The level is dropped and 0 comes back.
     */
    @Implementation
    protected int native_setAudioNsLevel(int level) {
        return 0;
    }

    @Implementation
    protected int native_setAutoRepeat(boolean autoRepeat) {
        this.autoRepeat = autoRepeat;
        return 0;
    }

    /**
     * Nothing is redrawn or rebuilt here; the position and the held lists stay as they are.
     */
    @Implementation
    protected int native_refresh() {
        return 0;
    }

    @Implementation
    protected void native_setRenderer(SurfaceRenderer renderer) {
        if (renderer != null) {
            ((ShadowSurfaceRenderer) Shadow.extract(renderer)).setSource(this);
        }
    }

    /**
     * The playback and build flags are ignored; only the size is kept before the prepared and
     * position events are queued.
     */
    @Implementation
    protected int native_build(int width, int height, int playbackFlags, int flags) {
        buildWidth = width;
        buildHeight = height;
        prepared();
        return 0;
    }

    /**
     * The start time, duration and byPercent are ignored here: the whole timeline is prepared,
     * exactly as native_build does.
     */
    @Implementation
    protected void native_buildAsync(int width, int height, int startTime, int duration, boolean byPercent) {
        buildWidth = width;
        buildHeight = height;
        prepared();
    }

    private void prepared() {
        post(1, 0, 0);
        post(5, position, duration());
    }

    @Implementation
    protected void native_start() {
        if (playing) {
            return;
        }
        if (position >= duration()) {
            position = 0;
        }
        playing = true;
        lastTick = SystemClock.uptimeMillis();
        post(5, position, duration());
        handler.postDelayed(ticker, TICK_MS);
    }

    @Implementation
    protected void native_pause() {
        if (playing) {
            playing = false;
            handler.removeCallbacks(ticker);
        }
    }

    @Implementation
    protected void native_stop() {
        native_pause();
        position = 0;
    }

    @Implementation
    protected boolean native_isPlaying() {
        return playing;
    }

    /**
     * seekMode is ignored here: the position becomes msec exactly, with no snapping and no check
     * against the duration or below 0.
     */
    @Implementation
    protected void native_seekTo(int msec, int seekMode) {
        position = msec;
        lastTick = SystemClock.uptimeMillis();
        post(4, msec, 0);
    }

    @Implementation
    protected int native_getCurrentPosition() {
        return position;
    }

    @Implementation
    protected int native_getDuration() {
        return duration();
    }

    /**
     * Clips without a timeline follow one another (the clips calculateSize sizes: images, videos,
     * groups), a transition between two of them overlapping them by its length; the rest lasts to
     * its timeline end. Audio adds no time, unless there is nothing to see: then it lasts as long
     * as its audio.
     */
    private int duration() {
        int sequence = 0, end = 0, audio = 0;
        for (M media : audioSources) {
            audio = Math.max(audio, media.getTimelineEnd() > media.getTimelineStart() ? media.getTimelineEnd() : media.getDuration());
        }
        for (M media : sources) {
            if (media.getTimelineEnd() > media.getTimelineStart()) {
                end = Math.max(end, media.getTimelineEnd());
            } else if (media instanceof MGroup
                    || (media instanceof ImageObject && !(media instanceof OverlayImage) && !(media instanceof CustomDrawM))) {
                sequence += media.getDuration();
            } else if (media instanceof TransitionM) {
                sequence -= media.getDuration();
            } else if (media instanceof AudioObject) {
                audio = Math.max(audio, media.getDuration());
            }
        }
        int visual = Math.max(sequence, end);
        return visual > 0 ? visual : audio;
    }

    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            long now = SystemClock.uptimeMillis();
            position += (int) (now - lastTick);
            lastTick = now;
            int duration = duration();
            if (position >= duration && !autoRepeat) {
                position = duration;
                playing = false;
                post(5, position, duration);
                post(2, 0, 0);
                return;
            }
            if (position >= duration) {
                position = 0;
            }
            post(5, position, duration);
            draw(position, buildWidth, buildHeight);
            handler.postDelayed(this, TICK_MS);
        }
    };

    /**
     * Each custom-draw layer the time falls in draws (the draw event, its progress through the
     * layer in CustomDrawM's 1e8ths) at the size given first (the size event).
     */
    private void draw(int time, int width, int height) {
        for (M media : new ArrayList<>(sources)) {
            int start = media.getTimelineStart(), end = media.getTimelineEnd();
            if (media instanceof CustomDrawM && start <= time && time < end && width > 0 && height > 0) {
                post(501, width, height);
                post(500, ((CustomDrawM) media).getHashCode(), (int) ((time - start) * 100000000L / (end - start)));
            }
        }
    }

    /** The frame time for the renderer: the play position, while a timeline is built. */
    long renderFrame() {
        return position;
    }

    /**
     * The audio values and aspect ratio are dropped, and 1 comes back on every call.
     */
    @Implementation
    protected int native_setExportParam(int[] videoValues, int[] audioValues, double aspectRatio, int mode) {
        if (videoValues != null) {
            videoParams = videoValues.clone();
        }
        exportMode = mode;
        return 1;
    }

    /**
     * Encodes frame by frame on the looper: native_getSavingProgress rises with the encoded time,
     * which the Java side polls after the start event; the file is written at the end.
     */
    @Implementation
    protected int native_export(String savePath, String tempPath, double availableMb) {
        // tempPath and availableMb are ignored here, so no free space is checked before the export
        // starts.
        this.savePath = savePath;
        exporting = true;
        exportedMs = 0;
        savingProgress = 0;
        post(200, 101, 0);
        handler.postDelayed(encoder, FRAME_MS);
        return 0;
    }

    private final Runnable encoder = new Runnable() {
        @Override
        public void run() {
            int duration = duration();
            int frameRate = videoParams == null ? 0 : videoParams[VideoConfig2.FRAME_RATE];
            if (videoParams != null) {
                draw(exportedMs, videoParams[VideoConfig2.WIDTH], videoParams[VideoConfig2.HEIGHT]);
            }
            exportedMs = Math.min(duration, exportedMs + 1000 / Math.max(1, frameRate));
            savingProgress = duration > 0 ? (int) (exportedMs * 1000L / duration) : 1000;
            if (exportedMs < duration) {
                handler.postDelayed(this, FRAME_MS);
                return;
            }
            exporting = false;
            post(200, 102, writeOutput() ? 0 : -1);
        }
    };

    private boolean writeOutput() {
        try (PrintWriter out = new PrintWriter(savePath, "UTF-8")) {
            if (videoParams != null) {
                out.println("size " + videoParams[VideoConfig2.WIDTH] + "x" + videoParams[VideoConfig2.HEIGHT]);
                out.println("frame rate " + videoParams[VideoConfig2.FRAME_RATE]);
            }
            out.println("mode " + EXPORT_MODES[exportMode]);
            out.println("duration " + duration());
            for (M media : sources) {
                out.println("media " + ((MediaObject2) media).getPath());
            }
            for (M media : audioSources) {
                out.println("audio " + ((MediaObject2) media).getPath());
            }
            return !out.checkError();
        } catch (IOException e) {
            return false;
        }
    }

    @Implementation
    protected int native_cancelExport() {
        if (!exporting) {
            return -1;
        }
        exporting = false;
        handler.removeCallbacks(encoder);
        post(200, 102, EXPORT_CANCELED);
        return 0;
    }

    @Implementation
    protected int native_getSavingProgress() {
        return savingProgress;
    }

    /**
     * Modes 0 and 4 prepare, 2 releases, 1 takes the frame at time.
     */
    @Implementation
    protected int native_getSnapshot(int mode, int time, Bitmap bitmap) {
        // Whatever roles modes 0, 2 and 4 have, here each mode other than 1 does nothing and
        // returns 0 at once.
        if (mode != 1) {
            return 0;
        }
        if (bitmap == null || bitmap.isRecycled()) {
            return -1;
        }
        bitmap.eraseColor(colorAt(time));
        return 0;
    }

    /**
     * The file is only checked for readability, and highQuality is ignored: a readable file of any
     * kind gets the same colour as an editor snapshot at that time.
     */
    @Implementation
    protected static int native_getSnapshot(String path, Bitmap bitmap, int time, boolean highQuality) {
        if (path == null || !new File(path).canRead() || bitmap == null || bitmap.isRecycled()) {
            return -1;
        }
        bitmap.eraseColor(colorAt(time));
        return 0;
    }

    /** An opaque colour whose RGB is the time in ms. */
    static int colorAt(int time) {
        return 0xFF000000 | (time & 0xFFFFFF);
    }

    /**
     * Fills the video values with the size (and frame rate, duration) and the audio values with
     * the sound track's format, and returns the duration in ms: 0 for an image; -1 for a missing
     * or unreadable file, or one that is neither image, video nor sound.
     */
    @Implementation
    protected static int native_getMediaInfo(String path, int[] videoValues, int[] audioValues, String[] extras) {
        // extras is never written here.
        File file = path == null ? null : new File(path);
        if (file == null || !file.canRead()) {
            return -1;
        }
        try {
            byte[] head = new byte[12];
            try (InputStream in = new FileInputStream(file)) {
                if (in.read(head) < head.length) {
                    return -1;
                }
            }
            String magic = new String(head, StandardCharsets.ISO_8859_1);
            if (magic.startsWith("ftyp", 4)) {
                return readMp4(file, videoValues, audioValues);
            }
            if (magic.startsWith("RIFF") && magic.startsWith("WAVE", 8) || Sound.isMp3(head)) {
                Sound sound = Sound.read(file);
                if (sound == null) {
                    return -1;
                }
                setSize(videoValues, 0, 0);
                setAudio(audioValues, sound.rate, sound.channels);
                return setDuration(videoValues, sound.durationMs());
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            if (options.outWidth > 0 && options.outHeight > 0 && isImage(magic)) {
                setSize(videoValues, options.outWidth, options.outHeight);
                return 0;
            }
        } catch (IOException | RuntimeException e) {
            return -1;
        }
        return -1;
    }

    /** PNG, JPEG, GIF, BMP or WEBP, by the first bytes. */
    private static boolean isImage(String magic) {
        return magic.startsWith("\u0089PNG") || magic.startsWith("\u00FF\u00D8\u00FF") || magic.startsWith("GIF8")
                || magic.startsWith("BM") || magic.startsWith("RIFF") && magic.startsWith("WEBP", 8);
    }

    private static void setSize(int[] videoValues, int width, int height) {
        if (videoValues != null) {
            videoValues[VideoConfig2.WIDTH] = width;
            videoValues[VideoConfig2.HEIGHT] = height;
        }
    }

    private static void setAudio(int[] audioValues, int sampleRate, int channels) {
        if (audioValues != null) {
            audioValues[MediaInfo.HAS_AUDIO] = 1;
            audioValues[MediaInfo.SAMPLE_RATE] = sampleRate;
            audioValues[MediaInfo.CHANNELS] = channels;
        }
    }

    private static int setDuration(int[] videoValues, int duration) {
        if (videoValues != null) {
            videoValues[VideoConfig2.DURATION] = duration;
        }
        return duration;
    }

    private static int readMp4(File file, int[] videoValues, int[] audioValues) throws IOException {
        try (IsoFile iso = new IsoFile(file)) {
            MovieBox moov = iso.getMovieBox();
            if (moov == null) {
                return -1;
            }
            setSize(videoValues, 0, 0);
            for (TrackBox track : moov.getBoxes(TrackBox.class)) {
                String type = track.getMediaBox().getHandlerBox().getHandlerType();
                if ("vide".equals(type)) {
                    TrackHeaderBox tkhd = track.getTrackHeaderBox();
                    setSize(videoValues, (int) tkhd.getWidth(), (int) tkhd.getHeight());
                    MediaHeaderBox mdhd = track.getMediaBox().getMediaHeaderBox();
                    long samples = track.getSampleTableBox().getSampleSizeBox().getSampleCount();
                    if (videoValues != null && mdhd.getDuration() > 0) {
                        videoValues[VideoConfig2.FRAME_RATE] = Math.round(samples * mdhd.getTimescale() / (float) mdhd.getDuration());
                    }
                } else if ("soun".equals(type)) {
                    AudioSampleEntry entry = (AudioSampleEntry) track.getSampleTableBox().getSampleDescriptionBox().getSampleEntry();
                    setAudio(audioValues, (int) entry.getSampleRate(), entry.getChannelCount());
                }
            }
            MovieHeaderBox mvhd = moov.getMovieHeaderBox();
            return setDuration(videoValues, (int) (mvhd.getDuration() * 1000 / mvhd.getTimescale()));
        }
    }

    /**
     * 1 when every sample of the video track is a sync sample, 0 when not, -1 when unreadable.
     */
    @Implementation
    protected static int native_checkVideoIsAllKeyFrame(String path) {
        try (IsoFile iso = new IsoFile(new File(path))) {
            MovieBox moov = iso.getMovieBox();
            for (TrackBox track : moov == null ? new ArrayList<TrackBox>() : moov.getBoxes(TrackBox.class)) {
                if ("vide".equals(track.getMediaBox().getHandlerBox().getHandlerType())) {
                    SampleTableBox stbl = track.getSampleTableBox();
                    SyncSampleBox stss = stbl.getSyncSampleBox();
                    return stss == null || stss.getSampleNumber().length == stbl.getSampleSizeBox().getSampleCount() ? 1 : 0;
                }
            }
            return -1;
        } catch (IOException | RuntimeException e) {
            return -1;
        }
    }

    /**
     * Parcel blob of the count and, per point, left min, right min, left max, right max of the
     * 16-bit samples in its share of [startTime, endTime) (endTime <= 0: to the end). WAV or MP3.
     */
    @Implementation
    protected static byte[] native_getAudioWavePoint(String path, int startTime, int endTime, int pointCount) {
        Sound sound;
        try {
            sound = Sound.read(new File(path));
        } catch (IOException e) {
            return null;
        }
        if (sound == null || pointCount <= 0) {
            return null;
        }
        int first = (int) ((long) Math.max(0, startTime) * sound.rate / 1000);
        int last = endTime > 0 ? (int) Math.min(sound.frames(), (long) endTime * sound.rate / 1000) : sound.frames();
        if (last <= first) {
            return null;
        }
        Parcel parcel = Parcel.obtain();
        try {
            parcel.writeInt(pointCount);
            for (int i = 0; i < pointCount; i++) {
                int from = first + (int) ((long) (last - first) * i / pointCount);
                int to = Math.max(from + 1, first + (int) ((long) (last - first) * (i + 1) / pointCount));
                int[] minMax = {Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE};
                for (int f = from; f < Math.min(to, last); f++) {
                    for (int ch = 0; ch < 2; ch++) {
                        int s = sound.sample(f, Math.min(ch, sound.channels - 1));
                        minMax[ch] = Math.min(minMax[ch], s);
                        minMax[ch + 2] = Math.max(minMax[ch + 2], s);
                    }
                }
                for (int v : minMax) {
                    parcel.writeInt(v);
                }
            }
            return parcel.marshall();
        } finally {
            parcel.recycle();
        }
    }

    /** A sound file's 16-bit samples: a PCM WAV's format and data chunk, or an MP3 decoded. */
    private static final class Sound {
        int channels;
        int rate;
        ByteBuffer data;

        /** An ID3 tag or an MPEG audio frame's sync word at the start. */
        static boolean isMp3(byte[] head) {
            return new String(head, 0, 3, StandardCharsets.ISO_8859_1).equals("ID3")
                    || (head[0] & 0xFF) == 0xFF && (head[1] & 0xE0) == 0xE0;
        }

        static Sound read(File file) throws IOException {
            if (!file.canRead()) {
                return null;
            }
            byte[] bytes = Files.readAllBytes(file.toPath());
            if (bytes.length >= 3 && isMp3(bytes)) {
                return mp3(bytes);
            }
            ByteBuffer in = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
            if (in.remaining() < 12 || in.getInt(0) != 0x46464952 || in.getInt(8) != 0x45564157) {
                return null; // not "RIFF....WAVE"
            }
            Sound wav = new Sound();
            int bits = 0;
            int at = 12;
            while (at + 8 <= in.limit()) {
                int id = in.getInt(at);
                int size = in.getInt(at + 4);
                if (id == 0x20746d66) { // "fmt "
                    wav.channels = in.getShort(at + 10);
                    wav.rate = in.getInt(at + 12);
                    bits = in.getShort(at + 22);
                } else if (id == 0x61746164) { // "data"
                    in.position(at + 8).limit(Math.min(in.capacity(), at + 8 + size));
                    wav.data = in.slice().order(ByteOrder.LITTLE_ENDIAN);
                    break;
                }
                at += 8 + size + (size & 1);
            }
            return bits == 16 && wav.channels > 0 && wav.rate > 0 && wav.data != null ? wav : null;
        }

        /** Every frame decoded; null when none can be. */
        private static Sound mp3(byte[] bytes) {
            Sound sound = new Sound();
            ByteArrayOutputStream pcm = new ByteArrayOutputStream();
            Bitstream in = new Bitstream(new ByteArrayInputStream(bytes));
            Decoder decoder = new Decoder();
            try {
                for (Header header; (header = in.readFrame()) != null; in.closeFrame()) {
                    SampleBuffer out = (SampleBuffer) decoder.decodeFrame(header, in);
                    sound.rate = out.getSampleFrequency();
                    sound.channels = out.getChannelCount();
                    for (int i = 0; i < out.getBufferLength(); i++) {
                        short s = out.getBuffer()[i];
                        pcm.write(s);
                        pcm.write(s >> 8);
                    }
                }
            } catch (JavaLayerException e) {
                // a broken frame ends the sound
            }
            sound.data = ByteBuffer.wrap(pcm.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
            return sound.rate > 0 && sound.data.limit() > 0 ? sound : null;
        }

        int frames() {
            return data.limit() / (2 * channels);
        }

        int durationMs() {
            return (int) (frames() * 1000L / rate);
        }

        int sample(int frame, int channel) {
            return data.getShort((frame * channels + channel) * 2);
        }
    }

    private void post(int what, int arg1, int arg2) {
        ReflectionHelpers.callStaticMethod(EnhanceVideoEditor.class, "postEventFromNative",
                ClassParameter.from(Object.class, editorRef),
                ClassParameter.from(int.class, what),
                ClassParameter.from(int.class, arg1),
                ClassParameter.from(int.class, arg2),
                ClassParameter.from(Object.class, null));
    }
}
