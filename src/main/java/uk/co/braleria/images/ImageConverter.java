/*
 * Command-line tool that loads an image, rescales it within a required maximum width and height,
 * and saves it in a chosen format, reporting progress through java.util.logging. A static block
 * registers the Option fields into a shared Options set; main parses the arguments into the static
 * cmd, requires exactly two leftover arguments, and calls processFile with the input and output
 * paths. processFile takes its option values from cmd, so it depends on main having parsed first,
 * and then runs scale and a JAI filestore.
 */
package uk.co.braleria.images;

import com.sun.media.jai.codec.FileSeekableStream;

import java.awt.image.renderable.ParameterBlock;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.media.jai.Interpolation;
import javax.media.jai.JAI;
import javax.media.jai.PlanarImage;

import ns.TaskTimer;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.MissingOptionException;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

/**
 * java utility class to convert images and rescale them
 *  where options -v for verbose
 *  java uk.co.braleria.images.ImageConverter -v -w 50 -h 70 ../mobile/doctools.jpg foo2.jpg 
 *  java uk.co.braleria.images.ImageConverter -w 50 -h 70  -o png ../mobile/doctools.jpg foo2.jpg 
 *  java uk.co.braleria.images.ImageConverter -w 50 -h 70  -p false ../mobile/doctools.jpg foo2.jpg 
 */
public class ImageConverter {

	/**
	 * Progress, the verbose dump and timings are logged at INFO, so whether they appear depends on
	 * the logging configuration; errors still go to System.err and usage text to standard output.
	 */
	private final static Logger log = Logger.getLogger(ImageConverter.class.getName());
    public static final Option verbose = new Option("v","verbose",false,"print out args and other info");
    public static final Option maxW = new Option("w","maxwidth",true,"(required) max width of output image");
    public static final Option maxH = new Option("h","maxheight",true,"(required) max height of output image");
    public static final Option outputFormat = new Option("o","outputformat",true,"format for output image (default=jpeg) see javax.media.jai.operator.FileStoreDescriptor for supported formats");
    public static final Option preserveAspect = new Option("p","preserveaspect",true,"perserve aspect ratio (default=true)");
    private static final Options availableOptions = new Options();
    private static CommandLine cmd;
    static {
        // Set before registration because Options records required options as they are added;
        // parsing without -w or -h then throws MissingOptionException.
        maxW.setRequired(true);
        maxH.setRequired(true);
        // register every Option field declared in this class
    	try {
			// Registers every static field whose type is Option, five here, so adding an Option
			// field is enough to make the parser accept it.
			Field[] fields = ImageConverter.class.getDeclaredFields();
			for (int i = 0; i < fields.length; i++) {
				Field field = fields[i];
				if (field.getType() == Option.class) {
					availableOptions.addOption((Option) field.get(null));
				}
			}
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
        verbose.setRequired(false);
    }
    
	public static void main(String[] args) {
		try {
			cmd = new GnuParser().parse(availableOptions, args);
			if (cmd.hasOption(verbose.getOpt())) {
				
		    	Option[] opts = cmd.getOptions();
		    	StringBuffer sb = new StringBuffer();
		    	for (int i = 0; i<  opts.length; i++){
		    		Option opt = opts[i];
		    		// The -v flag has no value, so the logged options include v=null.
		    		sb.append(opt.getOpt()+"="+opt.getValue());
		    		if (i+1 < opts.length) sb.append(" ");
		    	}
		    	log.log(Level.INFO,"options: "+sb.toString());
		    	log.log(Level.INFO,"args: "+cmd.getArgList());
			}
			// args[0] is the raw first token, so help matches only when it precedes every option;
			// anything other than exactly two leftover arguments also shows usage.
			if (cmd.getArgs().length != 2 || "help".equals(args[0])) {
				log.log(Level.INFO,"args="+cmd.getArgList());
				usage();
				return;
			}
			String inFile = cmd.getArgs()[0];
			String outFile = cmd.getArgs()[1];
			processFile(new File(inFile),outFile);
			return;
		}
        catch(MissingOptionException e) {
          // Print out missing required arguments
          System.err.println("Missing option(s): " + e.getMessage());
        }
        catch (ParseException e) {
			e.printStackTrace();
		}
        catch (NumberFormatException e) {
			// Bad -w or -h numbers are parsed in processFile and their NumberFormatException ends
			// up here.
			System.err.println("invalid number: " + e.getMessage());
		}
          // Only caught errors reach this call; success returns earlier.
          usage();
	}

    private static void processFile(File inFile, String outFile)  {
		FileSeekableStream stream = null;
		try {
			stream = new FileSeekableStream(inFile);
		} catch (IOException e) {
			e.printStackTrace();
			// Exits with status 1 when the input cannot be opened, which keeps stream non-null for
			// the rest of the method.
			System.exit(1);
		}
		// Timing begins once the file is open, covering load, scale and write; stopString renders
		// 90000 ms as 1.5mins.
		TaskTimer tt = new TaskTimer();
		PlanarImage pi = JAI.create("stream", stream);
		// Case-sensitive: only true keeps proportions, any other -p value disables it, and no -p
		// means true.
		boolean preserveAspectRatio = "true".equals(cmd.getOptionValue(preserveAspect.getOpt(),"true"));
		pi = new ImageConverter().scale(pi,Integer.parseInt(cmd.getOptionValue(maxW.getOpt())),Integer.parseInt(cmd.getOptionValue(maxH.getOpt())),preserveAspectRatio);
		ParameterBlock pb = new ParameterBlock();
		pb.addSource(pi);
		pb.add(outFile);
		String format = cmd.getOptionValue(outputFormat.getOpt(),"jpeg");
		pb.add(format);
		// filestore takes the file name, the format (jpeg unless -o is given), and null for
		// default encoding parameters.
		pb.add(null);
		JAI.create("filestore", pb, null);
		try {
			// The source image reads from this stream, so it is closed only once the file has been
			// stored.
			stream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		log.log(Level.INFO,"wrote file= " + outFile +" took "+tt.stopString());

    }

    private static void usage() {
      HelpFormatter formatter = new HelpFormatter();
      formatter.printHelp("ImageConverter options inputimagefile outputimagefile ", availableOptions );
    }

	private PlanarImage scale(PlanarImage pi, int maxOutputWidth, int maxOutputHeight, boolean preserveAspectRatio) {
		int startWidth = pi.getWidth();
		int startHeight = pi.getHeight();
		log.log(Level.INFO,"input w=" + startWidth 
				+ " h=" + startHeight);
		// Cast to float so the ratio is fractional; a 400x200 input with -w 100 -h 100 gives 0.25
		// and 0.5.
		float xScaleFactor = (float)maxOutputWidth / startWidth;
		float yScaleFactor = (float)maxOutputHeight / startHeight;
		
		if (preserveAspectRatio && (xScaleFactor != yScaleFactor)) {
			// Taking the smaller factor for both axes keeps the output inside both limits: the
			// example scales by 0.25 to 100x50 instead of 100x100.
			xScaleFactor = Math.min(xScaleFactor, yScaleFactor);
			yScaleFactor = xScaleFactor; 
		}
		log.log(Level.INFO,"xScaleFactor = "
				+ xScaleFactor);
		log.log(Level.INFO,"yScaleFactor = "
				+ yScaleFactor);
		Interpolation interp = Interpolation.getInstance(Interpolation.INTERP_BILINEAR);
		
		
		ParameterBlock params = new ParameterBlock();
		
		params.addSource(pi);
		params.add(xScaleFactor);
		params.add(yScaleFactor);
		// No translation on either axis, followed by bilinear interpolation.
		params.add(0.0f);
		params.add(0.0f);
		params.add(interp);
		return JAI.create("scale", params);
	}
	

}
