package unnamed;

/**
 * Persists only version, as four bytes. Name and id are not part of the data.
 */
public class StoredRecord implements Record
{
  private String name;

  private int id;

  private int version;

  public StoredRecord()
  {
  }

  public StoredRecord(User account)
  {
    version = account.getEntityId();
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

  public final int getVersion()
  {
    return version;
  }

  public final byte[] getData()
  {
    // setData reads this back with readIntBE at offset 0, so both sides must keep the same format.
    return ByteUtil.intToBytes(version);
  }

  public final void setData(byte[] pData)
  {
    StoredRecord lRecord = this;
    byte[] bytes = pData;
    int offset = 0;

    lRecord.version = ByteUtil.readIntBE(bytes, offset);
  }
}
