/*
 * Wraps a byte array as a Glide Resource whose reported size is its byte count.
 */
package app.resource;

import util.ByteArrays;

import com.bumptech.glide.load.engine.Resource;

public class ByteArrayResource implements Resource<byte[]> {

    private final byte[] data;

    public ByteArrayResource(byte[] data) {
        this.data = ByteArrays.copy(data);
    }

    @Override public byte[] get() {
        // Returns the held field itself, so callers share that array with this resource.
        return data;
    }

    @Override public int getSize() {
        return data.length;
    }

    /**
     * Does nothing, so the array stays usable after recycling.
     */
    @Override public void recycle() { /* Purposely left blank. */ }

    @Override public Class<byte[]> getResourceClass() {
        return byte[].class;
    }
}
