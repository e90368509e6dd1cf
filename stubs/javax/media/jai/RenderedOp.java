/*
 * Stand-in for JAI 1.1's javax.media.jai.RenderedOp: the result of JAI.create, computed at once.
 */
package javax.media.jai;

import java.awt.image.BufferedImage;

public class RenderedOp extends PlanarImage {

	RenderedOp(BufferedImage image) {
		super(image);
	}
}
