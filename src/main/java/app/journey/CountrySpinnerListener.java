/*
 * Handles country picks in an AccountActivity spinner. Each pick records the chosen country in a
 * static field on the activity, and the region lists are reloaded only on every second callback,
 * gated by a flag that the activity owns.
 */
package app.journey;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.List;

import market.veepee.thunda.AccountActivity;

public class CountrySpinnerListener implements AdapterView.OnItemSelectedListener{

    public final AccountActivity accountActivity;
    public final Spinner countrySpinner;
    public final List countryList;
    public final Spinner regionSpinner;
    public final List regionList;

    public CountrySpinnerListener(AccountActivity accountActivity, Spinner countrySpinner, List countryList, Spinner regionSpinner, List regionList) {
        this.accountActivity = accountActivity;
        this.countrySpinner = countrySpinner;
        this.countryList = countryList;
        this.regionSpinner = regionSpinner;
        this.regionList = regionList;
    }

    /**
     * If the flag starts false, the first selection only arms it, the second calls
     * loadStatesAndCountries and disarms it, the third arms it again, and so on.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

        AccountActivity.selectedCountry = parent.getItemAtPosition(position).toString();

        if (this.accountActivity.countryListenerReady) {

            this.accountActivity.loadStatesAndCountries(this.countrySpinner, this.countryList, this.regionSpinner, this.regionList);
            this.accountActivity.countryListenerReady = false;
        }
        else
            this.accountActivity.countryListenerReady = true;

    }

    /**
     * Shows a long toast asking for a country and leaves the stored selection unchanged.
     */
    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        Toast.makeText(this.accountActivity.getApplicationContext(), "Please select your country",Toast.LENGTH_LONG).show();
    }
}
