package de.welvalor.telnet;

/**
 * A window size in characters, as NAWS sends it.
 */
public class Dimension {

	public int width;
	public int height;

	public Dimension(int width, int height) {
		this.width = width;
		this.height = height;
	}
}
