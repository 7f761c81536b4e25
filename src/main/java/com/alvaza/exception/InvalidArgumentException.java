package com.alvaza.exception;

/**
 * 参数错误
 * Thrown when a public call gets an argument it cannot use.
 */
public class InvalidArgumentException extends Exception {

    public InvalidArgumentException(String message) {
        super(message);
    }
}
