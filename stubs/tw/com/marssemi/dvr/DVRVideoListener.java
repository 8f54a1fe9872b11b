/*
 * Stand-in for the camera vendor's DVR reader library, which no registry serves: the listener
 * that DVRVideoReader reports to.
 */
package tw.com.marssemi.dvr;

public interface DVRVideoListener {
    void dataReceived(byte[] data);

    void statusChanged(int status);
}
