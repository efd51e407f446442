/*
 * Checks that ByteArrayResource keeps its own copy: changing the caller's array afterwards leaves
 * get returning the original bytes, and getSize reports three.
 */
package app.resource;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ByteArrayResourceTest {

    @Test
    public void keepsACopyOfTheBytes() {
        byte[] data = {1, 2, 3};
        ByteArrayResource resource = new ByteArrayResource(data);
        data[0] = 9;
        assertArrayEquals(new byte[] {1, 2, 3}, resource.get());
        assertEquals(3, resource.getSize());
    }
}
