/*
 * Turns AWT key presses and releases into game key codes and forwards them to the game that
 * Emulator sets. The default table pairs the keypad digits, arrows, space, enter, escape, multiply
 * and subtract, by index, with a_2.g.
 */
package com.telbelia.j2em;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.HashMap;

import javax.swing.KeyStroke;

public final class KeyHandler implements KeyListener {
	javax.microedition.b.a_2 game = null;
	private static int[] keyCodes = new int[] { KeyEvent.VK_NUMPAD0, KeyEvent.VK_NUMPAD1, KeyEvent.VK_NUMPAD2, KeyEvent.VK_NUMPAD3, KeyEvent.VK_NUMPAD4, KeyEvent.VK_NUMPAD5, KeyEvent.VK_NUMPAD6, KeyEvent.VK_NUMPAD7, KeyEvent.VK_NUMPAD8, KeyEvent.VK_NUMPAD9, KeyEvent.VK_UP, KeyEvent.VK_DOWN, KeyEvent.VK_LEFT, KeyEvent.VK_RIGHT, KeyEvent.VK_SPACE, KeyEvent.VK_ENTER, KeyEvent.VK_ESCAPE, KeyEvent.VK_MULTIPLY, KeyEvent.VK_SUBTRACT };
	private final HashMap<Integer, Integer> keyMap;

	public KeyHandler() {
		Settings.enabled = false;
		keyMap = new HashMap<>();
		for(int i = 0; i < keyCodes.length; i++)
			putMapping(keyCodes[i], javax.microedition.b.a_2.g[i]);
	}
	private int mapKey(int swingKey) {
		Integer gameKey = keyMap.get(swingKey);
		if(gameKey != null)
			return gameKey.intValue();
		// Unmapped keys give 0, which is still sent to the game.
		return 0;
	}
	private void putMapping(int swingKey, int gameKey) {
		keyMap.put(swingKey, gameKey);
	}
	public final void bind(String swingKeyName, String gameKeyName) {
		// A later binding replaces an earlier one for the same key. An unknown key name makes
		// getKeyStroke return null, so the call throws.
		putMapping(KeyStroke.getKeyStroke(swingKeyName).getKeyCode(), javax.microedition.b.a_2.c(gameKeyName));
	}
	public final void keyTyped(KeyEvent ev) {
	}
	public final void keyPressed(KeyEvent ev) {
		if(game != null) {
			int action = mapKey(ev.getKeyCode());
			game.e(action);
		}
	}
	public final void keyReleased(KeyEvent ev) {
		if(game != null) {
			int action = mapKey(ev.getKeyCode());
			game.f(action);
		}
	}
}
