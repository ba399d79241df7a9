/*
 * Keeps one process-wide list of settings controls, builds the Android settings screen from it,
 * saves it to a private file and pushes user changes to the registered GL renderers. A caller
 * fills the list with resetElements followed by one addElement per slot. When the last slot is
 * filled, the list is saved if asked and each registered SettingsActivity gets a rebuilt elements
 * view on its UI thread. Widget listeners write the new value into the element and call
 * commitChange, which saves the file, counts major changes and forwards the value to renderers.
 * buildValues turns the list into an id/value array, and the locked flag makes the controls snap
 * back to their stored values.
 */
package com.pelsanix.settings;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.pelsanix.Flat_Waves_Live_Wallpaper.MainActivity;
import com.pelsanix.Flat_Waves_Live_Wallpaper.R;
import com.pelsanix.gl.NativeGlRenderer;
import com.pelsanix.settings.colorpicker.ColorPickerDialog;
import com.pelsanix.settings.colorpicker.ColorSwatch;
import com.pelsanix.wallpaper.SettingsActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Settings {
    /**
     * Shared marker object set as the tag of the remove-ads swatch in the header.
     */
    public static final Object tagKey = new Object();
    /**
     * Layout parameter objects reused across many child views; addView takes each child's size
     * from them.
     */
    private static final FrameLayout.LayoutParams fillParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT),
                                                  matchWidthParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT),
                                                  wrapParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
    /**
     * Renderers registered through addRenderer; commitChange does nothing while this list is
     * empty.
     */
    private static final ArrayList<NativeGlRenderer> renderers = new ArrayList<NativeGlRenderer>();
    // Iterated by addElement off the UI thread while activities come and go on it.
    private static final CopyOnWriteArrayList<SettingsActivity> activities = new CopyOnWriteArrayList<SettingsActivity>();

    /**
     * Slots for the current controls in display order; null when no list was set or
     * resetElements(0) was called, and replaced wholesale by loadState.
     */
    private static UiElement[] elements = null;
    /**
     * Next slot addElement fills; reaching elements.length marks the list as complete.
     */
    private static int elementIndex = 0;
    /**
     * promptShown turns true once the user leaves a paid dialog or the header finds no paid
     * controls. showPaidPrompt is cleared after an elements view is built. hasPaidElements is only
     * ever set here, never cleared.
     */
    private static boolean promptShown = false,
                           showPaidPrompt = true,
                           hasPaidElements = false;
    /**
     * Rewritten from flagBits on each buildValues call.
     */
    private static boolean adsDisabled = false,
                           accelerometerEnabled = false,
                           gyroscopeEnabled = false;
    /**
     * While true, every control reverts to its stored value instead of committing.
     */
    private static boolean locked = false;
    /**
     * Major changes counted since the last reset; read by checkChangeThreshold.
     */
    private static int changeCount = 0;

    private Settings() {}

    public static void addRenderer(final NativeGlRenderer renderer) {
        renderers.add(renderer);
        // A renderer's arrival replaces the in-memory list with whatever was last saved, provided
        // the file can be read.
        loadState(renderer.getContext());
    }

    public static void removeRenderer(final NativeGlRenderer renderer) {
        renderers.remove(renderer);
    }

    public static void addActivity(final SettingsActivity activity) {
        activities.add(activity);
    }

    public static void removeActivity(final SettingsActivity activity) {
        activities.remove(activity);
    }

    public static boolean isAccelerometerEnabled() {
        return accelerometerEnabled;
    }

    public static boolean isGyroscopeEnabled() {
        return gyroscopeEnabled;
    }

    public static void setLocked(final boolean locked) {
        Settings.locked = locked;
    }

    /**
     * Must be called with the control count before the matching addElement calls. A length of 0
     * leaves no list, so buildValues returns null and createElementsView builds an empty layout.
     */
    public static void resetElements(final int length) {
        Settings.elements = length == 0 ? null : new UiElement[length];
        Settings.elementIndex = 0;
    }

    /**
     * Type codes 1 to 4 map to checkbox, seek bar, combo box and color picker, and any other code
     * becomes a separator. A call past the length given to resetElements throws
     * ArrayIndexOutOfBoundsException.
     */
    public static void addElement(final int type, final String[] labels, final int id, final int val, final int min, int max, final boolean isPaid, final Context context, final boolean apply) {
        final UiElement.UiType uiType;
        switch (type) {
            case 1:
                uiType = UiElement.UiType.CheckBox;
                break;
            case 2:
                uiType = UiElement.UiType.SeekBar;
                break;
            case 3:
                uiType = UiElement.UiType.ComboBox;
                break;
            case 4:
                uiType = UiElement.UiType.ColorPicker;
                break;
            default:
                uiType = UiElement.UiType.Separator;
                break;
        }
        assert Settings.elements != null;
        Settings.elements[Settings.elementIndex] = new UiElement(uiType, labels, id, val, min, max, isPaid);
        // Only the call that fills the final slot finishes the list. For example, after
        // resetElements(3) the third call updates the paid flag, saves when apply is set, and
        // posts a rebuild to each open activity, because views must be created on the UI thread.
        if (++Settings.elementIndex == Settings.elements.length) {
            updateHasPaidElements();
            if (apply) {
                saveState(context);
            }
            for (final SettingsActivity activity : Settings.activities) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.update(createElementsView(activity));
                    }
                });
            }
        }
    }

    /**
     * Returns [id, 1 or 0 for isInit, id0, val0, id1, val1, ...]. On init every element is listed;
     * otherwise paid elements are left out. For example, with three elements where the second is
     * paid and isInit is false, count is 2 and the six-int array holds the first and third pairs.
     */
    public static int[] buildValues(final int flagBits, final boolean isInit, final int id) {
        // The flags are updated even when the method returns null below. For example, flagBits 5
        // sets adsDisabled and gyroscopeEnabled and clears accelerometerEnabled.
        adsDisabled = (flagBits & 1) != 0;
        accelerometerEnabled = (flagBits & 2) != 0;
        gyroscopeEnabled = (flagBits & 4) != 0;
        if (Settings.elements == null) return null;
        final int count;
        if (isInit) {
            count = Settings.elements.length;
        } else {
            int c = 0;
            for (final UiElement element : Settings.elements) {
                if (!element.mIsPaid) {
                    ++c;
                }
            }
            count = c;
        }
        // Two header ints, then one id/value pair per listed element.
        final int[] values = new int[2 + 2 * count];
        values[0] = id; values[1] = isInit ? 1 : 0;
        int i, v = 0;
        if (isInit) {
            for (i = 0; i < count; ++i) {
                values[v + 2] = Settings.elements[i].mId; values[v + 3] = Settings.elements[i].mVal;
                v += 2;
            }
        } else {
            // Skip paid elements; v walks the elements, i counts the written pairs
            for (i = 0; i < count; ++v) {
                if (!Settings.elements[v].mIsPaid) {
                    values[2 * i + 2] = Settings.elements[v].mId; values[2 * i + 3] = Settings.elements[v].mVal;
                    ++i;
                }
            }
        }
        return values;
    }

    /**
     * Returns true and resets the counter once more than five major changes have been counted
     * since the last reset, or whenever force is set. For example, the sixth major commit brings
     * the count to 6, so the next call passes and zeroes it.
     */
    public static boolean checkChangeThreshold(final boolean force) {
        boolean canChange = false;
        if (Settings.changeCount > 5 || force) {
            canChange = true;
            Settings.changeCount = 0;
        }
        return canChange;
    }

    public static void resetChangeCount() {
        Settings.changeCount = 0;
    }

    /**
     * True only when adsDisabled is clear and a paid prompt was already left or not needed.
     */
    public static boolean shouldShowAds() {
        return !adsDisabled && promptShown;
    }

    /**
     * Builds the header column. It holds a buy-PRO swatch when any control is paid, or else a
     * remove-ads swatch if the activity has a billing key. Below that come the rate row, the
     * more-apps button and the hide/show launcher button, all wrapped in a ScrollView.
     */
    public static View createHeaderView(final SettingsActivity activity) {
        final LinearLayout linearLayout = new LinearLayout(activity);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setGravity(Gravity.BOTTOM);
        if (Settings.hasPaidElements) {
            final ColorSwatch colorSwatch = new ColorSwatch(activity);
            colorSwatch.setText(R.string.buy_pro);
            colorSwatch.setColor(0xffffb932);
            colorSwatch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    openProPage(activity);
                }
            });
            linearLayout.addView(colorSwatch);
            // showPaidPrompt is cleared when createElementsView finishes, so this dialog only
            // comes up when the header is built before any elements view.
            if (showPaidPrompt) {
                showPaidDialog(R.string.paid_man_title, activity);
            }
        } else {
            // With no paid controls there is nothing to prompt for, so shouldShowAds can turn true
            // without a dialog.
            Settings.promptShown = true;
            if (activity.hasBillingKey()) {
                final ColorSwatch colorSwatch = new ColorSwatch(activity);
                colorSwatch.setText(R.string.remove_ads);
                colorSwatch.setColor(0xffffb932);
                colorSwatch.setTag(tagKey);
                colorSwatch.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        activity.purchaseNoAds();
                    }
                });
                linearLayout.addView(colorSwatch);
            }
        }
        final RatingBar ratingBar = new RatingBar(activity);
        ratingBar.setNumStars(1);
        ratingBar.setStepSize(1.0f);
        ratingBar.setRating(1.0f);
        // Any rating change opens the rate page, the same as tapping the label.
        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(final RatingBar ratingBar, final float rating, final boolean fromUser) {
                openRatePage(activity);
            }
        });
        final TextView ratingLabel = new TextView(activity);
        ratingLabel.setText(R.string.rate);
        ratingLabel.setTextColor(0xff3f73db);
        ratingLabel.setPaintFlags(ratingLabel.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG | Paint.FAKE_BOLD_TEXT_FLAG);
        ratingLabel.setLinksClickable(true);
        ratingLabel.setPadding(0, 0, MeasuredView.dpToPx(10.0f, activity), 0);
        ratingLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                openRatePage(activity);
            }
        });
        final LinearLayout ratingLayout = new LinearLayout(activity);
        ratingLayout.setOrientation(LinearLayout.HORIZONTAL);
        ratingLayout.setGravity(Gravity.CENTER);
        ratingLayout.addView(ratingBar);
        ratingLayout.addView(ratingLabel);
        linearLayout.addView(ratingLayout, Settings.matchWidthParams);
        final Button button = new Button(activity);
        button.setText(R.string.more);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                openMoreApps(activity);
            }
        });
        linearLayout.addView(button, Settings.matchWidthParams);
        linearLayout.addView(createHideButton(activity));
        final ScrollView scrollView = new ScrollView(activity);
        scrollView.addView(linearLayout);
        return scrollView;
    }

    /**
     * Builds one row per element in list order, puts a grey divider after each, wraps paid rows in
     * a badge overlay and returns the rows in a ScrollView. Each listener compares against
     * element.mVal first. A reset made while locked fires the listener again, but it then finds
     * the values equal and does nothing.
     */
    public static View createElementsView(final SettingsActivity activity) {
        final LinearLayout elementsLayout = new LinearLayout(activity);
        final int padding = MeasuredView.dpToPx(10.0f, activity);
        elementsLayout.setOrientation(LinearLayout.VERTICAL);
        if (Settings.elements == null) return elementsLayout;
        elementsLayout.setDrawingCacheEnabled(true);
        for (final UiElement element : Settings.elements) {
            // labels[0] is a string resource name; an element with no labels gets a null label.
            final String label = element.labels.length == 0 ? null : lookupString(element.labels[0], activity);
            switch (element.type) {
                case Button:
                {
                    final Button button = new Button(activity);
                    button.setText(label);
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            if (!locked) {
                                commitChange(element, true, activity);
                            }
                        }
                    });
                    elementsLayout.addView(button, matchWidthParams);
                    break;
                } case CheckBox:
                {
                    final TextView labelView = new TextView(activity);
                    labelView.setPadding(padding, 0, padding, 0);
                    labelView.setText(label);
                    labelView.setTextColor(Color.WHITE);
                    final CheckBox checkbox = new CheckBox(activity);
                    // Checkbox values are stored as 1 for checked and 0 otherwise.
                    checkbox.setChecked(element.mVal == 1);
                    checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                            final boolean newVal = buttonView.isChecked();
                            if (element.mVal != (newVal ? 1 : 0)) {
                                if (locked) {
                                    buttonView.setChecked(element.mVal != 0);
                                } else {
                                    element.mVal = newVal ? 1 : 0;
                                    commitChange(element, true, activity);
                                }
                            }
                        }
                    });
                    final LinearLayout rowLayout = new LinearLayout(activity);
                    rowLayout.setOrientation(LinearLayout.VERTICAL);
                    rowLayout.setGravity(Gravity.CENTER_VERTICAL);
                    rowLayout.addView(labelView, wrapParams);
                    rowLayout.addView(checkbox);
                    elementsLayout.addView(rowLayout);
                    break;
                } case SeekBar:
                {
                    final TextView labelView = new TextView(activity);
                    labelView.setPadding(padding, 0, padding, 0);
                    labelView.setText(label);
                    labelView.setTextColor(Color.WHITE);
                    final SeekBar seekBar = new SeekBar(activity);
                    // The seek bar runs from 0 to max-min, so values are shifted by min. For
                    // example, with min 10, max 50 and mVal 25 the bar gets max 40 and progress
                    // 15, and progress 15 maps back to 25.
                    seekBar.setMax(element.max - element.min);
                    seekBar.setProgress(element.mVal - element.min);
                    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                            final int newVal = element.min + seekBar.getProgress();
                            if (element.mVal != newVal) {
                                if (locked) {
                                    seekBar.setProgress(element.mVal - element.min);
                                } else {
                                    element.mVal = newVal;
                                    // Drag steps commit as minor changes: they are saved and sent
                                    // to renderers but are neither counted nor prompted for.
                                    commitChange(element, false, activity);
                                }
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(final SeekBar seekBar) {}

                        @Override
                        public void onStopTrackingTouch(final SeekBar seekBar) {
                            // Releasing the thumb commits the value reached as a major change,
                            // which counts towards the threshold and may open the paid dialog.
                            if (locked) {
                                seekBar.setProgress(element.mVal - element.min);
                            } else {
                                commitChange(element, true, activity);
                            }
                        }
                    });
                    final LinearLayout rowLayout = new LinearLayout(activity);
                    rowLayout.setOrientation(LinearLayout.VERTICAL);
                    rowLayout.setGravity(Gravity.CENTER_VERTICAL);
                    rowLayout.addView(labelView, wrapParams);
                    rowLayout.addView(seekBar, matchWidthParams);
                    elementsLayout.addView(rowLayout);
                    break;
                } case ComboBox:
                {
                    final TextView labelView = new TextView(activity);
                    labelView.setPadding(padding, 0, padding, 0);
                    labelView.setText(label + ": ");
                    labelView.setTextColor(Color.WHITE);
                    final Spinner spinner = new Spinner(activity);
                    spinner.setPadding(padding, 0, padding, 0);
                    // For combo boxes, labels[0] is the prompt and labels[1..] are the options, so
                    // mVal is an option index. With four labels there are three options, indices 0
                    // to 2.
                    final String[] optionLabels = new String[element.labels.length - 1];
                    for (int i = 0; i < optionLabels.length; ++i) {
                        optionLabels[i] = lookupString(element.labels[i + 1], activity);
                    }
                    spinner.setAdapter(new SpinnerArrayAdapter<String>(activity, optionLabels));
                    spinner.setSelection(element.mVal);
                    spinner.setPrompt(lookupString(element.labels[0], activity));
                    spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
                            if (element.mVal != position) {
                                if (locked) {
                                    spinner.setSelection(element.mVal);
                                } else {
                                    element.mVal = position;
                                    commitChange(element, true, activity);
                                }
                            }
                        }

                        @Override
                        public void onNothingSelected(final AdapterView<?> parent) {}
                    });
                    final LinearLayout rowLayout = new LinearLayout(activity);
                    rowLayout.setOrientation(LinearLayout.VERTICAL);
                    rowLayout.setGravity(Gravity.CENTER_VERTICAL);
                    rowLayout.addView(labelView, wrapParams);
                    rowLayout.addView(spinner, matchWidthParams);
                    elementsLayout.addView(rowLayout);
                    break;
                } case ColorPicker:
                {
                    final ColorSwatch colorSwatch = new ColorSwatch(activity);
                    colorSwatch.setText(label);
                    colorSwatch.setColor(element.mVal);
                    colorSwatch.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            if (!locked) {
                                // The dialog starts at the stored color. locked is checked again
                                // on selection because it may have been set while the dialog was
                                // open.
                                final ColorPickerDialog dialog = new ColorPickerDialog(activity, element.mVal, new ColorPickerDialog.OnColorSelectedListener() {
                                    @Override
                                    public void onColorSelected(final int color) {
                                        if (locked) return;
                                        element.mVal = color;
                                        colorSwatch.setColor(color);
                                        commitChange(element, true, activity);
                                    }
                                });
                                // Added to the activity's dialog list, as showPaidDialog also
                                // does.
                                activity.getDialogs().add(dialog);
                                dialog.show();
                            }
                        }
                    });
                    elementsLayout.addView(colorSwatch, matchWidthParams);
                    break;
                }
            }
            if (element.mIsPaid) { // Display a "PRO" badge to indicate paid options
                final FrameLayout proBadgeLayout = new FrameLayout(activity);
                final FrameLayout proBadge = new FrameLayout(activity);
                // The row just added is the last child. It is moved into a FrameLayout whose
                // full-size second child draws the badge on top of it.
                final View proElementView = elementsLayout.getChildAt(elementsLayout.getChildCount() - 1);
                elementsLayout.removeView(proElementView);
                proBadgeLayout.addView(proElementView, matchWidthParams);
                proBadgeLayout.addView(proBadge, fillParams);
                setBackground(proBadge, new ProBadgeDrawable(activity));
                elementsLayout.addView(proBadgeLayout);
            }
            final FrameLayout divider = new FrameLayout(activity);
            // Separators get a thick bar twice the padding (20 dp); other elements get a thin bar
            // one fifth of it (2 dp).
            if (element.type == UiElement.UiType.Separator) {
                divider.setMinimumHeight(padding * 2);
            } else {
                divider.setMinimumHeight(padding / 5);
            }
            divider.setBackgroundColor(0xff808080);
            elementsLayout.addView(divider, fillParams);
        }
        final ScrollView elementsView = new ScrollView(activity);
        elementsView.addView(elementsLayout);
        // From now on, building the header no longer opens the paid dialog by itself.
        Settings.showPaidPrompt = false;
        return elementsView;
    }

    /*
     * The file format is:
     * - Settings.elements
     */
    private static void loadState(final Context context) {
        FileInputStream fileInput = null;
        try {
            // The whole elements are serialized, so the loaded list can be shown as it is.
            fileInput = new FileInputStream(new File(context.getFilesDir() + "/state"));
            final ObjectInput objectInput = new ObjectInputStream(fileInput);
            // The cast expects the UiElement array that saveState writes. A read or cast failure
            // jumps to the catch before the assignment, so the current list stays in place;
            // elementIndex is never touched here.
            Settings.elements = (UiElement[])objectInput.readObject();
            updateHasPaidElements();
            // Closing the object stream also closes the file stream beneath it.
            objectInput.close();
        } catch (final Throwable t) {
            // A file that can't be read is still closed.
            try { if (fileInput != null) fileInput.close(); } catch (final Throwable ignored) {}
            return;
        }
    }

    /**
     * Writes the whole element array, current values included, to the same file loadState reads.
     * Failures are swallowed, so a failed save only loses persistence.
     */
    private static void saveState(final Context context) {
        try {
            final ObjectOutput objectOutput = new ObjectOutputStream(new FileOutputStream(new File(context.getFilesDir() + "/state")));
            objectOutput.writeObject(Settings.elements);
            objectOutput.close();
        } catch (final Throwable t) {
            return;
        }
    }

    /**
     * Does nothing, not even save, while no renderer is registered.
     */
    private static void commitChange(final UiElement element, final boolean isMajor, final SettingsActivity activity) {
        if (Settings.renderers.isEmpty()) return;
        saveState(activity);
        if (isMajor) {
            ++Settings.changeCount;
            if (element.mIsPaid) {
                showPaidDialog(R.string.paid_option_title, activity);
            }
        }
        for (final NativeGlRenderer renderer : Settings.renderers) {
            // Paid values reach only renderers that report pro. Other renderers keep their current
            // setting even though the element and the file hold the new value.
            if (renderer.isPro() || !element.mIsPaid) {
                renderer.setSetting(element.mId, element.mVal);
            }
        }
    }

    /**
     * Resolves a string resource by name. An unknown name gives identifier 0, for which getString
     * throws Resources.NotFoundException.
     */
    private static String lookupString(final String name, final Context context) {
        final Resources resources = context.getResources();
        return resources.getString(resources.getIdentifier(name, "string", context.getPackageName()));
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private static void setBackground(final View view, final Drawable background) {
        // setBackground exists from API 16; older releases only have setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackground(background);
        } else {
            view.setBackgroundDrawable(background);
        }
    }

    private static void openProPage(final Context context) {
        // Open the Google Play page of the PRO version, whose package name carries the _PRO suffix
        final String packageName = context.getPackageName();
        // The _free check ignores case and strips five characters, so a package ending in _free or
        // _FREE loses that suffix before _PRO is appended.
        final String uri = "details?id=" + (packageName.toLowerCase().endsWith("_free") ? packageName.substring(0, packageName.length() - 5) : packageName) + "_PRO";
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            // The market scheme is tried first, and the web store page is the fallback when no app
            // handles it.
            intent.setData(Uri.parse("market://" + uri));
            context.startActivity(intent);
        } catch (final android.content.ActivityNotFoundException anfe) {
            // Google Play not installed
            try {
                intent.setData(Uri.parse("https://play.google.com/store/apps/" + uri));
                context.startActivity(intent);
            } catch (final Throwable t) { // Error
                t.printStackTrace();
            }
        }
    }

    private static void openRatePage(final Context context) {
        // Points at this app's own store page, with the same market-then-web fallback.
        final String uri = "details?id=" + context.getPackageName();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            intent.setData(Uri.parse("market://" + uri));
            context.startActivity(intent);
        } catch (final android.content.ActivityNotFoundException anfe) {
            // Google Play not installed
            try {
                intent.setData(Uri.parse("https://play.google.com/store/apps/" + uri));
                context.startActivity(intent);
            } catch (final Throwable t) { // Error
                t.printStackTrace();
            }
        }
    }

    /**
     * Opens a store search for the publisher's apps, with the same market-then-web fallback.
     */
    private static void openMoreApps(final Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            intent.setData(Uri.parse("market://search?q=pub:SampleStudio"));
            context.startActivity(intent);
        } catch (final android.content.ActivityNotFoundException anfe) {
            // Google Play not installed
            try {
                intent.setData(Uri.parse("http://play.google.com/store/search?q=pub:SampleStudio"));
                context.startActivity(intent);
            } catch (final Throwable t) { // Error
                t.printStackTrace();
            }
        }
    }

    private static View createHideButton(final Context context) {
        final Button button = new Button(context);
        updateHideButton(button, context);
        return button;
    }

    /**
     * Reads whether MainActivity is disabled and sets the label and click action to flip it; any
     * other state, including the default, counts as shown. Each click runs this method again so
     * the button keeps matching the new state, and DONT_KILL_APP keeps the process alive while the
     * component changes.
     */
    private static void updateHideButton(final Button button, final Context context) {
        final PackageManager packageManager = context.getPackageManager();
        final String packageName = context.getPackageName();
        final ComponentName componentName = new ComponentName(packageName, MainActivity.class.getName());
        final int state = packageManager.getComponentEnabledSetting(componentName);
        if (state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
            button.setText(R.string.show_app);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    packageManager.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, PackageManager.DONT_KILL_APP);
                    updateHideButton(button, context);
                }
            });
        } else {
            button.setText(R.string.hide_app);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    packageManager.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                    updateHideButton(button, context);
                }
            });
        }
    }

    /**
     * Buy, close and cancel all set promptShown, and shouldShowAds needs that flag. Buy also opens
     * the PRO store page.
     */
    private static void showPaidDialog(final int titleId, final SettingsActivity activity) {
        final Resources resources = activity.getResources();
        final AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(titleId).setMessage(R.string.paid_man)
                                                               .setPositiveButton(resources.getString(R.string.buy), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                Settings.promptShown = true;
                openProPage(activity);
            }
        }).setNegativeButton(resources.getString(R.string.close), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                Settings.promptShown = true;
            }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialog) {
                Settings.promptShown = true;
            }
        }).create();
        dialog.setIcon(new ProBadgeDrawable(activity, 5.0f));
        dialog.show();
        activity.getDialogs().add(dialog);
    }

    private static void updateHasPaidElements() {
        // ORs in each element's paid flag, so once any loaded or built list had a paid control the
        // flag stays true.
        for (final UiElement element : elements) {
            hasPaidElements |= element.mIsPaid;
        }
    }

    /**
     * One control's type, labels, limits and current value. It is serializable so the whole array
     * can be written by saveState and read back by loadState.
     */
    private static final class UiElement implements Serializable {
        /**
         * A fixed UID lets files written by saveState keep deserializing as long as the field
         * layout stays compatible.
         */
        private static final long serialVersionUID = -921913493470768724L;

        public enum UiType {
            Button, CheckBox, SeekBar, ComboBox, ColorPicker, Separator
        }

        public final UiType type;
        /**
         * Resource names: the control's label and, for combo boxes, the options after it.
         */
        public final String[] labels;
        public final int mId;
        /**
         * The only mutable field; widgets write user changes here and the file and renderers take
         * it from here.
         */
        public int mVal;
        public final boolean mIsPaid;
        public final int min, max;

        private UiElement(final UiType type, final String[] labels, final int id, final int val, final int min, final int max, final boolean isPaid) {
            this.type = type;
            this.labels = labels;
            mId = id;
            mVal = val;
            mIsPaid = isPaid;
            // min and max are set per type instead of taken from the arguments, except for seek
            // bars and the remaining types.
            switch (type) {
                case CheckBox:
                    this.min = 0;
                    this.max = 1;
                    break;
                case ComboBox:
                    this.min = 0;
                    this.max = labels.length;
                    break;
                case ColorPicker:
                    this.min = Integer.MIN_VALUE; // No limitations
                    this.max = Integer.MAX_VALUE;
                    break;
                default:
                    this.min = min;
                    this.max = max;
                    break;
            }
        }
    }
}
