/*
 * Supplies React Native with the native packages the app registers, in a fixed order.
 */
package com.facebook.react;

import com.facebook.react.shell.MainReactPackage;

import java.util.ArrayList;
import java.util.Arrays;

import cn.reactnative.modules.update.UpdatePackage;
import org.devio.rn.splashscreen.SplashScreenReactPackage;

/**
 * The packages React Native autolinking gives the app: the main package and those of the linked
 * npm packages (react-native-update, react-native-splash-screen).
 */
public class PackageList {
    public PackageList(ReactNativeHost reactNativeHost) {
    }

    public ArrayList<ReactPackage> getPackages() {
        // Each call returns a new, modifiable list holding new package instances.
        return new ArrayList<>(Arrays.<ReactPackage>asList(
                new MainReactPackage(),
                new UpdatePackage(),
                new SplashScreenReactPackage()
        ));
    }
}
