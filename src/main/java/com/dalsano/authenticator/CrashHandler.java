/*
 * Installs a process-wide handler for uncaught exceptions that logs the crash, shows a short
 * toast, and opens an email chooser prefilled with a plain-text report, then passes the exception
 * on. The report lists the package version, manufacturer, model, SDK release with its code name
 * and the current time, followed by the stack trace of the throwable and of each cause. init must
 * run before any crash, because it stores the context used by the toast and the email activity and
 * records the previous handler that the finally block forwards to.
 */
package com.dalsano.authenticator;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * UncaughtException handler to catch app crashes and send a log by email.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private static CrashHandler instance;

    /**
     * Null until init runs; handleException passes this field to sendReport, so sendReport's
     * parameter and this field hold the same object.
     */
    private Context context;

    private final SimpleDateFormat dateFormat;

    private final String tag;

    /**
     * The handler that was installed before init replaced it; may be null, and then nothing runs
     * after the report.
     */
    private Thread.UncaughtExceptionHandler defaultHandler;

    /**
     * singleton
     */
    private CrashHandler() {
        super();
        dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        tag = "CrashHandler";
    }

    public synchronized static CrashHandler getInstance() {
        if (instance == null) {
            instance = new CrashHandler();
        }
        return instance;
    }

    /**
     * @param context application context reference
     * @param ex      Throwable to report about
     * @return Information about crash formatted and build.
     */
    private String buildReport(Context context, Throwable ex) {

        Map<String, String> deviceInfos = collectDeviceInfo(context);

        StringBuffer deviceInfoBuffer = new StringBuffer();

        for (Map.Entry<String, String> entry : deviceInfos.entrySet()) {
            // Keys already end in ": " and values in a newline, so key "MODEL: " with value "X\n"
            // gives "MODEL:  = X" and then a blank line; HashMap order is not fixed, so line order
            // may vary.
            deviceInfoBuffer.append(entry.getKey() + " = " + entry.getValue() + "\n");
        }

        // append returns the same buffer, so the device lines and the stack traces share one
        // StringBuffer.
        StringBuffer reportBuffer = deviceInfoBuffer.append("\n\n" + "Stack Trace :" + "\n");

        Writer writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        Throwable t = ex;
        // Walks the cause chain until getCause returns null, with a separator between traces;
        // printStackTrace already nests each cause, so every cause also appears again as its own
        // trace.
        while (t != null) {
            t.printStackTrace(printWriter);
            t = t.getCause();
            if (t != null) {
                printWriter.print("\nCaused By:\n");
            }
        }
        printWriter.close();

        return reportBuffer.append(writer.toString()).toString();
    }


    private void handleException(Throwable e) {
        if (e == null) {
            // In case we couldn't catch application exception, we just ignore
            return;
        }

        // Show a toast to warn user about exception occurrence
        new Thread() {
            @Override
            public void run() {
                // Toast needs a Looper on the calling thread: prepare creates one, and loop blocks
                // this helper thread so it can process the toast, while the report continues on
                // the crashing thread.
                Looper.prepare();
                Toast.makeText(context, "Exception occurred", Toast.LENGTH_SHORT).show();
                Looper.loop();
            }
        }.start();

        // Compute exception stacktrace and regarding device informations
        // then send it by mail

        sendReport(context, e);
    }

    /**
     * get device information
     *
     * @param ctx instance of a Context
     * @return device build informations, package informations and crash time.
     */
    private Map<String, String> collectDeviceInfo(Context ctx) {
        Map<String, String> infos = new HashMap<String, String>();
        try {
            PackageManager pm = ctx.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(ctx.getPackageName(), PackageManager.GET_ACTIVITIES);
            if (pi != null) {
                String versionName = pi.versionName == null ? "null" : pi.versionName;
                String versionCode = pi.versionCode + "";
                infos.put("VERSION_NAME: ", versionName + "\n");
                infos.put("VERSION_CODE: ", versionCode + "\n");
            }
            infos.put("MANUFACTURER: ", Build.MANUFACTURER + "\n");
            infos.put("MODEL: ", Build.MODEL + "\n");

            // Finds the code name of the running SDK by scanning the int constants of
            // VERSION_CODES for one equal to SDK_INT, so SDK_INT 28 matches P; the last match
            // wins, and the text stays empty when nothing matches.
            Field[] fields = Build.VERSION_CODES.class.getFields();
            String versionCodeText = "";
            for (Field field : fields) {
                if (field.getType() == int.class && field.getInt(null) == Build.VERSION.SDK_INT) {
                    versionCodeText = field.getName();
                }
            }

            infos.put("Android SDK: ", Build.VERSION.RELEASE + " " + versionCodeText + "\n");

            infos.put("TIME: ", dateFormat.format(new Date()) + "\n");


        } catch (PackageManager.NameNotFoundException | IllegalAccessException e) {
            // getPackageInfo runs first, so a NameNotFoundException leaves the map empty and the
            // report holds only stack traces.
            Log.e(tag, "an error occurred when collect package info", e);
        }
        return infos;
    }

    /**
     * Send crash report with email client
     */
    private void sendReport(Context context, Throwable crashException) {
        // The message/rfc822 type set below restricts the chooser to apps that handle email;
        // EXTRA_EMAIL must be a String array.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"reports@example.com" /* email where crash reports are received */});
        intent.putExtra(Intent.EXTRA_SUBJECT, "[Token App] [Android] Crash Report"/*email subject*/);
        intent.putExtra(Intent.EXTRA_TEXT, buildReport(context, crashException));
        intent.setType("message/rfc822");

        this.context.startActivity(Intent.createChooser(intent, "Application crashed, please choose an Email reporting client :"));
    }

    /**
     * Call this only once: a second call would store this handler as defaultHandler, and the
     * finally block in uncaughtException would then call it again.
     */
    public void init(Context context) {
        this.context = context;
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();

        // set as default uncaught handler
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    /**
     * A failure while reporting is only logged, so the finally block still hands the original
     * exception to the previous handler.
     */
    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        try {
            Log.e(tag, "UncaughtException detected in CrashHandler", ex);
            handleException(ex);

        } catch (Throwable t) {
            Log.e(tag, "Exception occurred when trying to report exception", t);
        } finally {

            if (defaultHandler != null) {
                // hand the exception over to the previous default handler
                defaultHandler.uncaughtException(thread, ex);
            }
        }

    }
}
