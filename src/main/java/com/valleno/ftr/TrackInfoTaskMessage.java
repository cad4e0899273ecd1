package com.valleno.ftr;

/** What a track info task hands its listener: a result or an error. */
public abstract class TrackInfoTaskMessage {
}
