/*
 * Wires the title bar shared by panels. Once the view exists, it finds the title and routes clicks
 * on the cancel and confirm views to the subclass's onLeftClick and onRightClick.
 */
package com.rd.veuisdk.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.rd.veuisdk.R;

/**
 * Panel with a title bar: the title, a cancel button on the left and a confirm button on the right.
 */
public abstract class RBaseFragment extends BaseFragment {
    protected TextView tvTitle;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        tvTitle = view.findViewById(R.id.tvTitle);
        // The layout must contain ivCancel and ivSure; otherwise findViewById returns null and
        // this line throws.
        view.findViewById(R.id.ivCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onLeftClick();
            }
        });
        view.findViewById(R.id.ivSure).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRightClick();
            }
        });
    }

    /**
     * Package-private, so only subclasses in this package can implement these two methods.
     */
    abstract void onLeftClick();

    abstract void onRightClick();
}
