package uk.co.braleria.images.gui.map;

import java.awt.Point;
import java.util.ArrayList;
import java.util.List;

/**
 * the 100km squares of the British National Grid, named by two letters (e.g. TQ).<br>
 * the first letter is the 500km square (S at 0,0), the second the 100km square inside it;
 * each 5x5 grid is lettered A-Z without I, A at the top left.
 */
public class OsGrid {

	private static final String LETTERS = "ABCDEFGHJKLMNOPQRSTUVWXYZ";
	private static final String SQUARES_500KM = "HJNOST";

	private final List<Letter> letters = new ArrayList<Letter>();

	public OsGrid() {
		for (char big : SQUARES_500KM.toCharArray()) {
			Letter b = new Letter(String.valueOf(big), 500000, null);
			for (char small : LETTERS.toCharArray()) {
				letters.add(new Letter(String.valueOf(small), 100000, b));
			}
		}
	}

	public List<Letter> getLetters() {
		return letters;
	}

	/** @throws IllegalArgumentException for a code that names no square */
	public Letter getLetter(String name) {
		for (Letter l : letters) {
			if (l.getName().equalsIgnoreCase(name)) {
				return l;
			}
		}
		throw new IllegalArgumentException("no OS grid square named " + name);
	}

	/** a square; x, y are the easting and northing in metres of its south-west corner */
	public static class Letter {

		public final int x;
		public final int y;
		private final String name;
		private final int size;

		Letter(String letter, int size, Letter parent) {
			int i = LETTERS.indexOf(letter);
			int offX = parent == null ? -1000000 : parent.x;
			int offY = parent == null ? -500000 : parent.y;
			this.x = offX + (i % 5) * size;
			this.y = offY + (4 - i / 5) * size;
			this.size = size;
			this.name = parent == null ? letter : parent.name + letter;
		}

		public String getName() {
			return name;
		}

		/** the north-west corner in metres */
		public Point getTopLeftMetres() {
			return new Point(x, y + size);
		}

		@Override
		public String toString() {
			return name + "(" + x + "," + y + ")";
		}
	}
}
