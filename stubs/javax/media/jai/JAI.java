/*
 * Stand-in for JAI 1.1's javax.media.jai.JAI (JAI is served by no registry here).
 * Does, with java.awt.image and javax.imageio, the operations that this project names;
 * each result is computed at once and returned as a RenderedOp.
 */
package javax.media.jai;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.ParameterBlock;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import javax.imageio.ImageIO;

public final class JAI {

	static final String[] OPERATIONS = { "fileload", "stream", "scale", "rotate", "filestore", "encode", "UnsharpMask" };

	private static final JAI defaultInstance = new JAI();

	private final OperationRegistry operationRegistry = new OperationRegistry();

	public static JAI getDefaultInstance() {
		return defaultInstance;
	}

	public OperationRegistry getOperationRegistry() {
		return operationRegistry;
	}

	public static RenderedOp create(String opName, Object param) {
		ParameterBlock pb = new ParameterBlock();
		pb.add(param);
		return create(opName, pb, null);
	}

	public static RenderedOp create(String opName, ParameterBlock pb) {
		return create(opName, pb, null);
	}

	public static RenderedOp create(String opName, ParameterBlock pb, RenderingHints hints) {
		try {
			if ("fileload".equalsIgnoreCase(opName)) {
				return decode(ImageIO.read(new File((String) pb.getObjectParameter(0))), pb.getObjectParameter(0));
			}
			if ("stream".equalsIgnoreCase(opName)) {
				return decode(ImageIO.read((InputStream) pb.getObjectParameter(0)), "stream");
			}
			BufferedImage src = PlanarImage.wrapRenderedImage(pb.getRenderedSource(0)).getAsBufferedImage();
			if ("scale".equalsIgnoreCase(opName)) {
				AffineTransform at = AffineTransform.getTranslateInstance(param(pb, 2, 0f), param(pb, 3, 0f));
				at.scale(param(pb, 0, 1f), param(pb, 1, 1f));
				return transform(src, at, (Interpolation) param(pb, 4));
			}
			if ("rotate".equalsIgnoreCase(opName)) {
				AffineTransform at = AffineTransform.getRotateInstance(param(pb, 2, 0f), param(pb, 0, 0f), param(pb, 1, 0f));
				return transform(src, at, (Interpolation) param(pb, 3));
			}
			if ("filestore".equalsIgnoreCase(opName)) {
				write(src, (String) param(pb, 1), new File((String) param(pb, 0)));
				return new RenderedOp(src);
			}
			if ("encode".equalsIgnoreCase(opName)) {
				OutputStream os = (OutputStream) param(pb, 0);
				write(src, (String) param(pb, 1), os);
				os.flush();
				return new RenderedOp(src);
			}
			if ("UnsharpMask".equalsIgnoreCase(opName)) {
				// The gain is read only from a ParameterBlockJAI, so a plain ParameterBlock always
				// gets gain 1. Any kernel parameter is ignored in favour of the fixed 3x3 average,
				// which in JAI is only the default kernel.
				Object gain = pb instanceof ParameterBlockJAI ? ((ParameterBlockJAI) pb).getObjectParameter("gain") : null;
				return unsharpMask(src, gain == null ? 1f : ((Number) gain).floatValue());
			}
		} catch (IOException e) {
			throw new IllegalArgumentException(opName + ": " + e.getMessage(), e);
		}
		throw new IllegalArgumentException("operation \"" + opName + "\" is not in the JAI stand-in");
	}

	private static Object param(ParameterBlock pb, int i) {
		return i < pb.getNumParameters() ? pb.getObjectParameter(i) : null;
	}

	private static float param(ParameterBlock pb, int i, float deflt) {
		Object o = param(pb, i);
		return o == null ? deflt : ((Number) o).floatValue();
	}

	private static RenderedOp decode(BufferedImage image, Object source) {
		if (image == null) {
			throw new IllegalArgumentException("no image decoder for " + source);
		}
		return new RenderedOp(image);
	}

	/** an empty image of the given size that can hold the colours of like */
	private static BufferedImage blank(BufferedImage like, int w, int h) {
		int type = like.getType();
		if (type == BufferedImage.TYPE_CUSTOM || type == BufferedImage.TYPE_BYTE_BINARY || type == BufferedImage.TYPE_BYTE_INDEXED) {
			type = like.getColorModel().hasAlpha() ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB;
		}
		return new BufferedImage(Math.max(1, w), Math.max(1, h), type);
	}

	/** the whole of src under at, placed at the origin */
	private static RenderedOp transform(BufferedImage src, AffineTransform at, Interpolation interp) {
		Rectangle2D b = at.createTransformedShape(new Rectangle2D.Float(0, 0, src.getWidth(), src.getHeight())).getBounds2D();
		BufferedImage dst = blank(src, (int) Math.round(b.getWidth()), (int) Math.round(b.getHeight()));
		// The result is shifted so its bounds start at 0,0. JAI instead keeps the transformed
		// bounds, so a translating scale or a rotation there gives an image whose minX and minY
		// follow the transform.
		AffineTransform place = AffineTransform.getTranslateInstance(-b.getX(), -b.getY());
		place.concatenate(at);
		Graphics2D g = dst.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, interp == null
				? RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR : interp.getRenderingHint());
		g.drawRenderedImage(src, place);
		g.dispose();
		return new RenderedOp(dst);
	}

	private static BufferedImage copy(BufferedImage src, int type) {
		BufferedImage rgb = new BufferedImage(src.getWidth(), src.getHeight(), type);
		Graphics2D g = rgb.createGraphics();
		g.drawImage(src, 0, 0, null);
		g.dispose();
		return rgb;
	}

	private static void write(BufferedImage src, String format, Object output) throws IOException {
		String f = format == null ? "tiff" : format;
		boolean written = output instanceof File ? ImageIO.write(src, f, (File) output) : ImageIO.write(src, f, (OutputStream) output);
		if (!written && src.getType() != BufferedImage.TYPE_INT_RGB) {
			// the format can't hold this image's colour model (e.g. alpha in jpeg): write it as plain RGB
			write(copy(src, BufferedImage.TYPE_INT_RGB), f, output);
		} else if (!written) {
			throw new IOException("no image encoder for format=" + f);
		}
	}

	/** image + gain * (image - its 3x3 average), alpha kept */
	private static RenderedOp unsharpMask(BufferedImage src, float gain) {
		// The source is redrawn into 8-bit RGB or ARGB, so a grey or 16-bit image comes back as
		// 8-bit RGB, where JAI keeps the source's layout.
		BufferedImage rgb = copy(src, src.getColorModel().hasAlpha() ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
		float[] ninths = new float[9];
		Arrays.fill(ninths, 1f / 9f);
		BufferedImage blur = new ConvolveOp(new Kernel(3, 3, ninths), ConvolveOp.EDGE_NO_OP, null).filter(rgb, null);
		int w = rgb.getWidth();
		int h = rgb.getHeight();
		int[] s = rgb.getRGB(0, 0, w, h, null, 0, w);
		int[] b = blur.getRGB(0, 0, w, h, null, 0, w);
		for (int i = 0; i < s.length; i++) {
			int out = s[i] & 0xff000000;
			for (int shift = 0; shift < 24; shift += 8) {
				int sv = (s[i] >> shift) & 0xff;
				int bv = (b[i] >> shift) & 0xff;
				int v = Math.round(sv + gain * (sv - bv));
				out |= Math.max(0, Math.min(255, v)) << shift;
			}
			s[i] = out;
		}
		rgb.setRGB(0, 0, w, h, s, 0, w);
		return new RenderedOp(rgb);
	}
}
