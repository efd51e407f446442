/*
 * Checks that CamelCaseSplitter breaks words at lower-to-upper boundaries, lowering each capital,
 * and leaves inputs without such boundaries unchanged.
 */
package app.cloudapi;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CamelCaseSplitterTest {

    @Test
    public void splitsEachLowerUpperBoundaryAndLowersTheCapital() {
        assertEquals("Trigger not found", CamelCaseSplitter.splitCamelCase("TriggerNotFound"));
        assertEquals("Activated", CamelCaseSplitter.splitCamelCase("Activated"));
        assertEquals("ACK ok", CamelCaseSplitter.splitCamelCase("ACK ok"));
    }
}
