/*
 * Holds the fixed roster of 43 characters: a name, a packed flag word and a description obtained
 * with the key "CHR_" plus the id. Instances are built lazily and cached by getCharacter. The flag
 * word holds three 3-bit stats, a leader bit and a 3-bit group index, which the getters and lookup
 * unpack. lookup answers UI keys and passes unknown keys to the character's MemberGroup. Ownership
 * is a static per-id table that is set from outside through setOwned.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.kalmeo.kuix.core.f;

public final class Character extends ComponentNode
{
  private static Character[] cache;

  /**
   * These come only from /c0.png in the static block; the other characters' images are never
   * measured.
   */
  public static final int imgWidth;
  public static final int imgHeight;

  private final int id;

  private String name;
  private String desc;
  private int flags;

  private MemberGroup group;

  private String imgPath;
  private String smallImgPath;

  private static final String[] names;
  /**
   * Each entry is the packed flag word that getCharacter passes to the constructor for that id.
   */
  private static final int[] costs;

  static
  {
    Image lImage = ImageCache.instance.loadImage("/c0.png");
    imgWidth = lImage.getWidth();
    imgHeight = lImage.getHeight();
    // This goes through the cache, but the result is not kept.
    ImageCache.instance.loadImage("/m0.png");

    cache = new Character[43];

    names = new String[43];
    costs = new int[43];

    names[0] = "Unknown";
    names[1] = "Jankel";
    names[2] = "Franck";
    names[3] = "Jasper";
    names[4] = "Couzin";
    names[5] = "Sharp";
    names[6] = "T.";
    names[7] = "Max";
    names[8] = "Rose";
    names[9] = "Luzia";
    names[10] = "Delia";
    names[11] = "Diva";
    names[12] = "Heidi";
    names[13] = "Neo";
    names[14] = "Mr White";
    names[15] = "Toro";
    names[16] = "Zoe";
    names[17] = "Raza";
    names[18] = "J. Kid";

    names[19] = "Tox";
    names[20] = "Cid";
    names[21] = "Fira";
    names[22] = "Burt";
    names[23] = "Dr. M";
    names[24] = "Pepple";
    names[25] = "Jay";
    names[26] = "Vince";
    names[27] = "Ray";
    names[28] = "Hawk";
    names[29] = "Shizue";
    names[30] = "Snap";
    names[31] = "Laron";

    names[32] = "Tink";
    names[33] = "Mr Jaws";
    names[34] = "Dr Smirk";
    names[35] = "Bizon";
    names[36] = "Crax";
    names[37] = "Paperhead";
    names[38] = "Dusty Bin";

    names[39] = "Z.";
    names[40] = "Lench";
    names[41] = "Ivo";

    names[42] = "Aikon";

    costs[0] = 73;
    costs[1] = 1828;
    costs[2] = 1371;
    costs[3] = 1293;
    costs[4] = 1298;
    costs[5] = 1194;
    costs[6] = 1115;
    costs[7] = 2908;
    costs[8] = 2265;
    costs[9] = 2338;
    costs[10] = 2323;
    costs[11] = 2346;
    costs[12] = 2196;
    costs[13] = 3813;
    costs[14] = 3157;
    costs[15] = 3363;
    costs[16] = 3355;
    costs[17] = 3291;
    costs[18] = 3177;

    costs[19] = 4307;
    costs[20] = 4369;
    costs[21] = 4323;
    costs[22] = 4308;
    costs[23] = 4963;
    costs[24] = 4373;
    costs[25] = 5275;
    costs[26] = 5340;
    costs[27] = 5402;
    costs[28] = 5994;
    costs[29] = 5355;
    costs[30] = 5281;
    costs[31] = 6997;

    costs[32] = 6490;
    costs[33] = 6348;
    costs[34] = 6428;
    costs[35] = 6349;
    costs[36] = 6228;
    costs[37] = 7314;
    costs[38] = 7241;

    costs[39] = 7245;
    costs[40] = 7273;
    costs[41] = 7396;

    costs[42] = 7341;
  }

  private static boolean[] owned = new boolean[43];

  private Character(int pId, String pName, String pDesc, int pFlags)
  {
    id = pId;
    name = pName;
    desc = pDesc;
    flags = pFlags;

    // Bits 10 to 12 select the group. For flags 1828 (id 1), 1828 & 0x1c00 is 1024, and shifting
    // right by 10 gives group 1.
    group = MemberGroup.get((byte) ((flags & 0x1c00) >> 10));
  }

  public final String getName()
  {
    return name;
  }

  public final byte getTough()
  {
    // Bits 0 to 2. For 1828 this is 4, and swift (bits 3 to 5) and clever (bits 6 to 8) are also
    // 4.
    return (byte) (flags & 7);
  }

  public final byte getSwift()
  {
    return (byte) ((flags & 0x38) >> 3);
  }

  public final byte getClever()
  {
    return (byte) ((flags & 0x1c0) >> 6);
  }

  /**
   * Each stat is 0 to 7, so the sum is at most 21 and fits in a byte.
   */
  public final byte getTotalStats()
  {
    return (byte) (getClever() + getSwift() + getTough());
  }

  public final MemberGroup getGroup()
  {
    return group;
  }

  public final Image getImage()
  {
    if (imgPath == null)
    {
      // The path is built once per character and then reused; id 5 gives /c5.png.
      imgPath = new StringBuffer("/c").append(id).append(".png").toString();
    }

    return ImageCache.instance.loadImage(imgPath);
  }

  public final Image getFlagImage()
  {
    if (smallImgPath == null)
    {
      smallImgPath = new StringBuffer("/m").append(id).append(".png").toString();
    }

    return ImageCache.instance.loadImage(smallImgPath);
  }

  public static Character getCharacter(int pId)
  {
    // Ids outside 0 to 42 fall back to id 0, so getCharacter(50) returns the character at index 0.
    if (pId > 42 || pId < 0)
    {
      pId = 0;
    }

    if (cache[pId] == null)
    {
      cache[pId] = new Character(pId, names[pId], f.a_14(new StringBuffer("CHR_").append(pId).toString()), costs[pId]);
    }

    return cache[pId];
  }

  public static Vector getCharacters(MemberGroup pGroup)
  {
    Vector lVector = new Vector(6);

    // Walking all 43 ids builds and caches every character as a side effect.
    for (int i = 0; i < costs.length; i++)
    {
      Character lChar = getCharacter(i);

      if (lChar.group == pGroup)
      {
        lVector.addElement(lChar);
      }
    }

    return lVector;
  }

  protected final Object lookup(String key)
  {
    if ("chrId".equals(key))
    {

      return String.valueOf(id);
    }
    else if ("chrName".equals(key))
    {

      return name;
    }
    else if ("chrDesc".equals(key))
    {

      return desc;
    }
    else if ("chrIsLdr".equals(key))
    {

      // Bit 9 is the leader flag; 1828 has it set, so the flag is true.
      return Edge.booleanToString((flags & 0x200) > 0);
    }
    else if ("chrTough".equals(key))
    {

      return String.valueOf(getTough());
    }
    else if ("chrSwift".equals(key))
    {

      return String.valueOf(getSwift());
    }
    else if ("chrClever".equals(key))
    {

      return String.valueOf(getClever());
    }
    else if ("chrImg".equals(key))
    {

      return getImage();
    }
    else if ("chrSmlImg".equals(key))
    {

      return getFlagImage();
    }
    else if ("head".equals(key))
    {

      // A new head object is built on every lookup, using this character's id.
      return new CharacterHead(-1, null, -1, id, "", (byte) 11, 0L, (byte) 0, (byte) 0, 0);
    }
    else if ("statsStart".equals(key))
    {

      return String.valueOf(getClever() + getSwift() + getTough());
    }
    else if ("statsMax".equals(key))
    {

      // This is the same sum as getTotalStats, doubled, so 12 becomes 24.
      return String.valueOf((getClever() + getSwift() + getTough()) << 1);
    }
    else if ("owned".equals(key))
    {

      return String.valueOf(owned[id]);
    }
    else if ("not_owned".equals(key))
    {

      return String.valueOf(!owned[id]);
    }
    else
    {

      // Keys not matched above are answered by the group, so group values appear as character
      // properties.
      return group.lookup(key);
    }
  }

  public static void setOwned(int pId, boolean pValue)
  {
    // pId must be 0 to 42, because this index is not clamped the way getCharacter clamps it.
    owned[pId] = pValue;
  }

  public final String getBuyUrl()
  {
    StringBuffer lSB = new StringBuffer();
    // The result is buildUrl's output followed by ?character_id= and the id, for example ending in
    // ?character_id=7.
    lSB.append(HttpUtil.buildUrl("/gotoOVI.xml"));
    lSB.append("?");
    lSB.append("character_id");
    lSB.append("=");
    lSB.append(id);

    return lSB.toString();
  }
}
