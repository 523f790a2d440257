package com.calberex.mobile.pos;

import com.obtatec.library.TransactionMonitor;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final class PaymentServiceCallback implements Function0<Object>, Function1<TransactionMonitor, Object> {
    public final ObtaTecPaymentService service;

    public PaymentServiceCallback(ObtaTecPaymentService service) {
        this.service = service;
    }

    @Override
    public Object invoke() {
        return ObtaTecPaymentService.createTransactionHandler(this.service);
    }

    @Override
    public Object invoke(TransactionMonitor monitor) {
        return ObtaTecPaymentService.onTransactionMonitor(this.service, monitor);
    }
}
