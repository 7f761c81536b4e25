package com.alvaza.internal.editor.modal;

/**
 * Base of every media item the editor takes: the slot store of MediaObject2 plus the few hooks
 * its subclasses share. Each subclass's type() returns its type code and sets its hash id.
 */
public abstract class M extends MediaObject2 implements EditableMedia {
    /**
     * Set when a missing source was replaced by the placeholder media.
     */
    protected boolean sourceLoaded;
    /**
     * When set, a new video keeps its audio whatever silent flag it is given.
     */
    protected boolean keepAudio;

    protected M() {
        super();
    }

    protected M(M other) {
        super(other);
    }

    /**
     * Items without a picture keep the caller's ratio.
     */
    @Override
    public float getDisAspectRatio(float fallback) {
        return fallback;
    }

    /**
     * Flushes pending state before the engine sees the item.
     */
    public void prepare() {
    }

    /**
     * @return the type code stored in slot 0
     */
    public int getMediaType() {
        return native_getInteger(0);
    }

    /**
     * Keeps the name as the tag and as the media path (path entry 0).
     */
    public void setTag(String tag) {
        setMediaPath(tag);
        super.setTag(tag);
    }

    protected void setMediaPath(String path) {
        setPathEntry(0, 0, path);
    }

    /**
     * The y offset is the low 16 bits of slot 10, see setOffset.
     */
    public int getOffsetY() {
        return (int) (native_getLong(10) & 0xFFFF);
    }

    /**
     * The scale mode is the high 32 bits of slot 20.
     */
    protected int getScaleMode() {
        return (int) (native_getLong(20) >> 32);
    }
}
