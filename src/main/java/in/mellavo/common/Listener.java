package in.mellavo.common;

/**
 * Told once WriteFileAsync has finished; success is false when the first (internal) copy failed.
 */
public interface Listener {
    void onComplete(boolean success);
}
