package com.telbelia.j2em;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JComponent;
import javax.swing.JFrame;

/**
 * Starts the emulator in a window and runs app.App in it, or the class named by the first
 * argument. Records are kept in the working directory as NAME.rms.
 */
public final class Main {
	public static void main(String[] args) {
		final Emulator emulator = Emulator.getInstance();
		final JFrame frame = new JFrame(System.getProperty("microedition.platform"));
		final JComponent view = new JComponent() {
			protected void paintComponent(Graphics g) {
				g.drawImage(emulator.getImage(), 0, 0, Settings.width, Settings.height, null);
			}
		};
		view.setPreferredSize(new Dimension(Settings.width, Settings.height));
		view.setFocusable(false);
		view.addMouseListener(emulator.input);
		view.addMouseMotionListener(emulator.input);
		frame.addKeyListener(emulator.getKeys());
		frame.add(view);
		frame.pack();
		frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		frame.addWindowListener(new WindowAdapter() {
			public void windowClosed(WindowEvent ev) {
				emulator.stop();
				System.exit(0);
			}
		});
		emulator.setCallback(new FrameListener() {
			public void onFrame() {
				view.repaint();
			}

			public void onFinish() {
				frame.dispose();
			}
		});
		emulator.setResourcePattern("%s.rms");
		frame.setVisible(true);
		emulator.start(args.length > 0 ? args[0] : "app.App");
	}
}
