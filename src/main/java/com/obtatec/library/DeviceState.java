package com.obtatec.library;

import t0.a_2;
import t0.b_2;

public enum DeviceState {
    IDLE,
    WAITING_FOR_CARD,
    INSERT_CARD,
    READING_CARD,
    PROCESSING,
    INPUT_PIN,
    PIN_DATA,
    CARD_DATA,
    CARD_REMOVED,
    DECLINED,
    FAILED,
    CANCELLED,
    TIMEOUT,
    SUCCESS;

    private static final a_2 ENTRIES;

    static {
        ENTRIES = new b_2(values());
    }

    public static a_2 getEntries() {
        return ENTRIES;
    }
}
