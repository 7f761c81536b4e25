/*
 * Describes one layer of a fragment: its name, reference id, media path and type, an optional
 * MediaObject, and timelines stored as start and end fractions of a duration. Layers are ordered
 * by the start time of their earliest timeline. The layer's own start and end are the smallest
 * start fraction and the largest end fraction, each multiplied by the layer duration. clone goes
 * through the private copy constructor, while hasOverlap and getTimeLinesSorted read the timeline
 * list without changing it.
 */
package com.alvaza.models.internal;

import android.graphics.RectF;

import com.alvaza.models.AEFragmentInfo;
import com.alvaza.models.MediaObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class LayerInfoImpl implements AEFragmentInfo.LayerInfo,
		Comparable<LayerInfoImpl> {
	private String name;
	private String refId;
	private float duration;
	private List<AEFragmentInfo.TimeLine> timeLines;
	private String path;
	private AEFragmentInfo.LayerType layerType = AEFragmentInfo.LayerType.UNKNOWN;

	private MediaObject mediaObject;
	private float aspectRatio = 1.0f;
	private AEFragmentInfo.LayerCallBack callBack;
	/**
	 * The fragment is trimmed to the length of this layer's media. Off unless set.
	 */
	private boolean trimToMedia;

	/**
	 * Float.compare puts NaN last and -0.0 before 0.0.
	 */
	private static final Comparator<AEFragmentInfo.TimeLine> START_TIME_ORDER = new Comparator<AEFragmentInfo.TimeLine>() {
		public int compare(AEFragmentInfo.TimeLine t1, AEFragmentInfo.TimeLine t2) {
			return Float.compare(t1.getStartTime(), t2.getStartTime());
		}
	};

	/**
	 * Sorting layers with this orders them by the start of their earliest timeline.
	 */
	@Override
	public int compareTo(LayerInfoImpl another) {
		return compareByStart(another);
	}

	/**
	 * The new timeline list holds the same TimeLine objects, so list edits are independent but the
	 * entries are shared. The callback and trimToMedia are not copied and start unset.
	 */
	private LayerInfoImpl(LayerInfoImpl internalLayerInfo) {
		this.name = internalLayerInfo.name;
		this.refId = internalLayerInfo.refId;
		this.duration = internalLayerInfo.duration;
		this.layerType = internalLayerInfo.layerType;
		this.path = internalLayerInfo.path;
		if (internalLayerInfo.mediaObject != null) {
			this.mediaObject = internalLayerInfo.mediaObject.clone();
		}

		this.timeLines = new ArrayList<AEFragmentInfo.TimeLine>();
		if (internalLayerInfo.timeLines != null) {
			this.timeLines.addAll(internalLayerInfo.timeLines);
		}
		this.aspectRatio = internalLayerInfo.aspectRatio;
	}

	public LayerInfoImpl(String name, String refId, float duration) {
		this.name = name;
		this.refId = refId;
		this.duration = duration;
		timeLines = new ArrayList<AEFragmentInfo.TimeLine>();
	}

	/**
	 * 比较两个启动时间的大小
	 * @param other
	 *            另一个LayerInfoImpl
	 * @return 任一方没有时间线或启动时间相同时返回 0；本图层更早启动时返回 -1，否则返回 1。
	 */
	public int compareByStart(LayerInfoImpl other) {
		AEFragmentInfo.TimeLine earliest1 = findEarliest();
		AEFragmentInfo.TimeLine earliest2 = other.findEarliest();
		if (earliest1 == null || earliest2 == null) {
			return 0;
		} else if (earliest1.getStartTime() < earliest2.getStartTime()) {
			return -1;
		} else if (earliest1.getStartTime() == earliest2.getStartTime()) {
			return 0;
		} else {
			return 1;
		}
	}

	public AEFragmentInfo.LayerType getLayerType() {
		return layerType;
	}

	public AEFragmentInfo.LayerInfo setLayerType(AEFragmentInfo.LayerType layerType) {
		this.layerType = layerType;
		return this;
	}

	public String getName() {
		return name;
	}

	@Override
	public String getRefId() {
		return refId;
	}

	public void setMediaObject(MediaObject mediaObject) {
		this.mediaObject = mediaObject;
	}

	public MediaObject getMediaObject() {
		return mediaObject;
	}

	public boolean isTrimToMedia() {
		return trimToMedia;
	}

	/**
	 * Starts at 1 and only lowers, so with no timelines it returns 1 and getStartTime gives the
	 * full duration. Every timeline is cast to TimeLineImpl, so any other TimeLine type throws
	 * ClassCastException. For timelines 0.2 to 0.5 and 0.1 to 0.3 with duration 10, start is 1 and
	 * end is 5.
	 */
	public float minStartProgress() {
		float minStart = 1;
		for (AEFragmentInfo.TimeLine time : getTimeLine()) {
			if (((TimeLineImpl) time).getStartProgress() < minStart) {
				minStart = ((TimeLineImpl) time).getStartProgress();
			}
		}

		return minStart;
	}

	@Override
	public String getPath() {
		return path;
	}

	/**
	 * 按裁剪区域更新宽高比，为 null 时为 1
	 */
	public void updateAspectRatio(RectF cropBounds) {
		if (cropBounds != null) {
			// A 200 by 100 crop gives 2.0; a zero height makes float division return infinity or
			// NaN.
			this.aspectRatio = cropBounds.width() / cropBounds.height();
		} else {
			this.aspectRatio = 1.0f;
		}
	}

	public void setPath(String path) {
		this.path = path;
	}

	public float getAspectRatio() {
		return this.aspectRatio;
	}

	/**
	 * Starts at 0, so with no timelines getEndTime returns 0.
	 */
	public float maxEndProgress() {
		float maxEnd = 0;
		for (AEFragmentInfo.TimeLine time : getTimeLine()) {
			if (((TimeLineImpl) time).getEndProgress() > maxEnd) {
				maxEnd = ((TimeLineImpl) time).getEndProgress();
			}
		}
		return maxEnd;

	}

	public float getEndTime() {
		return maxEndProgress() * duration;
	}

	public float getStartTime() {
		return minStartProgress() * duration;
	}

	@Override
	public List<AEFragmentInfo.TimeLine> getTimeLine() {
		return timeLines;
	}

    @Override
    public void setCallBack(AEFragmentInfo.LayerCallBack callBack) {
        this.callBack = callBack;
    }

	@Override
    public LayerInfoImpl clone() {
		return new LayerInfoImpl(this);
	}

	public AEFragmentInfo.LayerCallBack getCallBack() {
        return callBack;
    }

	/**
	 * Fractions are clamped to 0..1, so 1.2 becomes 1 and -0.1 becomes 0, while duration is kept
	 * as given.
	 */
	public static class TimeLineImpl implements AEFragmentInfo.TimeLine {
		private float startProgress;
		private float endProgress;
		// the duration the progress values are scaled by
		private float duration;

		public TimeLineImpl(float startProgress, float endProgress,
				float duration) {
			this.startProgress = Math.min(1.0f,
					Math.max(0.0f, startProgress));
			this.endProgress = Math.min(1.0f, Math.max(0.0f, endProgress));
			this.duration = duration;
		}

		public float getStartProgress() {
			return startProgress;
		}

		public float getEndProgress() {
			return endProgress;
		}

		/**
		 * Tolerance of 0.0001 in time units, not fractions.
		 */
		boolean approxEqual(float x, float y) {
			return Math.abs(x - y) < 0.0001;
		}

		/**
		 * Compares start and end times, not fractions, so 0.5 of 10 equals 0.25 of 20.
		 */
		public boolean equals(Object o) {
			if (this == o) {
				return true;
			}
			if (o instanceof AEFragmentInfo.TimeLine) {
				return approxEqual(this.getStartTime(),
						((AEFragmentInfo.TimeLine) o).getStartTime())
						&& approxEqual(this.getEndTime(),
								((AEFragmentInfo.TimeLine) o).getEndTime());
			} else {
				return super.equals(o);
			}
		}

		public String toString() {
			return new StringBuilder().append("Timeline{start:")
					.append(startProgress).append("end:").append(endProgress)
					.append("}").toString();
		}

		public float getStartTime() {
			return startProgress * duration;
		}

		public float getEndTime() {
			return endProgress * duration;
		}
	}

	/**
	 * Checks every pair. Entries equal to the outer one, meaning the same object or one with
	 * near-equal times, are skipped, so two timelines on the same span do not count. The
	 * comparisons are strict, so touching ranges such as 0 to 5 and 5 to 8 do not overlap.
	 */
	public boolean hasOverlap() {
		boolean intersect = false;
		for (AEFragmentInfo.TimeLine timeLine1 : timeLines) {
			for (AEFragmentInfo.TimeLine timeLine2 : timeLines) {
				if (timeLine2.equals(timeLine1)) {
					continue;
				}
				if (timeLine1.getStartTime() < timeLine2.getEndTime()
						&& timeLine1.getEndTime() > timeLine2.getStartTime()) {
					intersect = true;
					break;
				}
			}
			if (intersect) {
				break;
			}
		}
		return intersect;
	}

	/**
	 * Sorts a copy, so timeLines keeps its insertion order.
	 */
	public List<AEFragmentInfo.TimeLine> getTimeLinesSorted() {
		List<AEFragmentInfo.TimeLine> sorted = new ArrayList<>(timeLines);
		Collections.sort(sorted, LayerInfoImpl.START_TIME_ORDER);
		return sorted;
	}

	/**
	 * Takes the smallest start and, on equal starts, the earlier end, so 2 to 4 wins over 2 to 6.
	 * Returns null for a null or empty list.
	 */
	public AEFragmentInfo.TimeLine findEarliest() {
		AEFragmentInfo.TimeLine earliest = null;
		if (timeLines != null && timeLines.size() > 0) {
			earliest = timeLines.get(0);
			for (int i = 1, size = timeLines.size(); i < size; i++) {
				AEFragmentInfo.TimeLine tl = timeLines.get(i);
				if (tl.getStartTime() < earliest.getStartTime()
						|| (tl.getStartTime() == earliest.getStartTime() && tl
								.getEndTime() < earliest.getEndTime())) {
					earliest = tl;
				}
			}
		}
		return earliest;
	}

	public void addTimeLine(AEFragmentInfo.TimeLine timeLine) {
		timeLines.add(timeLine);
	}

	@Override
	public String toString() {
		return "LayerInfoImpl{" + "name='" + name + '\'' + ", refId='" + refId
				+ '\'' + ", mDuration=" + duration + ", mListTimeLine="
				+ timeLines + ", path='" + path + '\'' + ", mLayerType="
				+ layerType + ", mMediaObject=" + mediaObject
				+ ", mAspectRatio=" + aspectRatio + " ,line=" + getStartTime()
				+ " <>" + getEndTime() + "}";
	}
}
