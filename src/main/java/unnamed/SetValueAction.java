/*
 * When executed, hands its stored index and value to applyState on its BluetoothServer's listener,
 * and always returns true.
 */
package unnamed;

final class SetValueAction implements Action
{
    private final int index;
    private final String value;
    private final BluetoothServer target;
    
    SetValueAction(final BluetoothServer target, final int index, final String value) {
        this.target = target;
        this.index = index;
        this.value = value;
    }
    
    public final boolean execute() {
        BluetoothServer.getListener(this.target).applyState(this.index, this.value);
        return true;
    }
}
