/*
 * Ties each of five function keys to a quick file of image names in the working directory, one
 * name per line, with helpers that append a name or remove all copies of one.
 */
package uk.co.braleria.images.gui;

import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.List;

public enum QuickFiles {
	F1("imagenames_f1",KeyEvent.VK_F1),
	F2("imagenames_f2",KeyEvent.VK_F2),
	F3("imagenames_f3",KeyEvent.VK_F3),
	F4("imagenames_f4",KeyEvent.VK_F4),
	F5("imagenames_f5",KeyEvent.VK_F5);

	private final int key;
	private final File f;

	public File getFile() {
		return f;
	}

	public int getKey() {
		return key;
	}

	private QuickFiles(String fileName,int key) {
		this.key = key;
		this.f = new File(fileName);
	}

	/**
	 * Appends, creating the file when missing; finally closes the writer even if the write fails.
	 */
	public void addName(String name) throws IOException {
		FileWriter fw = new FileWriter(f,true);
		try {
			fw.write(name+"\n");
		} finally {
			fw.close();
		}
	}

	/**
	 * Keeps lines not exactly equal to filename, then truncates and rewrites the file with them.
	 * Returns the count dropped, or 0 without creating the file when it is absent.
	 */
	public int removeName(String filename) throws IOException {
		if (!f.exists()) return 0;

		LineNumberReader lnr = new LineNumberReader(new FileReader(f));

		String line;
		List<String> filenames = new ArrayList<String>(50);
		int removed=0;
		try {
			while ((line = lnr.readLine()) != null) {
				if (!line.equals(filename)) {
					filenames.add(line);
				}else {
					removed++;
				}
			}
		} finally {
			lnr.close();
		}

		FileWriter fw = new FileWriter(f,false);
		try {
			for(String fname : filenames) {
				fw.write(fname+"\n");
			}
		} finally {
			fw.close();
		}
		return removed;
	}
}
