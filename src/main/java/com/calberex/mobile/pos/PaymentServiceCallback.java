package com.calberex.mobile.pos;

import com.obtatec.library.TransactionMonitor;

import z0.l_2;

public final class PaymentServiceCallback implements z0.a_2, l_2 {
    public final ObtaTecPaymentService service;

    public PaymentServiceCallback(ObtaTecPaymentService obtaTecPaymentService) {
        this.service = obtaTecPaymentService;
    }

    @Override
    public Object a() {
        return ObtaTecPaymentService.invokeServiceCallback(this.service);
    }

    @Override
    public Object c(Object object) {
        return ObtaTecPaymentService.onTransactionMonitor(this.service, (TransactionMonitor) object);
    }
}
