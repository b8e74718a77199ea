/*
 * Runs a Bluetooth search on its own thread and lists nearby players who can be connected to. The
 * worker waits on `lock` until the "start" event sets state 1. It then finds devices, either by
 * looking up a target address or by running an inquiry, and searches each device for one service
 * UUID. It decodes a User from each returned record, lists those that pass the filters, and waits
 * for a "select" event before connecting. The UI thread and the JSR-82 callbacks wake the worker
 * through `lock`, and screen updates are queued as actions on WorkerQueue. A successful connection
 * sets state 2 and ends the loop.
 */
package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DataElement;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connection;
import javax.microedition.io.Connector;

public final class BluetoothDiscovery extends AbstractScreen implements Runnable, DiscoveryListener {

    /**
     * findChannel looks for this protocol UUID in a record's protocol list to choose the channel
     * for the fallback btspp URL.
     */
    private static final UUID rfcommUuid = new UUID("0003", true);

    private PlayerState owner;
    private WaitingModel channelList;
    private ArenaScreen connectionListener;
    private Element userWidget;
    /**
     * When true, only users in the account's friends map are listed, as they are when the host's
     * own record asks for friends only.
     */
    private final boolean friendsOnly;
    /**
     * Maps each listed User to its ServiceRecord. The selection wait runs while this is non-empty,
     * and a chosen entry is removed before its connection is tried.
     */
    private final Hashtable recordsByDevice;

    /**
     * Written by the "select" event on the UI thread and read by the worker after it wakes.
     */
    private User selectedDevice;
    private LocalDevice localDevice;
    private DiscoveryAgent discoveryAgent;

    /**
     * Holds the RemoteDevices to search for services; it is filled by the target lookup or by
     * deviceDiscovered.
     */
    private final Vector foundDevices;
    /**
     * Holds one record per servicesDiscovered callback, read after every device search has
     * completed.
     */
    private final Vector foundServices;
    private final UUID[] searchUuids = new UUID[1];
    /**
     * Kept so the cleanup after each pass can cancel a service search that is still running.
     */
    private int searchTransId = 0;

    private int state; // 0. inactive, 1. searching, 2. connected
    /**
     * `running` ends the outer loop of run(); `cancelled` aborts the current pass and is reset at
     * the top of each pass.
     */
    private volatile boolean running;
    private volatile boolean cancelled;
    /**
     * When non-null, only the device with this user's Bluetooth address is searched for.
     */
    private User targetDevice;
    /**
     * Monitor the worker waits on. startSearch, stopSearch, the "select" event and the inquiry and
     * service-search completion callbacks notify it.
     */
    private final Object lock = new Object();
    private final Element scrollPane;


    /**
     * The thread is started last, so every field is set before run() reads it. Initial state 0
     * keeps the worker waiting until startSearch is called.
     */
    public BluetoothDiscovery(PlayerState owner, WaitingModel channelList, ArenaScreen connectionListener, XmlScreen content, boolean friendsOnly, User targetDevice) {
        super();
        scrollPane = content.findComponent("btScrollPane");
        this.owner = owner;
        this.channelList = channelList;
        this.connectionListener = connectionListener;
        this.content = content;
        this.friendsOnly = friendsOnly;
        this.targetDevice = targetDevice;

        foundDevices = new Vector(32);
        foundServices = new Vector(16);
        recordsByDevice = new Hashtable(16);

        // Services that do not match this single UUID are not reported by searchServices.
        searchUuids[0] = new UUID("9BB54970097011DE8C300800200C9A88", false);
        setState(0, null);
        userWidget = org.kalmeo.kuix.core.f.a_9("/user_w.xml", null);
        new Thread(this).start();
    }

    /**
     * The display change is queued for later, but the field is set at once so the worker's state
     * checks see it immediately.
     */
    private void setState(int state, String message) {
        StateUpdateAction action = new StateUpdateAction(this, state, message);
        WorkerQueue.INSTANCE.addTask(action);
        this.state = state;
    }

    private void showStatus(String message) {
        final StringSetAction action = new StringSetAction(this, message);
        UiUtil.dispatchAction(action);
    }

    private void showList(ComponentNode node) {
        // The scrollbar is turned on once the chList property holds more than 5 entries; it is
        // skipped when channelList was nulled by onPause.
        if (channelList != null && channelList.getPropertyCount("chList") > 5) {
            scrollPane.setAttribute("showscrollbar", "true");
        }
        final ChListPutAction action = new ChListPutAction(this, node);
        WorkerQueue.INSTANCE.addTask(action);
    }

    private void startSearch() {
        scrollPane.setAttribute("showscrollbar", "false");
        // Acts only from state 0, so repeated "start" events during a search do nothing. The
        // notify releases the worker's wait for state to leave 0.
        if (state == 0) {
            String message;
            if (targetDevice == null) {
                message = org.kalmeo.kuix.core.f.a_14("BT_SEARCH_S");
            } else {
                message = org.kalmeo.kuix.core.f.a("BT_SEARCH_U", new String[]{targetDevice.getNickname()});
            }
            setState(1, message);
            synchronized (lock) {
                lock.notify();
            }
        }
    }

    private void stopSearch() {
        // The `cancelled` flag makes repeated stops a no-op within one pass. The notify wakes
        // whichever wait the worker is blocked in so the pass can unwind.
        if (!cancelled) {
            cancelled = true;
            setState(0, null);
            synchronized (lock) {
                lock.notify();
            }
        }
    }

    /**
     * Each pass resets its collections, waits for a start, finds devices and their services, lists
     * users and waits for selections. It then cancels pending Bluetooth work and falls back to
     * state 0, unless a connection set state 2.
     */
    public final void run() {
        running = true;
        while (running) {
            cancelled = false;
            foundDevices.removeAllElements();
            foundServices.removeAllElements();
            recordsByDevice.clear();
            selectedDevice = null;

            final ChatListTask action = new ChatListTask(this);
            WorkerQueue.INSTANCE.addTask(action);

            try {
                // A wake-up that neither cancels nor changes state goes back to waiting.
                while (!cancelled && state == 0) {
                    synchronized (lock) {
                        lock.wait();
                    }
                }

                if (!cancelled) {
                    localDevice = LocalDevice.getLocalDevice();
                    discoveryAgent = localDevice.getDiscoveryAgent();
                    // general inquiry access code
                    localDevice.setDiscoverable(DiscoveryAgent.GIAC);

                    // The target is looked up among preknown devices and then among cached ones.
                    // `device` is reset to null on each mismatch, so it ends non-null only on an
                    // address match, and the cached scan runs only when the preknown scan found
                    // none.
                    if (targetDevice != null) {
                        RemoteDevice device = null;
                        RemoteDevice[] array;
                        if ((array = discoveryAgent.retrieveDevices(DiscoveryAgent.PREKNOWN)) != null) {
                            for (int i = array.length - 1; i >= 0; --i) {
                                device = array[i];
                                if (targetDevice.getBtAddress().equals(device.getBluetoothAddress())) {
                                    break;
                                }
                                device = null;
                            }
                        }

                        if ((array = discoveryAgent.retrieveDevices(DiscoveryAgent.CACHED)) != null && device == null) {
                            for (int j = array.length - 1; j >= 0; --j) {
                                device = array[j];
                                if (targetDevice.getBtAddress().equals(device.getBluetoothAddress())) {
                                    break;
                                }
                                device = null;
                            }
                        }

                        if (device != null) {
                            foundDevices.addElement(device);
                        }
                    }

                    // The inquiry runs only when the lookup found no target. Because startInquiry
                    // is called while holding `lock`, the synchronized notify in inquiryCompleted
                    // cannot run until wait() releases the monitor, so the wake-up is not lost. If
                    // startInquiry returns false, there is no wait.
                    if (!cancelled && foundDevices.isEmpty()) {
                        synchronized (lock) {
                            if (discoveryAgent.startInquiry(DiscoveryAgent.GIAC, this)) {
                                lock.wait();
                            }
                        }
                    }

                    if (!cancelled) {
                        // With 3 devices, the status is the BT_DEVS_FOUND text for "3" followed by
                        // ". " and the BT_SRCH_SRVS text. With 0 devices, only the count text is
                        // shown.
                        StringBuffer buffer = new StringBuffer(32);
                        int size = foundDevices.size();
                        buffer.append(org.kalmeo.kuix.core.f.a("BT_DEVS_FOUND", new String[]{String.valueOf(size)}));
                        if (size > 0) {
                            buffer.append(". ").append(org.kalmeo.kuix.core.f.a_14("BT_SRCH_SRVS"));
                        }
                        showStatus(buffer.toString());
                    }
                }

                if (!cancelled) {
                    // Devices are searched one at a time, last first. Each search holds `lock`
                    // while it starts, just like the inquiry, and waits for serviceSearchCompleted
                    // before the next one begins.
                    for (int i = foundDevices.size() - 1; !cancelled && i >= 0; --i) {
                        synchronized (lock) {
                            searchTransId = discoveryAgent.searchServices(Languages.codes, searchUuids, (RemoteDevice) foundDevices.elementAt(i), this);
                            lock.wait();
                        }
                    }
                }

                if (!cancelled) {
                    int count = 0;
                    for (int i = foundServices.size() - 1; !cancelled && i >= 0; --i) {
                        ServiceRecord record;
                        // Attribute 0x4001 holds the serialized user as a String and 0x4002 holds
                        // the host's friends-only flag. ISO-8859-1 maps each char back to exactly
                        // one byte for readFrom.
                        String userData = (String) (record = (ServiceRecord) foundServices.elementAt(i)).getAttributeValue(0x4001).getValue();
                        String friendsOnlyText = (String) record.getAttributeValue(0x4002).getValue();
                        boolean hostFriendsOnly = Edge.parseBoolean(friendsOnlyText);
                        byte[] bytes;
                        bytes = userData.getBytes("ISO-8859-1");
                        User user = new User();
                        user.readFrom(bytes, 0, true);
                        user.setUserRank(new UserRank());
                        // Skips the player's own account (same entity id). When either side
                        // requires friends only, it also skips users missing from the friends map.
                        // Skipped records are not counted.
                        if (user.getEntityId() == owner.loadAccount().getEntityId() || (hostFriendsOnly || friendsOnly) && !owner.loadAccount().getFriendsMap().containsEntry(user)) {
                            continue;
                        }
                        ++count;
                        // Listing stops when the count passes 8, so at most 8 users are added.
                        if (count > 8) {
                            break;
                        }
                        if (!cancelled) {
                            ClickableIcon clickable = new ClickableIcon();
                            clickable.setUser(user);
                            // The icon's name carries the host's Bluetooth address, and the User
                            // is the key for its record.
                            clickable.setName(record.getHostDevice().getBluetoothAddress());
                            recordsByDevice.put(user, record);
                            ChListRemoveAction listAction = new ChListRemoveAction(this, clickable);
                            WorkerQueue.INSTANCE.addTask(listAction);
                        }
                    }

                    if (!cancelled) {
                        String arg = org.kalmeo.kuix.core.f.a("BT_CHL_FOUND", new String[]{String.valueOf(count)});
                        // When no user was listed, the count text is also raised through f.a,
                        // besides the status line.
                        if (recordsByDevice.isEmpty()) {
                            org.kalmeo.kuix.core.f.a(arg, 0x44);
                        }
                        showStatus(arg);
                    }
                }

                // Each notify rechecks `cancelled` and the selection, and a wake with no selection
                // loops back. Removing each chosen record means a user is tried once, and the pass
                // ends once the map is empty.
                while (!cancelled && recordsByDevice.size() > 0) {
                    synchronized (lock) {
                        lock.wait();
                    }
                    if (cancelled || selectedDevice == null) {
                        continue;
                    }
                    ProgressOverlay.showLoading();
                    User user = selectedDevice;
                    ChListAddAction dropAction = new ChListAddAction(this, user);
                    WorkerQueue.INSTANCE.addTask(dropAction);
                    ServiceRecord record;
                    if ((record = (ServiceRecord) recordsByDevice.remove(selectedDevice)) != null) {
                        connect(record);
                    }
                }
            } catch (SecurityException arg) {
                if (!cancelled) {
                    String message;
                    UiUtil.postMessage(message = org.kalmeo.kuix.core.f.a("E_SEC", new String[]{"Bluetooth"}), 0x48);
                    showStatus(message);
                }
            } catch (BluetoothStateException arg) {
                if (!cancelled) {
                    String message;
                    UiUtil.postMessage(message = org.kalmeo.kuix.core.f.a_14("E_BT_0"), 0x48);
                    showStatus(message);
                }
            } catch (Throwable arg) {
                if (!cancelled) {
                    String message;
                    UiUtil.postMessage(message = org.kalmeo.kuix.core.f.a_14("E_CONN_LOST"), 0x48);
                    showStatus(message);
                }
            }
            // Cancels any inquiry or service search still running, and drops the agent so the next
            // pass gets a fresh one.
            if (discoveryAgent != null) {
                discoveryAgent.cancelInquiry(this);
                discoveryAgent.cancelServiceSearch(searchTransId);
                discoveryAgent = null;
            }
            // After a connection, state is 2 and `running` is false, so the loop exits without
            // resetting the display.
            if (state != 2) {
                ProgressOverlay.hideLoading();
                setState(0, org.kalmeo.kuix.core.f.a_14("BT_INACTIVE_S"));
            }
        }
    }

    /**
     * Returns false when cancelled or when the link did not come up. On success it records the
     * opponent, sets state 2, sends the own account, stops the loop and hands the connection to
     * connectionListener. An IOException closes the connection and reports the failure.
     */
    private boolean connect(ServiceRecord record) {
        PacketConnection conn = null;
        try {
            Connection conn2 = null;
            try {
                String url;
                // Tries the record's own URL first, with security 0
                // (ServiceRecord.NOAUTHENTICATE_NOENCRYPT) and mustBeMaster false. Any exception
                // here falls through to the URL built from the record.
                if ((url = record.getConnectionURL(0, false)) != null) {
                    conn2 = Connector.open(url);
                }
            } catch (Exception e) {
            }
            if (conn2 == null) {
                conn2 = Connector.open(buildConnectionUrl(record));
            }
            try {
                if (!cancelled) {
                    conn = new PacketConnection(conn2, connectionListener);
                }
            } catch (Exception e) {
            }

            if (cancelled || conn == null || !conn.isConnected()) {
                return false;
            }

            try {
                // The opponent is saved only when the selected address is non-empty and differs
                // from the stored one. With no previous opponent, the comparison is against "".
                String lastAddress = owner.getLastOpponent() != null ? owner.getLastOpponent().getBtAddress() : "";
                if (!selectedDevice.getBtAddress().equals("") && !selectedDevice.getBtAddress().equals(lastAddress)) {
                    owner.setLastOpponent(selectedDevice);
                    owner.saveRecord();
                }
            } catch (Throwable arg) {
                DebugLog.logError(arg);
            }

            setState(2, org.kalmeo.kuix.core.f.a_14("BT_CONNECTED"));
            conn.sendUser(owner.loadAccount());
            // Ends the outer loop once this pass finishes, so the worker thread exits after
            // connecting.
            running = false;

            connectionListener.attachConnection(conn, selectedDevice);
            return true;
        } catch (IOException arg) {
            if (conn != null) {
                conn.close();
            }
            UiUtil.postMessage(org.kalmeo.kuix.core.f.a_14("E_CONN_FAIL"), 0x48);
            ProgressOverlay.hideLoading();
            return false;
        }
    }

    /**
     * Returns false for the events it handles and true for any other event.
     */
    public final boolean handleEvent(Object event, Object[] args) {
        if ("start".equals(event)) {
            startSearch();
            return false;
        }
        if ("stop".equals(event)) {
            stopSearch();
            // stopSearch sets state 0 with no text, so state 0 is set again here with the inactive
            // message.
            setState(0, org.kalmeo.kuix.core.f.a_14("BT_INACTIVE_S"));
            return false;
        }
        if ("focus".equals(event)) {
            // Binds the user widget to the focused user, attaches it under "uc" only once, and
            // asks whether to connect.
            if (!cancelled && args != null && args[0] != null && ((ClickableIcon) args[0]).getUser() != null) {
                User u = ((ClickableIcon) args[0]).getUser();
                ProgressOverlay.bindButtons(userWidget, u);
                if (!userWidget.isAttached()) {
                    content.findComponent("uc").addChild(userWidget);
                }
                showStatus(org.kalmeo.kuix.core.f.a("BT_CONN_ASK", new String[]{u.getNickname()}));
            }
            return false;
        }
        if ("select".equals(event)) {
            // A selection is taken only when it differs from the current one. The notify wakes the
            // worker's selection wait.
            if (!cancelled && args != null && args[0] != null && ((ClickableIcon) args[0]).getUser() != null && ((ClickableIcon) args[0]).getUser() != selectedDevice) {
                selectedDevice = ((ClickableIcon) args[0]).getUser();
                synchronized (lock) {
                    lock.notify();
                }
            }
            return false;
        }
        return true;
    }

    public final void onFinish() {
        startSearch();
        show();
    }

    /**
     * Nulling channelList makes showList skip the scrollbar check. Clearing `running` stops the
     * worker after the current pass unwinds.
     */
    public final void onPause() {
        channelList = null;
        stopSearch();
        running = false;
        super.onPause();
    }

    public final void deviceDiscovered(RemoteDevice remoteDevice, DeviceClass deviceClass) {
        boolean wanted = false;
        // Only major device class 0x200 is accepted, and when a target is set only its address.
        // The `contains` check drops devices already reported.
        if (deviceClass.getMajorDeviceClass() == 0x200) {
            wanted = true;
            if (targetDevice != null) {
                wanted = remoteDevice.getBluetoothAddress().equals(targetDevice.getBtAddress());
            }
        }
        if (wanted && !foundDevices.contains(remoteDevice)) {
            foundDevices.addElement(remoteDevice);
            String friendlyName = null;
            try {
                // Passing false reads the name without forcing a new remote query. A null or empty
                // name falls back to the address.
                friendlyName = remoteDevice.getFriendlyName(false);
            } catch (IOException ignore) {
            }
            if (friendlyName == null || friendlyName.equals("")) {
                friendlyName = remoteDevice.getBluetoothAddress();
            }
            showStatus(org.kalmeo.kuix.core.f.a("BT_DEV_FOUND", new String[]{friendlyName}));
            final ClickableIcon clickable = new ClickableIcon();
            clickable.setName(remoteDevice.getBluetoothAddress());
            showList(clickable);
        }
    }

    public final void inquiryCompleted(int discType) {
        // Wakes the worker blocked after startInquiry. It is skipped when cancelled, since
        // stopSearch has already notified.
        if (!cancelled) {
            synchronized (lock) {
                lock.notify();
            }
        }
    }

    public final void servicesDiscovered(int transId, ServiceRecord[] servRecord) {
        if (foundServices != null) {
            // Only the first record of each batch is kept.
            foundServices.addElement(servRecord[0]);
        }
    }

    public final void serviceSearchCompleted(int transId, int respCode) {
        if (!cancelled) {
            synchronized (lock) {
                lock.notify();
            }
        }
    }

    private static synchronized String buildConnectionUrl(ServiceRecord serviceRecord) {
        StringBuffer addr;
        (addr = new StringBuffer()).append("btspp://");
        addr.append(serviceRecord.getHostDevice().getBluetoothAddress());
        addr.append(":");
        addr.append(findChannel(serviceRecord.getAttributeValue(4), rfcommUuid));
        addr.append(";master=false;encrypt=false;authenticate=false");
        return addr.toString();
    }

    /**
     * Walks sequences and alternatives depth-first. Inside one sequence it remembers the last
     * 1-byte unsigned value and whether protocolUuid appeared, and returns that value only when
     * both occur at the same level. For example, {rfcommUuid, 5} gives 5. A nested search that
     * misses sets `ret` back to -1. Any other data type yields -1.
     */
    private static int findChannel(DataElement dataElement, UUID protocolUuid) {
        int ret = -1;
        switch (dataElement.getDataType()) {
            case DataElement.DATSEQ:
            case DataElement.DATALT:
                boolean found = false;
                for (Enumeration enumeration = (Enumeration) dataElement.getValue(); enumeration.hasMoreElements();) {
                    DataElement child = (DataElement) enumeration.nextElement();
                    switch (child.getDataType()) {
                        case DataElement.U_INT_1:
                            ret = (int) child.getLong();
                            break;

                        case DataElement.UUID:
                            if (protocolUuid.equals(child.getValue())) {
                                found = true;
                            }
                            break;

                        case DataElement.DATSEQ:
                        case DataElement.DATALT:
                            if ((ret = findChannel(child, protocolUuid)) >= 0) {
                                return ret;
                            }
                            break;
                    }
                }

                if (found && ret >= 0) {
                    return ret;
                }
                break;
        }
        return -1;
    }

    /**
     * Static accessors let the companion action classes reach private state of this screen.
     */
    static ArenaScreen getConnectionListener(BluetoothDiscovery discovery) {
        return discovery.connectionListener;
    }

    static WaitingModel getChannelList(BluetoothDiscovery discovery) {
        return discovery.channelList;
    }

    static void showListOf(BluetoothDiscovery discovery, ComponentNode list) {
        discovery.showList(list);
    }

    static Element getUserWidget(BluetoothDiscovery discovery) {
        return discovery.userWidget;
    }
}
