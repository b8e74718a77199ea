/*
 * Rank record node that stores an id along with name, description and requirement text. It reads
 * these from XML or from its own byte format and exposes them, plus rank images, through lookup.
 * getData and setData use the same field order. The record id and store name are set separately
 * and are not part of the bytes. An empty name falls back to a localized string keyed by the rank
 * id.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

import org.nordetec.MainMidlet;
import org.kalmeo.kuix.core.f;

public final class UserRank extends ComponentNode implements NestedElement
{
  private int rankId = 0;
  private int recordId;
  private String storeName;
  private String rankName = "";
  private String description = "";
  private String requirement = "";
  
  /**
   * The entity id is the rank id, while getId returns the separate record id.
   */
  public final int getEntityId()
  {
    return this.rankId;
  }
  
  public final void setRankId(final int id)
  {
    this.rankId = id;
  }
  
  public final int getId()
  {
    return this.recordId;
  }
  
  public final void setId(final int value)
  {
    this.recordId = value;
  }
  
  public final String getName()
  {
    return this.storeName;
  }
  
  public final void setName(final String value)
  {
    this.storeName = value;
  }
  
  public final String getRankName()
  {
    // Example: rankId 3 with an empty name returns the string found for USERRANK_3.
    if (this.rankName.equals(""))
      return f.a_14("USERRANK_" + this.rankId);
    return this.rankName;
  }
  
  /**
   * Each private setter notifies its matching lookup key. setData assigns the fields directly and
   * notifies nothing.
   */
  private void setRankName(final String value)
  {
    this.rankName = value;
    notifyChanged("urName");
  }
  
  private void setDescription(final String value)
  {
    this.description = value;
    notifyChanged("urDesc");
  }
  
  private void setRequirement(final String value)
  {
    this.requirement = value;
    notifyChanged("urReq");
  }
  
  /**
   * Images are loaded again on each request and come back null on failure. Unmatched names return
   * null, so getValue falls back to the node's properties and children.
   */
  @Override
  protected final Object lookup(final String name)
  {
    if("urName".equals(name))
    {
      if (this.rankName.equals(""))
        return f.a_14("USERRANK_" + this.rankId);
      return this.rankName;
    }
    if ("urDesc".equals(name))
      return this.description;
    
    if ("urReq".equals(name))
      return this.requirement;
    
    if ("urId".equals(name))
      return String.valueOf(this.rankId);
    
    
    if ("urSmallImage".equals(name)) 
      return getSmallImage();

    if ("urImage".equals(name)) 
      return getImage();

    if ("urBigImage".equals(name)) 
      return getBigImage();
    
    return null;
  }
  
  public UserRank()
  {
    new Object();
  }
  
  /**
   * Writes id, name, description and requirement in that order. Record id and store name are not stored.
   */
  public final byte[] getData() 
  {
	try
	{
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		DataOutputStream dataStream = new DataOutputStream(byteStream);			
		try 
		{
			dataStream.writeInt(rankId);
			// writeUTF stores each string with a two-byte length prefix, in the order that setData
			// reads back.
			dataStream.writeUTF(rankName);
			dataStream.writeUTF(description);
			dataStream.writeUTF(requirement);
			
			// The byte array is built before the finally block closes the streams.
			return byteStream.toByteArray();
		} 
		finally 
		{
			dataStream.close();
			byteStream.close();
		}
	}
	catch (final IOException e)
	{
		// The IOException is rethrown unchecked, so getData declares no throws clause.
		throw sneakyThrow(e);
	}
  }
  
  public final void setData(final byte[] data) throws IOException
  {
    DataInputStream dis = null;
    ByteArrayInputStream bis = new ByteArrayInputStream(data, 0, data.length);
    dis = new DataInputStream(bis);
    try {
      // Reads in exactly the order getData writes. Data that is too short makes DataInputStream
      // throw EOFException.
      this.rankId = dis.readInt();
      this.rankName = dis.readUTF();
      this.description = dis.readUTF();
      this.requirement = dis.readUTF();
    } finally {
      dis.close();
      bis.close();
    }
  }
  
  public final void parse(final XmlReader reader) throws IOException, PositionedException
  {
    // Moves to the first child tag. Each pass handles one element and then advances, and the loop
    // stops when the reader reports event type 3.
    reader.nextTag();
    boolean isParsed;
    for (int eventType = reader.getEventType(); eventType != 3; 
         eventType = reader.getEventType())
    {
      isParsed = false;
      String localName = reader.getName();
      if ("id".equals(localName))
      {
        // A non-numeric id throws NumberFormatException.
        this.rankId = Integer.parseInt(reader.nextText());
        isParsed = true;
      }
      else if ("name".equals(localName))
      {
        setRankName(reader.nextText());
        isParsed = true;
      }
      else if ("desc".equals(localName))
      {
        setDescription(reader.nextText());
        isParsed = true;
      }
      else if ("req".equals(localName))
      {
        setRequirement(reader.nextText());
        isParsed = true;
      }
      // Unknown elements are skipped whole, including their children.
      if (!isParsed) {
        reader.skipSubTree();
      }
      reader.nextTag();
    }
  }
  
  /**
   * The rank id is kept. The name is copied through getRankName, so an empty name in other arrives
   * as its localized fallback. Passing a NestedElement that is not a UserRank throws
   * ClassCastException.
   */
  public final void mergeFrom(final NestedElement other)
  {
    final UserRank otherUr = (UserRank)other;
    setRankName(otherUr.getRankName());
    setDescription(otherUr.description);
    setRequirement(otherUr.requirement);
  }
  
  private Image getSmallImage() 
  {
		try 
		{
			// The second argument is true unless MainMidlet.OFFLINE_MODE is set. Any exception
			// makes the method return null.
			return ImageLoader.load("/mobile/p3/userranks/small/rank_"+ this.rankId +".png", !MainMidlet.OFFLINE_MODE);
		} 
		catch (final Exception e) 
		{
			return null;
		} 
  }
  
  public final Image getImage() 
  {
		try 
		{
			return ImageLoader.load("/mobile/p3/userranks/rank_"+ this.rankId +".png", !MainMidlet.OFFLINE_MODE);
		} 
		catch (final Exception e) 
		{
			return null;
		} 
}
  
  private Image getBigImage() 
  {
		try 
		{
			return ImageLoader.load("/mobile/p3/userranks/big/rank_"+ this.rankId +".png", !MainMidlet.OFFLINE_MODE);
		} 
		catch (final Exception e) 
		{
			return null;
		} 
  }

  // rethrows a checked exception without declaring it
  private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T
  {
    // The generic cast is unchecked, so the checked exception leaves without a throws clause. The
    // RuntimeException return type only lets callers write throw sneakyThrow(e).
    throw (T) thrown;
  }
}
