package com.alvaza.models.internal;

import com.alvaza.internal.editor.modal.TransitionM;

public class ExtTransition {

	/**
	 * Transient, so the TransitionM is never part of serialized state.
	 */
	private transient TransitionM mTransitionObject;

	public TransitionM getTransitionObject() {
		return mTransitionObject;
	}

	public void setTransitionObject(TransitionM transitionObject) {
		this.mTransitionObject = transitionObject;
	}
}
