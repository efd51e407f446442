// Stands in for the audio recorder library's sample rates (not served).
package recordingoptions;

public enum RecordingSampleRate {
    HZ_22050(22050);

    public final int hertz;

    RecordingSampleRate(int hertz) {
        this.hertz = hertz;
    }
}
