/*
 * Tests the image tools by running their main classes on small solid-colour images in a temporary
 * folder, then reading the written files back to check size, format and pixels. TestSupport.run
 * returns the tool's printed output as a string. fork is used where the tool ends its process, and
 * its output is expected to start with the exit status. The three ImageConverter classes, from
 * three packages, are held to one set of checks.
 */
package uk.co.braleria.images.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static uk.co.braleria.images.TestSupport.fork;
import static uk.co.braleria.images.TestSupport.image;
import static uk.co.braleria.images.TestSupport.read;
import static uk.co.braleria.images.TestSupport.run;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import uk.co.braleria.images.TestSupport;
import uk.co.braleria.images.tools.cli.Scale;

public class ToolsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * The three converters are expected to take the same options and print the same usage text.
	 */
	private static final Class<?>[] converters = { uk.co.braleria.image.ImageConverter.class, uk.co.braleria.images.ImageConverter.class, ImageConverter.class };

	/**
	 * Finds the format from the file's contents, not its extension, using the first ImageIO reader
	 * that accepts the stream, and lowercases the name for comparison. next() throws
	 * NoSuchElementException if no reader accepts the file.
	 */
	private static String format(File f) throws Exception {
		ImageInputStream iis = ImageIO.createImageInputStream(f);
		try {
			ImageReader r = ImageIO.getImageReaders(iis).next();
			return r.getFormatName().toLowerCase();
		} finally {
			iis.close();
		}
	}

	@Test
	public void theThreeConvertersScaleToFitAndWriteJpeg() throws Exception {
		File in = image(tmp.newFile("in.png"), 400, 200, 0xff0000, "png");
		for (Class<?> c : converters) {
			File out = new File(tmp.getRoot(), c.getName() + ".jpg");
			// Fitting 400×200 into a 100×100 box keeps the aspect ratio: the scale is 0.25, which
			// gives 100×50.
			run(c, "-w", "100", "-h", "100", in.getPath(), out.getPath());
			BufferedImage bi = read(out);
			assertEquals(c.getName(), "jpeg", format(out));
			assertEquals(100, bi.getWidth());
			assertEquals(50, bi.getHeight());
			File stretched = new File(tmp.getRoot(), c.getName() + ".png");
			// With -p false the proportions are not kept, so the height also reaches 100; -o png
			// picks the output format.
			run(c, "-w", "100", "-h", "100", "-p", "false", "-o", "png", in.getPath(), stretched.getPath());
			assertEquals("png", format(stretched));
			assertEquals(100, read(stretched).getHeight());
		}
	}

	@Test
	public void convertersAnswerTheMistakesTheyCheck() throws Exception {
		for (Class<?> c : converters) {
			// Without -w and -h the converter reports the missing options and prints its usage;
			// with them but only one file it prints usage again.
			String missing = run(c, "a.png", "b.jpg");
			assertTrue(missing, missing.contains("Missing option(s)"));
			assertTrue(missing, missing.contains("usage: ImageConverter"));
			String oneFile = run(c, "-w", "10", "-h", "10", "a.png");
			assertTrue(oneFile, oneFile.contains("usage: ImageConverter"));
			// a.png is relative to the working directory, and the check shows that no such file is
			// left there by a run that failed.
			assertFalse(new File("a.png").exists());
		}
	}

	@Test
	public void chopMakesTilesFromFilesAndStandardInput() throws Exception {
		File in = image(tmp.newFile("wide.png"), 250, 100, 0x00ff00, "png");
		File prefix = new File(tmp.getRoot(), "tile.tif");
		// 250 pixels cut into 100-wide tiles gives 3 tiles, numbered 0 to 2; each index is
		// inserted before the prefix's extension.
		run(Chop.class, "-s", prefix.getPath(), "-w", "100", "-h", "100", in.getPath());
		for (int i = 0; i < 3; i++) {
			BufferedImage tile = read(new File(tmp.getRoot(), "tile" + i + ".tif"));
			assertEquals(100, tile.getWidth());
			assertEquals(100, tile.getHeight());
		}
		assertFalse(new File(tmp.getRoot(), "tile3.tif").exists());
		// the last tile's part beyond the image is white
		assertEquals(Color.WHITE.getRGB(), read(new File(tmp.getRoot(), "tile2.tif")).getRGB(75, 50));
		// Tile 2 starts at image x 200, so its x 25 is image x 225, which is still opaque green,
		// while its x 75 would be image x 275, past the 250-pixel width.
		assertEquals(0xff00ff00, read(new File(tmp.getRoot(), "tile2.tif")).getRGB(25, 50));

		// without -w/-h each image is one tile of its own size, in the format of the prefix's extension
		File small = image(tmp.newFile("small.png"), 40, 30, 0x00ff00, "png");
		// The index goes before the last dot, giving my.tile0.png; without a size, each input
		// gives one tile of its own width, 250 and 40.
		run(Chop.class, "-s", new File(tmp.getRoot(), "my.tile.png").getPath(), in.getPath(), small.getPath());
		assertEquals("png", format(new File(tmp.getRoot(), "my.tile0.png")));
		assertEquals(250, read(new File(tmp.getRoot(), "my.tile0.png")).getWidth());
		assertEquals(40, read(new File(tmp.getRoot(), "my.tile1.png")).getWidth());

		File piped = new File(tmp.getRoot(), "piped.tif");
		// With no file argument Chop reads standard input; 250 pixels at -w 200 gives two tiles,
		// and both are 200 wide, since 200 − 150 is 50.
		run(new FileInputStream(in), Chop.class, "-s", piped.getPath(), "-w", "200");
		assertEquals(200, read(new File(tmp.getRoot(), "piped0.tif")).getWidth());
		assertEquals(50, read(new File(tmp.getRoot(), "piped1.tif")).getWidth() - 150);
	}

	@Test
	public void chopReportsAMissingFile() throws Exception {
		// A missing input is reported in the output, and the empty temporary folder shows that
		// nothing was written.
		String out = run(Chop.class, "-s", new File(tmp.getRoot(), "x.png").getPath(), "nosuch.png");
		assertTrue(out, out.contains("invalid usage: file=nosuch.png not found!"));
		assertEquals(0, tmp.getRoot().list().length);
	}

	@Test
	public void thumbGeneratorWritesThumbsFullsizeAndImagesXml() throws Exception {
		File root = tmp.newFolder("root");
		image(new File(root, "g/a.jpg"), 400, 200, 0x0000ff, "jpeg");
		image(new File(root, "g/sub/b.jpg"), 100, 300, 0x00ffff, "jpeg");
		image(new File(root, "g/c.png"), 50, 50, 0x00ffff, "png");
		// The suffix .JPG still selects the .jpg files, so it is matched regardless of case, while
		// c.png is skipped. Thumbs and fullsize folders are made beside each image, including in
		// g/sub.
		run(ThumbGenerator.class, "-t", "40", "-f", "200", "--suffix", ".JPG", "-imagexml", root.getPath());
		// a.jpg is 400×200, so a 40 limit gives a 40×20 thumb and a 200 limit gives 200×100. b.jpg
		// is 100×300, so at 200 high it is 100 × 200 / 300 ≈ 66.7, which rounds to 67 wide.
		assertEquals(40, read(new File(root, "g/thumbs/a.jpg")).getWidth());
		assertEquals(20, read(new File(root, "g/thumbs/a.jpg")).getHeight());
		assertEquals(200, read(new File(root, "g/fullsize/a.jpg")).getWidth());
		assertEquals(200, read(new File(root, "g/sub/fullsize/b.jpg")).getHeight());
		assertEquals("jpeg", format(new File(root, "g/sub/thumbs/b.jpg")));
		assertFalse(new File(root, "g/thumbs/c.png").exists());
		String xml = new String(Files.readAllBytes(new File(root, "images.xml").toPath()), "UTF-8");
		assertTrue(xml, xml.contains("<image path=\"g/thumbs/a.jpg\" width=\"40\" height=\"20\" />"));
		assertTrue(xml, xml.contains("<image path=\"g/sub/fullsize/b.jpg\" width=\"67\" height=\"200\" />"));

		// existing images are kept unless -w; -a ignores the aspect ratio, -o sets the format
		run(ThumbGenerator.class, "-t", "30", "-f", "90", "-a", "-s", "a.jpg", root.getPath());
		// The run without -w leaves the existing 40-wide thumb alone; -s a.jpg is the suffix, so
		// only a.jpg matches.
		assertEquals(40, read(new File(root, "g/thumbs/a.jpg")).getWidth());
		// With -w the image is overwritten, -a gives 30×30, and -o png writes PNG data under the
		// .jpg name.
		run(ThumbGenerator.class, "-t", "30", "-f", "90", "-a", "-w", "-o", "png", "-s", "a.jpg", "-imagexml", root.getPath());
		String a = new File(root, "g/a.jpg").getCanonicalPath();
		// /proc/self/fd lists this process's open descriptors on Linux; none may still point at
		// the input image after the run.
		for (File fd : new File("/proc/self/fd").listFiles()) {
			assertFalse("the input image is closed", a.equals(fd.getCanonicalPath()));
		}
		assertEquals(30, read(new File(root, "g/thumbs/a.jpg")).getHeight());
		assertEquals("png", format(new File(root, "g/thumbs/a.jpg")));
		// an overwritten image's entries are replaced
		xml = new String(Files.readAllBytes(new File(root, "images.xml").toPath()), "UTF-8");
		// Splitting on "<image " yields one more piece than there are entries, so the count stays
		// at four: a's two entries are replaced and b's two are kept.
		assertEquals(xml, 4, xml.split("<image ").length - 1);
		assertTrue(xml, xml.contains("<image path=\"g/thumbs/a.jpg\" width=\"30\" height=\"30\" />"));
	}

	@Test
	public void thumbGeneratorRefusesARootThatIsNoDirectory() throws Exception {
		File notDir = tmp.newFile("file.jpg");
		// fork is used because the tool ends the process with status 1.
		String out = fork(ThumbGenerator.class, "-t", "40", "-f", "200", notDir.getPath());
		assertTrue(out, out.startsWith("1\n"));
		assertTrue(out, out.contains("input dir isn't a directory!"));
		assertTrue(out, out.contains("usage: ThumbGenerator"));
		// an image that cannot be opened stops the run as a failure
		File root = tmp.newFolder("root");
		// A symlink to a missing file is listed like an image but cannot be opened.
		Files.createSymbolicLink(new File(root, "gone.jpg").toPath(), new File(root, "nosuch.jpg").toPath());
		out = fork(ThumbGenerator.class, "-t", "40", "-f", "200", root.getPath());
		assertTrue(out, out.startsWith("1\n"));
	}

	@Test
	public void transparentizerMakesOnlyWhiteTransparent() throws Exception {
		File in = image(tmp.newFile("in.png"), 30, 20, 0xffffff, "png");
		File out = new File(tmp.getRoot(), "out.png");
		run(Transparentizer.class, in.getPath(), out.getPath());
		BufferedImage bi = read(out);
		assertEquals("png", format(out));
		// The unsigned shift keeps only the alpha byte, which is 0 for a fully transparent pixel.
		assertEquals(0, bi.getRGB(20, 10) >>> 24);
		// Pixel (5,5) is expected to be opaque black, so a pixel that is not white keeps full
		// alpha.
		assertEquals(0xff000000, bi.getRGB(5, 5));
	}

	@Test
	public void scaleSmoothsAndSharpens() throws Exception {
		File in = image(tmp.newFile("in.png"), 300, 100, 0x808080, "png");
		File out = new File(tmp.getRoot(), "out.tif");
		// A 300×100 image fitted into 60×60 scales by 0.2, which gives 60×20.
		run(Scale.class, "-i", in.getPath(), "-o", out.getPath(), "-maxw", "60", "-maxh", "60", "-postsharpen", "20");
		BufferedImage bi = read(out);
		assertEquals(60, bi.getWidth());
		assertEquals(20, bi.getHeight());
		// sharpening pushes the grey next to the black corner above its own value
		assertEquals(0x9d, bi.getRGB(2, 1) & 0xff);
		// smoothing (at full size) pulls it below
		run(Scale.class, "-i", in.getPath(), "-o", out.getPath(), "-maxw", "300", "-maxh", "300", "-presmooth", "10");
		// At full size no scaling takes place, so any change at (10,5) comes from the smoothing.
		assertTrue((read(out).getRGB(10, 5) & 0xff) < 0x80);
		// -ignoreaspect stretches to the full box, so the height becomes 60 as well.
		run(Scale.class, "-i", in.getPath(), "-o", out.getPath(), "-maxw", "60", "-maxh", "60", "-ignoreaspect");
		assertEquals(60, read(out).getHeight());
		// the output file's extension names its format
		File png = new File(tmp.getRoot(), "out.png");
		run(Scale.class, "-i", in.getPath(), "-o", png.getPath(), "-maxw", "60", "-maxh", "60");
		assertEquals("png", format(png));
	}

	@Test
	public void scaleDiesWithoutARequiredOptionOrAnInputFile() throws Exception {
		// The missing input file is reported, with exit status 1, even though -maxh is also
		// absent.
		String out = fork(Scale.class, "-i", "x.png", "-o", "y.png", "-maxw", "10");
		assertTrue(out, out.startsWith("1\n"));
		assertTrue(out, out.contains("ERROR: file doesn't exist (value was x.png)"));
		File in = image(tmp.newFile("in.png"), 30, 20, 0xffffff, "png");
		out = fork(Scale.class, "-i", in.getPath(), "-o", "y.png", "-maxw", "10");
		// Once the input exists, the missing -maxh is reported, together with its usage line.
		assertTrue(out, out.contains("ERROR: missing required option -maxh"));
		assertTrue(out, out.contains("-maxh <value>\t(required) max output height"));
	}

	@Test
	public void listJaiOperationsPrintsModesAndOperators() throws Exception {
		String out = run(ListJaiOperations.class);
		assertTrue(out, out.contains("For registry mode: rendered"));
		assertTrue(out, out.contains("Registered Operator: "));
		assertTrue(out, out.contains("INFO: UnsharpMask"));
	}

	@Test
	public void imageOperationsShowsItsTestingWindow() throws Exception {
		// Skips the test where there is no display to open a window on.
		TestSupport.assumeDisplay();
		File in = image(tmp.newFile("in.png"), 80, 60, 0xffffff, "png");
		run(ImageOperations.class, in.getPath());
		java.awt.Frame f = (java.awt.Frame) TestSupport.window("");
		assertEquals(200, f.getWidth());
		com.sun.media.jai.widget.DisplayJAI shown = TestSupport.find(f, com.sun.media.jai.widget.DisplayJAI.class);
		assertEquals(80, shown.getPreferredSize().width);
		// The bottom-right pixel of the white 80×60 input must be non-zero in band 0.
		assertTrue("image drawn under the text", shown.getSource().getData().getSample(79, 59, 0) > 0);
		// Closes the windows that were opened so that later tests don't find them.
		TestSupport.disposeAll();
	}
}
