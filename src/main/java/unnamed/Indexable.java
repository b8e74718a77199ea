/*
 * Contract with one method that maps any object to an int score.
 */
package unnamed;

public interface Indexable {
	public int score(Object object);
}
