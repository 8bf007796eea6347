package com.quanovex.uni_tencent_call;

/**
 * Custom rendering of remote users' frames. The call page keeps one renderer per user in a map
 * that nothing fills yet, and stops a user's renderer when that user leaves.
 */
public class TestCustomVideo {
    /**
     * It is static, so renderers can be made without a TestCustomVideo instance.
     */
    public static class TestRenderVideoFrame {
        /** Holds no frames or threads, so stopping releases nothing. */
        public void stop() {
        }
    }
}
