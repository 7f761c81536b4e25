/*
 * Stand-in: React Native's CatalystInstance, the bridge to the JS engine (native, not on a JVM).
 * There is no JS here: whoever drives the app plays the JS side. Events that views send to JS
 * through RCTEventEmitter are handed to its listener; the bridge's queues are the main looper.
 * Use: new ReactApplicationContext(app).initializeWithInstance(new HostCatalystInstance(listener)).
 */
package com.facebook.react.bridge;

import android.content.res.AssetManager;
import android.os.Handler;
import android.os.Looper;

import com.facebook.react.bridge.queue.MessageQueueThread;
import com.facebook.react.bridge.queue.MessageQueueThreadPerfStats;
import com.facebook.react.bridge.queue.ReactQueueConfiguration;
import com.facebook.react.turbomodule.core.interfaces.CallInvokerHolder;
import com.facebook.react.uimanager.events.RCTEventEmitter;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

public class HostCatalystInstance implements CatalystInstance {

    /** Receives each event a view sends to JS. */
    public interface EventListener {
        void onEvent(int targetTag, String eventName, WritableMap event);
    }

    private final EventListener mListener;
    private final MainQueue mQueue = new MainQueue();
    private boolean mDestroyed;

    public HostCatalystInstance(EventListener listener) {
        mListener = listener;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
        if (jsInterface == RCTEventEmitter.class) {
            return (T) new RCTEventEmitter() {
                @Override
                public void receiveEvent(int targetTag, String eventName, WritableMap event) {
                    mListener.onEvent(targetTag, eventName, event);
                }

                @Override
                public void receiveTouches(String eventName, WritableArray touches, WritableArray changedIndices) {
                }
            };
        }
        // Unlike React Native's bridge, which gives a proxy for any JS module interface, this host
        // serves only RCTEventEmitter and throws for every other interface.
        throw new IllegalArgumentException("No JS module " + jsInterface.getName() + " on this host");
    }

    @Override
    public ReactQueueConfiguration getReactQueueConfiguration() {
        // React Native runs the UI queue on the main thread and the native-module and JS queues on
        // their own background threads. Here all three are one main-looper queue, so isOnThread on
        // the main thread is true for each of them.
        return new ReactQueueConfiguration() {
            @Override
            public MessageQueueThread getUIQueueThread() {
                return mQueue;
            }

            @Override
            public MessageQueueThread getNativeModulesQueueThread() {
                return mQueue;
            }

            @Override
            public MessageQueueThread getJSQueueThread() {
                return mQueue;
            }

            @Override
            public void destroy() {
            }
        };
    }

    @Override
    public void destroy() {
        mDestroyed = true;
    }

    @Override
    public boolean isDestroyed() {
        return mDestroyed;
    }

    // No JS engine: the rest has nothing to do.

    @Override
    public void runJSBundle() {
    }

    @Override
    public boolean hasRunJSBundle() {
        // Stays false even after runJSBundle, whereas React Native reports true once a bundle has
        // been run.
        return false;
    }

    @Override
    public String getSourceURL() {
        return null;
    }

    @Override
    public void invokeCallback(int callbackID, NativeArrayInterface arguments) {
    }

    @Override
    public void callFunction(String module, String method, NativeArray arguments) {
    }

    @Override
    public void initialize() {
    }

    @Override
    public <T extends NativeModule> boolean hasNativeModule(Class<T> nativeModuleInterface) {
        return false;
    }

    @Override
    public <T extends NativeModule> T getNativeModule(Class<T> nativeModuleInterface) {
        return null;
    }

    @Override
    public NativeModule getNativeModule(String moduleName) {
        return null;
    }

    @Override
    public JSIModule getJSIModule(JSIModuleType moduleType) {
        return null;
    }

    @Override
    public Collection<NativeModule> getNativeModules() {
        return Collections.emptyList();
    }

    @Override
    public void extendNativeModules(NativeModuleRegistry modules) {
    }

    @Override
    public void addBridgeIdleDebugListener(NotThreadSafeBridgeIdleDebugListener listener) {
    }

    @Override
    public void removeBridgeIdleDebugListener(NotThreadSafeBridgeIdleDebugListener listener) {
    }

    @Override
    public void registerSegment(int segmentId, String path) {
    }

    @Override
    public void setGlobalVariable(String propName, String jsonValue) {
    }

    @Override
    public JavaScriptContextHolder getJavaScriptContextHolder() {
        return null;
    }

    @Override
    public void addJSIModules(List<JSIModuleSpec> jsiModules) {
    }

    @Override
    public CallInvokerHolder getJSCallInvokerHolder() {
        return null;
    }

    @Override
    public CallInvokerHolder getNativeCallInvokerHolder() {
        return null;
    }

    @Override
    public void setTurboModuleManager(JSIModule getter) {
    }

    @Override
    public void handleMemoryPressure(int level) {
    }

    @Override
    public void loadScriptFromAssets(AssetManager assetManager, String assetURL, boolean loadSynchronously) {
    }

    @Override
    public void loadScriptFromFile(String fileName, String sourceURL, boolean loadSynchronously) {
    }

    @Override
    public void setSourceURLs(String deviceURL, String remoteURL) {
    }

    /** The UI, native-module and JS queues all run on the main looper. */
    private static class MainQueue implements MessageQueueThread {
        private final Handler mHandler = new Handler(Looper.getMainLooper());

        @Override
        public void runOnQueue(Runnable runnable) {
            mHandler.post(runnable);
        }

        @Override
        public <T> Future<T> callOnQueue(Callable<T> callable) {
            FutureTask<T> task = new FutureTask<>(callable);
            mHandler.post(task);
            return task;
        }

        @Override
        public boolean isOnThread() {
            return Looper.myLooper() == Looper.getMainLooper();
        }

        @Override
        public void assertIsOnThread() {
            assertIsOnThread("Not on the main looper");
        }

        @Override
        public void assertIsOnThread(String message) {
            if (!isOnThread()) {
                throw new IllegalStateException(message);
            }
        }

        /**
         * Does nothing here, unlike React Native's queue thread, which quits its looper; the main
         * looper keeps running.
         */
        @Override
        public void quitSynchronous() {
        }

        @Override
        public MessageQueueThreadPerfStats getPerfStats() {
            return null;
        }

        @Override
        public void resetPerfStats() {
        }
    }
}
