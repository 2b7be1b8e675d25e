/*
 * A ContextWrapper over base; the reader argument is not stored, so every Context call goes to
 * base.
 */
package com.Zalratec;

import android.content.Context;
import android.content.ContextWrapper;

/**
 * The context that the reader registers with the host's plug-in registry.
 */
public class PluginListener extends ContextWrapper {
    public PluginListener(PDFReader reader, Context base) {
        super(base);
    }
}
