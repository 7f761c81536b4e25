/*
 * Stand-in: part of the vendor AE layer renderer, which cannot be had here. Holds what the SDK
 * reads of an AE (lottie-format) animation: size, frame rate, in/out frames and the top-level
 * layers. It is parsed for real from the animation JSON with org.json.
 */
package com.anim.model;

import android.graphics.Rect;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Composition {
    private final Rect bounds;
    private final float frameRate;
    private final float startFrame;
    private final float endFrame;
    private final List<Layer> layers;

    private Composition(Rect bounds, float frameRate, float startFrame, float endFrame, List<Layer> layers) {
        this.bounds = bounds;
        this.frameRate = frameRate;
        this.startFrame = startFrame;
        this.endFrame = endFrame;
        this.layers = layers;
    }

    /**
     * Reads "w", "h", "fr", "ip", "op" and the top-level "layers" ("nm", "refId", "ip", "op").
     *
     * @throws JSONException broken JSON, a missing key, or a size, rate or frame range that is
     *                       not positive
     */
    public static Composition fromJson(String json) throws JSONException {
        JSONObject root = new JSONObject(json);
        int w = root.getInt("w");
        int h = root.getInt("h");
        float fr = (float) root.getDouble("fr");
        float ip = (float) root.getDouble("ip");
        float op = (float) root.getDouble("op");
        if (w <= 0 || h <= 0 || fr <= 0 || op <= ip) {
            throw new JSONException("invalid composition: w=" + w + " h=" + h + " fr=" + fr
                    + " ip=" + ip + " op=" + op);
        }
        List<Layer> layers = new ArrayList<>();
        JSONArray array = root.optJSONArray("layers");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject l = array.getJSONObject(i);
                layers.add(new Layer(l.optString("nm", ""), l.optString("refId", ""),
                        (float) l.optDouble("ip", ip), (float) l.optDouble("op", op)));
            }
        }
        return new Composition(new Rect(0, 0, w, h), fr, ip, op, Collections.unmodifiableList(layers));
    }

    public Rect getBounds() {
        return bounds;
    }

    public float getFrameRate() {
        return frameRate;
    }

    public float getStartFrame() {
        return startFrame;
    }

    public float getEndFrame() {
        return endFrame;
    }

    /**
     * In ms: 0 to 125 frames at 25 fps gives 5000.
     */
    public float getDuration() {
        return (endFrame - startFrame) / frameRate * 1000f;
    }

    public List<Layer> getLayers() {
        return layers;
    }

    @Override
    public String toString() {
        return "Composition{" + bounds.width() + "x" + bounds.height() + ", fr=" + frameRate
                + ", ip=" + startFrame + ", op=" + endFrame + ", layers=" + layers.size() + '}';
    }

    /**
     * One top-level layer; an empty ref id means the layer draws no asset (shape, text, null).
     */
    public static class Layer {
        private final String name;
        private final String refId;
        private final float inFrame;
        private final float outFrame;

        Layer(String name, String refId, float inFrame, float outFrame) {
            this.name = name;
            this.refId = refId;
            this.inFrame = inFrame;
            this.outFrame = outFrame;
        }

        public String getName() {
            return name;
        }

        public String getRefId() {
            return refId;
        }

        public float getInFrame() {
            return inFrame;
        }

        public float getOutFrame() {
            return outFrame;
        }
    }
}
