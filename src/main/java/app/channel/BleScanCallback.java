/*
 * Forwards every BLE scan result, single or batched, to BleScanner.handleScanResult for its owner,
 * and hands scan failures to the owner's handler as a kind-1 ScanDispatch carrying the error code.
 */
package app.channel;

import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;

import java.util.List;

public final class BleScanCallback extends ScanCallback {

    public final BleScanner owner;

    public BleScanCallback(BleScanner owner) {
        this.owner = owner;
    }

    @Override
    public final void onBatchScanResults(List<ScanResult> results) {
        for (ScanResult result : results) {
            BleScanner.handleScanResult(owner, result);
        }
    }

    @Override
    public final void onScanFailed(int errorCode) {
        // Posted rather than applied here, so the owner's scanning and lastError fields change on
        // the handler's thread.
        this.owner.handler.post(new ScanDispatch(owner, errorCode, 1));
    }

    @Override
    public final void onScanResult(int callbackType, ScanResult result) {
        BleScanner.handleScanResult(this.owner, result);
    }
}
