// Stand-in for media3-transformer's Transformer, playing the device's part: only the members the app
// calls. media3-transformer and media3-effect 1.11.1 are served, but their export cannot run under
// Robolectric, which has no codecs (and no GL for the effects): tried with compressRepairVideo on a
// real H.264/AAC clip, it failed with ExportException "Codec exception" from DefaultDecoderFactory,
// caused by "No decoders for format" (the AAC track; on a clip without sound, the H.264 track). There
// is no encoder here: start() remuxes the first item's clipped range (MediaExtractor → MediaMuxer,
// from the sync sample at or before the start to the end) into the output path on a worker
// thread, reports progress through getProgress, and calls the listeners back on the looper that
// called start, as the library does. The requested formats and effects are not applied.
package androidx.media3.transformer;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Handler;
import android.os.Looper;
import androidx.media3.common.MediaItem;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public final class Transformer {
    public static final int PROGRESS_STATE_NOT_STARTED = 0;
    public static final int PROGRESS_STATE_AVAILABLE = 2;

    public interface Listener {
        default void onCompleted(Composition composition, ExportResult exportResult) {}

        default void onError(Composition composition, ExportResult exportResult, ExportException exportException) {}
    }

    private final Context context;
    private final List<Listener> listeners;
    private volatile int progress = -1;
    private volatile boolean cancelled;

    private Transformer(Context context, List<Listener> listeners) {
        this.context = context;
        this.listeners = listeners;
    }

    public void start(Composition composition, String path) {
        Handler handler = new Handler(Looper.myLooper());
        MediaItem item = composition.sequences.get(0).editedMediaItems.get(0).mediaItem;
        progress = 0;
        new Thread(() -> {
            try {
                remux(item, path);
                handler.post(() -> {
                    if (cancelled) return;
                    progress = -1;
                    for (Listener l : listeners) l.onCompleted(composition, new ExportResult());
                });
            } catch (Exception e) {
                handler.post(() -> {
                    if (cancelled) return;
                    progress = -1;
                    for (Listener l : listeners) l.onError(composition, new ExportResult(), new ExportException("导出失败", e));
                });
            }
        }, "transformer-stand-in").start();
    }

    private void remux(MediaItem item, String path) throws Exception {
        long startUs = item.clippingConfiguration.startPositionMs * 1000;
        long endUs = item.clippingConfiguration.endPositionMs * 1000;
        MediaExtractor extractor = new MediaExtractor();
        MediaMuxer muxer = null;
        try {
            extractor.setDataSource(context, item.localConfiguration.uri, null);
            muxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            int[] tracks = new int[extractor.getTrackCount()];
            for (int i = 0; i < tracks.length; i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                extractor.selectTrack(i);
                tracks[i] = muxer.addTrack(format);
            }
            muxer.start();
            extractor.seekTo(startUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            ByteBuffer buffer = ByteBuffer.allocate(1024 * 1024);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            while (!cancelled) {
                int size = extractor.readSampleData(buffer, 0);
                long time = extractor.getSampleTime();
                if (size < 0 || time > endUs) break;
                info.set(0, size, Math.max(0, time - startUs), extractor.getSampleFlags());
                muxer.writeSampleData(tracks[extractor.getSampleTrackIndex()], buffer, info);
                progress = (int) Math.min(99, Math.max(0, (time - startUs) * 100 / Math.max(1, endUs - startUs)));
                extractor.advance();
            }
            muxer.stop();
        } finally {
            if (muxer != null) muxer.release();
            extractor.release();
        }
    }

    public int getProgress(ProgressHolder holder) {
        int value = progress;
        if (value < 0) return PROGRESS_STATE_NOT_STARTED;
        holder.progress = value;
        return PROGRESS_STATE_AVAILABLE;
    }

    /** Stops the export; no listener is called afterwards. */
    public void cancel() {
        cancelled = true;
    }

    public static final class Builder {
        private final Context context;
        private final List<Listener> listeners = new ArrayList<>();

        public Builder(Context context) {
            this.context = context.getApplicationContext();
        }

        public Builder setVideoMimeType(String mimeType) {
            return this;
        }

        public Builder setAudioMimeType(String mimeType) {
            return this;
        }

        public Builder setEncoderFactory(DefaultEncoderFactory encoderFactory) {
            return this;
        }

        public Builder addListener(Listener listener) {
            listeners.add(listener);
            return this;
        }

        public Transformer build() {
            return new Transformer(context, listeners);
        }
    }
}
