/*
 * Preview pane whose renderer is created with the view, tied to the view's holder, and released
 * when the view is detached.
 */
package com.pelsanix.gl;

import android.content.Context;
import android.view.SurfaceView;

/**
 * The settings screen's preview pane: a surface with a renderer of its own.
 */
public final class PreviewView extends SurfaceView {

    private final NativeGlRenderer renderer;

    public PreviewView(final Context context) {
        super(context);
        // The renderer is made as a preview, with scale 1.0.
        renderer = new NativeGlRenderer(context, true, getHolder(), 1.0f);
    }

    public void setActive(final boolean active) {
        // INVISIBLE, not GONE, keeps the pane's space in the layout while it is inactive.
        setVisibility(active ? VISIBLE : INVISIBLE);
        renderer.setVisible(active);
    }

    /**
     * The activity does not release the renderer, so the pane does when it leaves the window.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        renderer.release();
    }

}
