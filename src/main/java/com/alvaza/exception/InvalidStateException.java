package com.alvaza.exception;

/**
 * 状态错误
 * Thrown when a call is made in a state that does not allow it (for example before initialization).
 */
public class InvalidStateException extends Exception {

    public InvalidStateException(String message) {
        super(message);
    }
}
