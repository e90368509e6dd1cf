/*
 * Holds a grid letter square plus x and y metre offsets into it, and renders them either as a
 * letter-and-digits reference or as an absolute point. getValue divides both offsets down to the
 * requested number of figures, caps each at all nines, and pads or cuts it to exactly that width.
 * getPoint adds xOff to the square's top-left x and subtracts yOff from its y, so yOff grows
 * downward.
 */
package uk.co.braleria.images.gui.map;

import java.awt.Point;

public class GridRef
{

	private OsGrid.Letter l;
	private int xOff;
	private int yOff;

	public GridRef(OsGrid.Letter l, int xOff, int yOff)
	{
		this.l=l;
		this.xOff = xOff;
		this.yOff = yOff;
	}

	/**
	 * Shorter numbers get leading zeros, so 5 at 3 figures gives "005"; longer ones keep only
	 * their leading digits.
	 */
	private String truncate(int metres, int figures)
	{
		String m = "" + metres;
		if (m.length()<figures)
		{
			StringBuffer sb = new StringBuffer(figures);
			sb.append(m);
			while (sb.length()<figures)
				sb.insert(0, "0");
			return sb.toString();
		}

		return m.substring(0, figures);
	}

	public String getValue(int precisionFigures)
	{
		int x=xOff;
		// Flips yOff, which counts down from the top, into a value that counts up from the bottom,
		// as the reference digits need.
		int y=100000-yOff;

		switch (precisionFigures)
		{
		case 1:
			x/=10000;
			y/=10000;
			break;
		case 2:
			x/=1000;
			y/=1000;
			break;
		case 3:
			x/=100;
			y/=100;
			break;
		case 4:
			x/=10;
			y/=10;
			break;
		default: 
			throw new IllegalArgumentException("invalid precision=" + precisionFigures + " must b >=1 <=4");
		}
		
		// Clamps overflow: yOff of -500 at 3 figures gives y=100500/100=1005, capped to 999; xOff
		// 31540, yOff 23800 give "315" and "762".
		x = roundToFigures(x, getMax(precisionFigures));
		y = roundToFigures(y, getMax(precisionFigures));

		return this.l.getName() + truncate(x, precisionFigures) + truncate(y, precisionFigures);
	}

	private int getMax(int precisionFigures)
	{
		StringBuffer sb = new StringBuffer();
		for (int i=0; i<precisionFigures; i++)
			sb.append('9');
		return Integer.parseInt(sb.toString());
	}

	private int roundToFigures(int in, int maxSize)
	{
		return Math.min(in, maxSize);
	}

	public String toString()
	{
		return this.l.getName() + "(" + this.xOff +"," + this.yOff + ")";
	}

	public Point getPoint() {
		return new Point(l.getTopLeftMetres().x+xOff, l.getTopLeftMetres().y-yOff);
	}

}
