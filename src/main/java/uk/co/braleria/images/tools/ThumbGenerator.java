/*
 * Walks a directory tree from a root given on the command line and, for each accepted file, writes
 * two scaled copies into sibling "thumbs" and "fullsize" directories. The file is decoded with
 * JAI, resized with ImageOperations.scale and written with the filestore operator. The options are
 * static and are filled by GnuParser in main before the constructor runs; process and
 * generateScaledImage then read them directly. With imagexml set, the constructor loads or creates
 * images.xml under the root, process adds one image element per written copy, and the constructor
 * writes the document back after the walk.
 */
package uk.co.braleria.images.tools;

import com.sun.media.jai.codec.FileSeekableStream;

import java.awt.image.renderable.ParameterBlock;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.media.jai.Interpolation;
import javax.media.jai.JAI;
import javax.media.jai.ParameterBlockJAI;
import javax.media.jai.PlanarImage;

import ns.TaskTimer;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

import uk.co.braleria.yago.ArgReader;
import uk.co.braleria.yago.Argument;
import uk.co.braleria.yago.InvalidArgException;
import uk.co.braleria.yago.Option;
import uk.co.braleria.yago.parsers.GnuParser;
import uk.co.braleria.yago.util.DefaultArgReaders;

/**
 * Recursively creates scaled thumbnail and fullsize copies of the images below a root directory.
 */
public class ThumbGenerator {

  private static final Logger log = Logger.getLogger(ThumbGenerator.class.getName());

  private static ArgReader<Integer> intReader = DefaultArgReaders.createIntReader();
  public static final Option<Integer> thumbMaxW = new Option<Integer>("t", true, intReader, "max width of thumbnail images");
  /**
   * Optional; when unset, process reuses the t value, so "-t 100" alone gives a 100x100 bounding
   * box.
   */
  public static final Option<Integer> thumbMaxH = new Option<Integer>("th", false, intReader, "(defaults to t value) max height of thumbnail images");

  public static final Option<Integer> fullMaxW = new Option<Integer>("f", true, intReader, "max width of fullsize images");
  public static final Option<Integer> fullMaxH = new Option<Integer>("fh", false, intReader, "(defaults to f value) max height of fullsize images");

  /**
   * Rejects a missing path or a non-directory while the arguments are parsed, so the constructor
   * receives an existing directory.
   */
  private static ArgReader<File> dirReader = new ArgReader<File>() {
    @Override
    public File readArg(String s) throws InvalidArgException {
      File f = new File(s);
      if (!f.exists()) throw new InvalidArgException("input dir doesn't exist!", s);
      if (!f.isDirectory()) throw new InvalidArgException("input dir isn't a directory!", s);
      return f;
    }
  };
  public static final Argument<File> inputDir = new Argument<File>(true, dirReader, "root_dir", "dir from which to start processing");

  private static ArgReader<String> stringReader = DefaultArgReaders.createStringReader();
  public static final Option<String> outputFormat = new Option<String>("outputformat", false, 'o', "outputformat", stringReader, "format for output images (default=jpeg) see javax.media.jai.operator.FileStoreDescriptor for supported formats");

  /**
   * A flag with no reader: only its presence is tested, through isSet.
   */
  public static final Option ignoreAspect = new Option("ignore aspect", false, 'a', "ignoreaspect", null, "ignore aspect ratio (default keeps aspect ratio, so the longest side = maxvalue and the other side is scaled by the same amount)");

  /**
   * Without this flag, a source file is skipped if either of its two targets exists.
   */
  public static final Option overwrite = new Option("overwrite", false, 'w', "overwrite", null, "overwrite existing thumbs/fullsize images (default ignores the file if either a thumb or fullsize image already exists)");

  public static final Option<String> suffix = new Option<String>("suffix", false, 's', "suffix", stringReader, "suffix. Process only files having this suffix (ignores case) (default attempts to process all files)");

  public static final Option generateImagexml = new Option("imagexml", false, "generate image.xml file in root dir containing image details");

  private final ImageOperations imageOperations = new ImageOperations();
  Document imageFilesXml;
  private File imageRoot;


  public static void main(String[] argv) {
    try {
      Option[] opts = {thumbMaxW, thumbMaxH, fullMaxW, fullMaxH, outputFormat, ignoreAspect, overwrite, suffix, generateImagexml};
      Argument[] args = {inputDir};
      // Parsing fills the static options and arguments, so it must come before any getArgValue or
      // isSet call.
      new GnuParser(opts, args)
              .parseOrDie("ThumbGenerator", argv, "Starts at the root_dir. recursively searches for imagefiles.\n" +
              "For each image file, creates 2 directories at the same level: 'thumbs' and 'fullsize'.\n" +
              "Creates a scaled version of the imagefile in each, based on option settings." +
              "Also generates root_dir/images.xml containing information about the images");

      File rootDir = inputDir.getArgValue();
      new ThumbGenerator(rootDir);

    } catch (IOException e) {
      log.log(Level.WARNING, "exception", e);
    }
  }

  /**
   * All the work happens here: an optional load of images.xml, then the recursive walk, then an
   * optional save.
   */
  public ThumbGenerator(File rootDir) throws IOException {
    imageRoot = rootDir;

    File f = new File(rootDir, "images.xml");

    if (generateImagexml.isSet()) {
      if (!f.exists()) {
        // A missing images.xml, or one that fails to parse, starts from an empty "images" root.
        imageFilesXml = new Document(new Element("images"));
      } else {
        try {
          SAXBuilder builder = new SAXBuilder();
          // do not resolve external entities from the existing file
          builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
          builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
          // Entries from earlier runs are kept, and process replaces only those whose path matches
          // a newly written file.
          imageFilesXml = builder.build(f);
        } catch (JDOMException e) {
          log.log(Level.WARNING, "e", e);
          imageFilesXml = new Document(new Element("images"));
        }
      }
    }


    TaskTimer tt = new TaskTimer();
    process(rootDir);
    log.info("Completed. Took " + tt.stopString() + " to process " + filesProcessed + " image files");

    if (generateImagexml.isSet()) {
      XMLOutputter xmlo = new XMLOutputter(Format.getPrettyFormat());
      // The file is opened only after the walk finishes, so an IOException thrown by process
      // leaves any existing images.xml untouched.
      FileOutputStream fos = new FileOutputStream(f);
      xmlo.output(imageFilesXml, fos);
      fos.close();
    }

  }

  /**
   * Static, so it is not reset when a second instance is built in the same JVM.
   */
  private static int filesProcessed = 0;

  private void process(File inFile) throws IOException {

    // Skips the generated output directories, at every level, so their images are never treated as
    // inputs.
    final List<String> excludedNames = Arrays.asList("thumbs", "fullsize");

    // Both the suffix and each name are lowercased, so a suffix of ".JPG" matches "a.jpg";
    // directories always pass so that recursion continues.
    final String suffixVal = suffix.isSet() ? suffix.getArgValue().toLowerCase() : null;
    File[] fs = inFile.listFiles(new FilenameFilter() {
      public boolean accept(File dir, String name) {
        File testFile = new File(dir, name);
        if (excludedNames.contains(name)) return false;
        if (
                suffix.isSet() &&
                        !testFile.isDirectory()) {
          boolean b = name.toLowerCase().endsWith(suffixVal);
          log.fine("returning " + b + " for file=" + name);
          return b;
        } else {
          return true;
        }
      }
    });
    // listFiles returns null when the path cannot be listed, for example on an I/O error.
    if (fs == null) {
      log.warning("cannot list directory=" + inFile + ": ignoring");
      return;
    }
    for (File imageFile : fs) {
      if (imageFile.isDirectory()) {
        process(imageFile);
      } else {

        // getTargetFile creates the thumbs and fullsize directories even if the file is then
        // skipped.
        File targetThumbFile = getTargetFile(imageFile, "thumbs");
        File targetFullsizeFile = getTargetFile(imageFile, "fullsize");

        // A single existing target is enough to skip the file, so a lone thumb blocks regeneration
        // of the fullsize copy.
        if (!overwrite.isSet()) {
          if (targetThumbFile.exists()) {
            log.info("ignoring " + imageFile + " as thumb=" + targetThumbFile + " exists");
            continue;
          }
          if (targetFullsizeFile.exists()) {
            log.info("ignoring " + imageFile + " as fullsize=" + targetFullsizeFile + " exists");
            continue;
          }
        }

        log.log(Level.INFO, "processing file=" + imageFile);
        int maxW = thumbMaxW.getArgValue();
        // For example, "-t 120 -th 90" gives a 120x90 box, and "-t 120" alone gives 120x120.
        int maxH = thumbMaxH.isSet() ? thumbMaxH.getArgValue() : maxW;
        PlanarImage thumb = genScaledImage(targetThumbFile, imageFile, maxW, maxH);

        int fmaxW = fullMaxW.getArgValue();
        int fMaxH = fullMaxH.isSet() ? fullMaxH.getArgValue() : fmaxW;
        PlanarImage fullsize = genScaledImage(targetFullsizeFile, imageFile, fmaxW, fMaxH);

        if (generateImagexml.isSet()) {
          Element root = imageFilesXml.getRootElement();
          Element thumbElement = getImageElement(targetThumbFile, thumb);
          Element fsElement = getImageElement(targetFullsizeFile, fullsize);
          // an overwritten image replaces its old entry
          for (Iterator<?> it = root.getChildren("image").iterator(); it.hasNext(); ) {
            String path = ((Element) it.next()).getAttributeValue("path");
            if (thumbElement.getAttributeValue("path").equals(path) || fsElement.getAttributeValue("path").equals(path)) it.remove();
          }
          root.addContent(thumbElement);
          root.addContent(fsElement);
        }

        // Counts source images, not output files; each one produces two outputs.
        filesProcessed++;
      }
    }
  }

  /**
   * Records the size of the scaled image as it was actually written, which can be smaller than the
   * maximum when the aspect ratio is kept.
   */
  private Element getImageElement(File f, PlanarImage pi) {
    Element el = new Element("image");
    String relativePath = getRelativePath(imageRoot, f);
    el.setAttribute("path", relativePath);
    el.setAttribute("width", String.valueOf(pi.getWidth()));
    el.setAttribute("height", String.valueOf(pi.getHeight()));
    return el;
  }

  /**
   * Drops the root's absolute path plus one separator character; for example, root /pics and file
   * /pics/a/thumbs/x.jpg give "a/thumbs/x.jpg". This assumes f lies below imageRoot.
   */
  private String getRelativePath(File imageRoot, File f) {
    String rootPath = imageRoot.getAbsolutePath();
    String filePath = f.getAbsolutePath();
    String relativePath = filePath.substring(rootPath.length() + 1);
    if (relativePath.startsWith(File.separator)) relativePath = relativePath.substring(1);
    return relativePath;
  }

  private PlanarImage genScaledImage(File outFile, File imageFile, int maxW, int maxH) throws IOException {
    return generateScaledImage(imageFile, outFile.getCanonicalPath(), maxW, maxH);
  }

  private File getTargetFile(File imageFile, String dir) {
    // The target keeps the source's file name and sits in a sibling directory of the source,
    // whatever the output format.
    File targetDir = new File(imageFile.getParentFile(), dir);
    targetDir.mkdirs();
    return new File(targetDir, imageFile.getName());
  }

  /**
   * Decodes inFile, scales it and stores it, then returns the scaled image so that the caller can
   * read its final dimensions. If the input cannot be opened, the JVM exits with status 1.
   */
  private PlanarImage generateScaledImage(File inFile, String outFile, int maxW, int maxH) throws IOException {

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

    boolean preserveAspectRatio = !ignoreAspect.isSet();
    pi = imageOperations.scale(pi, maxW, maxH, preserveAspectRatio, Interpolation.INTERP_BICUBIC);


    ParameterBlock pb = new ParameterBlock();
    pb.addSource(pi); // The source image
    pb.add(outFile); // The output file
    String of = outputFormat.isSet() ? outputFormat.getArgValue() : "jpeg";
    pb.add(of); //format
    // Null encoding parameters, so the codec's defaults apply.
    pb.add(null);
    JAI.create("filestore", pb, null);
    // Closed only after the store, because the decoded image reads from this stream.
    stream.close();
    log.log(Level.INFO, "wrote file= " + outFile + " took " + tt.stopString());

    return pi;
  }

  /**
   * Applies JAI's UnsharpMask with the given gain and returns a new image, leaving pi as it was.
   */
  private PlanarImage unsharpMask(PlanarImage pi, float amount) {
    //sharpen
    ParameterBlockJAI pbu = new ParameterBlockJAI("UnsharpMask");
    pbu.addSource(pi);
    pbu.setParameter("gain", amount);
    pi = JAI.create("UnsharpMask", pbu, null);
    return pi;
  }

}
