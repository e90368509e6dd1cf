/*
 * Raised when a tile's image file does not exist; it carries both the file and the tile so the
 * caller can log which area is missing.
 */
package uk.co.braleria.images.gui.map;

import java.io.File;

public class NoFileForTileException extends Exception {

	private final File imagefile;
	private final MapTile mapTile;

	public File getImagefile() {
		return imagefile;
	}

	/** the tile that the file was for */
	public MapTile getMapTile() {
		return mapTile;
	}

	public NoFileForTileException(File imagefile, MapTile mapTile) {
		this.imagefile = imagefile;
		this.mapTile = mapTile;
	}

}
