/*
 * Command-line tool that loads an image file, optionally smooths it, scales it to fit a maximum
 * width and height, optionally sharpens it, and stores it in a format chosen from the output file
 * name. The option fields are registered with the parser in run, and their values are read only
 * after parseOrDie. The image then passes through a chain in which each step replaces the current
 * PlanarImage.
 */
package uk.co.braleria.images.tools.cli;

import java.awt.image.renderable.ParameterBlock;
import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.media.jai.JAI;
import javax.media.jai.ParameterBlockJAI;
import javax.media.jai.PlanarImage;

import ns.TaskTimer;

import uk.co.braleria.images.tools.ImageOperations;
import uk.co.braleria.yago.Option;
import uk.co.braleria.yago.parsers.GnuParser;
import uk.co.braleria.yago.util.DefaultArgReaders;

public class Scale {
    public static final Logger log = Logger.getLogger(Scale.class.getName());

    Option<File> in = new Option<File>("i", true, DefaultArgReaders.createFileReader(true), "input imagefile");
    Option<File> out = new Option<File>("o", true, DefaultArgReaders.createFileReader(false), "output imagefile");
    Option<Integer> maxw = new Option<Integer>("maxw", true, DefaultArgReaders.createIntReader(), "max output width");
    Option<Integer> maxh = new Option<Integer>("maxh", true, DefaultArgReaders.createIntReader(), "max output height");
    Option<Boolean> ignoreAspect = new Option<Boolean>("ignoreaspect", false, "don't preserve aspect ratio (default preserves)");
    Option<Integer> presmooth = new Option<Integer>("presmooth", false, DefaultArgReaders.createIntReader(), "pre smoothing 1-10");
    Option<Integer> postsharpen = new Option<Integer>("postsharpen", false, DefaultArgReaders.createIntReader(), "post sharpening 1-20");
    
    public static void main(String[] args) {
        new Scale().run(args);
    }

    /**
     * Steps run in a fixed order: smoothing before scaling and sharpening after it, so each filter
     * acts on the image at the matching size. Only IOException, thrown while resolving canonical
     * paths, is caught; it is logged and nothing is written.
     */
    private void run(String args[]) {
        GnuParser gp = new GnuParser(new Option< ? >[]{in, out, maxw, maxh, ignoreAspect, presmooth, postsharpen});
        gp.createBundleOptionGroup(new Option< ? >[]{maxw, maxh});
        gp.parseOrDie(Scale.class.getName(), args, "scales input image");
        try {
            TaskTimer tt = new TaskTimer();
            PlanarImage pi = JAI.create("fileload", in.getArgValue().getCanonicalPath());
            if (presmooth.isSet()) {
                // Presmooth maps 1-10 to a negative gain, so the unsharp mask runs with the
                // opposite sign from sharpening; for example, 5 gives -(5 / 10f) = -0.5.
                float amount = -(presmooth.getArgValue().intValue() / 10f);
                log.info("presmoothing: unsharpmask=" +amount );
                pi = unsharpMask(pi, amount);
            }
            // The aspect ratio is kept unless the ignoreaspect flag is present.
            pi = new ImageOperations().scale(pi, maxw.getArgValue(), maxh.getArgValue(), !ignoreAspect.isSet());
            if (postsharpen.isSet()) {
                // Postsharpen maps 1-20 to a positive gain; for example, 10 gives 10 / 20f = 0.5.
                float amount = postsharpen.getArgValue().intValue() / 20f;
                log.info("postsharpening: unsharpmask=" +amount );
                pi = unsharpMask(pi, amount);
            }
            // The filestore operation reads its parameters by position: output path, then format
            // name, then encoder parameters, which are null here.
            ParameterBlock pb = new ParameterBlock();
            pb.addSource(pi);
            File outFile = out.getArgValue();
            pb.add(outFile.getCanonicalPath());
            pb.add(ImageOperations.getFormat(outFile.getName()));
            pb.add(null);
            JAI.create("filestore", pb, null);
            log.info("wrote file= " + outFile + " took " + tt.stopString());
        } catch (IOException e) {
            log.log(Level.WARNING, "exception", e);
        }
    }

    /**
     * Wraps a single JAI UnsharpMask call with the given gain, so the presmooth and postsharpen
     * steps share one code path and differ only in the sign and size of the gain.
     */
    private PlanarImage unsharpMask(PlanarImage pi, float amount) {
        ParameterBlockJAI pbu = new ParameterBlockJAI("UnsharpMask");
        pbu.addSource(pi);
        pbu.setParameter("gain", amount);
        pi = JAI.create("UnsharpMask", pbu, null);
        return pi;
    }
}
