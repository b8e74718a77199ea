/*
 * Data node behind a game screen's info panel. Setters store flags, an image and a frame count,
 * then call notifyChanged with the name lookup answers for. lookup returns flags and counts as
 * strings and the image unchanged, and reads player nicknames from the host's remote and local
 * players on every call. Unknown names give null.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class InfoPanel
  extends ComponentNode
{
  private boolean showText;
  private boolean showImage;
  private boolean showSpecialButton;
  private Image specialButtonImage;
  private int specialButtonFrames;
  private final GameScreen host;
  
  public InfoPanel(GameScreen host)
  {
    // Defaults: image shown, text hidden, special button shown with no image and 1 frame.
    this.host = host;
    this.showText = false;
    this.showImage = true;
    this.showSpecialButton = true;
    this.specialButtonImage = null;
    this.specialButtonFrames = 1;
  }
  
  public final void setTextMode(boolean showText)
  {
    this.showText = true;
    this.showImage = false;
    
    notifyChanged("showImage");
    notifyChanged("showText");
  }
  
  public final void setSpecialButtonShown(boolean setSpecialButtonPicture)
  {
    this.showSpecialButton = setSpecialButtonPicture;
    notifyChanged("showSpecialButton");
  }
  
  public final void setSpecialButtonImage(Image img)
  {
    this.specialButtonImage = img;
    notifyChanged("specialButtonImage");
  }
  
  public final void setSpecialButtonFrames(int numFrames)
  {
    // Notified as specialButtonImageNumFramesX, the name lookup uses for the frame count.
    this.specialButtonFrames = numFrames;
    notifyChanged("specialButtonImageNumFramesX");
  }
  
  protected final Object lookup(String name)
  {
    if ("showImage".equals(name)) {
      return String.valueOf(this.showImage);
    }
    if ("showText".equals(name)) {
      return String.valueOf(this.showText);
    }
    if ("showSpecialButton".equals(name)) {
      return String.valueOf(this.showSpecialButton);
    }
    if ("specialButtonImage".equals(name)) {
      return this.specialButtonImage;
    }
    if ("specialButtonImageNumFramesX".equals(name)) {
      return String.valueOf(this.specialButtonFrames);
    }
    if ("opName".equals(name)) {
      return this.host.remotePlayer.getNickname();
    }
    if ("myName".equals(name)) {
      return this.host.localPlayer.getNickname();
    }
    return null;
  }
}
