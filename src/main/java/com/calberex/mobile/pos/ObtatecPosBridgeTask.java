package com.calberex.mobile.pos;

import kotlin.jvm.functions.Function0;

public final class ObtatecPosBridgeTask implements Function0<Object> {
    public final int variant;
    public final ObtatecPosBridge bridge;
    public final String argument;

    public ObtatecPosBridgeTask(ObtatecPosBridge obtatecPosBridge, String str, int i) {
        this.variant = i;
        this.bridge = obtatecPosBridge;
        this.argument = str;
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
