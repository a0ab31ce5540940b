package com.hs.kbro.player;

/**
 * Callbacks a caller registers for UI updates, media errors and messages.
 */
public interface MediaPlayerProvider {
   void setUiRunnable(Runnable run);
   void setMediaError(Runnable run);
   void setMediaMsg(Runnable run);
}
