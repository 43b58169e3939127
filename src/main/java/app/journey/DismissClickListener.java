/*
 * A single shared button listener that closes whichever dialog it is attached to; the private
 * constructor keeps INSTANCE the only one.
 */
package app.journey;

import android.content.DialogInterface;

public final class DismissClickListener implements android.content.DialogInterface.OnClickListener {
  public static final DismissClickListener INSTANCE = new DismissClickListener();

  private DismissClickListener () {}

  @Override
  public final void onClick(final DialogInterface dialog, final int which) {
    dialog.dismiss();
  }

}
