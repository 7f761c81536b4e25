/*
 * Loads three native libraries once per process, either by name from the default library path or
 * from ABI subfolders of a given directory. For each library, loadLib picks x86, arm64-v8a or
 * armeabi-v7a under dir/jni. It puts that folder at the front of the class loader's native library
 * directories through reflection, then loads the file by absolute path. The loaded flag is set
 * only after all three loads return, so a failed load leaves it false and a later load call tries
 * again.
 */
package com.alvaza.utils.build;

import android.content.Context;
import android.os.Build;
import android.os.Process;

import com.alvaza.base.lib.utils.CpuInfoReader;

import dalvik.system.PathClassLoader;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * 加载动态库，可指定动态库所在目录
 */
public class NativeLibLoader {
    private static File libDir;
    static boolean loaded = false;

    /**
     * @param dir 动态库所在目录
     */
    public static void load(Context context, File dir){
        if(!loaded){
            // libDir is set before the loads because loadLib reads it, and a null or missing
            // directory makes every library load by name.
            libDir = dir;

            loadLib(context, "VEBase");
            loadLib(context, "AlvaZa");
            loadLib(context, "AlvaZaImpl");
            loaded = true;
        }
    }

    private static void loadLib(Context context, String lib){
        // Without a usable directory, the library is found through System.loadLibrary's normal
        // search instead of dir/jni.
        if(null == libDir || !libDir.exists()){
            System.loadLibrary(lib);
            return;
        }
        File soFile;
        boolean x64 ;
        // x86 devices always use jni/x86. Others choose by process bitness, for example
        // <dir>/jni/arm64-v8a/libAlvaZa.so.
        if(CpuInfoReader.isX86CPU()){

            soFile = new File(libDir, String.format(
                    "jni/x86/lib%s.so", lib));
        }else {
            x64 = is64Bit(context);
            soFile = new File(libDir, String.format(
                    "jni/%s/lib%s.so",
                    (x64? "arm64-v8a": "armeabi-v7a"),
                    lib));
        }
        // Registering the folder first means later lookups by library name through this class
        // loader also search it.
        addLibDir(context, soFile.getParentFile());
        System.load(soFile.getAbsolutePath());
    }

    /**
     * Reaches BaseDexClassLoader.pathList and its nativeLibraryDirectories field by reflection and
     * inserts the folder at index 0 so it is searched first. A folder that is already present is
     * left alone. Any reflection failure, including a class loader that is not a PathClassLoader,
     * is swallowed so the load still goes ahead.
     */
    private static void addLibDir(Context context, File nativeLibraryDirectory) {
        try {
            PathClassLoader classLoader = (PathClassLoader) context.getClassLoader();
            Class<?> cls = Class.forName("dalvik.system.BaseDexClassLoader");
            Field pathListField = cls.getDeclaredField("pathList");
            pathListField.setAccessible(true);
            Object pathListObj = pathListField.get(classLoader);
            Field nativeLibraryDirectoriesField = pathListObj.getClass().getDeclaredField("nativeLibraryDirectories");
            nativeLibraryDirectoriesField.setAccessible(true);
            // Before API 23 the field holds a File array, which cannot grow, so a new array one
            // longer is built with the folder first and the old entries shifted. For example, [a,
            // b] becomes [dir, a, b], and a null field becomes [dir].
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                File[] nativeLibraryDirectories = (File[]) nativeLibraryDirectoriesField.get(pathListObj);
                int length;
                int newLength;
                File[] newNativeLibraryDirectories;
                if(nativeLibraryDirectories != null) {
                    File[] existingDirectories = nativeLibraryDirectories;
                    int existingCount = nativeLibraryDirectories.length;

                    for(int index = 0; index < existingCount; ++index) {
                        File nativeLibraryDirectory2Check = existingDirectories[index];
                        if(isSameFile(nativeLibraryDirectory2Check, nativeLibraryDirectory)) {
                            return;
                        }
                    }
                    length = nativeLibraryDirectories.length;
                    newLength = length + 1;
                    newNativeLibraryDirectories = (File[]) Array.newInstance(File.class, newLength);
                    Array.set(newNativeLibraryDirectories, 0, nativeLibraryDirectory);

                    for(int i = 1; i < newLength; ++i) {
                        Array.set(newNativeLibraryDirectories, i, nativeLibraryDirectories[i - 1]);
                    }
                } else {
                    newLength = 0;
                    newNativeLibraryDirectories = (File[]) Array.newInstance(File.class, newLength + 1);
                    Array.set(newNativeLibraryDirectories, 0, nativeLibraryDirectory);
                }

                nativeLibraryDirectoriesField.set(pathListObj, newNativeLibraryDirectories);
            } else {
                // From API 23 the field holds an ArrayList, and a clone is modified and written
                // back, leaving the list object read from the field unchanged.
                @SuppressWarnings("unchecked")
                ArrayList<File> nativeLibraryDirectories = (ArrayList<File>) nativeLibraryDirectoriesField.get(pathListObj);
                if(nativeLibraryDirectories != null) {
                    Iterator<File> iterator = nativeLibraryDirectories.iterator();

                    while(iterator.hasNext()) {
                        File nativeLibraryDirectory2Check1 = iterator.next();
                        if(isSameFile(nativeLibraryDirectory2Check1, nativeLibraryDirectory)) {
                            return;
                        }
                    }

                    @SuppressWarnings("unchecked")
                    ArrayList<File> copy = (ArrayList<File>) nativeLibraryDirectories.clone();
                    nativeLibraryDirectories = copy;
                } else {
                    nativeLibraryDirectories = new ArrayList<File>();
                }

                nativeLibraryDirectories.add(0, nativeLibraryDirectory);
                nativeLibraryDirectoriesField.set(pathListObj, nativeLibraryDirectories);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Two nulls count as the same. Otherwise File.equals compares the path names, so two spellings
     * of one folder do not match.
     */
    private static boolean isSameFile(File lhsFile, File rhsFile) {
        return lhsFile == rhsFile || lhsFile != null && lhsFile.equals(rhsFile);
    }

    /**
     * From API 23 the platform answers directly. Earlier, the class loader's protected findLibrary
     * is asked for the art library, and a path containing lib64 means 64-bit. If that reflection
     * fails, the primary ABI decides.
     */
    private static boolean is64Bit(Context context){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Process.is64Bit();
        } else {
            try {
                ClassLoader cl = context.getClassLoader();
                //noinspection JavaReflectionMemberAccess
                Method findLibraryMethod = ClassLoader.class.getDeclaredMethod(
                        "findLibrary", String.class);
                findLibraryMethod.setAccessible(true);
                Object path = findLibraryMethod.invoke(cl, "art");
                return (path != null) && ((String) path).contains("lib64");
            } catch (Exception e) {
                return isArm64Abi();
            }
        }
    }

    /**
     * Uses the first supported ABI from API 21, or CPU_ABI before that, and treats any name
     * containing arm64 as 64-bit. An empty ABI list gives false.
     */
    private static boolean isArm64Abi() {
        String javaAbi;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            javaAbi = Build.SUPPORTED_ABIS.length > 0
                    ? Build.SUPPORTED_ABIS[0] : null;
        } else {
            @SuppressWarnings("deprecation")
            String androidAbi = Build.CPU_ABI;
            javaAbi = androidAbi;
        }
        return javaAbi != null && javaAbi.contains("arm64");
    }

    public static boolean isLoaded() {
        return loaded;
    }
}
