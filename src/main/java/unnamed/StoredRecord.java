package unnamed;

/**
 * Persists only the friend's user id, as four bytes. Name and id are not part of the data.
 */
public class StoredRecord implements Record
{
  private String name;

  private int id;

  private int userId;

  public StoredRecord()
  {
  }

  public StoredRecord(User friend)
  {
    userId = friend.getEntityId();
  }

  public final String getName()
  {
    return name;
  }

  public final void setName(String pName)
  {
    name = pName;
  }

  public final int getId()
  {
    return id;
  }

  public final void setId(int pId)
  {
    id = pId;
  }

  public final int getUserId()
  {
    return userId;
  }

  public final byte[] getData()
  {
    // setData reads this back with readIntBE at offset 0, so both sides must keep the same format.
    return ByteUtil.intToBytes(userId);
  }

  public final void setData(byte[] pData)
  {
    userId = ByteUtil.readIntBE(pData, 0);
  }
}
