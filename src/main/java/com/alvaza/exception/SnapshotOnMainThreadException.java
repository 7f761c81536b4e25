package com.alvaza.exception;

/**
 * 主线程中截图
 * Thrown when a snapshot is requested on the main thread.
 */
public class SnapshotOnMainThreadException extends RuntimeException {

    public SnapshotOnMainThreadException(String message) {
        super(message);
    }
}
