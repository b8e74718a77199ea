/*
 * When executed, takes the stored node off the owner's chList property and returns true.
 */
package unnamed;

final class ChListAddAction implements Action {
    private final ComponentNode value;
    private final BluetoothDiscovery owner;

    ChListAddAction(BluetoothDiscovery owner, ComponentNode value) {
        this.owner = owner;
        this.value = value;
    }

    public final boolean execute() {
        BluetoothDiscovery.getChannelList(this.owner).removeProperty("chList", this.value);
        return true;
    }
}
