/*
 * Checks that Tokenizer treats a run of delimiters as one and skips leading and trailing ones:
 * ".1..2.3." gives exactly three tokens, 1, 2 and 3.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** The app's version "x.y.z" is split with Tokenizer. */
public class TokenizerTest {

    @Test
    public void skipsRepeatedAndOuterDelimiters() {
        Tokenizer t = new Tokenizer(".1..2.3.", ".");
        assertEquals(3, t.countTokens());
        assertEquals("1", t.nextToken());
        assertEquals("2", t.nextToken());
        assertEquals("3", t.nextToken());
        assertFalse(t.hasMoreTokens());
    }
}
