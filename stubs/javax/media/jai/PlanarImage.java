/*
 * Stand-in for JAI 1.1's javax.media.jai.PlanarImage (JAI is served by no registry here).
 * Written from this project's callers: a RenderedImage held in a java.awt.image.BufferedImage.
 */
package javax.media.jai;

import java.awt.Rectangle;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.util.Vector;

public class PlanarImage implements RenderedImage {

	protected BufferedImage image;

	protected PlanarImage(BufferedImage image) {
		this.image = image;
	}

	/** wraps any RenderedImage, copying it into a BufferedImage if it is not one */
	public static PlanarImage wrapRenderedImage(RenderedImage im) {
		// A null im fails here with a NullPointerException at getColorModel, where JAI rejects it
		// with an IllegalArgumentException.
		if (im instanceof PlanarImage) {
			return (PlanarImage) im;
		}
		if (im instanceof BufferedImage) {
			return new PlanarImage((BufferedImage) im);
		}
		ColorModel cm = im.getColorModel();
		WritableRaster wr = cm.createCompatibleWritableRaster(im.getWidth(), im.getHeight());
		im.copyData(wr.createWritableTranslatedChild(im.getMinX(), im.getMinY()));
		return new PlanarImage(new BufferedImage(cm, wr, cm.isAlphaPremultiplied(), null));
	}

	/** a ComponentColorModel for 1 or 2 (grey) and 3 or 4 (RGB) band sample models; the last of 2 or 4 is alpha */
	public static ColorModel createColorModel(SampleModel sm) {
		int bands = sm.getNumBands();
		boolean alpha = bands == 2 || bands == 4;
		ColorSpace cs = ColorSpace.getInstance(bands < 3 ? ColorSpace.CS_GRAY : ColorSpace.CS_sRGB);
		return new ComponentColorModel(cs, alpha, false, alpha ? ColorModel.TRANSLUCENT : ColorModel.OPAQUE, sm.getDataType());
	}

	public BufferedImage getAsBufferedImage() {
		// Returns the held image itself, so drawing on it changes this PlanarImage. JAI returns a
		// new BufferedImage holding a copy of the data.
		return image;
	}

	public Vector<RenderedImage> getSources() {
		return null;
	}

	public Object getProperty(String name) {
		return image.getProperty(name);
	}

	public String[] getPropertyNames() {
		return image.getPropertyNames();
	}

	public ColorModel getColorModel() {
		return image.getColorModel();
	}

	public SampleModel getSampleModel() {
		return image.getSampleModel();
	}

	public int getWidth() {
		return image.getWidth();
	}

	public int getHeight() {
		return image.getHeight();
	}

	public int getMinX() {
		return 0;
	}

	public int getMinY() {
		return 0;
	}

	public int getNumXTiles() {
		return 1;
	}

	public int getNumYTiles() {
		return 1;
	}

	public int getMinTileX() {
		return 0;
	}

	public int getMinTileY() {
		return 0;
	}

	public int getTileWidth() {
		return image.getWidth();
	}

	public int getTileHeight() {
		return image.getHeight();
	}

	public int getTileGridXOffset() {
		return 0;
	}

	public int getTileGridYOffset() {
		return 0;
	}

	public Raster getTile(int tileX, int tileY) {
		return image.getTile(tileX, tileY);
	}

	public Raster getData() {
		return image.getData();
	}

	public Raster getData(Rectangle rect) {
		return image.getData(rect);
	}

	public WritableRaster copyData(WritableRaster raster) {
		return image.copyData(raster);
	}
}
