/*
 * Runs only finishOpen of the base task, passing null as the base constructor's second argument.
 */
package com.Zalratec;

/**
 * The rest of an open after the host's password was taken (doAction 309).
 */
public class PasswordOpenTask extends OpenBookTask {

    public PasswordOpenTask(PDFReader reader) {
        super(reader, null);
    }

    @Override
    public void run() {
        finishOpen();
    }
}
