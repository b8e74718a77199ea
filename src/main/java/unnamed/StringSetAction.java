/*
 * When executed, sets the owner's channel list status to the stored string. It skips the call when
 * no channel list exists and always returns true.
 */
package unnamed;

final class StringSetAction implements Action {
    private final String value;
    private final BluetoothDiscovery owner;

    StringSetAction(BluetoothDiscovery owner, String value) {
        this.owner = owner;
        this.value = value;
    }

    public final boolean execute() {
        if (BluetoothDiscovery.getChannelList(this.owner) != null) {
            BluetoothDiscovery.getChannelList(this.owner).setStatus(this.value);
        }

        return true;
    }
}
