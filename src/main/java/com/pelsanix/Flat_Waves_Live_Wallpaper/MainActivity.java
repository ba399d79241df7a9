/*
 * Adds nothing of its own; all behaviour comes from the base activity it extends.
 */
package com.pelsanix.Flat_Waves_Live_Wallpaper;

@SuppressWarnings("unused")
public final class MainActivity extends com.pelsanix.wallpaper.MainActivity
{
}
