/*
 * Command-line tool that cuts images into fixed-size tiles and saves each tile as a numbered file.
 * main parses the options and splits the -s value into an output directory and a file-name
 * pattern. It then checks that every named file exists and runs a Chop over those files; with no
 * files named, it reads one image from standard input. Each image passes through chop, which gets
 * the tiles from ImageOperations, and save, which writes them. tileNumber is shared by every image
 * in a run, so file numbers keep rising from one image to the next.
 */
package uk.co.braleria.images.tools;

import com.sun.media.jai.codec.ForwardSeekableStream;

import java.awt.Color;
import java.awt.image.renderable.ParameterBlock;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.media.jai.JAI;
import javax.media.jai.PlanarImage;
import javax.media.jai.RenderedOp;

import ns.TaskTimer;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.MissingOptionException;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

import uk.co.braleria.images.UsageException;

public class Chop {

	static public final Logger log = Logger.getLogger(Chop.class.getName());
	private static final Options availableOptions = new Options();
	private static CommandLine cmd;

	public static final Option width = new Option("w", true, "width in pixels ");
	public static final Option height = new Option("h", true, "height in pixels");
	public static final Option prefix = new Option("s", true, "filename pattern e.g. /tmp/image.png will create /tmp/image1.png /tmp/image2.png etc.");
	private int wPixels;
	private int hPixels;

	// register every Option field once the options above are initialised
	static {
		// Marking -s required makes parsing in main fail with MissingOptionException when it is
		// absent.
		prefix.setRequired(true);
		try {
			Field[] fields = Chop.class.getDeclaredFields();
			for (int i = 0; i < fields.length; i++) {
				Field field = fields[i];
				if (field.getType() == Option.class) {
					availableOptions.addOption((Option)field.get(null));
				}
			}
		}
		catch (IllegalAccessException e) {
			e.printStackTrace();
		}
	}


	private static void usage() {
		// automatically generate the help statement
		HelpFormatter formatter = new HelpFormatter();
		formatter.printHelp(80,
			Chop.class.getName() + " [-width n] [-height n] -s nameprefix [imagedata | imagefilename]", 
			"chop the input image up into images each width by height pixels in size. Save to files", availableOptions, 
			"Example:\n  java -jar " +
			Chop.class.getName().substring(Chop.class.getName().lastIndexOf('.')+1)  + 
			".jar -width 2000 -height 2000 -s /tmp/image myimage.png-\n" +
			"" 
			, false);
	}

	public static void main(String[] args) {
		
		try {
				
			cmd = new GnuParser().parse(availableOptions, args);

			if (log.isLoggable(Level.INFO)) {
				Option[] opts = cmd.getOptions();
				StringBuffer sb = new StringBuffer();
				for (int i = 0; i < opts.length; i++) {
					Option opt = opts[i];
					sb.append(opt.getOpt() + "=" + opt.getValue());
					if (i + 1 < opts.length)
						sb.append(" ");
				}
				log.log(Level.INFO,"options: " + sb.toString());
			}

			String[] arguments = cmd.getArgs();

			String prefixValue = cmd.getOptionValue(prefix.getOpt());
			File f = new File(prefixValue);
			File outdir = f.getAbsoluteFile().getParentFile();
			// The file name is the absolute path minus the parent directory and its separator:
			// "/tmp/image.png" gives outdir /tmp and prefix image.png.
			String outfileprefix = f.getAbsolutePath().substring(outdir.getAbsolutePath().length() + 1); 
			log.log(Level.INFO, "output dir=" + outdir + " outputfileprefix=" + outfileprefix);

			// -1 means the option was not given, and chop then uses the image's own width or
			// height as the tile size.
			int wP = -1;
			int hP = -1;
			if (cmd.hasOption(width.getOpt())) {
				wP = Integer.parseInt(cmd.getOptionValue(width.getOpt()));
			}
			if (cmd.hasOption(height.getOpt())) {
				hP = Integer.parseInt(cmd.getOptionValue(height.getOpt()));
			}

			if (arguments.length > 0) {
				// The help words are checked against the first raw command-line word, which may be
				// an option, not against the first file argument.
				if (Arrays.asList("--help", "help", "h", "-h").contains(args[0])) {
					throw new UsageException("invalid args");
				}
				List<String> fnames = Arrays.asList(arguments);
				// Every file is checked for existence before any image is chopped, so a missing
				// file stops the run with no tiles written.
				for (String fi : fnames) {
					if (!new File(fi).exists())
						throw new UsageException("file=" + fi + " not found!");
		
				}
				new Chop(wP, hP, outdir, outfileprefix).run(fnames);
				return;
			}
			
			// no file arguments so read the image from stdin
			new Chop(wP, hP, outdir, outfileprefix).run(System.in);
			return;
		}
		catch (MissingOptionException e) {
			System.err.println("Missing option(s): " + e.getMessage());
		}
		catch (ParseException e) {
			e.printStackTrace();
		}
		catch (UsageException e) {
			System.err.println("invalid usage: " + e.getMessage());
		}
		// Reached only after an error; successful runs return above.
		usage();
	}

	File outdir;
	String filePrefix;

	public Chop(int wPixels, int hPixels, File outdir, String filePrefix) {

		this.wPixels = wPixels;
		this.hPixels = hPixels;	
		this.outdir = outdir;
		this.filePrefix = filePrefix;
	}

	private void chop(PlanarImage pi) {

		TaskTimer tt = new TaskTimer();
		ImageOperations io = new ImageOperations();
		// each image's own size when no width/height is given
		int wPixels = this.wPixels;
		int hPixels = this.hPixels;
		if (wPixels == -1) 
			wPixels = pi.getWidth();
		if (hPixels == -1) 
			hPixels = pi.getHeight();

		// tileNumber here is the number that the first tile of this image will get.
		log.log(Level.INFO, "chop image " + tileNumber + " wpixels=" + wPixels + " hPixels=" + hPixels);

		// White fills any part of an edge tile that lies beyond the image, since every tile is
		// created at full size.
		List<PlanarImage> pis = io.chop(pi, wPixels, hPixels, Color.white);	
		for (PlanarImage pii : pis) {
			save(pii);
		}
		log.log(Level.INFO, tt.stopString() + " to chop image into " + pis.size() + " tiles");
	}

	private void run(InputStream is) {
		// Standard input is wrapped so that the JAI stream operation can read it as a seekable
		// stream.
		ForwardSeekableStream	forwardSeekableStream = new ForwardSeekableStream(is);
		RenderedOp pi = JAI.create("stream", forwardSeekableStream); 
		chop(pi);
	}

	private void run(List<String> filenames) {

		// load up all image files
		for (String f : filenames) {
			log.log(Level.INFO, "loading image from " + f);
			RenderedOp pi = JAI.create("fileload", f);
			chop(pi);
		}
	}

	/**
	 * Counts saved tiles across the whole run and is never reset between images, so the tiles of a
	 * second image continue the numbering.
	 */
	private int tileNumber = 0;

	private void save(PlanarImage pi) {

		String savefile = filePrefix;
		String ext = "";
		String allButExt = savefile; 
		int i = savefile.lastIndexOf('.');
		if (i != -1) {
			ext = savefile.substring(i);
			allButExt = savefile.substring(0, i);
		} 
		// The counter goes before the extension: the pattern "image.png" with tileNumber 3 gives
		// image3.png, and a pattern without a dot just gets the number appended.
		savefile = allButExt + tileNumber + ext;
		File f = new File(outdir, savefile);
		log.log(Level.INFO, "saving to " + f.getAbsolutePath());
		ParameterBlock pb = new ParameterBlock();
		pb.addSource(pi);
		pb.add(f.getAbsolutePath());
		// The output format follows the extension, for example png for image3.png or jpeg for a
		// .jpg name; with no extension the format passed is null.
		pb.add(ImageOperations.getFormat(savefile));
		JAI.create("filestore",pb,null);
		tileNumber++;
	}

}
