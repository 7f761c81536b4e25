package com.alvaza.customFilter;

import com.alvaza.internal.editor.utils.ParcelWrapper;

import java.util.ArrayList;
import java.util.List;

/**
 * 纹理资源描述
 */
public final class TextureResource {
    /** 内部 */
    public static final int TEXTURE_RES_TYPE_INTERNAL = 1;
    /** 路径 */
    public static final int TEXTURE_RES_TYPE_PATH = 2;

    /**
     * 纹理填充模式
     */
    public enum TextureWarpMode {
        /**
         * Clamps the coordinates between 0 and size - 1.
         */
        ClampToEdge,
        /**
         * Causes the integer part of a coordinate to be ignored;
         * the fixed point part is used to find the appropriate location in the image.
         */
        Repeat,
        /**
         * The integer part of a coordinate is used to find the appropriate location in the image.
         * If the integer part is even, the final coordinate will be the same as what you get with the #GL_REPEAT mode;
         * if it's odd, the final coordinate will be:
         * size - fixed point part.
         */
        MirroredRepeat
    }

    private int resourceType = TEXTURE_RES_TYPE_INTERNAL;
    private String textureName;
    private TextureWarpMode warpMode = TextureWarpMode.ClampToEdge;
    private String resourcePath;
    private List<PathEntry> pathEntries = new ArrayList<PathEntry>();


    public TextureResource(String textureName) {
        this.textureName = textureName;
    }


    public int getResourceType() {
        return resourceType;
    }

    public String getTextureName() {
        return textureName;
    }

    public TextureWarpMode getWarpMode() {
        // A null wrap passed to the four-argument constructor reads as ClampToEdge, so writeParcel
        // never dereferences null.
        return warpMode == null ? TextureWarpMode.ClampToEdge : warpMode;
    }

    public String getResourcePath() {
        return resourcePath;
    }

    /**
     * contructor
     *
     * @param textureName  纹理名字
     * @param resourceType 资源类型
     * @param path         纹理路径
     * @param wrap         参考文章 https://www.khronos.org/registry/OpenGL-Refpages/es2.0/xhtml/glTexParameter.xml
     */
    public TextureResource(String textureName, int resourceType, String path, TextureWarpMode wrap) {
        this.textureName = textureName;
        this.resourceType = resourceType;
        resourcePath = path;
        this.warpMode = wrap;
    }

    /**
     * contructor
     *
     * @param textName 纹理名字
     * @param path     需要传入纹理路径
     */
    public TextureResource(String textName, String path) {
        this(textName, TEXTURE_RES_TYPE_PATH, path, TextureWarpMode.ClampToEdge);
    }

    /**
     * 设置纹理资源在某一时间点的路径
     *
     * @param path 路径
     * @param time 时间点
     * @return TextureResource
     */
    public TextureResource addResourcePathAtTime(String path, int time) {
        // Adding any timed path switches the type to TEXTURE_RES_TYPE_PATH, even if built as
        // internal.
        pathEntries.add(new PathEntry(path, time));
        resourceType = TEXTURE_RES_TYPE_PATH;
        return this;
    }

    /**
     * 去除所有时间段注册的纹理路劲
     *
     * @return TextureResource
     */
    public TextureResource clear() {
        // Only the timed entries are cleared. The resource type stays as it was.
        pathEntries.clear();
        return this;
    }

    /**
     * 时间|路径实体
     */
    private static class PathEntry {
        private final long time;
        private final String path;

        private PathEntry(String path, int time) {
            this.path = path;
            this.time = time;
        }
    }

    /**
     * 写入Parcel
     *
     * @param write 写入目标
     * @return TextureResource
     */
    public TextureResource writeParcel(ParcelWrapper write) {
        write.writeString(getTextureName());
        write.writeInt(getResourceType());
        // The ordinal is written, so reordering TextureWarpMode changes the serialized values.
        write.writeInt(getWarpMode().ordinal());
        // Internal textures stop after name, type and warp mode. Any larger type also writes a
        // count and time/path pairs.
        if (getResourceType() > TEXTURE_RES_TYPE_INTERNAL) {
            // The count is never 0. With no entries, one fallback entry is still written, so the
            // count stays 1.
            write.writeInt(Math.max(1, pathEntries.size()));
            if (pathEntries.size() > 0){
                for (PathEntry pathEntry : pathEntries) {
                    write.writeLong(pathEntry.time);
                    write.writeString(pathEntry.path);
                }
            }else{
                // The fallback pair is time 0 with resourcePath. Two added entries would instead
                // give count 2 and two long-time/path pairs.
                write.writeLong(0L);
                write.writeString(getResourcePath());
            }

        }
        return this;
    }
}
