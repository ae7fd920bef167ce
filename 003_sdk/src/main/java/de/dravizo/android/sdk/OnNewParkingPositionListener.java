package de.dravizo.android.sdk;

/**
 * OnNewParkingPositionListener
 * to receive new parking positions found by the SDK
 */
public interface OnNewParkingPositionListener {
    /**
     * May be called with a replayed stored position as well as newly found ones.
     */
    void onNewParkingPosition(ParkingPosition parkingPosition);
}
