package com.calberex.mobile.pos;

public final class PaymentServiceRunnable implements Runnable {
    public final int variant;
    public final z0.a_2 task;

    public PaymentServiceRunnable(z0.a_2 task, int i) {
        this.variant = i;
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
