/*
 * Touch feedback given either directly by style or through registered rectangular areas. Each area
 * is keyed by a parent object and an area id and can be removed, moved to first priority or
 * cleared per component.
 */
package com.nokia.mid.ui;

public class TactileFeedback {

	/**
	 * Feedback styles, the styleValue argument of directFeedback and registerFeedbackArea.
	 */
	public static final int FEEDBACK_STYLE_BASIC = 1;
	public static final int FEEDBACK_STYLE_SENSITIVE = 2;

	public TactileFeedback() {
		throw new RuntimeException("Stub!");
	}

	public void directFeedback(int styleValue) throws IllegalArgumentException {
		throw new RuntimeException("Stub!");
	}

	public boolean isTouchFeedbackSupported() {
		throw new RuntimeException("Stub!");
	}

	/**
	 * Declares IllegalArgumentException. The area id is later passed back to
	 * unregisterFeedbackArea and moveFeedbackAreaToFirstPriority.
	 */
	public void registerFeedbackArea(Object parentObject, int areaId, int xPos, int yPos, int width, int height, int styleValue) throws IllegalArgumentException {
		throw new RuntimeException("Stub!");
	}

	public void unregisterFeedbackArea(Object parentObject, int areaId) throws IllegalArgumentException {
		throw new RuntimeException("Stub!");
	}

	public void removeFeedbackForComponent(Object parentObject) {
		throw new RuntimeException("Stub!");
	}

	public void moveFeedbackAreaToFirstPriority(Object parentObject, int areaId) {
		throw new RuntimeException("Stub!");
	}
}
