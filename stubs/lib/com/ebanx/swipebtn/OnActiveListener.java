// Stands in for the swipe-button library's (com.ebanx:swipe-button, not served) active listener.
package com.ebanx.swipebtn;

public interface OnActiveListener {
    void onActive();
}
