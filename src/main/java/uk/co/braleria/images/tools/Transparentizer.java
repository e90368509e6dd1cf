/*
 * Reads the image named by the first argument, makes every opaque pure-white pixel fully
 * transparent, and writes the result as a PNG to the path in the second argument. The decoded
 * image is copied into an ARGB buffer, then edited as a flat pixel array, and then wrapped back
 * for JAI's filestore operator.
 */
package uk.co.braleria.images.tools;

import com.sun.media.jai.codec.FileSeekableStream;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.awt.image.renderable.ParameterBlock;
import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.media.jai.JAI;
import javax.media.jai.PlanarImage;

import ns.TaskTimer;

public class Transparentizer {

  private static final Logger log = Logger.getLogger(Transparentizer.class.getName());

  public static void main(String [] args) {
    try {
      new Transparentizer().processFile(new File(args[0]), args[1]);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void processFile(File inFile, String outFile) throws IOException {

    FileSeekableStream stream = null;
    try {
      stream = new FileSeekableStream(inFile);
    } catch (IOException e) {
      e.printStackTrace();
      System.exit(1);
    }

    TaskTimer tt = new TaskTimer();

    // Create an operator to decode the image file.
    PlanarImage pi = JAI.create("stream", stream);

    // Copying into an ARGB image gives it an alpha channel whatever the source's type.
    BufferedImage bufferedImage = new BufferedImage(pi.getWidth(), pi.getHeight(), BufferedImage.TYPE_INT_ARGB);
    bufferedImage.getGraphics().drawImage(pi.getAsBufferedImage(), 0, 0, null);
    int pixelsChanged = 0;
    int w = bufferedImage.getWidth(null);
    int h = bufferedImage.getHeight(null);
    int[] rgbs = new int[w * h];

    // Reads every pixel as a packed ARGB int, in row-major order with a scan width of w.
    bufferedImage.getRGB(0, 0, w, h, rgbs, 0, w);
    for (int i = 0; i < rgbs.length; i++) {
      int pixel = rgbs[i];

      // Color.WHITE.getRGB() is opaque white, so only exact matches change; near-white pixels are
      // kept. The value 0 is transparent black.
      if (pixel == Color.WHITE.getRGB()) {
        rgbs[i] = 0;
        pixelsChanged++;
      }
    }
    bufferedImage.setRGB(0, 0, w, h, rgbs, 0, w);

    log.log(Level.INFO, "pixelsChanged = " + pixelsChanged);
    pi = PlanarImage.wrapRenderedImage(bufferedImage);

    ParameterBlock pb = new ParameterBlock();
    pb.addSource(pi); // The source image
    pb.add(outFile); // The output file
    // PNG keeps the alpha channel that this edit depends on.
    pb.add("png"); //format
    pb.add(null);
    JAI.create("filestore", pb, null);
    stream.close();
    log.log(Level.INFO, "wrote file= " + outFile + " took " + tt.stopString());

  }
}
