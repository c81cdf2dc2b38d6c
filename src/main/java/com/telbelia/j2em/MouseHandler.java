package com.telbelia.j2em;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

/**
 * Receives pointer events from the window. game is set by Emulator.setCurrentDisplayable and stays null
 * while no game screen is active.
 */
public final class MouseHandler implements MouseListener, MouseMotionListener {
	javax.microedition.b.a_2 game = null;
	public final void mousePressed(MouseEvent ev) {
		if(game != null) {
			int x = ev.getX();
			int y = ev.getY();
			game.a(x, y);
		}
	}
	public final void mouseReleased(MouseEvent ev) {
		if(game != null) {
			int x = ev.getX();
			int y = ev.getY();
			game.d(x, y);
		}
	}
	public final void mouseClicked(MouseEvent ev) {
	}
	public final void mouseEntered(MouseEvent ev) {
	}
	public final void mouseExited(MouseEvent ev) {
	}
	public final void mouseDragged(MouseEvent ev) {
		if(game != null) {
			int x = ev.getX();
			int y = ev.getY();
			game.j(x, y);
		}
	}
	public final void mouseMoved(MouseEvent ev) {
	}
}
