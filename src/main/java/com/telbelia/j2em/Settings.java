/*
 * Screen width and height read by the window, the canvas and the screen base.
 */
package com.telbelia.j2em;

public final class Settings {
	public static boolean enabled;
	public static int width, height;
}
