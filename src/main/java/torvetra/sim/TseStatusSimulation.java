/*
 * Simulates the TSE status in memory by holding a self-test flag, a server port and the epoch
 * second of the last time setting; the time counts as set only within the configured sync window
 * after that moment.
 */
package torvetra.sim;

import java.time.Instant;

import torvetra.ITseStatus;
import torvetra.torvetra_2;

public class TseStatusSimulation implements ITseStatus {
    private boolean tseSelfTested = false;
    private long lastTimeSet = 0;
    /**
     * Ten minutes (600 seconds) by default; setSyncDurationTime replaces it.
     */
    private long maxSecondsBetweenTimeUpdates = 10 * 60;
    private int serverPort;

    public TseStatusSimulation() {

    }

    @Override
    public void setServerPort(int port) {
        serverPort = port;
    }

    @Override
    public int getServerPort() {
        return serverPort;
    }

    @Override
    public void setSyncDurationTime(long durationInSeconds) {
        maxSecondsBetweenTimeUpdates = durationInSeconds;
    }

    @Override
    public boolean isTseSelfTested() {
        return tseSelfTested;
    }

    @Override
    public void setTseSelfTested(boolean tseSelfTested) {
        this.tseSelfTested = tseSelfTested;
    }

    @Override
    public boolean isTseTimeSet() {
        long currentTimeStamp = Instant.now().getEpochSecond();
        // Set at 1000 with a 600 limit, this reads true at 1600 and false at 1601.
        if (currentTimeStamp - lastTimeSet > maxSecondsBetweenTimeUpdates) {
            return false;
        }
        return true;
    }

    @Override
    public void setTseTimeSet(boolean tseTimeSet) {
        if (!tseTimeSet) {
            // Zero means the time reads as unset, as it does before any call here.
            lastTimeSet = 0;
        }
        else {
            lastTimeSet = Instant.now().getEpochSecond();
        }
    }

    @Override
    public torvetra_2.Mode getMode() {
        return torvetra_2.Mode.Simulation;
    }
}
