/*
 * Painter that draws concentric rings whose sizes grow by two pixels each time a new source value
 * arrives, wrapping within one ring gap. A black disc inside each ring hollows it out, and
 * brightness fades as rings grow.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class RingSpinner implements Painter {

    private int lastX = -1;

    private int lastY = -1;

    private int alignment = Graphics.HCENTER | Graphics.VCENTER;

    private int bodyCount = 4;

    private int red = 0x24;

    private int green = 0xA8;

    private int blue = 0xDB;

    private int bodyOffset = 0;

    private int lastSource = -1;

    public RingSpinner(int color, int offset, int refresh) {
		super();
		this.bodyOffset = 0;
	}

    public void paint(Graphics g, int w, int h, int source) {

        if (lastX != w || lastY != h) {
            lastX = w;
            lastY = h;
        }

        // Anchor point taken from the alignment flags; the default HCENTER|VCENTER puts it at
        // (w/2, h/2).
        int x = (alignment & Graphics.LEFT) != 0 ? 0 : ((alignment & Graphics.RIGHT) != 0 ? w : w / 2);
        int y = (alignment & Graphics.TOP) != 0 ? 0 : ((alignment & Graphics.BOTTOM) != 0 ? h : h / 2);

        int size = Math.min(w, h);

        if (size <= 0) {
            return;
        }

        // For example, w=100 and h=80 give size 80 and gap 20; the offset steps 2, 4, ..., 20,
        // then 22 wraps to 2.
        int gap = size / bodyCount;
        if (source != lastSource) {
            bodyOffset += 2;
            if (bodyOffset > gap) {
                bodyOffset -= gap;
            }
            lastSource = source;
        }

        // Drawn from the largest ring inward, so each smaller ring paints over the black centre of
        // the one outside it.
        for (int it = bodyCount - 1; it >= 0; it--) {
            int st = bodyOffset + it * gap;
            int ct = st / 2;
            // Scales the base colour by (size-st)/size, so bigger rings are darker; at st=size the
            // colour is black.
            int ilum = UiUtil.packRgb((size - st) * red / size, (size - st) * green / size, (size - st) * blue / size);
            if (ilum > 0xffffff || ilum < 0) {
                ilum = 0x000000;
            }
            g.setColor(ilum);
            g.fillArc(x - ct, y - ct, st, st, 0, 360);
            g.setColor(0x000000);
            // The black disc is 8 pixels smaller in diameter, leaving a ring 4 pixels wide; discs
            // under 2 pixels are skipped.
            st -= 8;
            ct = st / 2;
            if (st >= 2) {
                g.fillArc(x - ct, y - ct, st, st, 0, 360);
            }
        }

    }
}
