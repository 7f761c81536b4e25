/*
 * The common base of the editor panels. It keeps the attached Context, a root view that subclasses
 * must assign before using the $ lookup, and a volatile running flag that background work can
 * check.
 */
package com.rd.veuisdk.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

/**
 * Base of the editor panels: the root view, the context, the running flag and a view lookup.
 */
public abstract class BaseFragment extends Fragment {
    /**
     * Computed per instance from the runtime class, so each subclass logs under its own simple
     * name.
     */
    protected String TAG = getClass().getSimpleName();
    protected View mRoot;
    protected Context mContext;
    /**
     * True from onCreate to onDestroy. Worker threads read it to drop late results.
     */
    protected volatile boolean isRunning;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isRunning = true;
    }

    @Override
    public void onDestroy() {
        isRunning = false;
        super.onDestroy();
    }

    /**
     * The cast is unchecked, so a wrong target type fails with ClassCastException at the caller.
     * If mRoot has not been assigned, the lookup throws NullPointerException.
     */
    @SuppressWarnings("unchecked")
    protected <T extends View> T $(int id) {
        return (T) mRoot.findViewById(id);
    }

    /**
     * @return 0: the host may leave the panel; -1 (from subclasses): stay
     */
    public int onBackPressed() {
        return 0;
    }
}
