/*
 * Carries a failure as a string resource id for the listener to resolve and show.
 */
package com.valleno.ftr;

/** A failed fetch. The tasks have no Context, so the error is a string resource the screen shows. */
public class TrackInfoTaskErrorMessage extends TrackInfoTaskMessage {
    private final int error;

    TrackInfoTaskErrorMessage(int error) {
        this.error = error;
    }

    public int getError() {
        return error;
    }
}
