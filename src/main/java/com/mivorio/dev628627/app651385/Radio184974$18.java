/*
 * Runnable that closes dialog 3 and shows the unable-to-get-track-info toast; duration 1 is
 * Toast.LENGTH_LONG.
 */
package com.mivorio.dev628627.app651385;

final class Radio184974$18 implements java.lang.Runnable {
  final Radio184974 radio;

  Radio184974$18(Radio184974 radio) {
    this.radio = radio;  
  }

  public final void run() {
    radio.removeDialog(3);
    android.widget.Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
  }
}
