package com.calberex.mobile.pos;

import kotlin.jvm.functions.Function0;

public final class PaymentServiceRunnable implements Runnable {
    public final int variant;
    public final Function0<Object> task;

    public PaymentServiceRunnable(Function0<Object> task, int variant) {
        this.variant = variant;
        this.task = task;
    }

    @Override
    public final void run() {
        switch (this.variant) {
            case 0:
                ObtaTecPaymentService.runTask(this.task);
                break;
            default:
                ObtatecPosBridge.invokeOnMainThread(this.task);
                break;
        }
    }
}
