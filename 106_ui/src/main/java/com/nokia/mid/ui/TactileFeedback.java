/*
 * Tactile feedback API that reports touch feedback as unsupported; every area-registration and
 * direct-feedback call returns without any effect.
 */
package com.nokia.mid.ui;

public class TactileFeedback {

	public static final int FEEDBACK_STYLE_BASIC = 1;
	public static final int FEEDBACK_STYLE_SENSITIVE = 2;
	
	public boolean isTouchFeedbackSupported() {
		// Constant result: registering or removing feedback areas through this class never changes
		// it.
		return false;
	}

	public void registerFeedbackArea(Object component, int feedbackArea, int x,
			int y, int width, int height, int feedbackType) {
	}

	public void directFeedback(int feedbackType) {
	}

	public void removeFeedbackForComponent(Object component) {
	}

	public void unregisterFeedbackArea(Object component, int feedbackArea) {
	}

	public void moveFeedbackAreaToFirstPriority(Object component,
			int feedbackArea) {
	}
}
