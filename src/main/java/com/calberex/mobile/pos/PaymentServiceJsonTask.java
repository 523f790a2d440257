package com.calberex.mobile.pos;

import org.json.JSONObject;

public final class PaymentServiceJsonTask implements z0.a_2 {
    public final int variant;
    public final ObtaTecPaymentService service;
    public final JSONObject payload;

    public PaymentServiceJsonTask(ObtaTecPaymentService obtaTecPaymentService, JSONObject jSONObject, int i) {
        this.variant = i;
        this.service = obtaTecPaymentService;
        this.payload = jSONObject;
    }

    @Override
    public final Object a() {
        switch (this.variant) {
            case 0:
                return ObtaTecPaymentService.runJsonTask(this.service, this.payload);
            default:
                return ObtaTecPaymentService.runAlternateJsonTask(this.service, this.payload);
        }
    }
}
