package mobile9.core;

/**
 * Why a Result failed; a null error means success.
 */
public enum Error {
    NETWORK,
    OFFLINE,
    DATA,
    CUSTOM
}
