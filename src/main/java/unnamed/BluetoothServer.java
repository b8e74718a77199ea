/*
 * Hosts one Bluetooth serial-port service for a match. The constructor packs the local account and
 * a friends-only flag into service attributes. startServer makes the device discoverable and
 * starts a thread that runs run, which publishes the record, waits for one client and wraps it in
 * a PacketConnection tied to the listener. stopServer closes the notifier, which ends a pending
 * accept; run then ends in state 2 on success or state 0 otherwise. Chunks of type 1 carry the
 * peer's user data, which handleChunk passes to the listener together with the connection.
 */
package unnamed;

import java.io.IOException;
import java.io.InterruptedIOException;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DataElement;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.ServiceRecord;
import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

import org.kalmeo.kuix.core.f;

public final class BluetoothServer extends AbstractScreen implements Runnable, Handler
{
  private ArenaScreen listener;
  private PacketConnection connection;

  private final String serviceUrl;
  private Connection connectionNotifier;

  /**
   * The UI side writes this and the server thread reads it, so it is volatile; run checks it
   * before each step.
   */
  private volatile boolean stopped;
  private volatile int serverState;
  // 0 -> UNINITIALIZED
  // 1 -> SERVER_STARTED
  // 2 -> CONNECTED

  private final DataElement[] serviceAttributes;

  private LocalDevice localDevice;

  public BluetoothServer(PlayerState pAccount, WaitingModel pRoom, ArenaScreen pListener, XmlScreen pContent,
      boolean pFriendsOnly)
  {
    listener = pListener;
    content = pContent;
    // Sized to Languages.codes. run publishes each entry under the code at the same index, and
    // only entries 0 and 1 are filled.
    serviceAttributes = new DataElement[Languages.codes.length];
    StringBuffer lSB = new StringBuffer(128);
    lSB.append("btspp://localhost:").append("9BB54970097011DE8C300800200C9A88");
    lSB.append(";name=").append("GH");
    lSB.append(";master=false;encrypt=false;authenticate=false");

    serviceUrl = lSB.toString();

    try
    {
      byte[] data = new byte[1024];
      User lAccount = pAccount.loadAccount();
      // Account data is serialized into at most 1024 bytes and turned into a string with ISO-8859-1,
      // one char per byte, so the client's decode gets the same bytes back.
      int lenData = lAccount.writeTo(data, 0, true, false);

      String lAccountText = new String(data, 0, lenData, "ISO-8859-1");

      serviceAttributes[0] = new DataElement(DataElement.STRING, lAccountText);
      serviceAttributes[1] = new DataElement(DataElement.STRING, Edge.booleanToString(pFriendsOnly));

      setState(0, null);
    }
    catch (Exception e)
    {
      DebugLog.logError(e);
    }
  }

  private void setState(int pState, String pStatusText)
  {
    // The status change goes through WorkerQueue as a SetValueAction, and serverState is updated
    // right after on the calling thread.
    WorkerQueue.INSTANCE.addTask(new SetValueAction(this, pState, pStatusText));
    serverState = pState;
  }

  /**
   * The check and the move to state 1 happen inside one synchronized call, so two concurrent
   * starts cannot both spawn a thread; any state other than 0 means a server is waiting or
   * connected.
   */
  private synchronized boolean startServer()
  {
    if (serverState != 0)
    {
      return false;
    }
    try
    {
      if (localDevice == null)
      {
        localDevice = LocalDevice.getLocalDevice();
      }

      // GIAC makes the device findable by general inquiries. If this throws, the state stays 0 and
      // an error message is posted.
      localDevice.setDiscoverable(DiscoveryAgent.GIAC);
      stopped = false;

      setState(1, f.a_14("BT_WAIT_C"));
      new Thread(this).start();
      return true;
    }
    catch (BluetoothStateException e)
    {
      UiUtil.postMessage(f.a_14("E_BT_0"), 72);
      return false;
    }
  }

  private void stopServer()
  {
    if (stopped)
    {
      return;
    }
    // The flag is set before the close so that run treats the exception from the interrupted
    // accept as a stop rather than an error.
    stopped = true;

    if (connectionNotifier != null)
    {
      try
      {
        connectionNotifier.close();
      }
      catch (Exception e)
      {
      }
      connectionNotifier = null;
    }
  }

  public final void run()
  {
    ServiceRecord service;
    StreamConnection streamConn = null;
    connection = null;

    try
    {
      if (!stopped)
      {
        connectionNotifier = Connector.open(serviceUrl);

        service = localDevice.getRecord(connectionNotifier);
        int len = Languages.codes.length;

        if (service == null)
        {
          throw new IOException(f.a_14("E_CONN_LOST"));
        }

        for (int i = 0; i < len; i++)
        {
          service.setAttributeValue(Languages.codes[i], serviceAttributes[i]);
        }

        localDevice.updateRecord(service);
      }

      if (!stopped && connectionNotifier != null)
      {
        // accept
        streamConn = ((StreamConnectionNotifier) connectionNotifier).acceptAndOpen();
      }

      // If a stop came after a client was accepted, no PacketConnection is made and the run ends
      // in state 0.
      if (!stopped && streamConn != null)
      {
        ProgressOverlay.showLoading();
        connection = new PacketConnection(streamConn, listener);
      }
    }
    catch (InterruptedIOException e)
    {
    }
    catch (SecurityException e)
    {
      if (!stopped)
      {
        UiUtil.postMessage(f.a("E_SEC", new String[] { "Bluetooth" }), 72);
      }
    }
    catch (Exception e)
    {
      if (!stopped)
      {
        UiUtil.postMessage(f.a_14("E_CONN_LOST"), 72);
      }
    }

    // The notifier is always closed at this point, so each start accepts one client at most.
    stopServer();

    if (connection != null)
    {
      setState(2, f.a_14("BT_CONNECTED"));
    }
    else
    {
      ProgressOverlay.hideLoading();

      setState(0, f.a_14("BT_INACTIVE_C"));
    }
  }

  /**
   * Returns false for "start" and "stop", which it acts on, and true for any other target.
   */
  public final boolean handleEvent(Object pTarget, Object[] pArgs)
  {
    if ("start".equals(pTarget))
    {
      startServer();
      return false;
    }
    else if ("stop".equals(pTarget))
    {
      stopServer();
      return false;
    }

    return true;
  }

  public final void onFinish()
  {
    startServer();
    show();
  }

  public final void onPause()
  {
    stopServer();
    super.onPause();
  }

  public final void onComplete()
  {
  }

  /**
   * Only type 1 chunks are handled. The bytes are read into a new User, which gets a fresh
   * UserRank and goes to the listener with the current connection. Any failure is logged and the
   * method returns false.
   */
  public final boolean handleChunk(byte[] data, byte type, int length)
  {
    try
    {
      if (1 != type)
      {
        return false;
      }

      User lUserSession = new User();
      lUserSession.readFrom(data, 0, true);
      lUserSession.setUserRank(new UserRank());
      listener.attachConnection(connection, lUserSession);
      return true;
    }
    catch (Exception e)
    {
      DebugLog.logError(e);
    }

    return false;
  }

  public final void onResume()
  {
    UiUtil.switchToMainScreenIfLandscape();
  }

  static ArenaScreen getListener(BluetoothServer instance)
  {
    return instance.listener;
  }
}
