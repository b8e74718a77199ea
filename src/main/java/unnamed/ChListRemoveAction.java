package unnamed;

final class ChListRemoveAction implements Action {
    private final ComponentNode entry;
    private final BluetoothDiscovery owner;

    ChListRemoveAction(BluetoothDiscovery owner, ComponentNode entry) {
        this.owner = owner;
        this.entry = entry;
    }

    public final boolean execute() {
        // Removes every chList item whose label equals the entry's label, then shows the list for
        // the entry. The entry must be a ClickableIcon. There is no list yet when the device came
        // from the known devices (a search for one user) rather than from an inquiry.
        FilteredIterator it = BluetoothDiscovery.getChannelList(this.owner).resolveValue("chList", false);

        while(it != null && it.hasNext()) {
            ClickableIcon item = (ClickableIcon)it.next();
            if (item.getLabel().equals(((ClickableIcon)this.entry).getLabel())) {
                BluetoothDiscovery.getChannelList(this.owner).removeProperty("chList", item);
            }
        }

        BluetoothDiscovery.showListOf(this.owner, this.entry);
        return true;
    }
}
