// Stand-in for media3-transformer, which no registry serves: only the members the app calls.
package androidx.media3.transformer;

public final class ProgressHolder {
    public int progress;
}
