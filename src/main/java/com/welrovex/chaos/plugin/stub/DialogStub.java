package com.welrovex.chaos.plugin.stub;

/**
 * Stub slots for floating or translucent activities (declared with a translucent theme).
 */
public class DialogStub extends ActivityStub {
    public static class P0 extends DialogStub {
    }

    public static class P1 extends DialogStub {
    }

    public static class P2 extends DialogStub {
    }
}
