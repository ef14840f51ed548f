// Stand-in for media3-effect, which no registry serves: only the members the app calls. The
// transformer stand-in has no encoder, so it keeps the source's frames and size.
package androidx.media3.effect;

import androidx.media3.common.Effect;

public final class Presentation implements Effect {
    public final int shortSide;

    private Presentation(int shortSide) {
        this.shortSide = shortSide;
    }

    public static Presentation createForShortSide(int shortSide) {
        return new Presentation(shortSide);
    }
}
