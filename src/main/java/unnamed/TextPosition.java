package unnamed;

/**
 * Something that can tell where it stands in a text, for error messages.
 */
public interface TextPosition
{
    /**
     * A short description of the current position, for example the line and column.
     */
    String describe();
}
