/*
 * Contract for the data RecordStoreHelper persists: raw bytes plus a store name and a record id.
 */
package unnamed;

import java.io.IOException;

public interface Record
{
  byte[] getData();

  void setData(byte[] pData) throws IOException;

  String getName();

  void setName(String pName);

  int getId();

  void setId(int pId);
}
