/*
 * Checks MixedModeFragment, a list of eleven choices headed by "none", with BlendParameters.Darken
 * given as the old blend. Every click must reach onChange at once (null for "none"), and sure must
 * add onSure. A later cancel must ask through an AlertDialog and, once confirmed, hand the old
 * Darken back to onCancel. The item helper scrolls before it looks up a row, because only laid-out
 * positions have views.
 */
package com.rd.veuisdk.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.alvaza.models.BlendParameters;
import com.rd.veuisdk.EditorHostActivity;
import com.rd.veuisdk.R;
import com.rd.veuisdk.Wait;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MixedModeFragmentTest {

    @Test
    public void oldBlendPreselectedChoiceReportedBackAsksAndRestores() {
        final List<String> calls = new ArrayList<>();
        EditorHostActivity host = Robolectric.buildActivity(EditorHostActivity.class).setup().get();
        MixedModeFragment fragment = MixedModeFragment.newInstance();
        // Given before show; the test then expects the Darken row, position 2, to be the selected
        // one.
        fragment.setOldBlend(new BlendParameters.Darken());
        fragment.setListener(new MixedModeFragment.OnMixedModeListener() {
            @Override
            public void onCancel(BlendParameters blend) {
                calls.add("onCancel:" + blend.getClass().getSimpleName());
            }

            @Override
            public void onChange(BlendParameters blend) {
                // A null blend stands for the "none" choice at position 0 and is recorded as
                // "none".
                calls.add("onChange:" + (blend == null ? "none" : blend.getClass().getSimpleName()));
            }

            @Override
            public void onSure() {
                calls.add("onSure");
            }
        });
        host.show(fragment);

        RecyclerView list = fragment.getView().findViewById(R.id.rv_data);
        assertEquals(11, list.getAdapter().getItemCount());
        // "none", Screen, Darken...: the old Darken is preselected
        assertTrue(item(list, 2).isSelected());

        // Position 3 is Overlay. The clicks go Overlay, none, Overlay, and each is expected as its
        // own onChange, the repeat included.
        item(list, 3).performClick();
        item(list, 0).performClick();
        item(list, 3).performClick();
        fragment.getView().findViewById(R.id.ivSure).performClick();
        assertEquals("[onChange:Overlay, onChange:none, onChange:Overlay, onSure]", calls.toString());

        // Cancel after sure still opens the confirm dialog; its positive button gives back the old
        // blend.
        fragment.getView().findViewById(R.id.ivCancel).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the main-looper work posted by the dialog click, so onCancel has happened before
        // the last call is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("onCancel:Darken", calls.get(calls.size() - 1));
    }

    /** The item at an adapter position, scrolled into view. */
    private static View item(RecyclerView list, int position) {
        // Scroll first: findViewByPosition returns null for a position with no laid-out view,
        // which can happen to later rows of the eleven.
        list.scrollToPosition(position);
        Wait.until(() -> list.getLayoutManager().findViewByPosition(position) != null);
        return list.getLayoutManager().findViewByPosition(position);
    }
}
