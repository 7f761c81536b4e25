/*
 * Stand-in: part of the vendor AE layer renderer, which cannot be had here. A request for the
 * bitmap of one layer or image asset (ref id, file name and prefix as in the template JSON).
 */
package com.anim.layer;

import com.base.model.TargetSize;

public class LayerRequest extends TargetSize {
    private final String refId;
    private final String fileName;
    private final String filePrefix;

    public LayerRequest(String refId, String fileName, String filePrefix, int width, int height) {
        super(width, height);
        this.refId = refId;
        this.fileName = fileName;
        this.filePrefix = filePrefix;
    }

    public String getRefId() {
        return refId;
    }

    public String getFileName() {
        return fileName;
    }

    public String getFilePrefix() {
        return filePrefix;
    }
}
