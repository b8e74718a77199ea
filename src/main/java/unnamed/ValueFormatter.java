/*
 * Base class for nodes that format a value together with its change from a previous value.
 */
package unnamed;

public abstract class ValueFormatter extends ComponentNode {
    /**
     * Prints v2 and, when it differs from v1, the signed change in brackets; e.g. (true, 10, 15)
     * gives "15% [+5%]", and (false, 7, 7) gives "7".
     */
    protected static String formatValue(boolean isPercentage, int v1, int v2) {
		StringBuffer buffer = new StringBuffer(32);
		buffer.append(v2);
		if (isPercentage) {
			buffer.append('%');
		}
		if (v2 != v1) {
			buffer.append(" [");
			if (v2 >= v1) {
				buffer.append('+');
			}
			buffer.append(v2 - v1);
			if (isPercentage) {
				buffer.append('%');
			}
			buffer.append("]");
		}
		return buffer.toString();
	}
}
