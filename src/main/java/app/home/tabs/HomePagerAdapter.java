package app.home.tabs;

import android.content.Context;

import c.p.d.b0;
import c.p.d.i0;
import c.p.d.m_2;

import market.veepee.thunda.R;
import market.veepee.thunda.ui.Account.AccountFragment;
import market.veepee.thunda.ui.Journeys.JourneysFragment;
import market.veepee.thunda.ui.Passengers.PassengersFragment;
import market.veepee.thunda.ui.Products.ProductsFragment;

public class HomePagerAdapter extends i0 {

    public final Context context;
    public final static int[] titles = new int[]{
            R.string.passengers, R.string.products, R.string.journeys, R.string.account
    };

    public HomePagerAdapter(Context context, b0 fm) {
        super(fm, 1);
        this.context = context;
    }

    @Override
    public m_2 b(int position) {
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
        return new PassengersFragment();
    }

    @Override
    public int a() {
        return 4;
    }

    @Override
    public CharSequence a(int position) {
        return context.getResources().getString(titles[position]);
    }
}
