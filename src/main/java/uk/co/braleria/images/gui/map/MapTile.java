/*
 * A map tile: a rectangle in metres, inherited from Rectangle so overlap tests work on it
 * directly, tied to the image file drawn there.
 */
package uk.co.braleria.images.gui.map;

import java.awt.Rectangle;
import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.media.jai.JAI;
import javax.media.jai.PlanarImage;

public class MapTile extends Rectangle {

	private static final Logger log = Logger.getLogger(MapTile.class.getName());

	private final File imageFile;

	public MapTile(int xMetres, int yMetres, int wMetres, int hMetres,File imageFile) {
		super(xMetres, yMetres, wMetres, hMetres);
		this.imageFile = imageFile;
	}

	
	/**
	 * Checks that the file exists, so a missing tile is reported as NoFileForTileException;
	 * otherwise each call loads the file again through JAI.
	 */
	public PlanarImage getImage() throws NoFileForTileException {
		if (!imageFile.exists()) {
			throw new NoFileForTileException(imageFile,this);
		}
		String fileName = imageFile.getAbsolutePath();
		log.log(Level.INFO,"loading image from "+fileName);
		return JAI.create("fileload",fileName);
	}
	@Override
	public String toString() {
		return super.toString()+" file="+imageFile;
	}

}
