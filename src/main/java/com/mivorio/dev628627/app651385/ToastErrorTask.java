/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info string, using the
 * Radio184981 instance as context.
 */
package com.mivorio.dev628627.app651385;

import android.widget.Toast;

final class ToastErrorTask implements Runnable {
  final Radio184981 radio;

  ToastErrorTask(Radio184981 radio) {
    this.radio = radio;
  }

  @Override
  public final void run() {
    radio.removeDialog(3);
    Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
