/*
 * Builds hit lists off the main thread and hands them to the widget on it, replacing searchHits,
 * hitCount and hitIndex together.
 */
package com.Zalratec;

import android.graphics.RectF;
import android.os.AsyncTask;

import java.util.List;

/**
 * Finds the text on every page on the render queue, then shows the first hit and tells the host
 * the count.
 */
public class SearchTask extends AsyncTask<Object, Void, List[]> {
    private final PageWidget widget;
    private final String text;

    public SearchTask(PageWidget widget, String text) {
        this.widget = widget;
        this.text = text;
    }

    @Override
    protected List[] doInBackground(Object... params) {
        // There is one slot per page. A slot stays null if the loop is cancelled before it, or if
        // a search throws, since the loop then stops.
        List[] hits = new List[widget.mCodec.getPageCount()];
        try {
            for (int i = 0; i < hits.length && !isCancelled(); i++) {
                hits[i] = widget.mCodec.search(i, text);
            }
        } catch (Throwable e) {
            widget.reader.reportException(e);
        }
        return hits;
    }

    @Override
    protected void onPostExecute(List[] hits) {
        int count = 0;
        for (List<RectF> pageHits : hits) {
            // Null slots count as no hits, so a partial result still yields a total.
            count += pageHits == null ? 0 : pageHits.size();
        }
        widget.searchHits = hits;
        widget.hitCount = count;
        widget.hitIndex = 0;
        widget.reader.setFindResult(widget.hitIndex, count);
        // The result is reported even when there are zero hits; only the scroll needs a hit.
        if (count > 0) {
            widget.scrollToHit();
        }
        widget.invalidate();
    }
}
