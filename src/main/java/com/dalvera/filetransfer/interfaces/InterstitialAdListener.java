/*
 * Declares a single callback, adClosed, with no arguments or result.
 */
package com.dalvera.filetransfer.interfaces;

public interface InterstitialAdListener {
    public void adClosed();
}
