// Part of the media3-transformer stand-in (see Transformer.java: the served library cannot export
// under Robolectric): only the members the app calls.
package androidx.media3.transformer;

import java.util.Arrays;
import java.util.List;

public final class EditedMediaItemSequence {
    public final List<EditedMediaItem> editedMediaItems;

    private EditedMediaItemSequence(List<EditedMediaItem> items) {
        editedMediaItems = items;
    }

    public static final class Builder {
        private final List<EditedMediaItem> items;

        public Builder(EditedMediaItem... items) {
            this.items = Arrays.asList(items);
        }

        public EditedMediaItemSequence build() {
            return new EditedMediaItemSequence(items);
        }
    }
}
