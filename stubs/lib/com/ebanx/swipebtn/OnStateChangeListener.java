// Stands in for the swipe-button library's (com.ebanx:swipe-button, not served) state listener.
package com.ebanx.swipebtn;

public interface OnStateChangeListener {
    void onStateChange(boolean active);
}
