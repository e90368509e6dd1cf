/*
 * Stand-in for JAI 1.1's javax.media.jai.Interpolation: names the Java2D interpolation to use.
 */
package javax.media.jai;

import java.awt.RenderingHints;

public class Interpolation {

	public static final int INTERP_NEAREST = 0;
	public static final int INTERP_BILINEAR = 1;
	public static final int INTERP_BICUBIC = 2;
	public static final int INTERP_BICUBIC_2 = 3;

	private final int type;

	private Interpolation(int type) {
		this.type = type;
	}

	public static Interpolation getInstance(int type) {
		if (type < INTERP_NEAREST || type > INTERP_BICUBIC_2) {
			throw new IllegalArgumentException("unknown interpolation type=" + type);
		}
		return new Interpolation(type);
	}

	Object getRenderingHint() {
		switch (type) {
		case INTERP_NEAREST:
			return RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR;
		case INTERP_BILINEAR:
			return RenderingHints.VALUE_INTERPOLATION_BILINEAR;
		// INTERP_BICUBIC_2 also lands here, so both bicubic kinds draw alike, unlike JAI's two
		// distinct cubic kernels.
		default:
			return RenderingHints.VALUE_INTERPOLATION_BICUBIC;
		}
	}
}
