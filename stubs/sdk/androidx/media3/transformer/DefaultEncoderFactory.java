// Stand-in for media3-transformer, which no registry serves: only the members the app calls. It
// only carries the requested settings; the transformer stand-in has no encoder.
package androidx.media3.transformer;

import android.content.Context;

public final class DefaultEncoderFactory {
    public final VideoEncoderSettings videoSettings;
    public final AudioEncoderSettings audioSettings;

    private DefaultEncoderFactory(VideoEncoderSettings videoSettings, AudioEncoderSettings audioSettings) {
        this.videoSettings = videoSettings;
        this.audioSettings = audioSettings;
    }

    public static final class Builder {
        private VideoEncoderSettings video;
        private AudioEncoderSettings audio;

        public Builder(Context context) {}

        public Builder setRequestedVideoEncoderSettings(VideoEncoderSettings settings) {
            video = settings;
            return this;
        }

        public Builder setRequestedAudioEncoderSettings(AudioEncoderSettings settings) {
            audio = settings;
            return this;
        }

        public DefaultEncoderFactory build() {
            return new DefaultEncoderFactory(video, audio);
        }
    }
}
