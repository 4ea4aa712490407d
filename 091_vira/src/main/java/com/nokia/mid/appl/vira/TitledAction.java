/*
 * Key action whose label tracks its hold action, which must be a SoftKeyAction, because each
 * getText call rereads that action's label index.
 */
package com.nokia.mid.appl.vira;

final class TitledAction extends KeyAction {

	TitledAction(ScreenMain owner, int id, Action availableResource,
			int textIndex) {
		super(id, availableResource, textIndex);
	}

	public final String getText() {
		SoftKeyAction action = (SoftKeyAction) holdAction;
		textIndex = action.getLabelIndex();
		return super.getText();
	}

}
