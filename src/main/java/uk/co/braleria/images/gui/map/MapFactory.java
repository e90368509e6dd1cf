/*
 * Builds map images from square image tiles so that a list of points given in metres can be shown
 * with their surroundings. Tiles are added to mapTiles by findTiles, which reads grid references
 * from file names, or by setMapsRoot, which lays out a fixed 10 by 10 set of files for each grid
 * letter; both add to the same list, so using both keeps every entry. The setters only store
 * options, so they must be called before createMap. createMap boxes the points, paints the
 * overlapping tiles at 5 metres per pixel, draws rings, lines and labels, then scales or chops the
 * result. Metre y grows upward while pixel y grows downward, so each placement flips y against the
 * top of the box.
 */
package uk.co.braleria.images.gui.map;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.geom.AffineTransform;
import java.io.File;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.media.jai.PlanarImage;
import javax.media.jai.TiledImage;

import ns.TaskTimer;

import uk.co.braleria.images.tools.ImageOperations;

public class MapFactory {
	private static final Logger log = Logger.getLogger(MapFactory.class.getName());
	static private final Color DECORATIONS_COLOR = new Color(0,0,0,200);
	static private final BasicStroke DECORATIONS_STROKE = new BasicStroke(6);
	static private final Font DECORATIONS_FONT = new Font("SansSerif", Font.BOLD, 48);
	private boolean drawRings;
	private boolean drawLines;
	/**
	 * Integer options use -1 to mean unset, and createMap skips any step whose value is still -1.
	 */
	private int scaleValue=-1;
	private int maxW=-1;
	private int maxH=-1;
	private int chopX=-1;
	private int chopY=-1;
	/**
	 * Metres added on every side of the points' bounding box; the default of 1000 adds 2000 m to
	 * each dimension.
	 */
	private int margin=1000;
	private boolean distances;
	private boolean times;
	private boolean scaleToScreen;
	public void setMaxW(int maxW) {
		this.maxW = maxW;
	}

	public void setMaxH(int maxH) {
		this.maxH = maxH;
	}

	public void setDrawRings(boolean dr) {
		drawRings = dr;
	}

	public void setDrawLines(boolean dl) {
		drawLines = dl;
	}
	public void setScaleValue(int scaleValue) {
		this.scaleValue =scaleValue;
	}
	/**
	 * Walks root depth first and adds every plain file to addToList, whatever its extension; an
	 * unreadable directory is logged and skipped so the rest of the walk carries on.
	 */
	private void findFiles(File root, List<File> addToList) {
		File[] files = root.listFiles();
		if (files == null) {
			log.warning("cannot list directory=" + root + ": ignoring");
			return;
		}
		for (File f : files) {
			if (f.isDirectory()) {
				findFiles(f, addToList);
			} else {
				addToList.add(f);
			}
		}
	}
	/**
	 * Adds a tile for every slot of a 10 by 10 layout under each grid letter without checking that
	 * the file exists; missing files only show up later as NoFileForTileException in createMap.
	 * For letter TQ with i=3 and j=5 the file is TQ300500.png in directory TQ, and the tile covers
	 * 10000 m square from the letter's x+30000, y+50000.
	 */
	private void getImaginaryTiles(String rootFile) throws NoMapFilesException {
		File rootF = new File(rootFile);
		for (OsGrid.Letter let : grid.getLetters()) {
			File letterDir = new File(rootF,let.getName());
			NumberFormat nf = new DecimalFormat("000");
			for (int i = 0 ; i < 10 ; i ++) {
				for (int j = 0 ; j < 10 ; j++){
					int xDecaMetres = i*100;
					int yDecaMetres = j*100;
					int xMetres = xDecaMetres*100;
					int yMetres = yDecaMetres*100;
					String fname = let.getName()+nf.format(xDecaMetres)+nf.format(yDecaMetres)+".png";
					File f = new File(letterDir,fname);
					MapTile mt = new MapTile(let.x+xMetres,let.y+yMetres,10000,10000,f);
					mapTiles.add(mt);
				}
				
			}
		}
		// Reached only when the list is still empty, since the loop adds 100 tiles for each
		// letter.
		if (mapTiles.size() == 0) {
			throw new NoMapFilesException("no valid map imagefiles found under root="+rootFile+""
					+ " imagefiles must be an image file the prefix of which (everything before the first dot)"
					+ " is an OS 6-figure gridref denoting the bottom RH corner of the tile (e.g. TQ100900)");
		}
	}
	
	/**
	 * Takes each file name's prefix before the first dot as two grid letters followed by easting
	 * and northing digits of equal length, each multiplied by 100 to give metres whatever the
	 * digit count. For TQ100900.png the precision is (8-2)/2=3, so x=100 and y=900 give offsets of
	 * 10000 and 90000 m from the letter's origin. Any failure while parsing, such as a short name
	 * or non-numeric digits, skips that file with a message on standard error.
	 */
	public void findTiles(File mapsRootFile) throws NoMapFilesException {
		List<File> l = new ArrayList<File>();
		findFiles(mapsRootFile, l);
		for (File f1 : l) {
			String prefix= f1.getName();
			if (prefix.indexOf('.')!=-1) {
				prefix = prefix.substring(0,prefix.indexOf('.'));
			}
			try {
				String let = prefix.substring(0,2);
				OsGrid.Letter l1 = grid.getLetter(let);
				int precision = (prefix.length()-2)/2;
				String x = prefix.substring(2,precision+2);
				String y = prefix.substring(precision+2);
				int xMetres = Integer.parseInt(x)*100;
				int yMetres = Integer.parseInt(y)*100;
				MapTile mt = new MapTile(l1.x+xMetres,l1.y+yMetres,10000,10000,f1);
				mapTiles.add(mt);
			} catch (Exception e) {
				System.err.println("ignoring file="+f1+" as cannot resolve gridref="+prefix +": "+e.getMessage());
			}
			
		}
		// Thrown only when neither this call nor any earlier one has added a tile, since mapTiles
		// accumulates.
		if (mapTiles.size() == 0) {
			throw new NoMapFilesException("no valid map imagefiles found under root="+mapsRootFile.getName()+""
					+ " imagefiles must be an image file the prefix of which (everything before the first dot)"
					+ " is an OS 6-figure gridref denoting the bottom RH corner of the tile (e.g. TQ100900)");
		}
	}
	/**
	 * Pixel size of the submaps that createMap cuts the image into; chopping happens only when w
	 * is not -1 and scaleToScreen is off.
	 */
	public void setChop(int w, int h) {
		chopX = w;
		chopY = h;
	}
	public void setMapsRoot(String mapsRoot) throws NoMapFilesException {
		getImaginaryTiles(mapsRoot);
	}
	public void setMargin(int border) {
		margin = border;
	}

	public void setDrawDistances(boolean b) {
		distances = b;
	}

	public void setDrawTimes(boolean b) {
		times = b;
	}
	public void setScaleToScreen(boolean b) {
		scaleToScreen = b;
	}

	
	static class NoMapFilesException extends Exception {

		public NoMapFilesException(String message) {
			super(message);
		}
		
	}
	
	/**
	 * Every tile added so far. The same area can appear more than once; tiles are then painted in
	 * list order, and later ones draw over earlier ones.
	 */
	List<MapTile> mapTiles = new ArrayList<MapTile>();
	
	/**
	 * Needs at least one point: the box starts as the zero-size rectangle at the first point and
	 * grows to include each other point before the margin is added. Points (1000,2000) and
	 * (3000,2500) with margin 1000 give a box at (0,1000) of 4000 by 2500 m.
	 */
	public List<PlanarImage> createMap(List<Point> metrePoints) throws NoMapFilesException {
		Rectangle box = new Rectangle(metrePoints.get(0));
		for (Point p : metrePoints.subList(1,metrePoints.size()))  {
			box.add(p);
		}
		box.grow(margin,margin);
		TaskTimer tt = new TaskTimer();
		List<PlanarImage> pis = createMap(box, metrePoints);
		log.info(tt.stopString()+" to create map");
		return pis;
	}
	private List<PlanarImage> createMap(Rectangle box, List<Point> circlePoints) throws NoMapFilesException {
		log.fine("box = "+box);
		List<MapTile> imageTiles = new ArrayList<MapTile>();
		// The box converted to pixels. Only its width and height are used, to size the canvas,
		// because tiles are placed relative to the box in metres.
		Rectangle pixClip = new Rectangle(
				metresToPixels(box.x), 
				metresToPixels(box.y), 
				metresToPixels(box.width),
				metresToPixels(box.height));
		// A tile is used when its metre rectangle overlaps the box at all, so tiles that are only
		// partly covered are drawn and clipped by the canvas.
		for (MapTile mt : mapTiles) {
			if (box.intersects(mt)) {
				imageTiles.add(mt);
			}
		}
		if (imageTiles.size() ==0 ) {
			throw new NoMapFilesException("0 tiles overlap the requested points");
		}
		log.fine("pixClip = " + pixClip);
		PlanarImage image = null;
		Graphics2D g = null;
		for (MapTile mt : imageTiles) {
			try {
				PlanarImage pi = mt.getImage();
				// The canvas is made from the first tile that loads, so it shares that tile's
				// sample and colour models.
				if (image == null) {
					TiledImage ti = new TiledImage(0,0,pixClip.width,pixClip.height,0,0,pi.getSampleModel(),pi.getColorModel());
					g = ti.createGraphics();
					image = ti;
				}
				AffineTransform a = new AffineTransform();
				int xOff_m = mt.x - box.x;
				// downlap is how far the box top lies above the tile's bottom edge, and uplap is
				// the part of the tile that reaches above the box top, so yOff puts the tile's top
				// that many pixels above the canvas. A box from y=1000 to 3500 and a tile from 0
				// to 10000 give downlap 3500, uplap 6500 and yOff -1300; this placement assumes
				// the tile image is also drawn at 5 metres per pixel.
				int downlap = (box.height + box.y) -  mt.y;
				int uplap = mt.height-downlap;
				int yOff = metresToPixels(-uplap);
				int xOff = metresToPixels(xOff_m);
				a.setToTranslation(xOff,yOff);
				g.drawRenderedImage(pi,a);
				
			} catch (NoFileForTileException e) {
				log.log(Level.WARNING,"couldn't find tile file="+e.getImagefile()+" for tile="+e.getMapTile()+": ignoring..");
			}

		}
		if (image == null || g== null) {
			throw new NoMapFilesException("0 tiles found");
		}
		if (drawRings) {
			g.setColor(DECORATIONS_COLOR);
			g.setStroke(DECORATIONS_STROKE);
			for (Point p : circlePoints) {
				Point pixelPoint = getPointPixels(p,box);
				g.drawOval(pixelPoint.x-20,pixelPoint.y-20,40,40);
			}
		}

		if (drawLines || distances || times) {
			g.setColor(DECORATIONS_COLOR);
			g.setStroke(DECORATIONS_STROKE);
			// Joins the points in list order, each segment running from the previous point to the
			// next; a single point draws no line.
			Iterator<Point> it = circlePoints.iterator();
			if (it.hasNext()) {
				Point p = getPointPixels(it.next(),box);
				while (it.hasNext()) {
					Point p1 = getPointPixels(it.next(),box);
					g.drawLine(p.x, p.y, p1.x, p1.y);
					if (distances || times) {
						Point p2 = findMidPoint(p,p1);
						g.setFont(DECORATIONS_FONT);
						StringBuffer sb = new StringBuffer();
						// Length is measured in pixels, truncated to an int, then converted back,
						// so it is always a multiple of 5 m; 400.7 pixels gives 2000 m.
						float metres = pixelsToMetres((int)p.distance(p1));
						if (distances) {
							sb.append(formatMetres(metres));
						}
						if (times) {
							if (sb.length()>0) {
								sb.append(' ');
							}
							// Time assumes 32 km/h, about 8.89 m/s, so 2000 m takes 225 s, shown
							// as 3mins 45s.
							long kmh = 32;
							long mh = kmh*1000;
							float ms = mh/3600f;
							long seconds = (long) (metres/ms);
							sb.append(formatSeconds(seconds));
						}
						g.drawString(sb.toString(), p2.x,p2.y);
					}
					p=p1;
				}
			}
		}
		// The steps run in this order: fixed reduction, then bounding to maxW and maxH, then
		// either the screen size or chopping, with the screen taking precedence. scaleValue must
		// not be 0; with scaleValue 4, an image 4000 pixels wide becomes 1000 wide.
		if (scaleValue != -1) {
			int mw = image.getWidth()/scaleValue;
			log.info("reducing to 1/"+scaleValue + " original size");
			image = io.scale(image,mw,-1,true);
		}
		if (maxW!=-1 || maxH!=-1) {
			log.info("scaling to maxW="+maxW+" maxH="+maxH);
			image = io.scale(image,maxW,maxH,true);
		} 
		if (scaleToScreen ) {
			Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
			log.info("scaling to primary screensize="+d);
			image = io.scale(image,d.width,d.height,true);			
		} else if (chopX != -1) {
			log.info("chopping to "+chopX+"x"+chopY+" pixel submaps..");
			List<PlanarImage> planarImages = io.chop(image,chopX,chopY,Color.white);
			log.info(".."+planarImages.size()+" submaps");
			return planarImages;
		}
		// Without chopping the caller always gets a one-element list.
		return Arrays.asList(image);
	}

	/**
	 * Splits the total into days, hours, minutes and seconds, and shows less detail for longer
	 * times: minutes only under 5 hours and seconds only under 5 minutes. 20000 s is 5 h 33 min 20
	 * s but prints as 5hrs, and 0 gives an empty string.
	 */
	private String formatSeconds(long secs) {
		long seconds = secs;
		int secondsPerDay = 60*60*24;
		long days = seconds/secondsPerDay;
		seconds-=days*secondsPerDay;
		int secondsPerHour = 60*60;
		long hours = seconds/secondsPerHour;
		seconds-=hours*secondsPerHour;
		int secondsPerMinute = 60;
		long minutes = seconds/secondsPerMinute;
		seconds-=minutes*secondsPerMinute;
		StringBuffer sb = new StringBuffer();
		if (days > 0) {
			sb.append(days+"days");
		}
		if (hours<12*60*60 && hours>0) {
			if (sb.length()>0) {
				sb.append(' ');
			}	
			sb.append(hours+"hrs");
		}
		if (secs <5*60*60 && minutes > 0) {
			if (sb.length()>0) {
				sb.append(' ');
			}
			sb.append(minutes+"mins");
		}
		if (secs < 5*60 && seconds>0) {
			if (sb.length()>0) {
				sb.append(' ');
			}
			sb.append(seconds+"s");
		}
		return sb.toString();
	}

	/**
	 * Below 500 m it prints the raw value, such as 250.0m. Below 100 km it prints kilometres
	 * rounded half up to one decimal, so 2360 becomes 2.4km. Beyond that it prints whole
	 * kilometres, truncated, so 123456 becomes 123km.
	 */
	private String formatMetres(double metres) {
		if (metres < 500) {
			return String.valueOf(metres)+"m";
		} else {
			if (metres >= 500 && metres <100000) {
				BigDecimal bd = new BigDecimal(metres/1000);
				bd = bd.setScale(1, BigDecimal.ROUND_HALF_UP);
				return String.valueOf(bd.floatValue())+"km";
			} else {
				return String.valueOf((int)(metres/1000))+"km";
			}
		}
	}

	/**
	 * Halfway point between two coordinates, measured from the smaller one and truncated by the
	 * int cast; 10 and 15 give 12.
	 */
	private int findMidPoint(int x, int x1) {
		if (x > x1) {			
			return (int) (((x-x1)/2F)+x1);
		} else {
			return (int) (((x1-x)/2F)+x);
		}
	}
	private Point findMidPoint(Point p, Point p1) {
		return new Point(findMidPoint(p.x, p1.x),findMidPoint(p.y, p1.y));
	}
	/**
	 * Converts a metre point to canvas pixels, with x measured from the box's left edge and y
	 * measured down from the box's top. With the box at y=1000 and height 2500, a point at y=2000
	 * lies 1500 m below the top, which is 300 pixels.
	 */
	private Point getPointPixels(Point pointMetres, Rectangle boxMetres) {
		int xMetresOffset = pointMetres.x  - boxMetres.x;
		int xPixels = metresToPixels(xMetresOffset);
		int yMetresUpset =  pointMetres.y - boxMetres.y;
		int yMetresDownset = boxMetres.height - yMetresUpset;
		int yPixels = metresToPixels(yMetresDownset);
		return new Point(xPixels,yPixels);
	}

	ImageOperations io = new ImageOperations();
	
	/**
	 * Fixed scale of 5 metres per pixel; integer division truncates toward zero, so -1303 m
	 * becomes -260 pixels.
	 */
	private int metresToPixels(int metres) {
		return metres/5;
	}
	private int pixelsToMetres(int pixels) {
		return pixels*5;
	}
	
	private OsGrid grid = new OsGrid();
	/**
	 * Carries the reference text that could not be understood, so the caller can put it in its
	 * message.
	 */
	static class BadReferenceException extends Exception {
		String ref;
		public BadReferenceException(String ref,String message) {
			super(message);
			this.ref = ref;
		}
		public String getReference() {
			return ref;
		}
		
	}
	static class InvalidSquareRefException extends Exception {

		private String reference;

		public InvalidSquareRefException(Throwable cause,String reference) {
			super(cause);
			this.reference = reference;
		}

		public String getReference() {
			return reference;
		}
	}
	static class CannotGetSquareException extends Exception {

		private String reference;

		public CannotGetSquareException(Throwable cause,String reference) {
			super(cause);
			this.reference = reference;
		}

		public String getReference() {
			return reference;
		}
	}

}
