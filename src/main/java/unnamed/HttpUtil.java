/*
 * Builds server URLs from GameConfig and reads the rsp status wrapper of XML replies. It also
 * loads the config and games sections of a response into GameConfig and saves the result, and
 * builds Basic authorization header values.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

public final class HttpUtil
{
  public final static String BASE_URL = null;

  public static String buildUrl(String pRsc)
  {
    StringBuffer lSb = new StringBuffer(128);

    if (GameConfig.instance.getServerPort() == 80)
    {
      lSb.append(GameConfig.instance.getServerType()).append("://").append(GameConfig.instance.getServerAddress())
          .append(pRsc);
      // :80 is implied
    }
    else
    {
      lSb.append(GameConfig.instance.getServerType()).append("://").append(GameConfig.instance.getServerAddress()).append(
          ":").append(GameConfig.instance.getServerPort()).append(pRsc);
    }

    return lSb.toString();
  }

  public static String parseResponse(XmlReader pXmlReader) throws IOException, PositionedException
  {
    pXmlReader.nextTag();
    pXmlReader.require(2, null, "rsp");

    // Returns null for stat "ok", the msg attribute of the err element for "fail", and an "Unknown
    // XML status" message for any other value.
    String state = pXmlReader.getAttributeValue(null, "stat");

    if ("ok".equals(state))
    {
      return null;
    }

    if ("fail".equals(state))
    {
      pXmlReader.nextTag();
      pXmlReader.require(2, null, "err");

      return pXmlReader.getAttributeValue(null, "msg");
    }

    return new StringBuffer("Unknown XML status: ").append(state).toString();
  }

  public static String loadConfig(HttpResponse pResponse) throws java.io.IOException, PositionedException
  {
    XmlReader lXmlReader = new XmlReader();
    lXmlReader.setInput((InputStream) pResponse.getBody(), "UTF-8");

    String lError = parseResponse(lXmlReader);

    if (lError == null)
    {
      // After an ok status the reader must meet config, then one skipped element, then games, in
      // that order. readFromXml runs for both sections before the config is saved.
      lXmlReader.nextTag();
      lXmlReader.require(2, null, "config");

      GameConfig.instance.readFromXml(lXmlReader);

      lXmlReader.nextTag();
      lXmlReader.skipSubTree();

      lXmlReader.nextTag();
      lXmlReader.require(2, null, "games");

      GameConfig.instance.readFromXml(lXmlReader);

      RecordStoreHelper.saveRecord(GameConfig.instance);
    }

    return lError;
  }

  public static String basicAuthHeader(String pUsername, String pPassword)
  {
    StringBuffer lSB = new StringBuffer();
    lSB.append(pUsername);
    lSB.append(":");
    lSB.append(pPassword);

    String lEncodedString = lSB.toString();
    try
    {
      lEncodedString = FocusNavigator.encodeBase64(lEncodedString.getBytes("UTF-8"));
    }
    catch (UnsupportedEncodingException e)
    {
      DebugLog.logException(e);
      // Falls back to the platform's default encoding.
      lEncodedString = FocusNavigator.encodeBase64(lEncodedString.getBytes());
    }

    // The same buffer is cleared and reused, giving "Basic " followed by the encoding of
    // "user:pass".
    lSB.delete(0, lSB.length());
    lSB.append("Basic ");
    lSB.append(lEncodedString);

    return lSB.toString();
  }
}
