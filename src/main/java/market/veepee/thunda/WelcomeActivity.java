/*
 * Runs the first-launch introduction. On a fresh install it creates the app's local SQLite tables,
 * seeds their default rows and shows a four-page swipeable intro; later launches go straight to
 * openMainScreen. SlideAdapter supplies the pages to the ViewPager, and pageChangeListener keeps
 * the dot indicator and the button labels in step with the selected page. The Next and Skip
 * buttons both end in openMainScreen. It clears the first-launch flag, chooses the next activity
 * from any deep-link query parameter and, when a network is available, starts a sync of the user's
 * data.
 */
package market.veepee.thunda;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.journey.AppPreferences;
import app.journey.ServerRepository;

import common.util.net.connectivity.NetworkUtils;

import java.util.Random;

public class WelcomeActivity extends AppCompatActivity {
    /**
     * The views and slide list are assigned in onCreate after setContentView. addDots and the
     * adapter read them, so neither may run before that point.
     */
    public ViewPager viewPager;
    public LinearLayout dotsLayout;
    public int[] slideLayouts;
    public Button skipButton, nextButton;

    public AppPreferences preferences;

    //  viewpager change listener
    public ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

        // Only page selection matters here; the two scroll callbacks are left empty.
        @Override
        public void onPageSelected(int position) {
            addDots(position);

            // With four slides the last index is 3. Selecting page 3 turns Next into the start
            // label and hides Skip, and any earlier page restores both.
            if (position == slideLayouts.length - 1) {
                //  last page: show the start text and hide skip
                nextButton.setText(getString(R.string.start));
                skipButton.setVisibility(View.GONE);
            } else {
                //  still pages are left
                nextButton.setText(getString(R.string.next));
                skipButton.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {

        }

        @Override
        public void onPageScrollStateChanged(int arg0) {

        }
    };

    /**
     * Rebuilds the whole indicator on each call. It clears dotsLayout, adds one bullet TextView
     * per slide and colors all of them with the inactive color for the current page. It then gives
     * the current page's bullet the active color for that page. Both color arrays are indexed by
     * page position, so each needs at least as many entries as there are slides.
     */
    public final void addDots(int currentPosition) {
        TextView[] dots = new TextView[slideLayouts.length];

        int[] colorsActive = getResources().getIntArray(R.array.array_dot_active);
        int[] colorsInactive = getResources().getIntArray(R.array.array_dot_inactive);

        dotsLayout.removeAllViews();
        for (int i = 0; i < dots.length; i++) {
            dots[i] = new TextView(this);
            // The bullet is the HTML entity parsed into text. Android N and later take the flags
            // overload; older versions only have the one-argument form.
            dots[i].setText(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml("&#8226;", Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml("&#8226;"));
            dots[i].setTextSize(35);
            dots[i].setTextColor(colorsInactive[currentPosition]);
            dotsLayout.addView(dots[i]);
        }

        // With no slides the array is empty and indexing it would throw, so the highlight is
        // skipped.
        if (dots.length > 0)
            dots[currentPosition].setTextColor(colorsActive[currentPosition]);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Replaces the default enter and exit animations with a cross-fade.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

        preferences = new AppPreferences(this);

        // The flag defaults to true when it has never been written, so a fresh install takes the
        // setup branch. Only openMainScreen writes false, so setup repeats on every start until
        // the user leaves the intro.
        if (!preferences.prefs.getBoolean("IsFirstTimeLaunch", true)) {
            openMainScreen();
            // finish only asks for the activity to close; onCreate still runs the window and pager
            // setup below in this call.
            finish();
        }
        else {
            preferences.setIntroSoundEnabled(true);
            // Every table is created with IF NOT EXISTS, so running this branch again over an
            // existing database does not fail on the creates.
            SQLiteDatabase database = openOrCreateDatabase("thunda.db", MODE_PRIVATE, null);

            Random random = new Random();
            // nextInt(999999999) returns 0 to 999999998, so id lies between 100000000 and
            // 1099999998. It is only used as an addend for the value stored as App_ID.
            int id = 100000000 + random.nextInt(999999999);
            int fakeChatIdReference = 100000000 + random.nextInt(999999999) + id;
            String version = getString(R.string.app_version);

            database.execSQL("CREATE TABLE IF NOT EXISTS defaults(Constant INTEGER, Loaded INTEGER DEFAULT 0, App_ID INTEGER PRIMARY KEY NOT NULL, Send_Ads_notifs INTEGER DEFAULT 1, Latest_version VARCHAR);");
            database.execSQL("CREATE TABLE IF NOT EXISTS history(AI INTEGER PRIMARY KEY AUTOINCREMENT, ID VARCHAR UNIQUE NOT NULL, Date_sent VARCHAR, Local_custom_history_image_uri TEXT, Local_history_title VARCHAR, Local_history_text TEXT, History_type TEXT DEFAULT 'm', Seen INTEGER DEFAULT 0 NOT NULL, Extra VARCHAR);");
            database.execSQL("CREATE TABLE IF NOT EXISTS profile(Constant INTEGER UNIQUE DEFAULT 1, User_id VARCHAR PRIMARY KEY NOT NULL, Username TEXT, Phone VARCHAR, Email VARCHAR DEFAULT '', Logged_in INTEGER, Driver VARCHAR, Sent_cookie_notif INTEGER DEFAULT 0, Profile_pic VARCHAR, Address VARCHAR, Lga VARCHAR, Region VARCHAR, State VARCHAR, Country VARCHAR, Description TEXT, Current_location_Lat VARCHAR DEFAULT 0, Current_location_Long VARCHAR DEFAULT 0, Blocked INTEGER, Account_balance VARCHAR DEFAULT '₦00,000', On_a_journey VARCHAR DEFAULT 'false', Verified VARCHAR, Bank VARCHAR NOT NULL DEFAULT '', Account_name VARCHAR NOT NULL DEFAULT '', Account_number VARCHAR NOT NULL DEFAULT '', Card_name VARCHAR NOT NULL DEFAULT '', Card_no VARCHAR NOT NULL DEFAULT '', Card_exp VARCHAR NOT NULL DEFAULT '', Card_cvv VARCHAR NOT NULL DEFAULT '');");
            database.execSQL("CREATE TABLE IF NOT EXISTS notifications(AI INTEGER PRIMARY KEY AUTOINCREMENT, ID VARCHAR UNIQUE NOT NULL, Date_sent VARCHAR, Local_custom_notification_image_uri TEXT, Local_notification_title VARCHAR, Local_notification_text TEXT, Notification_type TEXT DEFAULT 'm', Seen INTEGER DEFAULT 0 NOT NULL, Extra VARCHAR);");
            database.execSQL("CREATE TABLE IF NOT EXISTS journey(AI INTEGER PRIMARY KEY AUTOINCREMENT, ID VARCHAR UNIQUE NOT NULL, You_are_driver VARCHAR, Driver_id VARCHAR, Driver_name VARCHAR, Image VARCHAR, Real_time_started VARCHAR, Real_time_elapsed VARCHAR, Real_time_remaining VARCHAR, Real_time_arrived VARCHAR, Time_started VARCHAR, Time_elapsed VARCHAR, Time_remaining VARCHAR, Time_arrived VARCHAR, Date_scheduled VARCHAR, Date_embarked VARCHAR, Date_arrived VARCHAR, Completed INTEGER DEFAULT 0, Cancelled INTEGER DEFAULT 0, Amount VARCHAR, Address VARCHAR, AddressDesc VARCHAR, Dest VARCHAR, DestDesc VARCHAR, Deliveree_type VARCHAR, Deliveree_id VARCHAR, From_lng VARCHAR, From_lat VARCHAR, To_lng VARCHAR, To_lat VARCHAR, Distance VARCHAR, Driver_phone VARCHAR, Driver_email VARCHAR, Drivee_phone VARCHAR, Drivee_email VARCHAR, Drivee_name VARCHAR, Payment_code VARCHAR, Image2 VARCHAR, Summary1 TEXT, Summary2 TEXT);");
            database.execSQL("CREATE TABLE IF NOT EXISTS driver(ID VARCHAR PRIMARY KEY, Manufacturer VARCHAR, Plate_number VARCHAR, License_number VARCHAR, Blocked INTEGER DEFAULT 0);");
            database.execSQL("CREATE TABLE IF NOT EXISTS settings(AI INTEGER PRIMARY KEY AUTOINCREMENT, SplashScreen INTEGER DEFAULT 1, Dark_mode INTEGER DEFAULT 0, Cart_button INTEGER DEFAULT 1, Silent_notifs INTEGER DEFAULT 0, Order_notifs INTEGER DEFAULT 1, Advert_notifs INTEGER DEFAULT 1, Notif_sound VARCHAR, Agbero INTEGER DEFAULT 1);");
            database.execSQL("CREATE TABLE IF NOT EXISTS pending_journey(AI INTEGER PRIMARY KEY AUTOINCREMENT, From_address VARCHAR, From_description VARCHAR, To_address VARCHAR, To_description VARCHAR, Delivery_fee VARCHAR);");
            // Values follow the defaults column order: Constant 1, Loaded 0, App_ID,
            // Send_Ads_notifs 1, and Latest_version from the app_version string.
            database.execSQL("INSERT INTO defaults VALUES (1, 0, " + fakeChatIdReference + ", 1, '" + version + "');");
            // Clearing settings first lets the fixed row with AI 1 below go in without a
            // primary-key clash, and leaves settings with just that one row after each setup.
            database.execSQL("Delete from settings");
            // In column order this sets SplashScreen 1, Dark_mode 0, Cart_button 1, Silent_notifs
            // 0, Order_notifs 1, Advert_notifs 1, an empty Notif_sound and Agbero 1. These match
            // the column defaults.
            database.execSQL("INSERT INTO settings VALUES (1, 1, 0, 1, 0, 1, 1, '', 1);");

            database.close();
        }

        // Lets the content draw behind the status bar while keeping the layout insets stable.
        final int flags = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        getWindow().getDecorView().setSystemUiVisibility(flags);
        getWindow().setNavigationBarColor(ContextCompat.getColor(getApplicationContext(), R.color.colorTransparent));
        // This status bar color is replaced by the transparent one set after the layout is loaded.
        getWindow().setStatusBarColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimaryDark));

        setContentView(R.layout.activity_welcome);

        viewPager = findViewById(R.id.view_pager);
        dotsLayout = findViewById(R.id.layoutDots);
        skipButton = findViewById(R.id.btn_skip);
        nextButton = findViewById(R.id.btn_next);

        // layouts of all welcome sliders
        slideLayouts = new int[]{
                R.layout.welcome_slide1,
                R.layout.welcome_slide2,
                R.layout.welcome_slide3,
                R.layout.welcome_slide4};

        // The ViewPager does not report the initial page through onPageSelected, so the indicator
        // for page 0 is drawn directly.
        addDots(0);

        // transparent status bar
        Window window = getWindow();
        // The window must draw the system bar backgrounds for the transparent status bar color to
        // take effect.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(ContextCompat.getColor(getApplicationContext(), R.color.colorTransparent));

        //  flag to hide/immersive navigation bar
        final View decorView = getWindow().getDecorView();
        // Whenever the system bars change visibility, such as after the user swipes them in, this
        // reapplies the immersive sticky flags so the navigation bar hides again.
        decorView.setOnSystemUiVisibilityChangeListener(visibility -> decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY));

        SlideAdapter SlideAdapter = new SlideAdapter();
        viewPager.setAdapter(SlideAdapter);
        viewPager.addOnPageChangeListener(pageChangeListener);

        // Skip leaves from any page without going through the remaining slides.
        skipButton.setOnClickListener(view -> {
            openMainScreen();
        });

        nextButton.setOnClickListener(
                view -> {
                    //  checking for last page
                    //  if last page the main screen will be opened
                    int current = viewPager.getCurrentItem() + 1;
                    // current is the index of the page after the visible one. On page 2 it is 3,
                    // so the pager moves to the last slide. On page 3 it is 4, equal to the slide
                    // count, so the main screen opens instead.
                    if (current < slideLayouts.length) {
                        //  move to next screen
                        viewPager.setCurrentItem(current);
                    } else {
                        openMainScreen();
                    }
                });
    }

    /**
     * Inflates each slide layout when the pager asks for it and uses the inflated View itself as
     * the page key. That is why isViewFromObject compares by identity and destroyItem casts the
     * key back to a View to remove it.
     */
    public class SlideAdapter extends PagerAdapter {

        @Override
        public boolean isViewFromObject(View view, @NonNull Object object) {
            return view == object;
        }

        @Override
        public int getCount() {
            return slideLayouts.length;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            // Inflated without attaching, so the view can be added to the container explicitly on
            // the next line, as the pager expects from instantiateItem.
            View view = layoutInflater.inflate(slideLayouts[position], container, false);
            container.addView(view);

            return view;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            View view = (View) object;
            container.removeView(view);
        }
    }

    /**
     * Sets the first-launch flag to false, then routes on the launching intent's data URI.
     * passenger_id and product_id open HomeActivity with a target and id, while journey_id opens
     * JourneyActivity. The checks run in that order and each match replaces the previous intent,
     * so with both product_id and journey_id present the journey screen wins. Without a URI or a
     * matching parameter, SplashActivity opens.
     */
    public final void openMainScreen() {
        preferences.setFirstTimeLaunch(false);

        Uri uri = getIntent().getData();
        Intent intent = null;

        if (uri != null) {
            String passengerId = uri.getQueryParameter("passenger_id");
            if (passengerId != null) {
                intent = new Intent(this, HomeActivity.class);
                intent.putExtra("to", "passengers");
                intent.putExtra("id", passengerId);
            }

            String productId = uri.getQueryParameter("product_id");
            if (productId != null) {
                intent = new Intent(this, HomeActivity.class);
                intent.putExtra("to", "products");
                intent.putExtra("id", productId);
            }

            String journeyId = uri.getQueryParameter("journey_id");
            if (journeyId != null) {
                intent = new Intent(this, JourneyActivity.class);
                intent.putExtra("journey_id", journeyId);
            }
        }
        if (intent == null) {
            intent = new Intent(this, SplashActivity.class);
        }

        startActivity(intent);

        // The sync starts after the next activity has been launched, and is skipped entirely when
        // no network is available.
        if (NetworkUtils.isNetworkAvailable(this)) {
            String userId = ServerRepository.getUserId(this);
            ServerRepository.syncUserData(this, userId);
        }
    }
}
