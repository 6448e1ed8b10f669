package jp.zenvanex.omotenashi.id;

/**
 * Where the install ID and its sent flag are kept.
 */
public interface InstallIdManger {
    String read();

    void write(String installId);

    void writeStatus();

    boolean getStatus();
}
