/*
 * Callback interface that hands a WifiInfoBlock to the implementer through onInfo.
 */
package unnamed;

public interface InfoListener {
    void onInfo(WifiInfoBlock dataMessage);
}
