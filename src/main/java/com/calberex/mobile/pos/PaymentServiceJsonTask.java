package com.calberex.mobile.pos;

import kotlin.jvm.functions.Function0;

import org.json.JSONObject;

public final class PaymentServiceJsonTask implements Function0<Object> {
    public final int variant;
    public final ObtaTecPaymentService service;
    public final JSONObject payload;

    public PaymentServiceJsonTask(ObtaTecPaymentService service, JSONObject payload, int variant) {
        this.variant = variant;
        this.service = service;
        this.payload = payload;
    }

    @Override
    public final Object invoke() {
        switch (this.variant) {
            case 0:
                return ObtaTecPaymentService.notifyApproved(this.service, this.payload);
            default:
                return ObtaTecPaymentService.notifyDeclined(this.service, this.payload);
        }
    }
}
