package com.wiyun.game;

/**
 * The view ids that the SDK's screens look up.
 */
public final class ViewIds {
	static final int inputText = R.id.input_text;
	static final int labelText = R.id.label_text;
	static final int okButton = R.id.ok_button;
}
