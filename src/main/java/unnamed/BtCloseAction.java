/*
 * Action that clears the state of the object SaveTask.getOwner returns, then dispatches a "doneok"
 * event.
 */
package unnamed;

final class BtCloseAction implements Action {

	private final SaveTask owner;
	
	BtCloseAction(SaveTask owner) {
		this.owner = owner;
	}
	
	public final boolean execute() {
        SaveTask.getOwner(this.owner).clearState();
        org.kalmeo.kuix.core.f.a().dispatch("doneok", null);
        return true;
    }
}
