/*
 * Wraps an overlay image in an MGroup over the range lineFrom to lineTo and builds a BlendVisualM
 * that applies a dewatermark filter to it over that range. The constructor rebases the image's own
 * timeline to start at zero, createBlendVisual places the effect at the absolute range, and
 * release frees the group, the image and the effect.
 */
package com.alvaza.models.internal;

import com.alvaza.internal.editor.modal.BlendVisualM;
import com.alvaza.internal.editor.modal.MGroup;
import com.alvaza.internal.editor.modal.OverlayImage;
import com.alvaza.models.DewatermarkObject;
import com.alvaza.models.VisualFilterConfig;

public class ExtMosaic {
	/**
	 * Transient, like imageItem, so it is left out of serialized state.
	 */
	private transient MGroup group;
	private int lineFrom, lineTo;
	private transient OverlayImage imageItem;
	private BlendVisualM blendVisual;
	private DewatermarkObject.Type type;
	private float value = 0.5f;

	@SuppressWarnings("unused")
	private ExtMosaic() {

	}

	public ExtMosaic(OverlayImage imageItem, int lineFrom, int lineTo,
					 DewatermarkObject.Type type, float value) {
		super();
		this.imageItem = imageItem;
		// The item's timeline is relative to the line range: lineFrom 1000 and lineTo 4000 give 0
		// to 3000.
		imageItem.setTimeline(0, lineTo - lineFrom);
		this.group = new MGroup(imageItem);
		this.lineFrom = lineFrom;
		this.lineTo = lineTo;
		this.value = value;
		this.type = type;

	}

	public OverlayImage getImageItem() {
		return imageItem;
	}

	public BlendVisualM getBlendVisual() {
		return blendVisual;
	}

	/**
	 * The filter id depends only on whether the type is blur, and value, 0.5 unless the
	 * constructor set another, becomes the filter's default. Each call builds a new BlendVisualM
	 * and stores it in blendVisual.
	 */
	public BlendVisualM createBlendVisual() {
		final VisualFilterConfig config = new VisualFilterConfig(
				type == DewatermarkObject.Type.blur ? 0x1000c :  0x10012 );
		config.setDefaultValue(value);
		blendVisual = new BlendVisualM(4, group);
		blendVisual.setTimeline(lineFrom, lineTo);
		blendVisual.setEffectAndFinish(config.getId(), config.build());
		return blendVisual;
	}

	@Override
	public String toString() {
		return "ExtMosaic{" + "hash=" + hashCode() + ", mMGroup=" + group
				+ ", lineFrom=" + lineFrom + ", lineTo=" + lineTo + ", value=" + value + '}';
	}

	/**
	 * group and blendVisual are set to null after release, so a repeated call skips them.
	 */
	public void release() {
		if (group != null) {
			group.release();
			group = null;
		}
		if (imageItem != null) {
			imageItem.release();
		}
		if (blendVisual != null) {
			blendVisual.release();
			blendVisual = null;
		}
	}
}
