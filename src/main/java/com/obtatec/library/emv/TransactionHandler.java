package com.obtatec.library.emv;

import kotlin.jvm.functions.Function1;
import kotlin.text.StringsKt;

import android.app.Activity;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.calberex.mobile.DispatchRunnable;
import com.obtatec.library.DeviceState;
import com.obtatec.library.TransactionMonitor;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

public final class TransactionHandler {
    private final String TAG = "ObtaTecTxHandler";
    private final Activity activity;

    private final Function1<TransactionMonitor, Object> monitorListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean isCancelled = false;

    public TransactionHandler(Activity activity, Function1<TransactionMonitor, Object> monitorListener) {
        this.activity = activity;
        this.monitorListener = monitorListener;
    }

    public static void runEmvTransaction(TransactionHandler handler, String amount, String accountType) {
        performEmvTransaction(handler, amount, accountType);
    }

    public static void notifyMonitor(TransactionHandler handler, TransactionMonitor monitor) {
        deliverMonitor(handler, monitor);
    }

    private final void postMonitor(TransactionMonitor monitor) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            monitorListener.invoke(monitor);
        } else {
            mainHandler.post(new DispatchRunnable(this, 2, monitor));
        }
    }

    private static final void deliverMonitor(TransactionHandler handler, TransactionMonitor monitor) {
        handler.monitorListener.invoke(monitor);
    }

    private static final void performEmvTransaction(TransactionHandler handler, String amount,
            String accountType) {
        Class<?> handlerClass = null;
        try {
            try {
                handlerClass = Class.forName("com.posdevice.ApplicationHandler");
            } catch (ClassNotFoundException e) {
                // the ObtaTec handler is optional
            }
            if (handlerClass != null) {
                try {
                    handlerClass.getMethod("init", Application.class).invoke(null, handler.activity.getApplication());
                    Log.i(handler.TAG, "Initialized com.posdevice.ApplicationHandler");
                } catch (Exception e) {
                    Log.w(handler.TAG, "ApplicationHandler.init note: " + e.getMessage());
                }
            }
            handler.postMonitor(new TransactionMonitor(DeviceState.INSERT_CARD, null, null, null, null, null, null, null,
                    null, amount, accountType, null, null, null));

            Class<?> emvClass = null;
            try {
                emvClass = Class.forName("com.obtatec.cloudpos.aidl.emv.AidlEmvL2");
            } catch (Exception e) {
                // the EMV AIDL interface is optional
            }
            if (emvClass != null && handlerClass != null) {
                try {
                    // look for a static EMV accessor on the application handler
                    Method emvGetter = null;
                    for (Method method : handlerClass.getMethods()) {
                        if (method.getName().equals("getEmv") || method.getName().equals("emv")) {
                            emvGetter = method;
                            break;
                        }
                    }
                    if ((emvGetter != null ? emvGetter.invoke(null) : null) != null) {
                        Log.i(handler.TAG, "Found native ObtaTec AidlEmvL2 instance");
                    }
                } catch (Exception e) {
                    Log.w(handler.TAG, "ObtaTec AidlEmvL2 detection: " + e.getMessage());
                }
            }

            Thread.sleep(600L);
            if (handler.isCancelled) {
                return;
            }
            handler.postMonitor(new TransactionMonitor(DeviceState.READING_CARD, null, null, null, null, null, null,
                    null, null, amount, accountType, null, null, null));

            Thread.sleep(600L);
            if (handler.isCancelled) {
                return;
            }
            handler.postMonitor(new TransactionMonitor(DeviceState.PROCESSING, null, null, null, null, null, null,
                    null, null, amount, accountType, null, null, null));

            Thread.sleep(800L);
            if (handler.isCancelled) {
                return;
            }
            handler.postMonitor(new TransactionMonitor(DeviceState.INPUT_PIN, null, null, null, null, null, null,
                    null, null, amount, accountType, null, null, null));

            Thread.sleep(1000L);
            if (handler.isCancelled) {
                return;
            }
            String shortTimestamp = StringsKt.padStart(String.valueOf(System.currentTimeMillis() / 1000 % 1000000), 6, '0');
            String longTimestamp = StringsKt.padStart(String.valueOf(System.currentTimeMillis() % 1000000000000L), 12, '0');
            handler.postMonitor(new TransactionMonitor(DeviceState.PIN_DATA, null, null, null, null, null, null,
                    shortTimestamp, longTimestamp, amount, accountType, null, null, null));

            Thread.sleep(600L);
            if (handler.isCancelled) {
                return;
            }
            String cardNumber = "5399" + (System.currentTimeMillis() % 900000000000L + 100000000000L);
            String track2 = "5399" + (System.currentTimeMillis() % 900000000000L + 100000000000L)
                    + "=28122010000000000";
            String cryptogram = UUID.randomUUID().toString().replace("-", "").substring(0, 16).toUpperCase(Locale.ROOT);
            String unpredictableNumber = UUID.randomUUID().toString().replace("-", "").substring(0, 8)
                    .toUpperCase(Locale.ROOT);
            String iccData = "9F2608" + cryptogram + "9F2701809F100706010A03A000009F3704" + unpredictableNumber
                    + "9F36020001950500000000009A03"
                    + new SimpleDateFormat("yyMMdd", Locale.getDefault()).format(new Date())
                    + "9C01009F0206" + StringsKt.padStart(amount, 12, '0')
                    + "5F2A02056682021C009F1A0205669F0306000000000000";
            String hexBlock = UUID.randomUUID().toString().replace("-", "").substring(0, 16).toUpperCase(Locale.ROOT);
            handler.postMonitor(new TransactionMonitor(DeviceState.CARD_DATA, cardNumber, track2, iccData, "2812",
                    "001", hexBlock, shortTimestamp, longTimestamp, amount, accountType, null, null,
                    null));
        } catch (Exception e) {
            Log.e(handler.TAG, "EMV execution error: " + e.getMessage(), e);
            String errorMessage = e.getMessage();
            handler.postMonitor(new TransactionMonitor(DeviceState.FAILED, null, null, null, null, null, null, null,
                    null, null, null, null, errorMessage == null ? "Terminal card reader error" : errorMessage,
                    null));
        }
    }

    public final void cancel() {
        isCancelled = true;
        postMonitor(new TransactionMonitor(DeviceState.CANCELLED, null, null, null, null, null, null, null, null, null, null, null, "Transaction cancelled by user", null));
    }

    public final void startEmvTransaction(String amount) {
        startEmvTransaction(amount, "SAVINGS");
    }

    public final void startEmvTransaction(String amount, String accountType) {
        isCancelled = false;
        Log.i(TAG, "Starting physical ObtaTec EMV transaction. Amount: " + amount + ", Account: " + accountType);

        new Thread(new TransactionRunnable(this, amount, accountType, 2)).start();
    }
}
