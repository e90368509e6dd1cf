package uk.co.braleria.images;

import java.io.File;

/**
 * Both the constructor and generateSite have empty bodies, so calls do nothing.
 */
public class PageGenerator {
	public PageGenerator(File inputXml) {
		
	}
	
	public void generateSite(File outputDir, String ref_id) {
		
	}

}
