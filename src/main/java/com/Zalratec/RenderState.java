/*
 * Three states, declared in the order the Javadoc walks through them.
 */
package com.Zalratec;

/**
 * Where a page stands in rendering: nothing drawn yet, queued or drawing, or drawn into its bitmap.
 */
public enum RenderState {
    NONE,
    RENDERING,
    RENDERED
}
