/*
 * Stand-in: React Native's native maps and arrays (WritableNativeMap/Array, backed by the
 * reactnativejni library). Arguments hands out the pure-Java JavaOnlyMap/JavaOnlyArray instead.
 */
package com.facebook.react.bridge;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Arguments.class)
public class ShadowArguments {

    @Implementation
    protected static WritableMap createMap() {
        return new JavaOnlyMap();
    }

    @Implementation
    protected static WritableArray createArray() {
        return new JavaOnlyArray();
    }

    @Implementation
    protected static WritableArray fromArray(Object array) {
        // Primitive arrays such as int[] throw here, unlike React Native's Arguments, which
        // converts them.
        if (array instanceof Object[]) {
            return JavaOnlyArray.of((Object[]) array);
        }
        throw new IllegalArgumentException("Unknown array type " + array.getClass());
    }
}
