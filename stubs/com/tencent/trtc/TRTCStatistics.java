// Stand-in for the Tencent TRTC SDK's statistics class: the project only receives it.
package com.tencent.trtc;

/**
 * Empty here, unlike the SDK's class, which carries fields such as rtt.
 */
public class TRTCStatistics {
}
