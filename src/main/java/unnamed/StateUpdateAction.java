/*
 * Queued action that passes a BluetoothDiscovery state number and text to its connection
 * listener's applyState when that listener is non-null, and always reports success.
 */
package unnamed;

final class StateUpdateAction implements Action {

	private final int state;
	private final String text;
	private final BluetoothDiscovery owner;
	
    StateUpdateAction(BluetoothDiscovery owner, int state, String text) {
        this.owner = owner;
        this.state = state;
        this.text = text;
    }

    public final boolean execute() {
    	if (BluetoothDiscovery.getConnectionListener(owner) != null) {
    		BluetoothDiscovery.getConnectionListener(owner).applyState(state, text);
    	}
        return true;
    }
}
