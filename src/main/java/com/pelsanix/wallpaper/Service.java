/*
 * Serves the live wallpaper. Each engine owns one NativeGlRenderer, built in onCreate from the
 * surface holder and the preview flag, and forwards teardown, visibility changes and touches to
 * it.
 */
package com.pelsanix.wallpaper;

import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.pelsanix.gl.NativeGlRenderer;

public final class Service extends WallpaperService
{
    @Override
    public Engine onCreateEngine() {
        return new RenderEngine();
    }

    private final class RenderEngine extends Engine {

        /**
         * Stays null until onCreate, so the other callbacks rely on the system calling onCreate
         * first.
         */
        NativeGlRenderer renderer = null;

        @Override
        public void onCreate(final SurfaceHolder surfaceHolder) {
            renderer = new NativeGlRenderer(
                    Service.this,
                    isPreview(),
                    surfaceHolder,
                    1.0f
            );
            // Without this the engine's onTouchEvent is not called, and the renderer gets no
            // touches.
            setTouchEventsEnabled(true);
        }

        @Override
        public void onDestroy() {
            renderer.release();
        }

        @Override
        public void onVisibilityChanged(final boolean visible) {
            renderer.setVisible(visible);
        }

        @Override
        public void onTouchEvent(final MotionEvent event) { renderer.onTouchEvent(event); }

    }

}
