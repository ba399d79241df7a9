/*
 * Opens the system screen for setting this app's live wallpaper, then closes itself.
 * launchWallpaperPicker first tries the direct preview screen for the Service component. If
 * starting that throws, it falls back to the generic live wallpaper chooser. If both fail, the
 * how_to text replaces the content and the activity stays open, so finish runs only after one of
 * the screens was started.
 */
package com.pelsanix.wallpaper;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.pelsanix.Flat_Waves_Live_Wallpaper.R;

public class MainActivity extends Activity {

    @Override
    protected final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity only exists to launch another screen, so it sets an empty layout; the
        // picker closes it once a screen was started, or shows how_to where none can be.
        setContentView(new FrameLayout(this));
        launchWallpaperPicker();
    }

    void launchWallpaperPicker() {
        try {
            // Below SDK 16 this call already uses the chooser, so a throw here leads to the
            // chooser being tried a second time in the catch.
            startLiveWallpaperSetter();
        } catch (Throwable e) {
            try {
                startWallpaperChooser();
            } catch (Throwable f) {
                final TextView textView = new TextView(this);
                textView.setText(R.string.how_to);
                setContentView(textView);
                f.printStackTrace();
                // Returning skips finish, which keeps the how_to text on screen.
                return;
            }
        }
        finish();
    }

    @TargetApi(16)
    private void startLiveWallpaperSetter() {
        if (Build.VERSION.SDK_INT >= 16) {
            // This action with the component extra opens a preview of this app's Service directly
            // instead of a list of all wallpapers.
            final Intent intent = new Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
            intent.putExtra(
                    WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT,
                    new ComponentName(this, Service.class)
            );
            // NO_HISTORY and EXCLUDE_FROM_RECENTS keep the system screen out of the back stack and
            // recents; CLEAR_TASK, combined with NEW_TASK, clears the target task before it
            // starts.
            intent.setFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK |
                            Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS |
                            Intent.FLAG_ACTIVITY_NO_HISTORY |
                            Intent.FLAG_ACTIVITY_CLEAR_TASK
            );
            startActivity(intent);
        } else {
            startWallpaperChooser();
        }
    }

    private void startWallpaperChooser() {
        final Intent intent = new Intent(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER);
        intent.setFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS |
                        Intent.FLAG_ACTIVITY_NO_HISTORY
        );
        startActivity(intent);
    }

}
