package com.telbelia.j2em;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

/**
 * Receives pointer events from the window. app is set by Emulator.setCurrentApp and stays null
 * while no game screen is active.
 */
public final class MouseHandler implements MouseListener, MouseMotionListener {
	javax.microedition.b.a_2 app = null;
	public final void mousePressed(MouseEvent ev) {
		if(app != null) {
			int x = ev.getX();
			int y = ev.getY();
			app.a(x, y);
		}
	}
	public final void mouseReleased(MouseEvent ev) {
		if(app != null) {
			int x = ev.getX();
			int y = ev.getY();
			app.d(x, y);
		}
	}
	public final void mouseClicked(MouseEvent ev) {
	}
	public final void mouseEntered(MouseEvent ev) {
	}
	public final void mouseExited(MouseEvent ev) {
	}
	public final void mouseDragged(MouseEvent ev) {
		if(app != null) {
			int x = ev.getX();
			int y = ev.getY();
			app.j(x, y);
		}
	}
	public final void mouseMoved(MouseEvent ev) {
	}
}
