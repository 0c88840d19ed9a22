/*
 * Single-value enum; PodcastPreferences.getPlayerType always returns its only constant.
 */
package com.dorvavia.Disco.Radio;

/**
 * How a station plays its entries, as kept in PodcastPreferences. STREAM is the only kind: the
 * entries are played through AudioService as they are fetched.
 */
public enum PlayerType {
    STREAM
}
