/*
 * A single lazily created background HandlerThread named ESTListenerThread, whose Handler lets
 * callers post listener work off their own thread; getInstance creates it once.
 */
package com.alvaza.internal.editor;

import android.os.Handler;
import android.os.HandlerThread;

/** 封装的回调线程 **/
class ListenerThread {

    private static ListenerThread instance;
    private HandlerThread thread;
    private Handler handler;

    private ListenerThread() {
        thread = new HandlerThread("ESTListenerThread");
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    public static ListenerThread getInstance() {
        // Unsynchronized check, so two threads calling this at the same time could each build an
        // instance.
        if (instance == null)
            instance = new ListenerThread();
        return instance;
    }

    public Handler getHandler() {
        return handler;
    }
}
