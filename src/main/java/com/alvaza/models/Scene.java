/*
 * Models one scene: an ordered list of media, a list of AE fragment timing entries, a permutation
 * mode, an optional transition and an internal ExtScene. The mode decides how getDuration combines
 * media lengths, and changeFilterList pushes one filter list to every media. The list getters
 * return the live lists, so callers who add or remove through them change the scene itself.
 */
package com.alvaza.models;

import com.alvaza.exception.InvalidArgumentException;
import com.alvaza.models.internal.AEFragTimeLineInfo;
import com.alvaza.models.internal.ExtScene;

import java.util.ArrayList;
import java.util.List;

/**
 * 场景
 * A part of the timeline: its media (played one after another or together), its AE fragments and
 * the transition to the next scene.
 */
public class Scene {
    private final List<MediaObject> mMediaList = new ArrayList<>();
    private final List<AEFragTimeLineInfo> mAEFragmentList = new ArrayList<>();
    private PermutationMode mPermutationMode = PermutationMode.LINEAR_MODE;
    private Transition mTransition;
    private ExtScene mExtScene = new ExtScene();

    public Scene() {
    }

    /**
     * 添加媒体
     */
    public Scene addMedia(MediaObject mediaObject) {
        // A null media is skipped rather than added, so the list never holds null and getDuration
        // and changeFilterList can call into each entry without checks.
        if (mediaObject != null) {
            mMediaList.add(mediaObject);
        }
        return this;
    }

    public List<MediaObject> getAllMedia() {
        // Returns the backing list itself, not a copy.
        return mMediaList;
    }

    public List<AEFragTimeLineInfo> getAllAEFragmentList() {
        return mAEFragmentList;
    }

    public PermutationMode getPermutationMode() {
        return mPermutationMode;
    }

    /**
     * 设置到下一场景的转场
     */
    public Scene setTransition(Transition transition) {
        mTransition = transition;
        return this;
    }

    public Transition getTransition() {
        return mTransition;
    }

    /**
     * @return 时长（秒）: the sum of the media durations, or the longest one in
     * {@link PermutationMode#COMBINATION_MODE}
     */
    public float getDuration() {
        // Example: media of 3 s and 5 s give 8 in linear mode and 5 in combination mode, and a
        // scene with no media gives 0. The transition duration is not subtracted here.
        float duration = 0;
        for (MediaObject mo : mMediaList) {
            if (mPermutationMode == PermutationMode.COMBINATION_MODE) {
                duration = Math.max(duration, mo.getDuration());
            } else {
                duration += mo.getDuration();
            }
        }
        return duration;
    }

    /**
     * Sets the same filters on every media of the scene.
     */
    public void changeFilterList(List<VisualFilterConfig> list) throws InvalidArgumentException {
        // Each media takes the list in turn. If one throws, the media before it already hold the
        // new filters and the rest keep their old ones.
        for (MediaObject mo : mMediaList) {
            mo.changeFilterList(list);
        }
    }

    /**
     * @hide
     */
    public ExtScene getExtScene() {
        return mExtScene;
    }

    /**
     * Media, background and transition are copied; AE fragments are shared.
     */
    @Override
    public Scene clone() {
        Scene clone = new Scene();
        for (MediaObject mo : mMediaList) {
            clone.mMediaList.add(mo.clone());
        }
        // Only the list is new. The AEFragTimeLineInfo objects are the same ones, so editing an
        // entry through either scene shows in both.
        clone.mAEFragmentList.addAll(mAEFragmentList);
        clone.mPermutationMode = mPermutationMode;
        clone.mTransition = mTransition != null ? mTransition.clone() : null;
        clone.mExtScene = mExtScene.clone();
        return clone;
    }
}
