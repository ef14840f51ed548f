// Part of the media3-transformer stand-in (see Transformer.java: the served library cannot export
// under Robolectric): only the members the app calls. It has no encoder, so the requested settings
// are not kept.
package androidx.media3.transformer;

import android.content.Context;

public final class DefaultEncoderFactory {
    private DefaultEncoderFactory() {}

    public static final class Builder {
        public Builder(Context context) {}

        public Builder setRequestedVideoEncoderSettings(VideoEncoderSettings settings) {
            return this;
        }

        public Builder setRequestedAudioEncoderSettings(AudioEncoderSettings settings) {
            return this;
        }

        public DefaultEncoderFactory build() {
            return new DefaultEncoderFactory();
        }
    }
}
