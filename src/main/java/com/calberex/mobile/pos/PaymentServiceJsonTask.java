package com.calberex.mobile.pos;

import kotlin.jvm.functions.Function0;

import org.json.JSONObject;

public final class PaymentServiceJsonTask implements Function0<Object> {
    public final int variant;
    public final ObtaTecPaymentService service;
    public final JSONObject payload;

    public PaymentServiceJsonTask(ObtaTecPaymentService obtaTecPaymentService, JSONObject jSONObject, int i) {
        this.variant = i;
        this.service = obtaTecPaymentService;
        this.payload = jSONObject;
    }

    @Override
    public final Object invoke() {
        switch (this.variant) {
            case 0:
                return ObtaTecPaymentService.runJsonTask(this.service, this.payload);
            default:
                return ObtaTecPaymentService.runAlternateJsonTask(this.service, this.payload);
        }
    }
}
