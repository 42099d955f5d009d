package mobile9.common;

/**
 * Receives the loaded GIF bytes, or null when loading failed.
 */
public interface Gif$Callback {
    public void onBytesLoaded(byte[] bytes);
}
