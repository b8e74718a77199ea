/*
 * Adds no members of its own, so implementers take on only EventHandler's contract.
 */
package unnamed;

public interface ResourceListener2 extends EventHandler
{
}
