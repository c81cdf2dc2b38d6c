package com.telbelia.j2em.loader;

/**
 * Loads the game classes. Its parent is the emulator's own loader, so games that ship in the same
 * jar load through it.
 */
public final class JarLoader extends ClassLoader {
	private static JarLoader instance;

	private JarLoader() {
		super(JarLoader.class.getClassLoader());
	}

	public static JarLoader getInstance() {
		if(instance == null)
			instance = new JarLoader();
		return instance;
	}
}
