/*
 * Stand-in for JAI 1.1's javax.media.jai.widget.ScrollingImagePanel: the image in a scroll pane of the given size.
 */
package javax.media.jai.widget;

import java.awt.Dimension;
import java.awt.image.RenderedImage;

import javax.swing.JScrollPane;

import com.sun.media.jai.widget.DisplayJAI;

/**
 * JAI's extends AWT ScrollPane; this is Swing's JScrollPane.
 */
public class ScrollingImagePanel extends JScrollPane {

	public ScrollingImagePanel(RenderedImage im, int width, int height) {
		super(new DisplayJAI(im));
		setPreferredSize(new Dimension(width, height));
	}
}
