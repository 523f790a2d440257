package com.calberex.mobile.pos;

import kotlin.jvm.functions.Function0;

public final class PaymentServiceStringTask implements Function0<Object> {
    public final int variant;
    public final ObtaTecPaymentService service;
    public final String argument;

    public PaymentServiceStringTask(ObtaTecPaymentService obtaTecPaymentService, String str, int i) {
        this.variant = i;
        this.service = obtaTecPaymentService;
        this.argument = str;
    }

    @Override
    public final Object invoke() {
        switch (this.variant) {
            case 0:
                return ObtaTecPaymentService.runStringTask(this.service, this.argument);
            default:
                return ObtaTecPaymentService.runAlternateStringTask(this.service, this.argument);
        }
    }
}
