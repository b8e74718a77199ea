/*
 * Gathers static UI helpers: system fonts created when the class loads, passing a per-language
 * messages properties path on, sound and vibration feedback, and routing work to the worker queue.
 * It also truncates text, tiles an image inside a clip, and converts fixed-point HSV colours to
 * packed RGB. dispatchAction and closePopup act directly when already on the worker thread and
 * otherwise queue their work, while postMessage always queues.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.kalmeo.kuix.core.KuixMIDlet;

/**
 * Utility class for working with static UI data and helper methods for logic
 */

public final class UiUtil
{

  public static final Font fontSmall   = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  public static final Font fontSmallBold;
  public static final Font fontMediumBold;
  public static final Font fontLargeBold;

  static
  {
    // these fonts are requested but not kept
    Font.getFont(Font.FACE_SYSTEM, Font.STYLE_ITALIC, Font.SIZE_SMALL);
    Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    Font.getFont(Font.FACE_SYSTEM, Font.STYLE_ITALIC, Font.SIZE_MEDIUM);
    Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
    Font.getFont(Font.FACE_SYSTEM, Font.STYLE_ITALIC, Font.SIZE_LARGE);
    // The three bold fonts are final and assigned exactly once here, after fontSmall has been set
    // by its own initializer.
    fontSmallBold   = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    fontMediumBold  = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,Font.SIZE_MEDIUM);
    fontLargeBold   = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,Font.SIZE_LARGE);
  }

  public static void loadMessages(String language)
  {
    LanguageSettings settings = new LanguageSettings();
    LanguageItem lang = settings.findLanguage(language);
    // The path is built as /messages.<language>.properties, so "en" gives /messages.en.properties.
    // If findLanguage returns null, isPreferred throws a NullPointerException.
    org.kalmeo.kuix.core.f.a("/messages." + language + ".properties", language, lang.isPreferred());
  }

  public static void playFeedback(boolean sound, boolean vibration, boolean async)
  {
    try
    {
      if (sound)
      {
        // Plays note 58 when sound is requested. vibrate(150) asks for 150 milliseconds.
        MidiPlayer.getInstance().playNote(58);
      }
      if (vibration)
      {
        KuixMIDlet.getDefault().getDisplay().vibrate(150);
      }
    } catch (Exception e)
    {
      // A failure in either effect is logged, not thrown. A sound failure also skips the
      // vibration, since both share one try block.
      DebugLog.logError(e);
    }
  }
  
  public static void dispatchAction(final Action action)
	{
		// The action runs inline only when the caller is the worker thread; any other caller
		// queues it.
		if (WorkerQueue.INSTANCE.isWorkerThread())
		{
			action.execute();
		} else
		{
			WorkerQueue.INSTANCE.addTask(action);
		}
	}

  public static void postMessage(String target, int commandId)
  {
    postMessage(target, commandId, null, null);
  }
  
  public static void postMessage(final String target, final int commandId,
      final String generator, final String dataAdapter)
  {
		// The command is always queued, even when this is called on the worker thread.
		WorkerQueue.INSTANCE.addTask(new CommandAction2(target, commandId, generator, dataAdapter));
	}

  /**
   * Null is ignored. As with dispatchAction, the popup is closed only on the worker thread.
   */
  public static void closePopup(final PopupBox popup)
	{
		if (popup == null)
		{
			return;
		}
		if (!WorkerQueue.INSTANCE.isWorkerThread())
		{
			WorkerQueue.INSTANCE.addTask(new AngleCalculator(popup));
		} else
		{
			popup.dispose();
		}
	}

  public static String truncateText(String text, Font font, int maxWidth)
  {
    // Text that fits is returned unchanged. Otherwise characters are added one at a time until the
    // text plus ".." no longer fits, and the last character is dropped. Example: maxWidth 50,
    // 8-pixel characters and 8-pixel dots give 5 characters plus "..".
    int textWidth = font.stringWidth(text);
    if (textWidth <= maxWidth)
      return text;

    StringBuffer buf = new StringBuffer();
    String dots = "..";
    int dotsWidth = font.stringWidth( dots );
    int position = 0;
    int width = 0;
    do
    {
      ++position;
      if (position > text.length())
        return "";

      width = font.substringWidth(text, 0, position);
    } while ((width + dotsWidth) <= maxWidth);

    // If even one character plus the dots is too wide, position is 1 and only ".." is returned,
    // which may itself be wider than maxWidth.
    return buf.append(text.substring(0, position - 1)).append(dots).toString();
  }
  
  public static int packRgb(int r, int g, int b)
  {
    // Expects each component in 0 to 255. Nothing masks them, so a larger value spills into the
    // neighbouring field.
    return r << 16 | g << 8 | b;
  }

  /**
	 * Tile image horizontally in current clip
	 * 
	 * @param g2d
	 *          graphics
	 * @param x
	 *          top-left corner x
	 * @param y
	 *          top-left corner y
	 * @param width
	 *          length of tiled area in pixels
	 * @param image
	 *          source image to tile
	 * @param compatible
	 *          unused
	 */
  public static void tileImageHorizontally(final Graphics g2d, final int x, final int y, final int width,
      final Image image, final boolean compatible)
  {
    int prevClipX = g2d.getClipX();
    int prevClipY = g2d.getClipY();
    int prevClipWidth = g2d.getClipWidth();
    int prevClipHeight = g2d.getClipHeight();
    int iWidth = image.getWidth();
    // clipRect intersects with the current clip, so drawing never leaves an area that was already
    // clipped.
    g2d.clipRect(x, y, width, image.getHeight());
    // One extra tile covers the remainder. Width 100 with a 30-pixel image gives 4 tiles spanning
    // 120 pixels, which the clip cuts to 100. A zero-width image causes division by zero here.
    int n = (width / iWidth) + 1;
    int px = 0;
    for (int i = 0; i < n; ++i)
    {
      g2d.drawImage(image, x + px, y, 0);
      px += iWidth;
    }
    // Restores the caller's clip after tiling.
    g2d.setClip(prevClipX, prevClipY, prevClipWidth, prevClipHeight);
  }
  
  /**
   * Converts an HSV colour given in fixed-point numbers to packed RGB
   *
   * @param hue hue in degrees
   * @param saturation saturation from 0 to one
   * @param value value from 0 to one
   * @return colour
   */
  public static int hsvToRgb(final int hue, final int saturation, final int value)
  {
    // All arithmetic is fixed point. Dividing the hue by 60 gives the sector hp and the fraction
    // fr, from which p, q and t are blended.
    int h = MathUtil.div(hue, MathUtil.toFixed(60));
    int hp = MathUtil.floor(h);
    int fr = h - hp;
    int p = MathUtil.mul(value, MathUtil.ONE - saturation);
    int q = MathUtil.mul(value, MathUtil.ONE - MathUtil.mul(saturation, fr));
    int t = MathUtil.mul(value, MathUtil.ONE - MathUtil.mul(saturation, MathUtil.ONE - fr));
    // Multiplying a fixed value by a plain 255 scales it before toInt, so a value of ONE becomes
    // 255.
    final int color0 = MathUtil.toInt(p * 255);
    final int color1 = MathUtil.toInt(q * 255);
    final int color2 = MathUtil.toInt(t * 255);
    final int color3 = MathUtil.toInt(value * 255);
    int r, g, b;
    // Example: hue 90 gives h 1.5, sector 1 and fr 0.5, so red takes q, green the full value and
    // blue p. Sectors 5 and up, including 6 for hue 360, use the default case.
    switch (MathUtil.toInt(hp))
    {
      case 0:
        r = color3;
        g = color2;
        b = color0;
        break;
      case 1:
        r = color1;
        g = color3;
        b = color0;
        break;
      case 2:
        r = color0;
        g = color3;
        b = color2;
        break;
      case 3:
        r = color0;
        g = color1;
        b = color3;
        break;
      case 4:
        r = color2;
        g = color0;
        b = color3;
        break;
      default:
        r = color3;
        g = color0;
        b = color1;
        break;
    }
    return packRgb(r, g, b);
  }

  public static void switchToMainScreenIfLandscape()
  {
  	// Hides the activity overlay and pushes a new PortraitScreen only when the active frame is not
  	// already one and the object from f.a_3 reports a width greater than its height.
  	EventHandler handler = org.kalmeo.kuix.core.f.a().getActiveFrame();
  	if (!(handler instanceof PortraitScreen) && 
  			org.kalmeo.kuix.core.f.a_3().getWidth() > org.kalmeo.kuix.core.f.a_3().getHeight())
  	{
			ProgressOverlay.hideActivity();
  		org.kalmeo.kuix.core.f.a().push(new PortraitScreen());
  	}
  }
  
}
