/*
 * Its constant names are what the player_type preference stores.
 */
package com.valleno.ftr;

/** How the player gets a track: STREAM plays it from its address. */
public enum PlayerType {
    STREAM
}
