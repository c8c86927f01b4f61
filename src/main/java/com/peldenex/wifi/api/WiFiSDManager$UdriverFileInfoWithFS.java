/*
 * Pairs a UdriverFileInfo with an FsDirectoryEntry and the owning WiFiSDManager; the constructor
 * only stores the three references.
 */
package com.peldenex.wifi.api;

import de.waldheinz.fs.FsDirectoryEntry;

public class WiFiSDManager$UdriverFileInfoWithFS {

    UdriverFileInfo udriverFileInfo;
    FsDirectoryEntry fsDirectoryEntry;
    final WiFiSDManager manager;

    public WiFiSDManager$UdriverFileInfoWithFS(WiFiSDManager manager, UdriverFileInfo udriverFileInfo,
            FsDirectoryEntry fsDirectoryEntry) {
        this.manager = manager;
        this.fsDirectoryEntry = fsDirectoryEntry;
        this.udriverFileInfo = udriverFileInfo;
    }

}
