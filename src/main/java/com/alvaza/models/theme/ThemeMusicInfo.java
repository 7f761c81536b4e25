/*
 * Holds a theme's background music path, placement and crop length. createAudioObject turns them
 * into an AudioObject at volume 50 when probing the file gives a positive length.
 */
package com.alvaza.models.theme;

import com.alvaza.internal.editor.EnhanceVideoEditor;
import com.alvaza.internal.editor.modal.AudioObject;
import com.alvaza.internal.editor.modal.EffectHost;
import com.alvaza.internal.editor.modal.M;
import com.alvaza.internal.editor.modal.VideoConfig2;

class ThemeMusicInfo {

	private int beginTime;// 背景音乐放置起始点
	private int duration;// 音乐文件从本地裁剪时长, -1表示采用从头到尾，0表示至尾部
	private String path;

	public void setPath(String path) {
		this.path = path;
	}

	public void setBeginTime(int beginTime) {
		this.beginTime = beginTime;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	@Override
	public String toString() {
		return "ThemeMusicInfo [path=" + path + ", begintime=" + beginTime
				+ ", duration=" + duration + "]";
	}

	public M createAudioObject(EffectHost effectHost) {

		VideoConfig2 config = new VideoConfig2();
		int durationMs = EnhanceVideoEditor.probeMedia(path, config,
				null);

		// A probed length of zero or less yields null.
		if (durationMs > 0) {

			AudioObject audioObject = new AudioObject(path, durationMs);

			audioObject.setClipRange(0, durationMs);
			int cropDuration = -1;
			// A crop of -1 covers the whole file: begin 1000 and a 4000 file give 1000 to 5000. A
			// positive crop uses its own length, and 0 or any other negative value passes 0 as the
			// end.
			if (duration == cropDuration) {
				audioObject.setTimeline(beginTime, beginTime + durationMs);
			} else if (duration > 0) {
				audioObject.setTimeline(beginTime, beginTime + duration);
			} else {
				audioObject.setTimeline(beginTime, 0);
			}
			audioObject.setVolume(50);
			return audioObject;
		}
		return null;
	}

}
