/*
 * Static helpers wrap MIDP record stores: each opens a store, does one read or write of Record
 * objects and closes the store in a finally block. Any failure is passed on unchecked through
 * rethrow. loadRecords and loadRecord build records reflectively and fill in name, id and data;
 * the write helpers store getData bytes under the record's name. The instance side is separate: it
 * draws digits and a minus sign from one horizontal strip image split into equal-width glyphs.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public class RecordStoreHelper
{
  public static void deleteRecordStore(String pName)
  {
    try
    {
      RecordStore.deleteRecordStore(pName);
    }
    catch (RecordStoreNotFoundException e)
    {
      // A store that does not exist counts as already deleted.
      return;
    }
    catch (Exception e)
    {
      new StringBuffer("RecordStoreHelper.deleteRecordStore(").append(pName).append(")").toString();
      DebugLog.logError(e);
    }
  }

  public static void deleteAllRecordStores()
  {
    // A null name matches no store, so every store is deleted.
    deleteRecordStoresExcept(null);
  }

  public static void deleteRecordStoresExcept(String pName)
  {
    String[] lRecordStores = RecordStore.listRecordStores();
    if (lRecordStores != null)
    {
      for (int i = 0; i < lRecordStores.length; i++)
      {
        String lRecordStore = lRecordStores[i];
        try
        {
          if (pName == null || !pName.equals(lRecordStore))
          {
            deleteRecordStore(lRecordStore);
          }
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
      }
    }
  }

  public static Vector loadRecords(String pRecordStoreName, Class pClass, int pLimit)
  {
    try
    {
      Vector lStoredRecords = new Vector();
      RecordEnumeration lRecordEnum = null;
      RecordStore lRecordStore = null;
      int lCount = 0;

      try
      {
        lRecordStore = RecordStore.openRecordStore(pRecordStoreName, true);

        lRecordEnum = lRecordStore.enumerateRecords(null, null, false);

        // pLimit -1 means no limit. Otherwise, with pLimit 2 the third pass raises lCount to 3 and
        // the loop stops, so at most two records load.
        while (lRecordEnum.hasNextElement() && (++lCount <= pLimit || pLimit == -1))
        {
          int lRecordId = lRecordEnum.nextRecordId();

          // pClass must be a Record with an accessible no-argument constructor. Each record gets
          // the store name and its record id before its data.
          Record lRecord = (Record) pClass.newInstance();
          lRecord.setName(pRecordStoreName);
          lRecord.setId(lRecordId);

          lRecord.setData(lRecordStore.getRecord(lRecordId));

          lStoredRecords.addElement(lRecord);
        }
      }
      finally
      {
        if (lRecordEnum != null)
        {
          lRecordEnum.destroy();
        }

        if (lRecordStore != null)
        {
          lRecordStore.closeRecordStore();
        }
      }

      return lStoredRecords;
    }
    catch (Throwable t)
    {
      throw rethrow(t);
    }
  }

  public static Record loadRecord(String pRecordStoreName, Class pClass)
  {
    try
    {
      Record lRecord = null;
      RecordStore lRecordStore = null;
      lRecord = (Record) pClass.newInstance();

      try
      {
        // Opening with create set turns a missing store into an empty one, so the method then
        // returns null.
        lRecordStore = RecordStore.openRecordStore(pRecordStoreName, true);
        if (lRecordStore.getNumRecords() > 0)
        {
          // Only record id 1 is read, which is the first id a new store hands out.
          lRecord.setData(lRecordStore.getRecord(1));
          lRecord.setName(pRecordStoreName);
          lRecord.setId(1);
        }
        else
        {
          lRecord = null;
        }
      }
      finally
      {
        if (lRecordStore != null)
        {
          lRecordStore.closeRecordStore();
        }
      }

      return lRecord;
    }
    catch (Throwable t)
    {
      throw rethrow(t);
    }
  }

  public static void saveRecord(Record pRecord)
  {
    try
    {
      RecordStore lRecordStore = null;
      byte[] lData = pRecord.getData();
      try
      {
        lRecordStore = RecordStore.openRecordStore(pRecord.getName(), true);

        // A store that has any records gets the record at getId() overwritten; an empty store gets
        // the data added as a new record.
        if (lRecordStore.getNumRecords() > 0)
        {
          lRecordStore.setRecord(pRecord.getId(), lData, 0, lData.length);
        }
        else
        {
          lRecordStore.addRecord(lData, 0, lData.length);
        }
      }
      finally
      {
        if (lRecordStore != null)
        {
          lRecordStore.closeRecordStore();
        }
      }
    }
    catch (Throwable t)
    {
      throw rethrow(t);
    }
  }

  public static void updateRecord(Record pRecord)
  {
    try
    {
      RecordStore lRecordStore = null;

      try
      {
        // The store is opened without create, so a missing store fails with
        // RecordStoreNotFoundException, which is passed to the caller.
        lRecordStore = RecordStore.openRecordStore(pRecord.getName(), false);

        byte[] lData = pRecord.getData();

        lRecordStore.setRecord(pRecord.getId(), lData, 0, lData.length);
      }
      finally
      {
        if (lRecordStore != null)
        {
          lRecordStore.closeRecordStore();
        }
      }
    }
    catch (Throwable t)
    {
      throw rethrow(t);
    }
  }

  public static void addRecord(Record pRecord)
  {
    try
    {
      RecordStore lRecordStore = null;
      byte[] lData = pRecord.getData();

      try
      {
        lRecordStore = RecordStore.openRecordStore(pRecord.getName(), true);

        // The id is read before addRecord so that the record holds the id the store will give it.
        pRecord.setId(lRecordStore.getNextRecordID());

        lRecordStore.addRecord(lData, 0, lData.length);
      }
      finally
      {
        if (lRecordStore != null)
        {
          lRecordStore.closeRecordStore();
        }
      }
    }
    catch (Throwable t)
    {
      throw rethrow(t);
    }
  }

  // Passes checked exceptions on to the caller without declaring them
  private static <T extends Throwable> RuntimeException rethrow(Throwable pThrown) throws T
  {
    // The unchecked cast lets a checked exception leave without a throws clause. Callers write
    // throw rethrow(t) so the compiler sees that the path ends there.
    throw (T) pThrown;
  }

  private int glyphCount;

  private int glyphWidth;

  private int glyphHeight;

  private Image glyphs;

  public RecordStoreHelper()
  {
  }

  public RecordStoreHelper(Image pImage)
  {
    this(pImage, 12);
  }

  public RecordStoreHelper(Image pImage, int pGlyphCount)
  {
    glyphs = pImage;
    glyphCount = pGlyphCount;
    // This is integer division: a 120-pixel strip with 12 glyphs gives 10-pixel glyphs.
    glyphWidth = glyphs.getWidth() / pGlyphCount;
    glyphHeight = glyphs.getHeight();
  }

  public int getGlyphWidth()
  {
    return glyphWidth;
  }

  public int drawGlyph(Graphics pG, int pX, int pY, int pAnchor, int pGlyph)
  {
    // Copies the glyph's column of the strip to pX, pY by its top-left corner and returns the x
    // just past it.
    pG.drawRegion(glyphs, pGlyph * glyphWidth, 0, glyphWidth, glyphHeight, Sprite.TRANS_NONE, pX, pY, Graphics.TOP
        | Graphics.LEFT);

    return pX + glyphWidth;
  }

  public int drawText(Graphics pG, int pX, int pY, int pAnchor, char[] pText)
  {
    int lDx = 0;
    int lChar = 0;
    int lLength = pText.length;

    // Right and centered anchors become a left anchor by moving the start. Three chars of width 10
    // start at -30 for RIGHT and at -15 for HCENTER.
    if ((pAnchor & Graphics.RIGHT) != 0)
    {
      pAnchor = pAnchor ^ Graphics.RIGHT;
      pAnchor = pAnchor | Graphics.LEFT;
      lDx = -(lLength * glyphWidth);
    }
    else if ((pAnchor & Graphics.HCENTER) != 0)
    {
      pAnchor = pAnchor ^ Graphics.HCENTER;
      pAnchor = pAnchor | Graphics.LEFT;
      lDx = -(lLength * glyphWidth) >> 1;
    }

    // Draw minus
    if (pText[0] == '-' && glyphCount > 10)
    {
      // Glyph 10 is the minus sign, used only when the strip has more than ten glyphs. pText must
      // hold at least one char, since index 0 is read.
      lChar++;
      pG.drawRegion(glyphs, 10 * glyphWidth, 0, glyphWidth, glyphHeight, Sprite.TRANS_NONE, pX + lDx, pY, pAnchor);
      lDx += glyphWidth;
    }

    // Draw numbers
    for (; lChar < lLength; lChar++)
    {
      char lCurrentChar = pText[lChar];

      // Subtracting 48 maps '0'..'9' to glyphs 0..9. Any other char draws nothing but still
      // advances by one glyph width.
      int lGlyph = lCurrentChar - 48;

      if (lGlyph >= 0 && lGlyph <= 9)
      {
        pG.drawRegion(glyphs, lGlyph * glyphWidth, 0, glyphWidth, glyphHeight, Sprite.TRANS_NONE, pX + lDx, pY,
            pAnchor);
      }

      lDx += glyphWidth;
    }

    // Returns the end offset from pX: the drawn width for a left anchor, or half of it for
    // HCENTER, for example 15 for three glyphs of 10.
    return lDx;
  }

  public int drawNumber(Graphics pG, int pX, int pY, int pAnchor, int pNumber)
  {
    // The number is always centered on pX, pY; -42 becomes the chars '-', '4', '2'.
    return drawText(pG, pX, pY, Graphics.HCENTER | Graphics.VCENTER, String.valueOf(pNumber).toCharArray());
  }

  public static void formatTwoDigits(int pValue, char[] pChars)
  {
    // Values above 99 show as 99; 7 becomes '0','7' and 42 becomes '4','2'. pChars needs at least
    // two slots.
    pValue = Math.min(99, pValue);
    pChars[0] = pValue < 10 ? '0' : (char) ('0' + pValue / 10);
    pChars[1] = (char) ('0' + (pValue % 10));
  }
}
