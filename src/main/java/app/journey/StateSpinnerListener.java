/*
 * Records the state picked in a spinner in AccountActivity's static selectedState and toasts a
 * prompt when the selection is cleared.
 */
package app.journey;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import market.veepee.thunda.AccountActivity;

public class StateSpinnerListener implements AdapterView.OnItemSelectedListener {
  public final AccountActivity activity;

  public StateSpinnerListener(final AccountActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
    // Stores the item's toString text, replacing any earlier choice.
    AccountActivity.selectedState = parent.getItemAtPosition(position).toString();
  }

  @Override
  public void onNothingSelected(AdapterView<?> parent) {
    Toast.makeText(this.activity.getApplicationContext(), "Please select your state", Toast.LENGTH_LONG).show();
  }
}
