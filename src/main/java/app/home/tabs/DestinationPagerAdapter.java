package app.home.tabs;

import android.content.Context;

import c.p.d.b0;
import c.p.d.i0;
import c.p.d.m_2;

import app.journey.fragment.JourneyFragment;
import app.home.tabs.summary.SummaryFragment;

import market.veepee.thunda.R;

public class DestinationPagerAdapter extends i0 {

    public final Context context;
    public final static int[] titles = new int[]{R.string.from, R.string.to};

    public DestinationPagerAdapter(Context context, b0 fm) {
        super(fm, 1);
        this.context = context;
    }

    @Override
    public m_2 b(int position) {
        if(position == 0){
            return new JourneyFragment();
        }
        else if(position == 1){
            return new SummaryFragment();
        }
        return new JourneyFragment();
    }

    @Override
    public int a() {
        return 2;
    }

    @Override
    public CharSequence a(int position) {
        return context.getResources().getString(titles[position]);
    }
}
