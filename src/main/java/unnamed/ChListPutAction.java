/*
 * When executed, adds the stored node to the owner's chList property. It does nothing when the
 * owner has no channel list yet, and it always returns true.
 */
package unnamed;

final class ChListPutAction implements Action {
    private final ComponentNode value;
    private final BluetoothDiscovery owner;

    ChListPutAction(BluetoothDiscovery owner, ComponentNode value) {
        this.owner = owner;
        this.value = value;
    }

    public final boolean execute() {
        if (BluetoothDiscovery.getChannelList(this.owner) != null) {
            BluetoothDiscovery.getChannelList(this.owner).addProperty("chList", this.value);
        }

        return true;
    }
}
