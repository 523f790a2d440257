package com.calberex.mobile.pos;

import kotlin.jvm.functions.Function0;

public final class PaymentServiceStringTask implements Function0<Object> {
    public final int variant;
    public final ObtaTecPaymentService service;
    public final String argument;

    public PaymentServiceStringTask(ObtaTecPaymentService service, String argument, int variant) {
        this.variant = variant;
        this.service = service;
        this.argument = argument;
    }

    @Override
    public final Object invoke() {
        switch (this.variant) {
            case 0:
                return ObtaTecPaymentService.notifyStateChanged(this.service, this.argument);
            default:
                return ObtaTecPaymentService.notifyError(this.service, this.argument);
        }
    }
}
