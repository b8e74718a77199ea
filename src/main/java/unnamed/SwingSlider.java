/*
 * Gauge whose slider swings along a bar, following a sine of elapsed time. start places it and
 * resets the clock, update moves the slider while running, and stop freezes the slider where it
 * is. paint draws the bar and slider at the stored position, and getAngle reports the last sine
 * value, between -1 and 1.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.nordetec.MainMidlet;

public final class SwingSlider {
    private static final int SLIDER_SCALED = 48 * MathUtil.ONE;
    private static final int TRACK_SCALED = 240 * MathUtil.ONE;
    public static final int SLIDER_SIZE;
    public static final int TRACK_SIZE;
    private static int halfTrack;
    private int x;
    private int y;
    private int sliderY;
    private float angle = 0.0F;
    private float speed = 0.25F;
    private boolean running;
    private long startMillis;
    private Image barImage;
    private Image sliderImage;

    public SwingSlider(float spd) throws java.io.IOException {
        this.speed = spd;
        this.barImage = Image.createImage("/g9_bar.png");
        this.sliderImage = Image.createImage("/g9_slider.png");
    }

    public final void start(int x, int y) {
        this.x = x;
        this.y = y;
        this.angle = 0.0F;
        this.startMillis = MainMidlet.currentTimeMillis();
        this.running = true;
    }

    public final int getX() {
        return this.x;
    }

    public final void stop() {
        this.running = false;
    }

    public final void update(long now) {
        if (this.running) {
            int elapsed = (int)(now - this.startMillis);
            // elapsed is in milliseconds, so the swing repeats every 2π / speed ms. sliderY runs
            // from 0 to TRACK_SIZE, and angle 0 puts it at halfTrack.
            this.angle = (float)Math.sin((double)((float)elapsed * this.speed));
            this.sliderY = (int)((float)halfTrack + this.angle * (float)halfTrack);
        }

    }

    public final float getAngle() {
        return this.angle;
    }

    public final void paint(Graphics g) {
        g.translate(this.x, this.y);
        // Anchor 24 is TOP | RIGHT and 10 is VCENTER | RIGHT. The slider's right edge lines up
        // with the bar's, and its centre sits at sliderY.
        g.drawImage(this.barImage, 0, 0, 24);
        g.drawImage(this.sliderImage, 0, this.sliderY, 10);
        g.translate(-this.x, -this.y);
    }

    static {
        SLIDER_SIZE = GameScreen.unscaleWidth(SLIDER_SCALED);
        TRACK_SIZE = GameScreen.unscaleWidth(TRACK_SCALED);
        // halfTrack depends on TRACK_SIZE, so it must be set after it.
        halfTrack = TRACK_SIZE / 2;
    }
}
