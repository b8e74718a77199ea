/*
 * Action whose execute disposes the given BluetoothDiscovery's user widget, clears its "chList"
 * list and returns true.
 */
package unnamed;

final class ChatListTask implements Action {
    private final BluetoothDiscovery owner;

    ChatListTask(BluetoothDiscovery owner) {
        this.owner = owner;
    }

    public final boolean execute() {
        BluetoothDiscovery.getUserWidget(this.owner).dispose();
        BluetoothDiscovery.getChannelList(this.owner).clearProperty("chList");
        return true;
    }
}
