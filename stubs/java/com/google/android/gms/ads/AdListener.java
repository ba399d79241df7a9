package com.google.android.gms.ads;

/**
 * STAND-IN for the ads library's listener, with the short member names the shipped library had.
 */
public abstract class AdListener {

    /** An ad was loaded. */
    public void a() {}

    /** The ad was opened. */
    public void b() {}

    /** The ad was closed. */
    public void c() {}

    /** Loading failed. */
    public void a(final int errorCode) {}
}
