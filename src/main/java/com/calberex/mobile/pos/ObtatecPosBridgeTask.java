package com.calberex.mobile.pos;

public final class ObtatecPosBridgeTask implements z0.a_2 {
    public final int variant;
    public final ObtatecPosBridge bridge;
    public final String argument;

    public ObtatecPosBridgeTask(ObtatecPosBridge obtatecPosBridge, String str, int i) {
        this.variant = i;
        this.bridge = obtatecPosBridge;
        this.argument = str;
    }

    @Override
    public final Object a() {
        switch (this.variant) {
            case 0:
                return ObtatecPosBridge.evaluateErrorJs(this.bridge, this.argument);
            case 1:
                return ObtatecPosBridge.evaluateDeclinedJs(this.bridge, this.argument);
            case 2:
                return ObtatecPosBridge.evaluateStateJs(this.bridge, this.argument);
            default:
                return ObtatecPosBridge.evaluateApprovedJs(this.bridge, this.argument);
        }
    }
}
