package com.wiyun.game.widget;

/**
 * Told by a {@link Workspace} when the user starts to drag it and when it moves to a screen.
 */
public interface WorkspaceListener {
	/**
	 * The user started to drag the screens.
	 */
	void onScrollStarted();

	/**
	 * The workspace started to settle on the screen.
	 */
	void onScreenChanging(int screen);

	/**
	 * The workspace now shows the screen.
	 */
	void onScreenChanged(int screen);
}
