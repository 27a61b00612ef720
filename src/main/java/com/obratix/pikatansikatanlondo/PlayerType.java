package com.obratix.pikatansikatanlondo;

/**
 * How audio is played. The ordinal is the PLAYER_TYPE int sent to AudioService, so STREAM,
 * the default, comes first.
 */
public enum PlayerType {
    STREAM
}
