/*
 * Stand-in for the payment terminal's SDK entry point (a device that can't be had here). The app
 * finds it by reflection: init(Application), the EMV accessor getEmv() and the receipt printer.
 * The printer keeps every line it is sent, and shows it on standard output, so a run can read
 * what was printed.
 */
package com.posdevice;

import android.app.Application;

import com.obtatec.cloudpos.aidl.emv.AidlEmvL2;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ApplicationHandler {
    private static Application application;
    private static AidlEmvL2 emv;
    private static Printer printer;

    private ApplicationHandler() {
    }

    public static synchronized void init(Application app) {
        if (application != app) {
            application = app;
            emv = new AidlEmvL2();
            printer = new Printer();
        }
    }

    public static synchronized AidlEmvL2 getEmv() {
        return emv;
    }

    public static synchronized Printer getPrinter() {
        return printer;
    }

    /** The thermal printer: one call prints one line. */
    public static final class Printer {
        public final List<String> printedLines = new CopyOnWriteArrayList<>();

        public void printText(String line) {
            printedLines.add(line);
            System.out.println("[printer] " + line);
        }
    }
}
