/*
 * Stand-in for the terminal SDK's EMV level 2 kernel interface (a device that can't be had here).
 * The app only checks that it is there; the card reading itself is simulated by TransactionHandler.
 */
package com.obtatec.cloudpos.aidl.emv;

public class AidlEmvL2 {
}
