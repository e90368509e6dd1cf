/*
 * Command-line entry point that turns place references into a spliced map image and sends it to
 * files, windows, the printer or standard output. main parses arguments into the shared static
 * cmd, then run builds a RefResolver and a MapFactory, copies the options into the factory through
 * readOptions, resolves every argument to a point and asks the factory for the map images. The
 * outputs then run in a fixed order: save, display, print, stdout. Every helper reads cmd, so main
 * must parse it before run is called.
 */
package uk.co.braleria.images.gui.map;

import com.sun.media.jai.widget.DisplayJAI;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.geom.AffineTransform;
import java.awt.image.renderable.ParameterBlock;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.media.jai.JAI;
import javax.media.jai.PlanarImage;
import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.SimpleDoc;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.OrientationRequested;
import javax.print.event.PrintJobAdapter;
import javax.print.event.PrintJobEvent;
import javax.swing.JFrame;
import javax.swing.JScrollPane;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.MissingOptionException;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

import uk.co.braleria.images.tools.ImageOperations;

public class MainClass 
{

	private static final Logger log = Logger.getLogger(MainClass.class.getName());
	
	/**
	 * Each public static Option here is picked up by reflection in the static block, so a new
	 * option only needs a new field of this type.
	 */
	public static final Option mapsroot = 
		new Option("r", "mapsroot", true, "root directory of mapfiles named like: ${root}/${gridletter}/${6figuregrid}.png");
	public static final Option findmaps =
		new Option("f", "findmaps",true, "look for mapfiles under this dir. Files must be named e.g. TQ100900.png");
	public static final Option postcodefile = 
		new Option("p", "postcodefile", true, "file with postcode-(x,y) mappings");
	public static final Option namefile = 
		new Option("n", "namefile", true, "file with name-(x,y) mappings");
	public static final Option border = new Option("m", "margin", true, "extra metres around bounding box to include in map (default=1000)");
	public static final Option chop = new Option("c", "chop", true, "x,y chop the output map up into submaps each x by y pixels in size. If saving, save to multiple files, if displaying display multiple files");
	public static final Option screen = new Option("screen", false, "scale to maxpect size that will fit on screen, can be combined with scale, causes chop to be ignored");
	public static final Option scale  = new Option("x",true, "(n) scale map down to 1/n original size");
	public static final Option maxw = new Option("mw",true, "max width of map in pixels (scale, keeping aspect ratio)");
	public static final Option maxh = new Option("mh",true, "max height of map in pixels (scale, keeping aspect ratio)");
	public static final Option verbose = new Option("v", "verbose", false, "does nothing -here for legacy reasons use -Djava.util.logging.config.file=.. for logging");
	public static final Option outformat = new Option("outformat", true, "format for output images e.g. jpeg (default=png) see javax.media.jai.operator.FileStoreDescriptor for supported formats");
	public static final Option save = new Option("s", true, "(filename) save the map to a file");
	public static final Option stdout = new Option("o", false, "write map to std.out");
	public static final Option display = new Option("d", "display", false, "display the map onscreen");
	public static final Option print = new Option("print", true, "(p | l) for portrait or landscape: Print to the default printservice, chops into pages, if chop is specified it is ignored. WARNING: a large map can use up lots of pages... good idea to specify verbose option (a4 lanscape accommodate ~ 451px x 697px)");
	public static final Option rings = new Option("rings", false, "print rings around each point");
	public static final Option lines = new Option("lines", false, "print lines connecting point1-pointn and each point in between");
	public static final Option distances = new Option("distances", false, "print distances point1-pointn and each point in between @ the midpoint; implies -lines");
	public static final Option times = new Option("times", false, "print times in which a good club cyclist should be able to cover the distance point1-pointn; implies -lines");
	
	/**
	 * Built once in the static block and used both for parsing and for the help text.
	 */
	private static final Options availableOptions;
	// registers every static Option field declared above
	static 
	{
		availableOptions=new Options();
		try
		{
			Field[] fields = MainClass.class.getDeclaredFields();
			for (int i=0; i<fields.length; i++)
			{
				Field field = fields[i];
				// Matching the exact Option type skips the logger and this Options field itself.
				if (field.getType()==Option.class)
					availableOptions.addOption((Option)field.get(null));
			}
		}
		catch (IllegalAccessException e) 
		{
			e.printStackTrace();
		}
	}

	private static void usage() 
	{
		HelpFormatter formatter = new HelpFormatter();
		formatter.printHelp(80, 
				MapFactory.class.getName() + " [opts] point1 [point2.. n]",
				"splices map tiles to create a new map the area of which is the smallest rectangle that containts all the points\n" +
				"points can be any one of: \n" +
				"  UK postcode (e.g. E14)\n" +
				"  Landranger grid (e.g. TQ315762)\n" +
				"  x,y metres from SW of UK (e.g. 530000,170000) (see -p)\n" +
				"  name in mapref file (see -n option)",
				availableOptions,
				"Example:\n" +
				"  java -jar " + MapFactory.class.getName().substring(MapFactory.class.getName().lastIndexOf('.') + 1) + ".jar -v E14 W5\n" +
				"generates a map with E14, W5 and all the points between",
				false);
	}

	/**
	 * Set by main before run; readOptions, run and getMapsRootFromMaprefFile all read it, so they
	 * fail if called before parsing.
	 */
	private static CommandLine cmd;

	/**
	 * Any parse or setup failure, or an empty argument list, falls through to printing usage;
	 * errors caught inside run are only logged and skip usage.
	 */
	public static void main(String[] args) 
	{
		try 
		{
			cmd = new GnuParser().parse(availableOptions, args);
			if (log.isLoggable(Level.FINE))
			{
				// Only builds the option listing when FINE logging is on, to avoid the string work
				// otherwise.
				Option[] opts = cmd.getOptions();
				StringBuffer sb = new StringBuffer();
				for (int i=0; i<opts.length; i++)
				{
					Option opt = opts[i];
					sb.append(opt.getOpt() + "=" + opt.getValue());
					if (i+1<opts.length)
						sb.append(" ");
				}
				log.log(Level.FINE,"options: " + sb.toString());
			}
			String[] arguments = cmd.getArgs();
			// Positional arguments are the map points; with none, usage is printed and nothing
			// runs.
			if (arguments.length>0)
			{
				new MainClass().run(arguments);
				return ;
			}
		} 
		catch (MissingOptionException e)
		{
			System.err.println("Missing option(s): " + e.getMessage());
		}
		catch (ParseException e) 
		{
			e.printStackTrace();
		}
		catch (MapFactory.NoMapFilesException e)
		{
			log.log(Level.WARNING,"I couldn't find any map files: " + e.getMessage(), e);
		}
		catch (InvalidArgException e) 
		{
			System.err.println("invalid argument value=" + e.getArgValue() + " for argument="  + e.getArgName()+ ": " + e.getMessage());
		}

		usage();
	}

	
	/**
	 * Resolves every argument to a point in order, so the first reference that cannot be resolved
	 * or understood aborts the whole map and is logged.
	 */
	private void run(String[] arguments)  throws MapFactory.NoMapFilesException, InvalidArgException
	{
		RefResolver rr = new RefResolver(cmd.getOptionValue(postcodefile.getOpt()),  cmd.getOptionValue(namefile.getOpt()));
		
		MapFactory mb = new MapFactory();
		// Options go into the factory before any point is resolved, so a bad option value stops
		// the run before reference lookup.
		readOptions(mb);

		try 
		{
			List<Point> points = new ArrayList<Point>(arguments.length);
			for (int index = 0; index < arguments.length; index++)
			{
				String argument = arguments[index];
				points.add(rr.getPoint(argument));
			}
			
			if (points.size()==0)
			{
				System.err.println("no valid points supplied");
				usage();
				return ;
			}
			log.log(Level.FINE,"points = " + points);
			
			// The factory may return several images, for instance when chopping is set; each
			// output below handles the whole list.
			List<PlanarImage> pis = mb.createMap(points);
			
			// Outputs are independent and run in this order, so an invalid -print value is
			// reported only after any save or display has already happened.
			if (cmd.hasOption(save.getOpt()))
			{
				saveFiles(cmd.getOptionValue(save.getOpt()), pis, cmd.getOptionValue(outformat.getOpt(), "png"));
			}
			if (cmd.hasOption(display.getOpt()))
				displayFrames(pis, cmd.hasOption(screen.getOpt()), JFrame.EXIT_ON_CLOSE);
			
			if (cmd.hasOption(print.getOpt()))
			{
				// Only "p" or "l" are accepted; anything else, including a missing value, raises
				// InvalidArgException.
				String v = cmd.getOptionValue(print.getOpt());
				int orientation;
				if ("p".equals(v))
				{
					orientation=PageFormat.PORTRAIT;
				}
				else if ("l".equals(v))
				{
					orientation=PageFormat.LANDSCAPE;
				}
				else
					throw new InvalidArgException(print.getOpt(), v, "must be p or l (for portrait or landscape)");
				
				
				print(pis, orientation);
			}
			if (cmd.hasOption(stdout.getOpt()))
			{
				// Each image is encoded straight onto System.out one after another, so several
				// images end up concatenated in one stream.
				for (PlanarImage pi : pis) {
					log.log(Level.INFO,"writing to stdout");
					 ParameterBlock pb = new ParameterBlock();
				     pb.addSource(pi);
				     pb.add(System.out);
				     pb.add(cmd.getOptionValue(outformat.getOpt(), "png"));
				     JAI.create("encode", pb, null);
				}
			     
				
			}
		} 
		catch (MapFactory.BadReferenceException e) 
		{
			log.log(Level.WARNING,"I couldn't understand reference=" + e.getReference(),e);
		}
		catch (CannotResolveReferenceException e) 
		{
			log.log(Level.WARNING,"I couldn't resolve reference=" + e.getReference(),e);
		}
		catch (PrintException e) 
		{
			log.log(Level.WARNING,"printing error", e);
		}


	}

	/**
	 * Returns the text after the first "root:" found on any line of the -n file, untrimmed;
	 * returns null when -n is absent, the file is missing or no line matches.
	 */
	private static String getMapsRootFromMaprefFile()
	{
		String nfile = cmd.getOptionValue(namefile.getOpt());
		if (nfile!=null)
		{
			File f = new File(nfile);
			LineNumberReader lnr = null;
			try 
			{
				lnr = new LineNumberReader(new FileReader(f));
			} catch (FileNotFoundException e) 
			{
				e.printStackTrace();
				return null;
			}
			String line;
			try 
			{
				while ((line = lnr.readLine())!=null)
				{
					int i=line.indexOf("root:");
					if (i!=-1)
					{
						return line.substring(i+"root:".length());
					}
				}
			}
			catch (Exception e) 
			{
				e.printStackTrace();
			}
			finally
			{
				try 
				{
					lnr.close();
				} catch (IOException e) 
				{
					e.printStackTrace();
				}
			}
		}

		return null;
	}

	/**
	 * Sends a single Printable to the default print service and returns once the job is submitted;
	 * progress is reported only through the listener's log messages.
	 */
	private void print(final List<PlanarImage> pis, int orientation) throws PrintException
	{
		// Only the first image is printed; any further images from chopping are ignored here,
		// which is why chop is skipped when -print is given.
		final PlanarImage pi = pis.get(0);
		
		PrintService service = PrintServiceLookup.lookupDefaultPrintService();
		if (service==null)
			throw new PrintException("no default print service");
		log.log(Level.FINE,"creating print job format=" + (orientation==PageFormat.PORTRAIT?"portrait":"landscape")+"...");
		DocPrintJob job = service.createPrintJob();

		Printable pr = new Printable()
		{
			// The page list is built once, on the first print call, because the page size is only
			// known from the PageFormat then, and later calls for the same or other pages reuse
			// it.
			final ImageOperations io = new ImageOperations();
			private List<PlanarImage> images = null;
			public int print(Graphics graphics, PageFormat pf, int pageIndex)
			{
				if (images==null)
				{

					// Imageable size is in 1/72-inch units and is used directly as the pixel size
					// of each page tile.
					int wPixels= (int)pf.getImageableWidth();
					int hPixels= (int)pf.getImageableHeight();

					log.log(Level.INFO,"printable size= " + hPixels + "px x " + wPixels +"px");

					images = io.chop(pi, wPixels, hPixels, Color.white);

					log.log(Level.INFO,"image chopped into " + images.size() + " pages");

				}

				// Past the last tile, NO_SUCH_PAGE tells the print system the document is
				// finished.
				if (pageIndex>=images.size())
				{
					return NO_SUCH_PAGE;
				}


				PlanarImage image = images.get(pageIndex);
				Graphics2D g2 = (Graphics2D)graphics;
				AffineTransform at=new AffineTransform();
				// Shifts the tile to the imageable origin so it is not clipped by the printer
				// margins.
				at.setToTranslation(pf.getImageableX(), pf.getImageableY());
				g2.drawRenderedImage(image, at);
				return PAGE_EXISTS;
			}
		};
		Doc doc	= new SimpleDoc(pr, DocFlavor.SERVICE_FORMATTED.PRINTABLE, null);
		job.addPrintJobListener(new PrintJobAdapter()
		{
			public void printJobCompleted(PrintJobEvent pje)
			{
				log.log(Level.INFO,"print job completed");
			}		
			public void printJobFailed(PrintJobEvent pje)
			{
				log.log(Level.INFO,"print job failed");
			}		
			public void printJobCanceled(PrintJobEvent pje)
			{
				log.log(Level.INFO,"print job cancelled");
			}	
		});
		PrintRequestAttributeSet aset = new HashPrintRequestAttributeSet();
		// The requested orientation is passed both to the log message and to the print request
		// attributes.
		if (orientation==PageFormat.PORTRAIT)
			aset.add(OrientationRequested.PORTRAIT);
		else
			aset.add(OrientationRequested.LANDSCAPE);
		job.print(doc, aset);

	}
	
	/** shows each map in a window; pack sizes the window to the map, closeOperation is the single window's */
	static void displayFrames(List<PlanarImage> pis, boolean pack, int closeOperation)
	{
		// Each window after the first is placed 10 pixels right and down from the previous one, so
		// they cascade rather than stack.
		Point loc=null;
		int j=0;
		for (PlanarImage pi : pis)
		{
			DisplayJAI displayPanel = new DisplayJAI();
			displayPanel.set(pi);

			JFrame jf = new JFrame(MapFactory.class.getName() +" " + j);
			jf.add(new JScrollPane(displayPanel));
			// With several windows each keeps the default close behaviour, so closing one does not
			// apply the given operation to the rest.
			if (pis.size()==1)
			{
				jf.setDefaultCloseOperation(closeOperation);
			}
			
			if (pack)
			{
				jf.pack();
			}
			else
			{
				jf.setSize(800, 600);
			}
			
			
			if (loc!=null)
			{
				loc.translate(10, 10);
				jf.setLocation(loc);
			}
			jf.setVisible(true);
			loc=jf.getLocation();			
			j++;
		}
	}
	
	/** saves the maps in format of, numbered when there are several */
	static void saveFiles(String sval, List<PlanarImage> pis, String of)
	{
		// A null file name saves nothing.
		if (sval!=null)
		{
			String savefile = sval;
			String ext = "";
			String allButExt = savefile;
			// the extension is after the last dot of the file's own name
			int i = savefile.lastIndexOf('.');
			// The dot only counts as an extension if it lies after the last separator:
			// "maps.d/out" keeps no extension, "out/map.png" splits into "out/map" and ".png".
			if (i>savefile.lastIndexOf(File.separatorChar))
			{
				ext = savefile.substring(i);
				allButExt = savefile.substring(0,i);
			}
			
			int j=0;
			for (PlanarImage pi : pis)
			{
				// With three images "out/map.png" becomes map0.png, map1.png and map2.png; a
				// single image keeps the name as given.
				if (pis.size()>1)
					savefile=allButExt + j + ext;
				File f = new File(savefile);
				log.log(Level.INFO,"saving to " + savefile);

				ParameterBlock pb = new ParameterBlock();
				pb.addSource(pi);
				pb.add(f.getAbsolutePath());
				pb.add(of);
				JAI.create("filestore", pb, null);
				j++;
			}
		}
	}


	/**
	 * Copies flags and numeric options into the factory, turning any unparsable number into an
	 * InvalidArgException that names the option and its value.
	 */
	private void readOptions(MapFactory mb)  throws InvalidArgException, MapFactory.NoMapFilesException 
	{
		mb.setDrawRings(cmd.hasOption(rings.getOpt()));
		mb.setDrawLines(cmd.hasOption(lines.getOpt()));
		mb.setDrawDistances(cmd.hasOption(distances.getOpt()));
		mb.setDrawTimes(cmd.hasOption(times.getOpt()));
		
		if (cmd.hasOption(screen.getOpt()))
		{
			mb.setScaleToScreen(true);
		}
		if (cmd.hasOption(scale.getOpt()))
		{
			String s = cmd.getOptionValue(scale.getOpt());
			try
			{
				mb.setScaleValue(Integer.parseInt(s));
			}
			catch (NumberFormatException e) 
			{
				throw new InvalidArgException(MainClass.scale.getOpt(), s, "cannot convert to number");
			}
		}
	
		if (cmd.hasOption(maxw.getOpt()) || cmd.hasOption(maxh.getOpt()))
		{
			String w = cmd.getOptionValue(maxw.getOpt());
			String h = cmd.getOptionValue(maxh.getOpt());
			if (w!=null)
			{
				try
				{
					mb.setMaxW(Integer.parseInt(w));
				}
				catch (NumberFormatException e) 
				{
					throw new InvalidArgException(MainClass.maxw.getOpt(), w, "cannot convert to number");
				}
			}
			if (h!=null)
			{
				try
				{
					mb.setMaxH(Integer.parseInt(h));
				}
				catch (NumberFormatException e) 
				{
					throw new InvalidArgException(MainClass.maxh.getOpt(), h, "cannot convert to number");
				}
			}
		}
	
		// Chop is ignored when printing, because printing cuts pages to the paper size itself.
		if (cmd.hasOption(chop.getOpt()) && !cmd.hasOption(print.getOpt()))
		{
			String a = cmd.getOptionValue(chop.getOpt());
			try
			{
				// "400,300" gives a 400 by 300 chop; a value without a comma ends in the
				// out-of-bounds branch.
				String[] xy = a.split(",");
				int w = Integer.parseInt(xy[0]);
				int h = Integer.parseInt(xy[1]);
				mb.setChop(w, h);
			}
			catch (NumberFormatException e) 
			{
				throw new InvalidArgException(MainClass.chop.getOpt(), a, "cannot convert to number");
			}
			catch (ArrayIndexOutOfBoundsException e) 
			{
				throw new InvalidArgException(MainClass.chop.getOpt(), a, "should be x,y format");
			}
		}
		String mapsRoot = cmd.getOptionValue(mapsroot.getOpt());


		// Without -r the root is taken from a "root:" line in the -n file, if there is one.
		if (mapsRoot==null)
			mapsRoot = getMapsRootFromMaprefFile();

		// A find directory must exist and be a directory; without it a maps root is required, else
		// there are no tiles to work with.
		if (cmd.hasOption(findmaps.getOpt()))
		{
			String findMaps = cmd.getOptionValue(findmaps.getOpt());
			File f = new File(findMaps);
			if (!f.exists())
				throw new MapFactory.NoMapFilesException("root file=" + f + " doesn't exist");
			if (!f.isDirectory())
				throw new MapFactory.NoMapFilesException("root file=" + f + " isn't a directory");

			mb.findTiles(f);
			log.log(Level.INFO,"found " + mb.mapTiles.size() + " map tiles under " + findMaps);
		} 
		else if (mapsRoot==null)
			throw new MapFactory.NoMapFilesException("root file/find dir not supplied");

		// The maps root is still set when -f was also given, so both sources of tiles reach the
		// factory.
		if (mapsRoot!=null)
			mb.setMapsRoot(mapsRoot);

		if (cmd.hasOption(border.getOpt()))
		{
			String bval = cmd.getOptionValue(border.getOpt());
			try 
			{
				mb.setMargin(Integer.parseInt(bval));
			} 
			catch (NumberFormatException e) 
			{
				throw new InvalidArgException(MainClass.border.getOpt(), bval, "can't convert to number");
			}
		}
	
	}

}
