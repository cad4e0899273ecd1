/*
 * States reported by the playlist manager; a receiver can turn the STATUS extra back into a
 * constant with valueOf.
 */
package com.valleno.ftr;

/**
 * What Audio457804_PlaylistManager is doing or last did. The name travels in the STATUS extra of
 * its ERROR broadcast.
 */
public enum PlaylistStatus {
    NONE,
    LOADING,
    LOADED,
    NOT_LOADED,
    ERROR_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
