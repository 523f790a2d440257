package com.obtatec.library;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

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

    private static final EnumEntries<DeviceState> ENTRIES;

    static {
        ENTRIES = EnumEntriesKt.enumEntries(values());
    }

    public static EnumEntries<DeviceState> getEntries() {
        return ENTRIES;
    }
}
