/*
 * runs MainClass on tiles made once for the class: two 2000 pixel tiles named by grid reference,
 * one in each colour, plus a copy of the west tile in a TQ subfolder. The tests check the map when
 * saved, chopped into pieces, written to standard output, displayed and printed, when built from
 * name and postcode files, and the messages for bad input. Each test passes its options and then
 * the two shared points.
 */
package uk.co.braleria.images.gui.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static uk.co.braleria.images.TestSupport.image;
import static uk.co.braleria.images.TestSupport.read;
import static uk.co.braleria.images.TestSupport.run;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.print.PrintServiceLookup;
import javax.swing.JFrame;

import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.media.jai.widget.DisplayJAI;

import uk.co.braleria.images.TestSupport;

public class MainClassTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * shared by every test: tiles is the folder the maps are built from, out holds what they
	 * write.
	 */
	static File tiles;
	static File out;
	/**
	 * tile colours; pixel checks add 0xff000000 because getRGB returns opaque ARGB.
	 */
	static final int WEST = 0xffcc00;
	static final int EAST = 0x00ccff;
	/** two points 1.3 km apart; with a margin of 500m the map is 300 x 440 pixels */
	static final String[] POINTS = { "TQ315762", "532000,175000" };

	/**
	 * by OsGrid TQ's corner is 500000,100000, so TQ315762 is 531500,176200, 500 m west of and 1200
	 * m north of the other point; with the margin the map covers 1500 m by 2200 m, 5 m a pixel.
	 */
	@BeforeClass
	public static void makeTiles() throws Exception {
		tiles = tmp.newFolder("tiles");
		image(new File(tiles, "TQ300700.png"), 2000, 2000, WEST, "png");
		image(new File(tiles, "TQ310700.png"), 2000, 2000, EAST, "png");
		image(new File(tiles, "TQ/TQ300700.png"), 2000, 2000, WEST, "png");
		out = tmp.newFolder("out");
	}

	/**
	 * options come first and the points last, where they are read as arguments.
	 */
	private static String[] args(String... options) {
		String[] a = Arrays.copyOf(options, options.length + POINTS.length);
		System.arraycopy(POINTS, 0, a, options.length, POINTS.length);
		return a;
	}

	@Test
	public void savesTheDecoratedMap() throws Exception {
		File map = new File(out, "map.png");
		run(MainClass.class, args("-f", tiles.getPath(), "-m", "500", "-s", map.getPath(), "-rings", "-lines", "-distances", "-times"));
		BufferedImage bi = read(map);
		assertEquals(300, bi.getWidth());
		assertEquals(440, bi.getHeight());
		// 10 pixels in from the bottom right corner the map shows the west tile colour.
		assertEquals(0xff000000 | WEST, bi.getRGB(290, 430));
		// the ring around TQ315762, at pixel 100,100
		assertTrue(Integer.toHexString(bi.getRGB(80, 100)), (bi.getRGB(80, 100) & 0xff) < 0x40);
		// TQ315762 is 500 m, 100 pixels, inside the west and north edges; 10 pixels from it,
		// inside the ring, the tile shows through.
		assertEquals(0xff000000 | WEST, bi.getRGB(90, 100));
	}

	/** the numbers go before the extension, also in a folder with a dot in its name */
	@Test
	public void chopsTheMapIntoNumberedFiles() throws Exception {
		File dir = new File(out, "my.maps");
		dir.mkdir();
		// 200x200 pieces of the 300x440 map make 2 across and 3 down, six files chop0 to chop5,
		// each 200 wide.
		run(MainClass.class, args("-f", tiles.getPath(), "-m", "500", "-c", "200,200", "-s", new File(dir, "chop.png").getPath()));
		for (int i = 0; i < 6; i++) {
			assertEquals(200, read(new File(dir, "chop" + i + ".png")).getWidth());
		}
		assertTrue(!new File(dir, "chop6.png").exists());
	}

	@Test
	public void writesPngToStandardOutput() throws Exception {
		PrintStream stdout = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// standard output is swapped here and not through run, which would mix log lines into the
		// PNG bytes.
		System.setOut(new PrintStream(bytes));
		try {
			MainClass.main(args("-f", tiles.getPath(), "-m", "500", "-o"));
		} finally {
			System.setOut(stdout);
		}
		BufferedImage bi = ImageIO.read(new ByteArrayInputStream(bytes.toByteArray()));
		assertEquals(440, bi.getHeight());
	}

	@Test
	public void displaysTheMap() throws Exception {
		TestSupport.assumeDisplay();
		run(MainClass.class, args("-f", tiles.getPath(), "-m", "500", "-d"));
		// the display window's title is MapFactory's class name followed by " 0".
		JFrame jf = (JFrame) TestSupport.window(MapFactory.class.getName() + " 0");
		assertEquals(440, TestSupport.find(jf, DisplayJAI.class).getPreferredSize().height);
		// closing would exit the JVM, so the window is disposed, which does not run the close
		// operation.
		assertEquals(JFrame.EXIT_ON_CLOSE, jf.getDefaultCloseOperation());
		TestSupport.disposeAll();
	}

	@Test
	public void printsToTheDefaultPrinter() throws Exception {
		Assume.assumeNotNull(PrintServiceLookup.lookupDefaultPrintService());
		// the PDF printer is expected to write into ~/PDF; a file that was not there before
		// counts, polled every 500 ms for up to a minute.
		File pdfs = new File(System.getProperty("user.home"), "PDF");
		Set<String> before = new HashSet<String>(Arrays.asList(pdfs.exists() ? pdfs.list() : new String[0]));
		String log = run(MainClass.class, args("-f", tiles.getPath(), "-m", "500", "-print", "l"));
		assertTrue(log, log.contains("image chopped into 1 pages"));
		File pdf = null;
		for (int i = 0; i < 120 && pdf == null; i++) {
			Thread.sleep(500);
			for (String name : pdfs.exists() ? pdfs.list() : new String[0]) {
				if (!before.contains(name) && name.endsWith(".pdf")) {
					pdf = new File(pdfs, name);
				}
			}
		}
		assertNotNull("no pdf printed in " + pdfs, pdf);
		// gives the printer time to finish the file before its %PDF header is read.
		Thread.sleep(500);
		assertTrue(new String(Files.readAllBytes(pdf.toPath()), "ISO-8859-1").startsWith("%PDF"));
		pdf.delete();
	}

	@Test
	public void printingWithoutADefaultPrinterIsReported() throws Exception {
		// forked so that CUPS_SERVER can point at port 1 on localhost, where no print server
		// answers; the error is reported while the exit code stays 0.
		String log = TestSupport.fork("CUPS_SERVER", "localhost:1", MainClass.class, args("-f", tiles.getPath(), "-print", "p"));
		assertTrue(log, log.startsWith("0\n"));
		assertTrue(log, log.contains("printing error"));
	}

	@Test
	public void resolvesPostcodesAndNamesWithTheNameFilesRoot() throws Exception {
		File pc = new File(out, "pc.csv");
		// a postcode file with a header line; EC1 is at 531900,176500.
		Files.write(pc.toPath(), "postcode,x,y\nEC1,531900,176500\n".getBytes("UTF-8"));
		File names = new File(out, "names.txt");
		// the name file sets the tile root and maps home to TQ315762, 531500,176200.
		Files.write(names.toPath(), ("root:" + tiles.getPath() + "\nhome: TQ315762\n").getBytes("UTF-8"));
		File map = new File(out, "named.png");
		// home and EC1 lie 400 m apart east to west and 300 m north to south; with margin 0 the
		// map is 40x30 pixels.
		run(MainClass.class, "-n", names.getPath(), "-p", pc.getPath(), "-m", "0", "-x", "2", "-s", map.getPath(), "home", "EC1");
		BufferedImage bi = read(map);
		assertEquals(40, bi.getWidth());
		assertEquals(30, bi.getHeight());
		// -r gives the tile root directly, and -mw 150 makes the saved map 150 pixels wide.
		run(MainClass.class, args("-r", tiles.getPath(), "-mw", "150", "-s", map.getPath()));
		assertEquals(150, read(map).getWidth());
	}

	@Test
	public void reportsItsMistakes() throws Exception {
		// no tile folder is given, so no map files are found.
		String log = run(MainClass.class, POINTS);
		assertTrue(log, log.contains("I couldn't find any map files: root file/find dir not supplied"));
		log = run(MainClass.class, args("-f", tiles.getPath(), "-m", "abc"));
		assertTrue(log, log.contains("invalid argument value=abc for argument=m: can't convert to number"));
		log = run(MainClass.class, args("-f", tiles.getPath(), "-c", "200"));
		assertTrue(log, log.contains("invalid argument value=200 for argument=c: should be x,y format"));
		// the X is not a digit, so the reference can't be resolved.
		log = run(MainClass.class, "-f", tiles.getPath(), "-s", new File(out, "x.png").getPath(), "TQ31576X");
		assertTrue(log, log.contains("I couldn't resolve reference=TQ31576X"));
		// by OsGrid SV's corner is 0,0, far from the TQ tiles, so none overlap; neither run writes
		// x.png.
		log = run(MainClass.class, "-f", tiles.getPath(), "-s", new File(out, "x.png").getPath(), "SV100100");
		assertTrue(log, log.contains("I couldn't find any map files: 0 tiles overlap the requested points"));
		assertTrue(!new File(out, "x.png").exists());
	}
}
