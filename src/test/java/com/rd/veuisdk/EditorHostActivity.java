/*
 * A FragmentActivity that lays out a fixed 640x360 preview container above a panel slot and serves
 * as the IVideoEditorHandler the panels talk to. show replaces whatever fragment sits in the panel
 * slot and commits at once, so the panel's view exists when show returns. The handler methods
 * record their calls as strings in calls, for a test to print or compare, while getCurrentPosition
 * and getDuration return public fields a test may change.
 */
package com.rd.veuisdk;

import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.rd.veuisdk.fragment.WatermarkFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Editor host for the panels under test: a 640x360 preview container over a panel, a player
 * position kept in a field, and every handler call recorded. Forwards the picker's result to the
 * panel, as an editor activity must.
 */
public class EditorHostActivity extends FragmentActivity implements IVideoEditorHandler {
    /**
     * Id of the panel slot; show and onActivityResult both rely on it to reach the current panel.
     */
    public static final int PANEL_ID = 0x7f0a7001;
    public final List<String> calls = new ArrayList<>();
    public FrameLayout container;
    /**
     * Returned to panels as the player's position and length, in the same unit as seekTo's msec.
     */
    public int position = 1000;
    public int duration = 10000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        container = new FrameLayout(this);
        root.addView(container, new LinearLayout.LayoutParams(640, 360));
        FrameLayout panel = new FrameLayout(this);
        panel.setId(PANEL_ID);
        root.addView(panel, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(root);
    }

    public void show(Fragment fragment) {
        // commitNow runs the transaction synchronously, so a caller can use the fragment's view
        // right after this returns.
        getSupportFragmentManager().beginTransaction().replace(PANEL_ID, fragment).commitNow();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Fragment panel = getSupportFragmentManager().findFragmentById(PANEL_ID);
        // Only results carrying the watermark picker's request code are passed on to the panel;
        // any other result, or a missing panel, is dropped here.
        if (requestCode == WatermarkFragment.REQUESTCODE_FOR_REPLACE && panel != null) {
            panel.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public int getCurrentPosition() {
        return position;
    }

    @Override
    public void reload(boolean onlyMusic) {
        calls.add("reload(" + onlyMusic + ")");
    }

    @Override
    public void seekTo(int msec) {
        calls.add("seekTo(" + msec + ")");
    }

    @Override
    public int getDuration() {
        return duration;
    }

    @Override
    public void onSure() {
        calls.add("onSure");
    }

    @Override
    public void onBack() {
        calls.add("onBack");
    }
}
