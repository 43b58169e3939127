/*
 * Supplies the two tabs of a ViewPager: position 0 builds a JourneyFragment and position 1 a
 * SummaryFragment, and each tab label comes from the titles array at the same index. The
 * FragmentStatePagerAdapter base calls getCount, getItem and getPageTitle, and
 * BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT lets only the visible tab's fragment reach the resumed
 * state.
 */
package app.home.tabs;

import android.content.Context;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.fragment.app.Fragment;

import app.journey.fragment.JourneyFragment;
import app.home.tabs.summary.SummaryFragment;

import market.veepee.thunda.R;

public class DestinationPagerAdapter extends FragmentStatePagerAdapter {

    public final Context context;
    /**
     * String resource ids indexed by tab position; its length must match getCount.
     */
    public final static int[] titles = new int[]{R.string.from, R.string.to};

    public DestinationPagerAdapter(Context context, FragmentManager fm) {
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.context = context;
    }

    @Override
    public Fragment getItem(int position) {
        if(position == 0){
            return new JourneyFragment();
        }
        else if(position == 1){
            return new SummaryFragment();
        }
        // Any position other than 0 or 1 falls back to a new JourneyFragment.
        return new JourneyFragment();
    }

    @Override
    public int getCount() {
        return 2;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return context.getResources().getString(titles[position]);
    }
}
