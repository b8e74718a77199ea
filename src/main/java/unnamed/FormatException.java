package unnamed;

import java.io.IOException;

/**
 * Thrown when stored data has a format version that this client does not read.
 */
public class FormatException extends IOException {
}
