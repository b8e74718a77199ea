/*
 * Single-method callback run on demand; execute hands a boolean result back to its caller.
 */
package unnamed;

public interface Action
{
    boolean execute();
}
