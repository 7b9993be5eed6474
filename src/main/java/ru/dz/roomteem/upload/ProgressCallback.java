package ru.dz.roomteem.upload;

/**
 * What an upload has done so far, and the user's wish to cancel it.
 */
public class ProgressCallback {
    protected volatile long bytesTotal, bytesDone;
    protected volatile boolean cancelRequested;

    public void setBytesTotal(long bytesTotal) {
        this.bytesTotal = bytesTotal;
    }

    public void setBytesDone(long bytesDone) {
        this.bytesDone = bytesDone;
    }

    public void requestCancel() {
        cancelRequested = true;
    }

    public boolean isCancelRequested() {
        return cancelRequested;
    }

    public void updateFrom(ProgressCallback other) {
        bytesTotal = other.bytesTotal;
        bytesDone = other.bytesDone;
        cancelRequested = other.cancelRequested;
    }
}
