package com.obratix.pikatansikatanlondo;

/**
 * The type of the audio cache controller, implemented by AudioCacheService. Nothing is called
 * through it, callers use the service itself.
 */
public interface AudioCacheController {
}
