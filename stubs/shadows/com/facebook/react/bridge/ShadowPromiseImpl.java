/*
 * Stand-in: the error map a rejected promise hands to JS is a WritableNativeMap (backed by the
 * reactnativejni library); here it is a JavaOnlyMap with the same code, message and userInfo.
 */
package com.facebook.react.bridge;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(PromiseImpl.class)
public class ShadowPromiseImpl {
    @RealObject
    private PromiseImpl realObject;

    @Implementation
    protected void reject(String code, String message, Throwable throwable, WritableMap userInfo) {
        Callback reject = ReflectionHelpers.getField(realObject, "mReject");
        ReflectionHelpers.setField(realObject, "mResolve", null);
        ReflectionHelpers.setField(realObject, "mReject", null);
        if (reject == null) {
            return;
        }
        // Unlike PromiseImpl, this map never gets the nativeStackAndroid stack frames taken from
        // the throwable.
        JavaOnlyMap errorInfo = new JavaOnlyMap();
        errorInfo.putString("code", code == null ? "EUNSPECIFIED" : code);
        errorInfo.putString("message", message != null ? message
                : throwable != null ? throwable.getMessage() : "Error not specified.");
        errorInfo.putMap("userInfo", userInfo);
        reject.invoke(errorInfo);
    }
}
