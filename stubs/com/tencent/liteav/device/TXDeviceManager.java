// Stand-in for the Tencent TRTC SDK's device interface: the camera switch this project calls.
package com.tencent.liteav.device;

public interface TXDeviceManager {
    int switchCamera(boolean frontCamera);
}
