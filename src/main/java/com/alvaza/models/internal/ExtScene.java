/*
 * Holds a scene's background, either a solid color or a background MediaObject with a filter id
 * and value, and turns it into the ImageObject or VideoObject that fills the scene's timeline
 * slot. A color of -1 selects the media, and setBackground(MediaObject) sets that value itself.
 * Only the color, media and filter fields go through the Parcel and clone; the MGroup, the bound
 * image object and the scene rectangle are not carried along.
 */
package com.alvaza.models.internal;

import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;

import com.alvaza.internal.editor.modal.ImageObject;
import com.alvaza.internal.editor.modal.MGroup;
import com.alvaza.internal.editor.modal.VideoObject;
import com.alvaza.internal.editor.modal.VisualM;
import com.alvaza.models.AspectRatioFitMode;
import com.alvaza.models.MediaObject;
import com.alvaza.models.MediaType;
import com.alvaza.models.PermutationMode;
import com.alvaza.utils.MiscUtils;
import com.alvaza.utils.build.MediaObjectBuilder;

import java.util.List;

/**
 * 扩展原有的Scene
 * 
 */
public class ExtScene implements Parcelable {
	private static final String TAG = "ExtScene";

	public static final Parcelable.Creator<ExtScene> CREATOR = new Parcelable.Creator<ExtScene>() {
		@Override
		public ExtScene createFromParcel(Parcel in) {
			return new ExtScene(in);
		}

		@Override
		public ExtScene[] newArray(int size) {
			return new ExtScene[size];
		}
	};

	private int nBgColor;// 原有的背景 -1表示无背景色，用此值时说明设置背景图
	private MediaObject mBgMediaObject;// 背景图片或者背景视频
	private int mBgFilterId;
	private float mBgFilterValue;

	/**
	 * Transient, so it is left out of serialized state; it is set only through setMGroup.
	 */
	private transient MGroup mMGroup;

	private Rect mSceneRect;

	public ExtScene() {
		nBgColor = -1;
		mBgMediaObject = null;
		mBgFilterId = 0;
		mBgFilterValue = 0.0f;
		mBindImageObject = null;
		mMGroup = null;
	}

	/**
	 * Reads fields in the same order writeToParcel writes them: color, media, filter id, filter
	 * value. Changing either side alone breaks unparcelling.
	 */
	protected ExtScene(Parcel in) {
		nBgColor = in.readInt();
		mBgMediaObject = in.readParcelable(MediaObject.class.getClassLoader());
		mBgFilterId = in.readInt();
		mBgFilterValue = in.readFloat();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(nBgColor);
		dest.writeParcelable(mBgMediaObject, flags);
		dest.writeInt(mBgFilterId);
		dest.writeFloat(mBgFilterValue);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public ExtScene clone() {
		ExtScene copy = new ExtScene();
		copy.nBgColor = nBgColor;
		copy.mBgFilterId = mBgFilterId;
		copy.mBgFilterValue = mBgFilterValue;
		if (mBgMediaObject != null)
			copy.mBgMediaObject = mBgMediaObject.clone();
		return copy;
	}

	/**
	 * 获取背景色
	 */
	public int getBgColor() {
		return nBgColor;
	}

	/**
	 * 设置背景色 当设置背景色为-1时时，使用mBgMediaObject
	 */
	public void setBackground(int nBgColor) {
		this.nBgColor = nBgColor;
	}

	public MediaObject getBackground() {
		return mBgMediaObject;
	}

	public void setBackground(MediaObject bgMediaObject) {
		this.nBgColor = -1;// 此时使用背景图
		this.mBgMediaObject = bgMediaObject;
	}

	/**
	 * Set by createBGColorImageObject to the object it last returned.
	 */
	private transient ImageObject mBindImageObject = null;

	public ImageObject getBindImageObject() {
		return mBindImageObject;
	}

	/**
	 * 创建场景指定背景颜色的ImageObject
	 */
	public ImageObject createBGColorImageObject(boolean isExport,
			int beginTime, int duration, Rect displayRatio, PermutationMode mode,
			List<VideoObject> videoObjectList, MusicConfig musicConfig) {
		// Clears the previous binding first, so a null return leaves nothing bound.
		mBindImageObject = null;
		ImageObject imageObject = null;
		if (-1 == nBgColor) {
			// A color of -1 with no media means there is no background.
			if (mBgMediaObject == null)
				return null;
			// The media covers the whole unit rectangle, keeping its aspect ratio by expanding to
			// fill.
			mBgMediaObject.setShowRectF(new RectF(0, 0, 1, 1));
			mBgMediaObject.setAspectRatioFitMode(AspectRatioFitMode.KEEP_ASPECTRATIO_EXPANDING);
			if (mBgMediaObject.getMediaType() == MediaType.MEDIA_VIDEO_TYPE) {
				mBgMediaObject.setMixFactor(MediaObject.DEFAULT_MIX_FACTOR);
				int bgDuration = MiscUtils.s2ms(mBgMediaObject
						.getIntrinsicDuration());
				imageObject = new VideoObject(mBgMediaObject.getMediaPath(),
						bgDuration, mBgMediaObject.getWidthInternal(),
						mBgMediaObject.getHeightInternal(),
						mBgMediaObject.isHasAudio());
				// A background video shorter than the slot is set to repeat over the slot's range:
				// bgDuration 3000 against a duration of 5000 repeats it from beginTime to
				// beginTime + 5000.
				if (bgDuration < duration) {
					mBgMediaObject.enableRepeat(true);
					imageObject.setStillFrame(true);
					mBgMediaObject.setTimelineRange(MiscUtils.ms2s(beginTime),
							MiscUtils.ms2s(beginTime + duration));
				}
			} else {
				// Images take the slot's length as their intrinsic duration, which is then read
				// back, so the image lasts as long as the slot.
				mBgMediaObject.setIntrinsicDuration(MiscUtils.ms2s(duration));
				int bgDuration = MiscUtils.s2ms(mBgMediaObject
						.getIntrinsicDuration());
				imageObject = new ImageObject(mBgMediaObject.getMediaPath(),
						bgDuration, mBgMediaObject.getWidthInternal(),
						mBgMediaObject.getHeightInternal());
			}
			MediaObjectBuilder.applyMedia(null,imageObject, mBgMediaObject,
					isExport, displayRatio,
					mode == PermutationMode.COMBINATION_MODE);
			imageObject.setAnimation(VisualM.AnimationType.STATIC);
			imageObject.setBackgroundVisible(mBgMediaObject
					.isBackgroundVisiable());
			imageObject.setSpeed(mBgMediaObject.getSpeed());

			// Only videos with audio are set up for mixing, and a muted one is built but not added
			// to videoObjectList.
			if ((imageObject instanceof VideoObject)
					&& (mBgMediaObject.isHasAudio())) {
				VideoObject vo = (VideoObject) imageObject;
				vo.setFactor(mBgMediaObject.getMixFactor());
				vo.setForceSWDecoder(mBgMediaObject.isForceSWDecoder());
				vo.setAudioEnabled(mBgMediaObject.isAudioMute());
				if (!mBgMediaObject.isAudioMute()) {
					int audioMode = mBgMediaObject.isIndependentMixFactor() ? 2
							: 0;
					vo.setMixMode(audioMode);
					MediaObjectBuilder.applyMusicFilter(vo,mBgMediaObject,musicConfig);
					videoObjectList.add(vo);
				}
			}
		} else {
			// A color background is an ImageObject filled with the color, given displayRatio for
			// both rectangles.
			imageObject = new ImageObject(duration).setImageData(nBgColor);
			imageObject.setShowRectangle(displayRatio, displayRatio);
		}

		imageObject.setOther(0);
		// Both branches end on the slot range: beginTime 2000 and duration 3000 give 2000 to 5000.
		imageObject.setTimeline(beginTime, beginTime + duration);

		mBindImageObject = imageObject;
		return imageObject;
	}

	public MGroup getMGroup() {
		return mMGroup;
	}

	public void setMGroup(MGroup mGroup) {
		this.mMGroup = mGroup;
	}

	public Rect getSceneRect() {
		return mSceneRect;
	}

	public void setSceneRect(Rect rect) {
		mSceneRect = rect;
	}

}
