/*
 * A single no-argument callback, so it can be implemented as a lambda.
 */
package com.rd.veuisdk.listener;

/**
 * Told when the preview's data source is ready for its size.
 */
public interface IFixPreviewListener {
    void onComplete();
}
