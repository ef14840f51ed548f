// Part of the media3-transformer stand-in (see Transformer.java: the served library cannot export
// under Robolectric): only the members the app calls. The effects are not applied.
package androidx.media3.transformer;

import androidx.media3.common.MediaItem;

public final class EditedMediaItem {
    public final MediaItem mediaItem;

    private EditedMediaItem(MediaItem mediaItem) {
        this.mediaItem = mediaItem;
    }

    public static final class Builder {
        private final MediaItem mediaItem;

        public Builder(MediaItem mediaItem) {
            this.mediaItem = mediaItem;
        }

        public Builder setEffects(Effects effects) {
            return this;
        }

        public EditedMediaItem build() {
            return new EditedMediaItem(mediaItem);
        }
    }
}
