package com.calberex.mobile.pos;

public final class PaymentServiceStringTask implements z0.a_2 {
    public final int variant;
    public final ObtaTecPaymentService service;
    public final String argument;

    public PaymentServiceStringTask(ObtaTecPaymentService obtaTecPaymentService, String str, int i) {
        this.variant = i;
        this.service = obtaTecPaymentService;
        this.argument = str;
    }

    @Override
    public final Object a() {
        switch (this.variant) {
            case 0:
                return ObtaTecPaymentService.runStringTask(this.service, this.argument);
            default:
                return ObtaTecPaymentService.runAlternateStringTask(this.service, this.argument);
        }
    }
}
