package com.alvaza.internal.keyframe;

import com.alvaza.internal.editor.utils.ParcelWrapper;

import java.util.ArrayList;

public class FrameKeySet {

	private ArrayList<Long> keys;

	public FrameKeySet() {
		keys = new ArrayList<Long>();
	}

	public void clear() {
		keys.clear();
	}

	/**
	 * Adds a time mark of type 0.
	 * 
	 * @param time
	 * @return true if the mark is present afterwards
	 */
	public boolean add(long time) {
		return add(time, 0);
	}

	/**
	 * Adds a time mark of the given type. The key is stored as (type << 16) | time.
	 * A mark of 5 cancels an existing mark of 4 of the same type instead of being added.
	 */
	public boolean add(long time, int type) {
		// With type 1 and time 4 the key is (1 << 16) | 4 = 65540, and that whole value is what
		// the list holds.
		Long key = (((long) type << 16) | time);
		if (time == 5) {
			Long addedKey = (((long) type << 16) | 4);
			if (keys.contains(addedKey)) {
				keys.remove(addedKey);
				return true;
			}
		}
		if (keys.contains(key)) {
			return true;
		}
		return keys.add(key);
	}

	public byte[] serialize(boolean append) {
		byte[] data = null;
		ParcelWrapper p = ParcelWrapper.obtain();
		try {
			if (keys.size() <= 0) {
				return data;
			}
			p.writeBoolean(append);
			p.writeLongList(keys);
			// Serializing drains the set, so a second call without new marks returns null.
			keys.clear();
			data = p.toBytes();
		} finally {
			p.release();
		}
		return data;
	}
}
