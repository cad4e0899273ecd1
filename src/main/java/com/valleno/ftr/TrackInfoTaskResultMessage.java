package com.valleno.ftr;

/** A task's result; the subclass of the task's kind carries the values. */
public abstract class TrackInfoTaskResultMessage extends TrackInfoTaskMessage {
}
