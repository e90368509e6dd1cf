/*
 * Turns a place reference string into a Point by trying four forms in turn: a lookup in a
 * place-name file, a comma-separated x,y pair, an 8-character Landranger grid reference, and
 * finally a postcode lookup. The name table and the postcode converter are each built on first use
 * from the file paths given to the constructor, then kept in fields for later calls. Grid
 * references in the name file are decoded by the same method used for direct grid references, so
 * both use the letter table in grid.
 */
package uk.co.braleria.images.gui.map;

import java.awt.Point;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * convert a string describing a place into a point
 */
public class RefResolver {

	private static final Logger log = Logger.getLogger(RefResolver.class.getName());
	/**
	 * Supplies the letter-square offsets that decodeLandranger adds to the metre values taken from
	 * the figures.
	 */
	private OsGrid grid;
	private String pfile;
	private String nfile;

	/**
	 * create instance
	 */
	public RefResolver(String pfile, String nfile) {
		
		grid = new OsGrid();
		this.pfile = pfile;
		this.nfile = nfile;
	}

	public Point getPoint(String ref) throws CannotResolveReferenceException, 
			MapFactory.BadReferenceException {

		Point p1 = null;
		// Names are tried first, so a name entry that matches a reference shadows its reading as
		// coordinates, a grid reference or a postcode. An unreadable name file is only logged, and
		// the other forms are still tried.
		try {
			p1 = getPointForName(ref);
		}
		catch (CannotGetNamesException e) {
			log.log(Level.WARNING, "couldn't get names", e);
		}
		// if we got answer send it back
		if (p1 != null) {
			log.log(Level.INFO, "found entry in name file=" + p1);
			return p1;
		}
		
		// see if this is an x,y coord (x, y)
		if (ref.indexOf(',') != -1) {
			
			try {
				log.log(Level.INFO, ref + " is x,y coordinate");
				// For example "100,200" gives Point(100,200). "100," splits into a single field
				// and hits the out-of-bounds case below, while " 100, 200" fails parseInt on the
				// space.
				String[] xy = ref.split(",");
				int x = Integer.parseInt(xy[0]);
				int y = Integer.parseInt(xy[1]);
				return new Point(x, y);	
			}
			// oh dear invalid number format for x,y reference
			catch (NumberFormatException e) {
				throw new MapFactory.BadReferenceException(ref, "cannot extract numbers from  x,y co-ord");
			}
			// oh dear reference didn't contain enough fields
			catch (ArrayIndexOutOfBoundsException e) {
				throw new MapFactory.BadReferenceException(ref, "cannot extract both components from  x,y co-ord");
			}
		}

		// see if this is a landranger reference
		if (ref.length() == 8) {
			log.log(Level.INFO, ref + " is landranger gridref");
 			return decodeLandranger(ref);
		}
		try {
				log.log(Level.INFO, ref + " is a postcode");
					Point p = getPostcodeConverter().getXyMetres(ref);
				// A null point means the converter did not recognise the postcode, so it is
				// reported as unresolvable instead of being returned.
				if (p == null) 
					throw new CannotResolveReferenceException(ref, "uncrecognized postcode");
				return p;
			}
			catch (CannotGetPostcodesException e) {
				throw new CannotResolveReferenceException(ref, "cannot get postcodes", e);
			}
		}

	/**
	 * decode a landranger grid reference 
	 */
	private Point decodeLandranger(String gridRef) 
			throws CannotResolveReferenceException {
		
		try {
			
				// decode the string fields
				String let = gridRef.substring(0, 2).toUpperCase();
				OsGrid.Letter l = grid.getLetter(let);
				// The figures after the two letters are split evenly between easting and northing.
				// An odd count leaves the extra digit on the northing side, so 7 characters give 2
				// and 3 digits.
				int figures = (gridRef.length() - 2) / 2;
				String x = gridRef.substring(2, 2 + figures);
				int xValue = Integer.parseInt(x);
				String y = gridRef.substring(2 + figures);
				int yValue = Integer.parseInt(y);
				float m;
				// The multiplier turns figures into metres. With three figures, "SU123456" gives
				// 123 and 456; times 100 that is 12300 and 45600 metres before the letter offsets
				// are added.
				switch (figures) {
				case 1:
					m = 10000;
					break;
				case 2:
					m = 1000;
					break;
				case 3:
					m = 100;
					break;
				case 4:
					m = 10;
					break;
				default:
					throw new CannotResolveReferenceException(gridRef, "invalid precision=" + figures + " must b >=1 <=4");
				}
						
				int xMetres = (int) (xValue * m);
				int yMetres = (int) (yValue * m);
				
				return new Point(xMetres + l.x, yMetres + l.y);
			}
			catch (Exception e) {
				throw new CannotResolveReferenceException(gridRef, "unparseable", e);
			}
	}

	/**
	 * Resolves each argument in order into a list of matching order; the first reference that
	 * fails ends the call with its exception.
	 */
	public List<Point> getPoints(String[] arguments) throws CannotResolveReferenceException, MapFactory.BadReferenceException {

		List<Point> l = new ArrayList<Point>(arguments.length);
		for (int i = 0; i < arguments.length; i++) {
			l.add(getPoint(arguments[i]));
		}
		return l;
	}

	PostcodeConverter pc = null;

	private PostcodeConverter getPostcodeConverter() throws CannotGetPostcodesException {

		// While the postcode file is unset or missing, pc stays null, so each postcode lookup
		// checks the file again.
		if (pc == null) {
			try {
					
				if (pfile == null) 
					throw new CannotGetPostcodesException("cannot find postcodefile name to lookup postcode");

				File f = new File(pfile);

				if (!f.exists()) {
					throw new CannotGetPostcodesException("postcodefile doesn't exist");	
				}
				pc = new PostcodeConverter(f);

			}
			catch (IOException e) {
				log.log(Level.WARNING, "couldn't read postcodes file", e);
				throw new CannotGetPostcodesException("couldn't read postcodes file");
			}
		}
		return pc;
	}

	static class CannotGetPostcodesException extends Exception {

		public CannotGetPostcodesException(String message) {

			super(message);
		}
	}
	static class CannotGetNamesException extends Exception {

		public CannotGetNamesException(String message, Throwable cause) {

			super(message, cause);
		}
	}



	/**
	 * hash of names pointing to LR refs
	 */
	Map<String, Point> nameRefs = null;

	/**
	 * Reads the name file into nameRefs on the first call, then answers each lookup from the map.
	 * It returns null when no name file is set or the name is absent.
	 */
	private Point getPointForName(String name) throws CannotGetNamesException {
		if (nameRefs == null) {

			try {
				
				if (nfile == null) return null;
				
				File f = new File(nfile);
				
					// read the name file and get map:point
				LineNumberReader lnr = new LineNumberReader(new FileReader(f)); 
				try	{
					
					nameRefs = new HashMap<String, Point>();
					String line;
					while ((line = lnr.readLine()) != null) {

						// skip unless there is a colon
						if (line.indexOf(":") == -1) 
							continue;

						try {

							String[] fields = line.split(":");
							String place = fields[0].trim().toLowerCase();
							if (place.equals("root")) 
								continue;
							String value = fields[1].trim().toLowerCase();
							try {
								// Spaces become underscores and case is lowered, matching the
								// normalisation applied to the lookup key at the end.
								place = place.replaceAll(" ", "_");
								nameRefs.put(place, decodeLandranger(value));
							}
							catch (CannotResolveReferenceException e) {
								log.log(Level.WARNING, 
										"invalid line=" + lnr.getLineNumber() + " in placenamefile file=" + f +
										" can't convert lr=" + value + " to x,y", e);
							}
						}
						catch (NumberFormatException e) {
							log.log(Level.WARNING, 
									"invalid line=" + lnr.getLineNumber() + " in placenamefile file=" + f +
									" couldn't convert to number");
							// just ignore line
						}
						
						catch (ArrayIndexOutOfBoundsException e) {
							log.log(Level.WARNING, 
									"invalid line=" + lnr.getLineNumber() + " in placenamefile file=" + f +
									" not enough fields");
							// just ignore line
						}
					
					}
				}
				finally {
					lnr.close();
				}
			}
			catch (NullPointerException e) {
				throw new CannotGetNamesException("couldn't get placenamefile from options", e);
			}			
			catch (IOException e) {
				throw new CannotGetNamesException("error reading placenamefile", e);
			}
		}
		// For example " New Forest " is looked up as new_forest.
		return nameRefs.get(name.trim().toLowerCase().replaceAll(" ", "_"));
	}
}
