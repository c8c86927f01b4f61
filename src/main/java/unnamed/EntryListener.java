/*
 * Callback interface that hands a DeviceInfo to the implementer through onEntry.
 */
package unnamed;

public interface EntryListener {
    void onEntry(DeviceInfo deviceInfo);
}
