package com.alvaza.recorder.api;

/**
 * Builds an on-screen overlay for the recording; excludes a custom class (RecorderFacade).
 */
public interface OSDBuilder {
}
