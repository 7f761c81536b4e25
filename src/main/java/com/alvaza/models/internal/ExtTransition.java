package com.alvaza.models.internal;

import com.alvaza.internal.editor.modal.T;

public class ExtTransition {

	/**
	 * Transient, so the T is never part of serialized state.
	 */
	private transient T mTransitionObject;

	public T getTransitionObject() {
		return mTransitionObject;
	}

	public void setTransitionObject(T transitionObject) {
		this.mTransitionObject = transitionObject;
	}
}
