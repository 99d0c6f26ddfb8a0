/*
 * Keeps received-byte readings with their capture time, in the order added, and drops those a
 * minute old or older. addSample trims only once more than 120 samples are held, while getSamples
 * trims on every call and returns a copy that callers can use outside the lock.
 */
package it.valrevan.openvpn;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class TrafficHistory {
    private final LinkedList<Sample> samples = new LinkedList<>();

    public static class Sample {
        public long timestamp;
        public long bytesIn;

        public Sample(long timestamp, long bytesIn) {
            this.timestamp = timestamp;
            this.bytesIn = bytesIn;
        }
    }

    /**
     * Removes from the head while the oldest sample is at least 60000 ms old; at now=100000 a
     * sample from 40000 goes, while one from 40001 stays and ends the scan.
     */
    private void removeExpired(long now) {
        while (true) {
            Sample item = samples.peekFirst();
            if (item == null)
                break;
            if (now - item.timestamp >= 60000)
                samples.removeFirst();
            else
                break;
        }
    }

    public synchronized List<Sample> getSamples() {
        long now = System.currentTimeMillis();
        removeExpired(now);
        return new ArrayList<>(samples);
    }

    public synchronized void addSample(long bytesIn) {
        long now = System.currentTimeMillis();

        samples.add(new Sample(now, bytesIn));

        // Drop samples older than a minute once more than 120 are held
        if (samples.size() > 120)
            removeExpired(now);
    }
}
