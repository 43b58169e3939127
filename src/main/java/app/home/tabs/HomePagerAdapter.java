/*
 * Supplies the four tabs of a ViewPager: positions 0 to 3 build the passengers, products, journeys
 * and account fragments, and each label is read from the titles array at the same index.
 * FragmentStatePagerAdapter calls getItem for a fresh instance whenever a page has to be built,
 * and it saves the state of destroyed pages. Only the visible tab's fragment is resumed, because
 * of BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT.
 */
package app.home.tabs;

import android.content.Context;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.fragment.app.Fragment;

import market.veepee.thunda.R;
import market.veepee.thunda.ui.Account.AccountFragment;
import market.veepee.thunda.ui.Journeys.JourneysFragment;
import market.veepee.thunda.ui.Passengers.PassengersFragment;
import market.veepee.thunda.ui.Products.ProductsFragment;

public class HomePagerAdapter extends FragmentStatePagerAdapter {

    public final Context context;
    /**
     * Order must follow the branches in getItem so that each label sits on its own fragment;
     * getPageTitle indexes this array directly, so a position outside 0..3 throws
     * ArrayIndexOutOfBoundsException.
     */
    public final static int[] titles = new int[]{
            R.string.passengers, R.string.products, R.string.journeys, R.string.account
    };

    public HomePagerAdapter(Context context, FragmentManager fm) {
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.context = context;
    }

    @Override
    public Fragment getItem(int position) {
        if(position == 0){
            return new PassengersFragment();
        }
        else if(position == 1){
            return new ProductsFragment();
        }
        else if(position == 2){
            return new JourneysFragment();
        }
        else if(position == 3){
            return new AccountFragment();
        }
        // Positions outside 0..3 fall back to a new PassengersFragment.
        return new PassengersFragment();
    }

    @Override
    public int getCount() {
        return 4;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return context.getResources().getString(titles[position]);
    }
}
