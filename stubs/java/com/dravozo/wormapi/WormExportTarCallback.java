// Stand-in for the TSE SDK com.dravozo.wormapi (a device SDK, not served): receives the tar export
// chunk by chunk; a non-zero answer stops the export.
package com.dravozo.wormapi;

public interface WormExportTarCallback {
    int onNewData(byte[] bytes);
}
