package com.calberex.mobile.pos;

import kotlin.jvm.functions.Function0;

public final class ObtatecPosBridgeTask implements Function0<Object> {
    public final int variant;
    public final ObtatecPosBridge bridge;
    public final String argument;

    public ObtatecPosBridgeTask(ObtatecPosBridge bridge, String argument, int variant) {
        this.variant = variant;
        this.bridge = bridge;
        this.argument = argument;
    }

    @Override
    public final Object invoke() {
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
