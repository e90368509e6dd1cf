/*
 * Stand-in for JAI 1.1's javax.media.jai.RasterFactory.
 */
package javax.media.jai;

import java.awt.image.BandedSampleModel;
import java.awt.image.SampleModel;

public class RasterFactory {

	public static SampleModel createBandedSampleModel(int dataType, int width, int height, int numBands) {
		return new BandedSampleModel(dataType, width, height, numBands);
	}
}
