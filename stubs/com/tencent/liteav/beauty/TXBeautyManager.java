// Stand-in for the Tencent TRTC SDK's beauty-filter interface: the setters this project calls.
package com.tencent.liteav.beauty;

public interface TXBeautyManager {
    void setBeautyStyle(int beautyStyle);

    void setBeautyLevel(float beautyLevel);

    void setWhitenessLevel(float whitenessLevel);

    void setRuddyLevel(float ruddyLevel);
}
