/*
 * Loads a comma-separated postcode file into memory and looks up the x and y in metres for a
 * postcode.
 */
package uk.co.braleria.images.gui.map;

import java.awt.Point;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PostcodeConverter {
	private static final Logger log = Logger.getLogger(PostcodeConverter.class.getName());
	private Map<String,Point> postcodes = new HashMap<String, Point>();
	public PostcodeConverter(File postcodeFile) throws IOException {
		LineNumberReader lnr = new LineNumberReader(new FileReader(postcodeFile));
		try {
			String line;
			while ( (line=lnr.readLine()) !=null) {
				try {
					String[] fields = line.split(",");
					int x = Integer.parseInt(fields[1]);
					int y = Integer.parseInt(fields[2]);
					postcodes.put(fields[0].trim().toUpperCase(),new Point(x,y));
				} catch (NumberFormatException e) {
					if (lnr.getLineNumber()!=1) {
						/* can ignore if we failed on first line check column names */
						log.log(Level.WARNING,"invalid line="+lnr.getLineNumber()+" in postcode file="+postcodeFile +" couldn't convert to number");
					}
				} catch (ArrayIndexOutOfBoundsException e) {
					log.log(Level.WARNING,"invalid line="+lnr.getLineNumber()+" in postcode file="+postcodeFile +" not enough fields");
				}
			}
		} finally {
			lnr.close();
		}
	}
	
	/**
	 * The postcode is normalised the same way as the keys, so lower-case or padded input still
	 * matches; an unknown postcode gives null.
	 */
	public Point getXyMetres(String postcode) {
		return postcodes.get(postcode.trim().toUpperCase());
	}

}
