/*
 * Callback for resetting the IP camera identified by a dipsid.
 */
package com.hs.kbro.kbrohs.api;

public interface ResetIpcam {
    void ResetIpcam(String dipsid);
}
