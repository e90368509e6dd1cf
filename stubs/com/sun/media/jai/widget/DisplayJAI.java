/*
 * Stand-in for JAI 1.1's com.sun.media.jai.widget.DisplayJAI: a panel that paints the image it is given,
 * sized to it so that a JScrollPane scrolls it.
 */
package com.sun.media.jai.widget;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.RenderedImage;

import javax.swing.JPanel;

public class DisplayJAI extends JPanel {

	private RenderedImage source;

	public DisplayJAI() {
	}

	public DisplayJAI(RenderedImage im) {
		set(im);
	}

	public void set(RenderedImage im) {
		source = im;
		setPreferredSize(new Dimension(im.getWidth(), im.getHeight()));
		revalidate();
		repaint();
	}

	public RenderedImage getSource() {
		return source;
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		if (source != null) {
			((Graphics2D) g).drawRenderedImage(source, new AffineTransform());
		}
	}
}
