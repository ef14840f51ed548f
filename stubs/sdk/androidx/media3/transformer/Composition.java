// Part of the media3-transformer stand-in (see Transformer.java: the served library cannot export
// under Robolectric): only the members the app calls.
package androidx.media3.transformer;

import java.util.Arrays;
import java.util.List;

public final class Composition {
    public static final int HDR_MODE_TONE_MAP_HDR_TO_SDR_USING_OPEN_GL = 2;

    public final List<EditedMediaItemSequence> sequences;

    private Composition(List<EditedMediaItemSequence> sequences) {
        this.sequences = sequences;
    }

    public static final class Builder {
        private final List<EditedMediaItemSequence> sequences;

        public Builder(EditedMediaItemSequence... sequences) {
            this.sequences = Arrays.asList(sequences);
        }

        public Builder setHdrMode(int hdrMode) {
            return this;
        }

        public Composition build() {
            return new Composition(sequences);
        }
    }
}
