package com.telbelia.j2em;

/**
 * Told when the emulator has drawn a frame and when the game has finished.
 */
public interface FrameListener {
	void onFrame();

	void onFinish();
}
