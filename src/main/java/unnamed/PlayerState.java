/*
 * Holds the player's saved settings and counters, turns them into bytes and back through getData
 * and setData, and manages three more record stores: one for the account, one for pending game
 * results and one for pending P2P friends. Each store name is the store name plus a fixed suffix,
 * so setName must be called before any store is used. The account is loaded lazily by loadAccount
 * or replaced by setAccount, and both then rebuild its game id lists and its authorization string.
 * Changes to the account and to the pending stores happen under one shared lock object. Each
 * mutator announces the keys it affects through notifyChanged, and lookup then serves the new
 * values for those keys.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.nordetec.MainMidlet;

/**
 * Acts as its own Record: saveRecord hands this object to RecordStoreHelper.updateRecord, and
 * getData and setData give its byte form.
 */
public class PlayerState extends ComponentNode implements Record
{
	private boolean busy = false;

  /** recordStore name */
  private String storeName;
  /** record ID */
  private int recordId = -1;
  /** player's account info */
  private User account; // id=1
  /** is location public? */
  private boolean locationPublic = false;
  /** sound volume from 0 to 127 */
  private byte soundVolume = 79;
  /** flag on whether to play sound effects */
  private boolean sfxOn = false;
  /** flag on whether to vibrate */
  private boolean vibrationOn = true;
  /** flag on whether to use bridge mode */
  private boolean bridgeOn = false;
  /** flag on whether BT API is supported */
  private boolean btSupported = true;
  /** flag on whether Location API is supported */
  private boolean locationSupported = true;
  /** flag on whether the user has to be asked for connection */
  private boolean askConnection = true;
  /** player's BT address */
  private String btAddress = "";
  /** player's nickname */
  private String nickname = "";
  /** time of the last user operation */
  private long lastOpTime = 0;
  /** number of new news */
  private int newNews = 0;
  /** the last opponent */
  private User lastOpponent = null;
  /** number of pending game results */
  private int gameResultCount = 0;
  /** number of pending P2P friends */
  private int p2pFriendsCount = 0;
  /** authorization string built from the account's nickname and password */
  private String userHash = null;
  /** synchronizing object for account changes */
  private final Object lock = new Object();
  
  /** whether the account view is shown instead of the input view */
  private boolean accountShown = true;
  
  // lazy initialization
  private static Class accountClass;
  /**
   * These Class objects, like accountClass, are resolved on first use and shared by every
   * instance. An unsynchronized race can only resolve the same name twice.
   */
  private static Class gameResultClass;
  private static Class friendClass;
  
	public PlayerState()
	{
	}
	
	public final String getName()
	{
		return storeName;
	}
	
	public final void setName(String name)
	{
		storeName = name;
	}
	
	/**
	 * If setName was never called, Java string concatenation makes every derived store name start
	 * with "null".
	 */
	private String userStoreName()
	{
		return storeName + "Usr";
	}
	
	private String grStoreName()
	{
		return storeName + "Grs";
	}
	
	private String p2pFdsStoreName()
	{
		return storeName + "P2pFds";
	}
	
  public final int getId()
  {
		return recordId;
	}
	
  public final void setId(int recordId)
  {
		this.recordId = recordId;
	}
	
	public final User loadAccount()
	{
		// The null check sits outside the lock. If a load fails or finds nothing, the field stays
		// null and the store is read again on the next call.
		if (account == null)
		{
			synchronized (lock)
			{
				try
				{
					// Assigns the loaded record to the field and goes on only when a record
					// exists. The record class is looked up once and then kept in accountClass.
					if (null != (account = (User) RecordStoreHelper.loadRecord(userStoreName(),
							accountClass == null ? accountClass = loadClass("unnamed.User") : accountClass)))
					{
						// The flags are set on the loaded account before it joins this node as a
						// child and before initAccountState reads its rank and credentials.
						account.setHeadsMapFlag(true);
						account.setFriendsMapFlag(true);
						account.setAchievementsMapFlag(true);
						addChild(account);
						initAccountState();
					}
				}
				catch (Exception ex)
				{
					// Errors are logged, not thrown. The caller then gets whatever the field
					// holds, which may be null or an account whose setup stopped partway.
					DebugLog.logError(ex);
				}
			}
		}
		return account;
	}
	
	public final void setAccount(User account)
	{
		synchronized (lock)
		{
			// The name and id 1 place the account in the same store that loadAccount reads from.
			account.setName(userStoreName());
			account.setId(1);
			try
			{
				// A failed save is only logged. The in-memory switch below still happens, so
				// memory and store can then differ.
				RecordStoreHelper.saveRecord(account);
			}
			catch (Exception ex)
			{
				DebugLog.logError(ex); 
			}
			// The old account is detached before the new one is attached. The field is set before
			// initAccountState because that method reads it.
			removeChild(this.account);
			addChild(account);
			this.account = account;
			initAccountState();
			// Listeners are notified last, after the game lists and the hash reflect the new
			// account.
			notifyAccountChanged();
			notifyChanged("status");
		}
	}
	
	private void initAccountState()
	{
		buildAccountLists();
		account.setMarkers((byte) 2, MainMidlet.CLIENT_VERSION[0], MainMidlet.CLIENT_VERSION[1]);
		updateUserHash();
	}
	
	public final void refreshAccountLists()
	{
		// Rebuilds the game id arrays from the current rank without touching the hash or notifying
		// listeners.
		buildAccountLists();
	}
	
	// game ids the account's rank is too low for are stored negated
	private void buildAccountLists()
	{
		// Game 1 goes only into the game list; 101 to 108 go into both lists. Each id is negated
		// when the rank id is below the game's configured value, e.g. 103 becomes -103.
		Vector gameIds = new Vector(16);
		// Both vectors start with room for 16 ids but receive seven and six ids, so the arrays
		// below have lengths 7 and 6.
		Vector relayIds = new Vector(16);
		Integer gameId = new Integer(1);
		// Example: a rank id of 3 against a configured value of 5 for game 1 stores -1, while a
		// rank id of 5 or more keeps 1.
		if (account.getUserRank().getEntityId() < GameConfig.instance.getGameVariable(gameId.intValue()))
		{
			gameId = new Integer(-1 * gameId.intValue());
		}
		gameIds.addElement(gameId);
		gameId = new Integer(101);
		if (account.getUserRank().getEntityId() < GameConfig.instance.getGameVariable(gameId.intValue()))
		{
			gameId = new Integer(-1 * gameId.intValue());
		}
		gameIds.addElement(gameId);
		relayIds.addElement(gameId);
		gameId = new Integer(102);
		if (account.getUserRank().getEntityId() < GameConfig.instance.getGameVariable(gameId.intValue()))
		{
			gameId = new Integer(-1 * gameId.intValue());
		}
		gameIds.addElement(gameId);
		relayIds.addElement(gameId);
		gameId = new Integer(103);
		if (account.getUserRank().getEntityId() < GameConfig.instance.getGameVariable(gameId.intValue()))
		{
			gameId = new Integer(-1 * gameId.intValue());
		}
		gameIds.addElement(gameId);
		relayIds.addElement(gameId);
		gameId = new Integer(105);
		if (account.getUserRank().getEntityId() < GameConfig.instance.getGameVariable(gameId.intValue()))
		{
			gameId = new Integer(-1 * gameId.intValue());
		}
		gameIds.addElement(gameId);
		relayIds.addElement(gameId);
		gameId = new Integer(106);
		if (account.getUserRank().getEntityId() < GameConfig.instance.getGameVariable(gameId.intValue()))
		{
			gameId = new Integer(-1 * gameId.intValue());
		}
		gameIds.addElement(gameId);
		relayIds.addElement(gameId);
		gameId = new Integer(108);
		if (account.getUserRank().getEntityId() < GameConfig.instance.getGameVariable(gameId.intValue()))
		{
			gameId = new Integer(-1 * gameId.intValue());
		}
		gameIds.addElement(gameId);
		relayIds.addElement(gameId);
		// byteValue narrows each Integer. Every id here, negated or not, lies between -108 and
		// 108, so it fits a signed byte.
		byte[] ids = new byte[gameIds.size()];
		for (int i = 0; i < ids.length; i++)
		{
			ids[i] = ((Integer) gameIds.elementAt(i)).byteValue();
		}
		byte[] relaysArray = new byte[relayIds.size()];
		for (int i = 0; i < relaysArray.length; i++)
		{
			relaysArray[i] = ((Integer) relayIds.elementAt(i)).byteValue();
		}
		// Both arrays are replaced on each call, so repeated calls do not pile up ids.
		account.setGameIds(ids);
		account.setRelayGameIds(relaysArray);
	}

	public final boolean isLocationPublic()
	{
		return locationPublic;
	}

  public final void setLastOpTime(long time)
  {
    lastOpTime = time;
  }

  public final void setNewNews(int count)
  {
  	newNews = count;
  	// Both keys are announced because lookup derives each of them from newNews.
  	notifyChanged("hasNewNews");
  	notifyChanged("newNewsCount");
  }
	
	public final byte getSoundVolume()
	{
		return soundVolume;
	}

	public final void setSoundVolume(byte volume)
	{
		soundVolume = volume;
	}

	public final void setSfxOn(boolean flag)
	{
		sfxOn = flag;
	}

	public final boolean isSfxOn()
	{
		return sfxOn;
	}

	public final void setVibrationOn(boolean flag)
	{
		vibrationOn = flag;
	}

	public final boolean isVibrationOn()
	{
		return vibrationOn;
	}

	public final boolean isBtSupported()
	{
		return btSupported;
	}

	public final boolean isLocationSupported()
	{
		return locationSupported;
	}

	public final boolean isAskConnection()
	{
		return askConnection;
	}

	public final void setAskConnection(boolean flag)
	{
		askConnection = flag;
	}
	
	public final void setBtAddress(String btAddress)
	{
		// Null is ignored so that writeUTF in getData, which cannot take null, always receives a
		// string.
		if (btAddress != null)
		{
			this.btAddress = btAddress;
		}
	}

	public final String getBtAddress()
	{
		return btAddress;
	}
	
	public final String getNickname()
	{
		return nickname;
	}
	
	public final void setNickname(String nickname)
	{
		if (nickname != null)
		{
			this.nickname = nickname;
		}
	}
	
  private boolean hasLastOpponent()
  {
  	return lastOpponent != null;
  }
  
  public final void setLastOpponent(User user)
  {
  	lastOpponent = user;
  }
   
  public final User getLastOpponent()
  {
  	return lastOpponent;
  }
  
  public final int getP2pFriendsCount()
  {
  	return p2pFriendsCount;
  }
	
  public final long getLastOpTime()
  {
    return lastOpTime;
  }

  public final int getNewNews()
  {
  	return newNews;
  }
  
  public final void updateUserHash()
  {
  	// Needs a loaded account, since the nickname and password are read from it. Call it again
  	// after either changes so that getUserHash stays current.
  	userHash = HttpUtil.basicAuthHeader(account.getNickname(), account.getPassword());
  }

	public final String getUserHash()
	{
		return userHash;
	}

  protected final Object lookup(String key)
  {
    if ("accountUser".equals(key))
    {
      return account;
    }
    if ("volume".equals(key))
    {
      // The volume is converted to fixed point and divided by 127, so the default 79 shows as a
      // ratio near 0.62 and 127 shows as 1.
      return MathUtil.format(MathUtil.div(MathUtil.toFixed(soundVolume), MathUtil.toFixed(127)));
    }
    if ("isSfxOn".equals(key))
    {
      return Edge.booleanToString(sfxOn);
    }
    if ("isVbrOn".equals(key))
    {
      return Edge.booleanToString(vibrationOn);
    }
    if ("isBrgOn".equals(key))
    {
      return Edge.booleanToString(bridgeOn);
    }
    if ("askConn".equals(key))
    {
      return Edge.booleanToString(askConnection);
    }
    if ("grCount".equals(key))
    {
      return String.valueOf(gameResultCount);
    }
    if ("hasGrPnd".equals(key))
    {
      // hasGrPnd and notHasGrPnd are exact complements on gameResultCount, so a negative count
      // reads as nothing pending.
      return Edge.booleanToString(gameResultCount > 0);
    }
    if ("notHasGrPnd".equals(key))
    {
      return Edge.booleanToString(gameResultCount <= 0);
    }
    if ("p2pFdsCount".equals(key))
    {
      return String.valueOf(p2pFriendsCount);
    }
    if ("hasP2pFdsPnd".equals(key))
    {
      return Edge.booleanToString(p2pFriendsCount > 0);
    }
    if ("hasLastOp".equals(key))
    {
      return Edge.booleanToString(hasLastOpponent());
    }
    if ("newNewsCount".equals(key))
    {
      return String.valueOf(newNews);
    }
    if ("hasNewNews".equals(key))
    {
      return Edge.booleanToString(newNews != 0);
    }
    if ("isNotPaid".equals(key))
    {
      return String.valueOf(true);
    }
    if ("isPaid".equals(key))
    {
      return String.valueOf(false);
    }
    if ("showAccount".equals(key))
    {
      // showAccount and showInput are always opposites, and toggleShowAccount flips them together.
      return String.valueOf(accountShown);
    }
    if ("showInput".equals(key))
    {
      return String.valueOf(!accountShown);
    }
    // Any other key falls back to the parent's lookup.
    return super.lookup(key);
  }
  
  public final void toggleShowAccount()
  {
  	accountShown = !accountShown;
  	notifyChanged("showAccount");
  	notifyChanged("showInput");
	}
  
  public final void addGameResult(HandshakeRecord record)
  {
    synchronized (lock)
    {
	    // Setting the name first sends the record to the game-results store rather than to this
	    // object's own store.
	    record.setName(grStoreName());
	    RecordStoreHelper.addRecord(record);
	    // The count rises inside the lock together with the write. The notification runs after the
	    // lock is released.
	    ++gameResultCount;
    }
    notifyGameResults();
  }

  public final void deleteGameResults(Vector records)
  {
    synchronized (lock)
    {
    	RecordStore store = null;
    	try
    	{
	    	try
	    	{
		      // An empty vector opens no store, and the count below drops by zero.
		      if (!records.isEmpty())
		      {
		        // Every record is deleted from the store named by the first record, so the vector
		        // must hold records of a single store.
		        store = RecordStore.openRecordStore(((Record) records.firstElement()).getName(), false);
		        for (int i = 0; i < records.size(); ++i)
		        {
		        	store.deleteRecord(((Record) records.elementAt(i)).getId());
		        }
		      }
	    	} finally
	    	{
	    		if (store != null)
	    		{
	    			// Closing in the finally block releases the store even when a delete fails.
	    			store.closeRecordStore();
	    		}
	    	}
    	}
    	catch (RecordStoreException ex)
    	{
    		// The checked RecordStoreException passes on unchecked. The throw keyword only
    		// satisfies the compiler, and the count is then left unchanged.
    		throw PlayerState.<RuntimeException>sneakyThrow(ex);
    	}
      // The vector size is subtracted only after every delete has succeeded.
      gameResultCount -= records.size();
    }
    notifyGameResults();
  }

  private void notifyGameResults()
  {
    notifyChanged("notHasGrPnd");
    notifyChanged("hasGrPnd");
    notifyChanged("grCount");
  }

  public final Vector listGameResults(int maxHandshakes)
  {
    synchronized (lock)
    {
    		return RecordStoreHelper.loadRecords(grStoreName(),
    					gameResultClass == null ? gameResultClass = loadClass("unnamed.HandshakeRecord") : gameResultClass, 1000);
    }
  }
  
  public final void addP2pFriend(User friend)
  {
  	synchronized (lock)
  	{
	    // The friend is wrapped in a StoredRecord so that it can be written to the P2P friend
	    // store.
	    StoredRecord record = new StoredRecord(friend);
	    record.setName(p2pFdsStoreName());
	    RecordStoreHelper.addRecord(record);
	    // loadAccount takes the same lock again, which Java allows because monitors are reentrant.
	    // If no account is stored, loadAccount returns null and this line throws.
	    loadAccount().getFriendsMap().put(friend);
	    ++p2pFriendsCount;
  	}
    notifyChanged("hasP2pFdsPnd");
    notifyChanged("p2pFdsCount");
  }

  public final void clearP2pFriends()
  {
  	synchronized (lock)
  	{
  		// Deletes the whole store instead of single records. Friends already put into the
  		// account's friends map stay there.
  		RecordStoreHelper.deleteRecordStore(p2pFdsStoreName());
  		p2pFriendsCount = 0;
  	}
    notifyChanged("hasP2pFdsPnd");
    notifyChanged("p2pFdsCount");
  }

  public final Vector listP2pFriends()
  {
    synchronized (lock)
    {
    		return RecordStoreHelper.loadRecords(p2pFdsStoreName(),
    					friendClass == null ? friendClass = loadClass("unnamed.StoredRecord") : friendClass, -1);
    }
  }

	public final byte[] getData()
	{
		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		final DataOutputStream dos = new DataOutputStream(baos);
		try
		{
			try
			{
				// setData rejects any data whose first byte is not 27. The fields follow in a
				// fixed order that setData must read in exactly the same way. The account, the
				// hash and the display toggle are not part of this form.
				dos.writeByte(27);
				dos.writeBoolean(locationPublic);
				dos.writeByte(soundVolume);
				dos.writeBoolean(sfxOn);
				dos.writeBoolean(vibrationOn);
				dos.writeBoolean(bridgeOn);
				dos.writeBoolean(btSupported);
				dos.writeBoolean(locationSupported);
				dos.writeBoolean(askConnection);
				dos.writeUTF(btAddress);
				dos.writeUTF(nickname);
				dos.writeLong(lastOpTime);
				dos.writeInt(newNews);
				// The last opponent is written with a length prefix before its own bytes. When
				// there is no opponent, the length is written as -1.
				if (hasLastOpponent())
				{
					byte[] bytes = lastOpponent.getData();
					dos.writeInt(bytes.length);
					dos.write(bytes);
				} else
				{
					dos.writeInt(-1);
				}
				dos.writeInt(gameResultCount);
				dos.writeInt(p2pFriendsCount);
				// The bytes are taken before the finally block closes the streams.
				return baos.toByteArray();
			}
			finally
			{
				dos.close();
				baos.close();
			}
		}
		catch (IOException ex)
		{
			// Any IOException is rethrown unchecked, so getData needs no throws clause.
			throw PlayerState.<RuntimeException>sneakyThrow(ex);
		}
	}

	public final void setData(final byte[] data) throws IOException
	{
		final ByteArrayInputStream bais = new ByteArrayInputStream(data);
		final DataInputStream dis = new DataInputStream(bais);
		try
		{
			if (dis.readByte() != 27)
			{
				throw new FormatException();
			}
			locationPublic = dis.readBoolean();
			soundVolume = dis.readByte();
			sfxOn = dis.readBoolean();
			vibrationOn = dis.readBoolean();
			bridgeOn = dis.readBoolean();
			btSupported = dis.readBoolean();
			locationSupported = dis.readBoolean();
			askConnection = dis.readBoolean();
			btAddress = dis.readUTF();
			nickname = dis.readUTF();
			lastOpTime = dis.readLong();
			newNews = dis.readInt();
			// A length of -1 means no opponent was written. Any other value is read as that many
			// bytes.
			int len = dis.readInt();
			if (len != -1)
			{
				lastOpponent = new User();
				byte[] bytes = new byte[len];
				dis.readFully(bytes);
				lastOpponent.setData(bytes);
			}
			// The counts are read last, matching the order in which getData writes them.
			gameResultCount = dis.readInt();
			p2pFriendsCount = dis.readInt();
		} finally
		{
			dis.close();
			bais.close();
		}
	}

  public final void saveRecord()
  {
    synchronized (lock)
    {
      // Writes this object's byte form under its name and id, so setName and setId must have been
      // called first.
      RecordStoreHelper.updateRecord(this);
    }
  }
  
  public String toString()
	{
    StringBuffer sb = new StringBuffer();
    sb.append("record store name:").append(storeName);
    sb.append(", record ID:").append(recordId);
    sb.append(", is location public:").append(locationPublic);
    sb.append(", sound volume:").append(soundVolume);
    sb.append(", sound effects:").append(sfxOn);
    sb.append(", vibration:").append(vibrationOn);
    sb.append(", bridge:").append(bridgeOn);
    sb.append(", BT API supported:").append(btSupported);
    sb.append(", Location API supported:").append(locationSupported);
    sb.append(", Has to ask for connection:").append(askConnection);
    sb.append(", BT address:").append(btAddress);
    sb.append(", last opponent:").append(lastOpponent);
    sb.append(", game results count:").append(gameResultCount);
    sb.append(", P2P friends count:").append(p2pFriendsCount);
    sb.append(", user:");
    try
    {
      // This may load the account from its store. Any exception is dropped, so toString always
      // returns a string.
      sb.append(loadAccount());
    } catch (Exception ex)
    {
    }
    return sb.toString();
	}

  public final void detectCapabilities()
  {
    boolean outcome;
    try
    {
      // Each capability is probed with Class.forName, and any Throwable, including errors from
      // missing classes, counts as unsupported.
      Class.forName("javax.bluetooth.LocalDevice");
      outcome = true;
    } catch (Throwable th)
    {
      outcome = false;
    }
    // The results stay in memory until saveRecord writes them out.
    btSupported = outcome;
    try
    {
      Class.forName("javax.microedition.location.Location");
      outcome = true;
    } catch (Throwable th)
    {
      outcome = false;
    }
    locationSupported = outcome;
  }
	
	public final void notifyAccountChanged()
	{
    notifyChanged("accountUser");
	}
	
  private static Class loadClass(String name)
  {
    try
    {
      return Class.forName(name);
    } catch (ClassNotFoundException ex)
    {
      // Turns the checked exception into an Error so that the lazy class lookups need no throws
      // clause.
      throw new NoClassDefFoundError(ex.getMessage());
    }
  }

  /** Rethrows a checked exception without declaring it. */
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
  {
    // The cast to T is erased at runtime, so the original exception is thrown unchanged while
    // callers see a RuntimeException return type.
    throw (T) thrown;
  }

}
