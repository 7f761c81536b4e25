/*
 * A checked exception that carries a numeric error code beside its message. Recorder passes
 * negative native results as the code, and ExternalSource uses -1.
 */
package com.alvaza.recorder;

/**
 * A recording step that failed, with the code reported to IRecorderCallBack.onRecordFailed.
 */
public class RecordException extends Exception {
    private final int code;

    public RecordException(int code, String msg) {
        super(msg);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
