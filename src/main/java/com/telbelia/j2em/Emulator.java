/*
 * Runs a J2ME application as a singleton: start loads its class through JarLoader, creates it,
 * starts the UI thread and calls j(). On each tick the UI thread, holding lock, redraws the
 * current game into the screen image when dirty is set and wakes waitFrame callers. It then runs
 * at most one queued task. setCurrentDisplayable chooses the game that key and mouse events reach,
 * and stop or finish end the loop by clearing running.
 */
package com.telbelia.j2em;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.LinkedList;
import java.util.Locale;
import java.util.concurrent.Semaphore;
import java.util.jar.Manifest;

import com.telbelia.j2em.loader.JarLoader;

public class Emulator {

	// static stuff
	public static Emulator getInstance() {
		if(instance == null)
			return instance = new Emulator();

		return instance;
	}

	// variables
	private int fps = 20;
	/**
	 * Field initializers run in order, so fps must be declared above. At 20 fps the tick is 50 ms,
	 * and at 0 each pass sleeps 1 ms.
	 */
	private long frameMs = (fps != 0)?(1000 / fps):0; // UI Refresh time
	private boolean running = false;

	private javax.microedition.b.c displayable; // current J2ME screen
	private javax.microedition.c.a_2 app;
	KeyHandler keys;
	private javax.microedition.b.f screen; // J2ME game output
	private javax.microedition.b.a_2 currentGame; // Game is also a input listener
	MouseHandler input;
	private boolean dirty;
	private Object lock = new Object();

	private final LinkedList<Runnable> tasks = new LinkedList<>();
	private final Runnable uiLoop = () -> {
		// A loop left over from an earlier start ends once a new start has replaced its thread.
		while(running && Thread.currentThread() == this.uiThread) {
			try {
				long uiSleeptime = System.currentTimeMillis() + frameMs;
				synchronized(lock) {
					if(currentGame != null) {
						// dirty is cleared before drawing, so a requestRedraw made during the draw
						// schedules another frame.
						if(dirty) {
							dirty = false;
							if(currentGame != null) {
								currentGame.b(screen.a());
								if(this.callback != null) {
									this.callback.onFrame();
								}
							}
							this.frameSem.release();
						}
					}
					// This runs on every tick, drawn or not, so waitFrame callers are released
					// each tick.
					lock.notifyAll();
				}
				synchronized(tasks) {
					Runnable task = tasks.poll();
					if (task != null) {
						task.run();
					}
				}
				if(frameMs != 0) {
					// The sleep covers only what is left of the tick, and a tick that overran
					// still sleeps 1 ms.
					long currentSleep = uiSleeptime - System.currentTimeMillis();
					Thread.sleep(currentSleep>0?currentSleep:1);
				} else {
					Thread.sleep(1);
				}
			} catch (InterruptedException ex) {
				ex.printStackTrace();
			}
		}
	};
	private Thread uiThread;

	public final KeyHandler getKeys() {
		return keys;
	}
	private final Semaphore frameSem = new Semaphore(1);
	private Manifest manifest;
	private static Emulator instance;

	public final Manifest getManifest() {
		return manifest;
	}

	public final void setManifest(Manifest manifest) {
		this.manifest = manifest;
	}

	private Emulator() {
		// prepare
		Settings.enabled = false;

		// prepare properties
		System.setProperty("microedition.configuration", "cdc");
		System.setProperty("microedition.encoding", "UTF-8");
		System.setProperty("microedition.locale", Locale.getDefault().toLanguageTag());
		System.setProperty("microedition.platform", "J2eM");

		// basic settings
		setSize(240, 320);
		displayable = null;
		dirty = true;

		// handlers
		keys = new KeyHandler();
		input = new MouseHandler();
	}

	public final void start(String className) {
		if(app != null)
			return;

		try {
			// Only one app can run at a time; each start runs the UI loop on a new thread.
			Class<?> loadedClass = JarLoader.getInstance().loadClass(className);
			app = (javax.microedition.c.a_2) loadedClass.newInstance();
		} catch(Exception ex) {
			throw new IllegalStateException("Cannot start " + className, ex);
		}

		if(app != null) {
			try {
				// activate
				running = true;
				uiThread = new Thread(uiLoop, "J2eM.UI-Thread");
				uiThread.start();

				// start lifecycle
				app.j();
			} catch(javax.microedition.c.b ex) {
				ex.printStackTrace();
			}
		}
	}
	/**
	 * Clearing app lets start launch a new app later.
	 */
	public final void stop() {
		if(!running) {
			return;
		}

		running = false;
		try {
			app.a(true);
		} catch(javax.microedition.c.b ex) {
			ex.printStackTrace();
		}
		app = null;
	}
	/**
	 * The new image starts black and is used for frames drawn after the call.
	 */
	public final void setSize(int width, int height) {
		Settings.width = width;
		Settings.height = height;
		screen = javax.microedition.b.f.a(Settings.width, Settings.height);
		Graphics2D g = screen.a.createGraphics();
		g.setColor(Color.black);
		g.fillRect(0, 0, width, height);
	}
	public final BufferedImage getImage() {
		return screen.a;
	}

	private FrameListener callback;
	private String resPattern;

	/**
	 * prev is read before the swap. The new game's g() runs before the old game's c(). The
	 * handlers get null when displayable is not an a_2.
	 */
	public final void setCurrentDisplayable(javax.microedition.b.c displayable) {
		javax.microedition.b.a_2 prev = currentGame;

		synchronized(lock) {
			this.displayable = displayable;
			this.currentGame = displayable instanceof javax.microedition.b.a_2?(javax.microedition.b.a_2) displayable:null;
		}
		keys.game = currentGame;
		input.game = currentGame;

		if(currentGame != null)
			currentGame.g();

		if(prev != null)
			prev.c();
	}

	public final FontMetrics getFontMetrics() {
		return screen.a.getGraphics().getFontMetrics();
	}

	public final void requestRedraw() {
		dirty = true;
	}
	/**
	 * The UI thread returns because it is the one that notifies. The AWT event thread returns so
	 * that input and painting are not held up.
	 */
	public final void waitFrame() {
		synchronized(lock) {
			if(Thread.currentThread() == uiThread) // called from the UI thread itself
				return;

			if("AWT-EventQueue-0".equals(Thread.currentThread().getName()))
				return;

			try {
				lock.wait();
			} catch(InterruptedException ex) {
				ex.printStackTrace();
			}
		}
	}
	public final void setResourcePattern(String pattern) {
		resPattern = pattern;
	}
	/**
	 * resPattern is a format string for the name, e.g. "res/%s" with "a.png" gives res/a.png; it
	 * must be set first.
	 */
	public final File resourceFile(String name) {
		return new File(String.format(Locale.ENGLISH, resPattern, name));
	}

	public final void setCallback(FrameListener callback) {
		this.callback = callback;
	}

	public final void finish() {
		if(callback != null)
			callback.onFinish();
		running = false;
	}
}
