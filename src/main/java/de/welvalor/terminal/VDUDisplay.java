package de.welvalor.terminal;

/**
 * What a VDUBuffer tells the one who shows it.
 */
public interface VDUDisplay {

	public VDUBuffer getVDUBuffer();

	public void setVDUBuffer(VDUBuffer buffer);

	public void redraw();

	public void updateScrollBar();

	public void setColor(int index, int red, int green, int blue);

	public void resetColors();
}
