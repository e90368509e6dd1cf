package uk.co.braleria.images.tools;

import java.awt.Color;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.geom.AffineTransform;
import java.awt.image.ColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.SampleModel;
import java.awt.image.renderable.ParameterBlock;
import java.util.ArrayList;
import java.util.List;

import javax.media.jai.Interpolation;
import javax.media.jai.JAI;
import javax.media.jai.PlanarImage;
import javax.media.jai.RasterFactory;
import javax.media.jai.TiledImage;
import javax.media.jai.widget.ScrollingImagePanel;

/**
 * operations to manipulate imags
 */
public class ImageOperations {

	public ImageOperations() {
	}

	/**
	 * scale to fit inside maxH, maxW using bilinear interpolation
	 */
	public PlanarImage scale(PlanarImage pi, int maxOutputWidth, int maxOutputHeight, boolean preserveAspectRatio) {
		return scale(pi, maxOutputWidth, maxOutputHeight, preserveAspectRatio, Interpolation.INTERP_BILINEAR);
	}

	/**
	 * method to scale the image	
	 * @param pi image to scale
	 * @param maxOutputWidth max output width
	 * @param maxOutputHeight max output height
	 * @param preserveAspectRatio boolean perserve aspect ratio
	 * @param interpType interpolation (javax.media.jai.Interpolation.INTERP_NEAREST || INTERP_BILINEAR || INTERP_BICUBIC)
	 * @return scaled image
	 */
	public PlanarImage scale(PlanarImage pi, int maxOutputWidth, int maxOutputHeight, boolean preserveAspectRatio,
			int interpType) {
		// dimensions of image
		int startWidth = pi.getWidth();
		int startHeight = pi.getHeight();
		// scale if we need to
		if (startWidth == maxOutputWidth && startHeight <= maxOutputHeight) return pi;
		if (startHeight == maxOutputHeight && startWidth <= maxOutputWidth) return pi;

		float xScaleFactor = 0;
		float yScaleFactor = 0;
	
		// now work out the scale x cand y values so that we perserve the image ratio
		xScaleFactor = (float) maxOutputWidth / startWidth;
		yScaleFactor = (float) maxOutputHeight / startHeight;
		
		// scale image to equally by scaling by differences between min dimension images/1
		if (preserveAspectRatio && xScaleFactor != yScaleFactor) {
			if (maxOutputWidth == -1 && maxOutputHeight != -1) {
				xScaleFactor = yScaleFactor;
			} else if (maxOutputWidth == -1 || maxOutputHeight != -1) {
				xScaleFactor = Math.min(xScaleFactor, yScaleFactor);
			}
			yScaleFactor = xScaleFactor;
		}
	

		// resample the source image
		Interpolation interp = Interpolation.getInstance(interpType); 

		ParameterBlock params = new ParameterBlock();
		params.addSource(pi);
		params.add(xScaleFactor); // x scaling factor
		params.add(yScaleFactor); // y scaling factor 
		// The scale operation takes Float arguments, hence the F suffix.
		params.add(0.0F); // x translate
		params.add(0.0F); // y translate
		params.add(interp); // iterpolation method

		return JAI.create("scale",params);
	}

	/**
	 * Rotates about the image centre. The angle is in radians, as the JAI rotate operation
	 * expects.
	 */
	public PlanarImage rotate(PlanarImage pi, float angle) {

		float x = pi.getWidth() / 2.0F;
		float y = pi.getHeight() / 2.0F;
      
		ParameterBlock params = new ParameterBlock(); 
		params.addSource(pi);
		params.add(x);
		params.add(y);
		params.add(angle);
       	    
		return JAI.create("rotate",params);
	}

	/**
	 * the file store format that a file name's extension names (jpg is jpeg, tif is tiff),
	 * or null, for the default (tiff), when it has none
	 */
	public static String getFormat(String fileName) {
		int i = fileName.lastIndexOf('.');
		if (i == -1) return null;
		// Only the text after the last dot counts, lower cased: "map.JPG" gives "jpeg" and
		// "map.png" gives "png".
		String ext = fileName.substring(i + 1).toLowerCase();
		return ext.equals("jpg") ? "jpeg" : ext.equals("tif") ? "tiff" : ext;
	}

	/**
	 * Draws the image onto a new single-band int image of the same size, then the text in black at
	 * the top left. The baseline sits at the font ascent so the text starts at the top edge.
	 */
	private PlanarImage watermark(PlanarImage pi, String text) {
		
		int w = pi.getWidth();
		int h = pi.getHeight();
		SampleModel sampleModel = RasterFactory.createBandedSampleModel(
			DataBuffer.TYPE_INT, w, h, 1);
      ColorModel colorModel = PlanarImage.createColorModel(sampleModel);
      TiledImage piw = new TiledImage(0, 0, w, h, 0, 0, sampleModel, colorModel);

		Graphics2D g2 = (Graphics2D)piw.getGraphics();
		g2.drawRenderedImage(pi, new AffineTransform());
		
    	g2.setColor(Color.BLACK);

    	g2.drawString(text, 0, g2.getFontMetrics().getAscent());
		
		return piw;
	}

	/**
	 * chop an image into a number of smaller images starting from top left
   * produce as many images as required for the full size of input
	 * @param input the image we want to chop
   * @param wPixels the width of each tile we create from input
   * @param hPixels the hegiht of each tile
   * @param backColor null or a backColor to set for each tile
	 * @return a List of PlanarImage's, each tile wPixels by hPixels in size
	 */
  public List<PlanarImage> chop(PlanarImage input, int wPixels, int hPixels, Color backColor) {

    // Tiles run row by row from the top left, each a full wPixels by hPixels. Cutting 2500x1000 at
    // 1000x1000 gives 3 tiles, and the last has 500 columns beyond the image, filled with
    // backColor when one is given.
    List<PlanarImage> l = new ArrayList<PlanarImage>();

    for (int y = 0; y < input.getHeight(); y += hPixels) {
      for (int x = 0; x < input.getWidth(); x += wPixels) {
        TiledImage ti = new TiledImage(0, 0, wPixels, hPixels, 0, 0,
          input.getSampleModel(), input.getColorModel());
        Graphics2D g = ti.createGraphics();
        if (backColor != null) {
          g.setColor(backColor);
          g.fillRect(0, 0, wPixels, hPixels);
                
        }
        AffineTransform transform = new AffineTransform();
        // The negative translation puts source point (x, y) at the tile's origin; whatever falls
        // outside the tile is clipped.
        transform.setToTranslation(-x, -y);
        g.drawRenderedImage(input, transform);
        l.add(ti);
      }
    }
    
    return l;

  }

	/**
	 * just for testing
	 */
	public static void main(String[] args) {

		PlanarImage pi = JAI.create("fileload", args[0]);
		ImageOperations iop = new ImageOperations();
		pi = iop.watermark(pi, "hello");
		Frame f = new Frame();
	  ScrollingImagePanel imagePanel1 = new ScrollingImagePanel(pi, 100, 100);
	  f.add(imagePanel1);
	  f.setSize( 200, 200 );
	  f.show();
	}

	/**
	 * Uses the same factor rules as the PlanarImage version, but returns a new image sized from
	 * the factors via getScaledInstance.
	 */
	public Image scale(Image image, int startWidth, int startHeight, int maxOutputWidth, int maxOutputHeight, boolean preserveAspectRatio, int scaleType) {
	
		// scale if we need to
		if (startWidth == maxOutputWidth && startHeight <= maxOutputHeight) return image;
		if (startHeight == maxOutputHeight && startWidth <= maxOutputWidth) return image;
		
		float xScaleFactor = 0;
		float yScaleFactor = 0;

		
		// now work out the scale x cand y values so that we perserve the image ratio
		xScaleFactor = (float) maxOutputWidth / startWidth;
		yScaleFactor = (float) maxOutputHeight / startHeight;
		
		if (preserveAspectRatio && xScaleFactor != yScaleFactor) {
			if (maxOutputWidth == -1 && maxOutputHeight != -1) {
				xScaleFactor = yScaleFactor;
			} else if (maxOutputWidth == -1 || maxOutputHeight != -1) {
				xScaleFactor = Math.min(xScaleFactor, yScaleFactor);
			}
			yScaleFactor = xScaleFactor;
		}

		// The cast truncates, so a factor giving 166.5 pixels draws 166.
		int drawW = (int) (xScaleFactor * startWidth);
		int drawH = (int) (yScaleFactor * startHeight);

		return image.getScaledInstance(drawW, drawH, scaleType);
	}
}
