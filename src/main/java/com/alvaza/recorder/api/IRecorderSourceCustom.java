package com.alvaza.recorder.api;

/**
 * Handle of a custom (app-fed) recording source.
 */
public interface IRecorderSourceCustom {
}
