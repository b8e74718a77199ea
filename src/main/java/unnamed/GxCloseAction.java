/*
 * Action that clears the state of the object SaveTask2.getOwner returns.
 */
package unnamed;

final class GxCloseAction implements Action {

	private final SaveTask2 owner;
	
	GxCloseAction(SaveTask2 owner) {
		this.owner = owner;
	}
	
	public final boolean execute() {
        SaveTask2.getOwner(owner).clearState();
        return true;
    }
}
