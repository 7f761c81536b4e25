/*
 * Keeps the ordered list of scene groups, each with a start and end on the timeline in
 * milliseconds, in step with the video's scenes. insert, update and remove go through GroupManager
 * to create, rebuild, bind or detach a group. Afterwards they move the timelines of the groups
 * after it by the length gained or lost and mark those groups darkened. insert reads the playhead
 * before any change and seeks back to it at the end.
 */
package com.alvaza.utils.build;

import com.alvaza.VirtualVideo;
import com.alvaza.VirtualVideoView;
import com.alvaza.internal.editor.modal.MGroup;
import com.alvaza.internal.editor.modal.VisualM;
import com.alvaza.models.Scene;
import com.alvaza.models.Transition;
import com.alvaza.models.TransitionType;
import com.alvaza.utils.MiscUtils;

import java.util.List;

public class SceneTimeline {
    /**
     * 所有场景
     */
    private List<VisualM> groups;

    private VirtualVideo video;

    private VirtualVideoView view;

    private GroupManager manager;

    public SceneTimeline(VirtualVideo video, VirtualVideoView view, List<VisualM> group, GroupManager manager) {
        this.video = video;
        this.manager = manager;
        this.groups = group;
        this.view = view;
    }

    private float currentPosition() {
        return view.getCurrentPosition();
    }

    private void seek(float time) {
        view.seekTo(time);
    }

    /**
     * 插入一个新的场景
     *
     * @param scene    插入的片段信息
     * @param position 插入到列表中的位置信息
     */
    public void insert(Scene scene, int position) {
        MGroup group = manager.createGroup(scene, position);
        if (null == group) {
            return;
        }

        // The playhead is read before the timeline changes so that the seek at the end returns to
        // the same time.
        float current = currentPosition();
        video.addScene(scene);

        List<VisualM> groups = this.groups;
        int size = groups.size();
        // The group is appended after the last group; e.g. the last ends at 5000 and the new group
        // is 3000 long, so it gets 5000..8000.
        if (position >= size) {
            VisualM pre = null;
            if (size > 0) {
                pre = groups.get(size - 1);
                int preEnd = pre.getTimelineEnd();
                group.setTimeline(preEnd,
                        group.getTimelineEnd() - group.getTimelineStart()
                                + preEnd);
            }

            // pre stays null for an empty list, and the group then keeps its own timeline.
            bindGroup(group, pre, true, true);
            groups.add(group);
        } else {
            // The new group takes over the start of the group now at position; e.g. that group
            // starts at 4000 and the new one is 2000 long, so it gets 4000..6000.
            VisualM pre = groups.get(position);
            int preStart = pre.getTimelineStart();
            int p = group.getTimelineEnd() - group.getTimelineStart();
            group.setTimeline(preStart, preStart + p);
            bindGroup(group, groups.get(position), false, false);

            List<Scene> scenes = video.getExtVirtualVideo().getScenes();
            int s = scenes.size();
            for (int i = position; i < s; i++) {
                if (!(i > s - 1)) {
                    Scene scene1 = scenes.get(i);
                    Transition transition = scene1.getTransition();
                    if (transition != null && transition.getInternalObj() != null) {
                        transition.getInternalObj().getTransitionObject();
                    }
                }
            }

            // The shift runs before the add below, so only the groups that were at position and
            // after move by p, and the new group does not.
            for (int i = position; i < size; i++) {
                VisualM vo = groups.get(i);
                vo.setTimeline(vo.getTimelineStart() + p,
                        vo.getTimelineEnd() + p);
                vo.setDarkened(true);
            }

            groups.add(position, group);
        }

        seek(current);
    }

    /**
     * 更新片段属性
     *
     * @param scene 设置好属性的片段对象
     */
    public void update(Scene scene) {
        MGroup old = scene.getExtScene().getMGroup();
        MGroup group = manager.update(scene);
        if (group == null) {
            return;
        }
        // The new group takes the old one's place; the groups after it move by the change in
        // length, e.g. 0..2400 trimmed to 0..1600 moves the next scene 800 ms earlier.
        groups.set(groups.indexOf(old), group);
        int change = group.getTimelineEnd() - old.getTimelineEnd();
        for (Scene se : video.getExtVirtualVideo().getScenes()) {
            VisualM vo = se.getExtScene().getMGroup();
            // Only groups that start after the old group's start move, and never the new group
            // itself.
            if (change != 0 && vo != group && vo.getTimelineStart() > old.getTimelineStart()) {
                vo.setTimeline(vo.getTimelineStart() + change, vo.getTimelineEnd() + change);
                vo.setDarkened(true);
            }
        }
    }

    /**
     * 移除一个场景
     *
     * @param scene 移除的片段对象
     */
    public void remove(Scene scene) {
        if (null == scene) {
            return;
        }

        MGroup g = scene.getExtScene().getMGroup();
        if (g == null) {
            return;
        }

        List<Scene> scenes = video.getExtVirtualVideo().getScenes();
        // A scene not in the list leaves the timeline unchanged.
        if (!scenes.remove(scene)) {// 此场景不存在
            return;
        }
        int start = g.getTimelineStart();

        // No transition or a blink transition counts as no overlap; otherwise the transition's
        // duration in seconds, turned into milliseconds, shortens the shift. E.g. a group at
        // 2000..7000 with a 1 s transition moves later groups back by 4000.
        int length = 0;
        Transition transition = scene.getTransition();
        if (transition == null
                || (transition.getType() == TransitionType.TRANSITION_BLINK_BLACK)
                || transition.getType() == TransitionType.TRANSITION_BLINK_WHITE) {
            length = 0;
        } else {
            length = MiscUtils.s2ms(scene.getTransition().getDuration());
        }

        int duration = g.getTimelineEnd() - g.getTimelineStart() - length;
        detachGroup(g, true);
        groups.remove(g);

        // 清除该场景对应的MGroup
        scene.getExtScene().setMGroup(null);
        // The loop runs over the list after the removal, so the removed scene is not visited.
        int len = scenes.size();
        for (int i = 0; i < len; i++) {
            Scene se = scenes.get(i);
            if (duration != 0) {
                VisualM vo = se.getExtScene().getMGroup();
                if (start <= vo.getTimelineStart()) {
                    vo.setTimeline(vo.getTimelineStart() - duration,
                            vo.getTimelineEnd() - duration);
                    // Only the group of the last scene ends up darkened; the other moved groups
                    // are set back to not darkened.
                    vo.setDarkened(i == len - 1);
                }
            }
        }
    }

    /**
     * Forwards to GroupManager; isFirst and isLast are both true when appending and both false
     * when inserting in the middle.
     */
    private boolean bindGroup(VisualM group, VisualM pre, boolean isFirst,
                              boolean isLast) {
        return manager.bindGroup(group, pre, isFirst, isLast);
    }

    private boolean detachGroup(VisualM group, boolean keepPts) {
        return manager.detachGroup(group, keepPts);
    }
}
