// Part of the media3 transformer stand-in (see transformer/Transformer.java: the served media3-effect
// cannot run under Robolectric): only the members the app calls. The stand-in has no encoder,
// so it keeps the source's frame rate.
package androidx.media3.effect;

import androidx.media3.common.Effect;

public final class FrameDropEffect implements Effect {
    private FrameDropEffect() {}

    public static FrameDropEffect createDefaultFrameDropEffect(float targetFrameRate) {
        return new FrameDropEffect();
    }
}
