/*
 * Writes log lines through one static buffered writer that all callers share. createWriter must
 * run first to wrap the given stream; after that, each logMessage call appends the platform line
 * separator, flushes at once and drops any IOException.
 */
package com.bradetec.mq.install;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

public class Logger{

    private static Writer writer;

    private static String lineSeparator =
        System.getProperty("line.separator");

    public static void logMessage(String msg) {
        try {
            String message = msg+ lineSeparator;

            writer.write(message);
            writer.flush();

        } catch (IOException ioe) {}
    }

    public static void createWriter(OutputStream out){

        Writer osw = new OutputStreamWriter(out);
        writer = new BufferedWriter(osw);
    }

}
