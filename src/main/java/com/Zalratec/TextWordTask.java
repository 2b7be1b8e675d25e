/*
 * Loads the words through loadPageWords off the main thread and stores them in pageWords on it.
 */
package com.Zalratec;

import android.os.AsyncTask;

import com.artifex.mupdf.TextWord;

/**
 * Reads the words of the page view's current page in the background, then redraws.
 */
public class TextWordTask extends AsyncTask<Void, Void, TextWord[][]> {
    private final PDFPageView view;

    public TextWordTask(PDFPageView view) {
        this.view = view;
    }

    @Override
    protected TextWord[][] doInBackground(Void... params) {
        return view.loadPageWords();
    }

    @Override
    protected void onPostExecute(TextWord[][] words) {
        // This replaces whatever words were stored before, and the redraw then uses them.
        view.pageWords = words;
        view.invalidate();
    }
}
