/*
 * Stand-in for JAI 1.1's javax.media.jai.TiledImage: a writable image of the given size,
 * sample and colour model, drawn on through Java2D in the image's own coordinates (from minX, minY).
 */
package javax.media.jai;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.awt.image.SampleModel;

public class TiledImage extends PlanarImage {

	private final int minX;
	private final int minY;

	/**
	 * Tile grid offsets are ignored; the image is one raster, not JAI tiles.
	 */
	public TiledImage(int minX, int minY, int width, int height, int tileGridXOffset, int tileGridYOffset,
			SampleModel sampleModel, ColorModel colorModel) {
		// Java2D draws nothing on a 1-band TYPE_INT (32-bit grey) image, where JAI's graphics does,
		// so such an image is held as 8-bit grey
		super(sampleModel.getNumBands() == 1 && sampleModel.getDataType() == DataBuffer.TYPE_INT
				? new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY)
				: new BufferedImage(colorModel,
				Raster.createWritableRaster(sampleModel.createCompatibleSampleModel(width, height), null),
				colorModel.isAlphaPremultiplied(), null));
		this.minX = minX;
		this.minY = minY;
	}

	public Graphics2D createGraphics() {
		Graphics2D g = image.createGraphics();
		g.translate(-minX, -minY);
		return g;
	}

	public Graphics getGraphics() {
		return createGraphics();
	}
}
