// Part of the media3-transformer stand-in (see Transformer.java: the served library cannot export
// under Robolectric): only the members the app calls.
package androidx.media3.transformer;

public final class AudioEncoderSettings {
    private AudioEncoderSettings() {}

    public static final class Builder {
        public Builder setBitrate(int bitrate) {
            return this;
        }

        public AudioEncoderSettings build() {
            return new AudioEncoderSettings();
        }
    }
}
