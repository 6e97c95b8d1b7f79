/*
 * Adapts the Lollipop scan API to the older LeScanCallback interface. Each matching ScanResult is
 * unpacked into its device, RSSI and raw advertisement bytes and passed to the wrapped callback.
 * Scan failures are only logged. Closing is handed to the wrapped callback, which must implement
 * Closeable.
 */
package com.kontakt.sdk.android.factory;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.util.Log;

import com.kontakt.sdk.core.util.Preconditions;

import java.io.Closeable;
import java.io.IOException;

@TargetApi(21)
abstract class RangeCallbackL<T extends BluetoothAdapter.LeScanCallback> extends ScanCallback implements Closeable {

  private static final String TAG = RangeCallbackL.class.getSimpleName();

  protected final T wrappedScanCallback;

  RangeCallbackL(final T wrappedScanCallback) {
    Preconditions.checkNotNull(wrappedScanCallback, "Wrapped scan callback is null");
    this.wrappedScanCallback = wrappedScanCallback;
  }

  @Override
  public void onScanResult(int callbackType, ScanResult result) {
    // Only ALL_MATCHES reports are forwarded. First-match and match-lost reports are dropped, so
    // the wrapped callback never sees a device being lost.
    if (callbackType != ScanSettings.CALLBACK_TYPE_ALL_MATCHES) {
      return;
    }
    final ScanRecord scanRecord = result.getScanRecord();
    // A result without a scan record has no bytes to pass on, so it is skipped.
    if (scanRecord != null) {
      wrappedScanCallback.onLeScan(result.getDevice(), result.getRssi(), scanRecord.getBytes());
    }
  }

  @Override
  public void onScanFailed(int errorCode) {
    // The wrapped callback is not told about failures, so a failed scan simply delivers no
    // results.
    switch (errorCode) {
      case SCAN_FAILED_ALREADY_STARTED:
        Log.d(TAG, "Scan failed - application already started");
        break;
      case SCAN_FAILED_APPLICATION_REGISTRATION_FAILED:
        Log.d(TAG, "Scan failed - application registration failed");
        break;
      case SCAN_FAILED_FEATURE_UNSUPPORTED:
        Log.d(TAG, "Scan failed - feature unsupported");
        break;
      case SCAN_FAILED_INTERNAL_ERROR:
        Log.d(TAG, "Scan failed - internal error");
        break;
      default:
        Log.d(TAG, "Scan failed - error code = " + errorCode);
        break;
    }
  }

  @Override
  public void close() throws IOException {
    try {
      // If the wrapped callback does not implement Closeable, the call ends in an AssertionError
      // naming its class rather than an IOException.
      final Closeable closeable = (Closeable)wrappedScanCallback;
      closeable.close();
    } catch (final ClassCastException exception) {
      throw new AssertionError(String.format(
          "%s does not implement Closeable", wrappedScanCallback.getClass().getSimpleName()));
    }
  }
}
