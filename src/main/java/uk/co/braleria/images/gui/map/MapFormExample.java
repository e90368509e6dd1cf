package uk.co.braleria.images.gui.map;

import javax.swing.JFrame;

/**
 * example host: shows a MapForm in a window of its own
 */
public class MapFormExample {

	public static void main(String[] args) {
		JFrame jf = new JFrame("map maker");
		jf.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		jf.add(new MapForm());
		jf.pack();
		jf.setVisible(true);
	}
}
