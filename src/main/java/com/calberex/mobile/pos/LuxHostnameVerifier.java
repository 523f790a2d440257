package com.calberex.mobile.pos;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

public final class LuxHostnameVerifier implements HostnameVerifier {
    @Override
    public final boolean verify(String hostname, SSLSession session) {
        return LuxPaymentService.verifyHostname(hostname, session);
    }
}
