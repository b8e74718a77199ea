/*
 * Data node for a map display. It keeps the map size, an optional image, a zoom level, a location
 * and a mapUserList property that lookup reports by count. lookup answers canZoomIn and canZoomOut
 * from the current location and zoom level, so setZoomLevel and setLocation both notify those
 * names.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.location.Location;

public final class MapView
  extends ComponentNode
{
  private PlayerState host;
  private Image mapImage;
  /**
   * Starts at -1, so until a level is set canZoomOut is false and canZoomIn depends only on the
   * location.
   */
  private int zoomLevel = -1;
  private int mapWidth;
  private int mapHeight;
  private Location location;
  
  public MapView(PlayerState host)
  {
    this.host = host;
  }
  
  public final void setMapSize(int mapSizeX, int mapSizeY)
  {
    // Resets the location and user list, then adds the stored account at the centre: a 240x180 map
    // puts it at (120, 90), and odd sizes round down.
    setLocation(null);
    clearProperty("mapUserList");
    
    this.mapWidth = mapSizeX;
    this.mapHeight = mapSizeY;
    
    User user = this.host.loadAccount();
    user.setMapX(mapSizeX / 2);
    user.setMapY(mapSizeY / 2);
    addProperty("mapUserList", user);
  }
  
  public final int getMapWidth()
  {
    return this.mapWidth;
  }
  
  public final int getMapHeight()
  {
    return this.mapHeight;
  }
  
  public final void setUsers(Vector users)
  {
    // Drops the map image, then appends to the existing list without clearing it, so after
    // setMapSize the list holds the local account plus these users before sortProperty runs with
    // 1.
    setMapImage(null);
    for (int i = 0; i < users.size(); i++)
    {
      User user = (User)users.elementAt(i);
      addProperty("mapUserList", user);
    }
    sortProperty("mapUserList", 1);
  }
  
  public final void setMapImage(Image mapImage)
  {
    this.mapImage = mapImage;
    notifyChanged("mapImg");
    notifyChanged("mapImgW");
    notifyChanged("mapImgH");
  }
  
  protected final Object lookup(String name)
  {
    if ("mapUserCount".equals(name)) {
      return String.valueOf(getPropertyCount("mapUserList"));
    }
    if ("mapImg".equals(name)) {
      return this.mapImage;
    }
    if ("mapImgW".equals(name))
    {
      // Width and height read as "0" while no image is set.
      if (this.mapImage != null) {
        return String.valueOf(this.mapImage.getWidth());
      }
      return "0";
    }
    if ("mapImgH".equals(name))
    {
      if (this.mapImage != null) {
        return String.valueOf(this.mapImage.getHeight());
      }
      return "0";
    }
    if ("canZoomIn".equals(name)) {
      return String.valueOf(canZoomIn());
    }
    if ("canZoomOut".equals(name)) {
      return String.valueOf(canZoomOut());
    }
    return null;
  }
  
  public final int getZoomLevel()
  {
    return this.zoomLevel;
  }
  
  public final void setZoomLevel(int zoomLevel)
  {
    this.zoomLevel = zoomLevel;
    notifyChanged("canZoomIn");
    notifyChanged("canZoomOut");
  }
  
  public final boolean canZoomIn()
  {
    // Zooming in is allowed below level 19 and zooming out above level 1, both only with a valid
    // location; at level 19, for example, only zooming out is offered.
    return (this.location != null) && (this.location.isValid()) && 
      (this.zoomLevel < 19);
  }
  
  public final boolean canZoomOut()
  {
    return (this.location != null) && (this.location.isValid()) && 
      (this.zoomLevel > 1);
  }
  
  public final void setLocation(Location location)
  {
    this.location = location;
    notifyChanged("canZoomIn");
    notifyChanged("canZoomOut");
  }
}
