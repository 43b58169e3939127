/*
 * Shows the account screen: an image carousel, the balance with a hide toggle, payout dates, and
 * bank details the user can edit and save both locally and to the server. onCreateView inflates
 * the view and makes the first refreshAccountInfo call. That call reloads the screen only while
 * the static isActive and needsReload flags are both true, and either way posts itself again on
 * handler after 15000 ms. onResume raises needsReload again so the next poll refreshes the data,
 * and onDestroyView removes the pending poll.
 */
package market.veepee.thunda.ui.Account;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;


import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.textfield.TextInputEditText;
import com.synnapps.carouselview.CarouselView;

import app.journey.DatabaseHelper;
import app.journey.ServerRepository;

import market.veepee.thunda.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONObject;

public class AccountFragment extends Fragment {

    /**
     * These flags are static, so all instances share them and they outlive any one view.
     * needsReload is cleared by each reload and set again by onResume and onCreateView.
     */
    public static boolean needsReload;
    public static boolean isActive;
    /**
     * Read and flipped by the hide button; being static, it keeps its value when the fragment's
     * view is recreated.
     */
    public static boolean balanceHidden;
    public View mView;
    public Context applicationContext;
    /**
     * The carousel's page count comes from this array's length, and its image listener indexes it
     * by page position.
     */
    public int[] images = {R.drawable.i, R.drawable.j, R.drawable.k, R.drawable.l};
    /** Runs the 15 s check; its callbacks are removed with the view. */
    public final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public void onResume() {
        needsReload = true;
        super.onResume();
    }

    /**
     * Fills the account views from ServerRepository and the local profile table, and wires the
     * hide and save buttons. c is the context used by the whole reload and by its later delayed
     * calls.
     */
    public final void refreshAccountInfo(Context c) {

        // only reload while the screen is active and a reload was requested
        if (isActive && needsReload) {

            // Cleared before the work starts, so the fields are filled once per request. If a step
            // below throws, nothing is retried until onResume or onCreateView sets the flag again.
            needsReload = false;

            String userId = ServerRepository.getUserId(c);

            // A failure fetching card info is printed, and the rest of the screen is still filled.
            try {
                ServerRepository.fetchCardInfo(c, userId);
            } catch (Exception e) {
                e.printStackTrace();
            }

            TextView balanceText = mView.findViewById(R.id.accBal);
            TextView hideBalButton = mView.findViewById(R.id.hideButton);
            TextView lastPayout = mView.findViewById(R.id.lastPayout);
            TextView nextPayout = mView.findViewById(R.id.nextPayout);
            EditText accountNo = (TextInputEditText) mView.findViewById(R.id.accountNumberInput);
            EditText accountName = (TextInputEditText) mView.findViewById(R.id.accountNameInput);
            EditText bankName = (TextInputEditText) mView.findViewById(R.id.bankInput);

            String balance = ServerRepository.getAccountBalance(c);
            balanceText.setText(balance);

            // c must be an Activity whose layout holds nav_view with a cashOutAmount header view.
            // Otherwise the cast or lookup throws, and the caller's catch ends this reload.
            Activity activity = (Activity) c;

            NavigationView navigationView = (NavigationView) activity.findViewById(R.id.nav_view);
            TextView cashoutAmount = navigationView.getHeaderView(0).findViewById(R.id.cashOutAmount);
            cashoutAmount.setText(balance);

            // The listener is set again on every reload. Each tap swaps between an invisible grey
            // balance labelled unhide and a visible white one labelled hide.
            hideBalButton.setOnClickListener(view -> {

                String text;

                if (!balanceHidden) {
                    balanceText.setVisibility(View.INVISIBLE);
                    balanceText.setBackgroundColor(ContextCompat.getColor(c, R.color.grey));
                    balanceHidden = true;
                    text = "unhide";
                } else {
                    balanceText.setVisibility(View.VISIBLE);
                    balanceText.setBackgroundColor(ContextCompat.getColor(c, R.color.colorWhite));
                    balanceHidden = false;
                    text = "hide";
                }

                hideBalButton.setText(text);
            });

            Calendar calendar = Calendar.getInstance();
            java.util.Date currentDate = calendar.getTime();

            // The calendar is moved in place: adding 1 day gives tomorrow, then subtracting 2 from
            // there gives yesterday. So on day 10 of a month, next shows day 11 and last shows day
            // 9.
            calendar.add(Calendar.DAY_OF_YEAR, 1);
            java.util.Date nextDate = calendar.getTime();

            calendar.add(Calendar.DAY_OF_YEAR, -2);
            java.util.Date previousDate = calendar.getTime();

            String pattern = "dd/MM/yyyy";
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern);

            String currentDay = simpleDateFormat.format(currentDate);
            String nextDay = simpleDateFormat.format(nextDate);
            String previousDay = simpleDateFormat.format(previousDate);

            String next = "Next payout:\n" + nextDay;
            String last = "Last payout:\n" + previousDay;

            lastPayout.setText(last);
            nextPayout.setText(next);

            String accNo = ServerRepository.getAccountNumber(c, userId);
            accountNo.setText(accNo);

            // Reads the first profile row, so the table must hold at least one row; on an empty
            // result the cursor has no row to read.
            Cursor cursor = DatabaseHelper.getInstance(c, null).getReadableDatabase().rawQuery("Select * from profile", null);
            cursor.moveToFirst();
            String acc_name = cursor.getString(cursor.getColumnIndex("Account_name"));

            // Account_name is NOT NULL with an empty default, so an empty value means no name was
            // saved, and the username is shown instead.
            if (acc_name.equals("")) {
                String name = ServerRepository.getUsername(c);
                accountName.setText(name);
            } else accountName.setText(acc_name);

            String bank = ServerRepository.getBankName(c);
            bankName.setText(bank);

            mView.findViewById(R.id.saveButton).setOnClickListener(view -> {

                Toast.makeText(c, "Processing...", Toast.LENGTH_SHORT).show();

                String newAccNo = accountNo.getText().toString();
                String newAccName = accountName.getText().toString();
                String newBank = bankName.getText().toString();

                DatabaseHelper databaseHelper = DatabaseHelper.getInstance(c, null);
                SQLiteDatabase database = databaseHelper.getWritableDatabase();
                ContentValues cv = new ContentValues();

                cv.put("Account_number", newAccNo);
                cv.put("Account_name", newAccName);
                cv.put("Bank", newBank);

                // A null where clause updates every row of profile with the new values.
                database.update("profile", cv, null, null);
                database.close();

                final StringBuilder url = new StringBuilder();
                final StringBuilder request = new StringBuilder();

                request.append("https://api.example/terminal/thunda/update_acc_info.php");
                // Each value goes through Uri.encode, so characters such as spaces or ampersands
                // stay inside their own query parameter.
                request.append("?user_id=").append(Uri.encode(userId));
                request.append("&acc_no=").append(Uri.encode(newAccNo));
                request.append("&acc_name=").append(Uri.encode(newAccName));
                request.append("&bank=").append(Uri.encode(newBank));

                url.append(request);

                RequestQueue queue = Volley.newRequestQueue(c);

                JSONObject jsonBody = new JSONObject();

                try {
                    // The details travel in the GET query string. The response goes to
                    // showAccountUpdateMessage, and a failure goes to showNoInternet with the same
                    // queue.
                    JsonObjectRequest mRequest = new JsonObjectRequest(Request.Method.GET, url.toString(), jsonBody, response -> ServerRepository.showAccountUpdateMessage(c, response), error -> ServerRepository.showNoInternet(queue, c, error));
                    queue.add(mRequest);
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            });
        }

        // check again in 15 seconds
        handler.postDelayed(() -> {

            try {
                // Exceptions from the delayed call are printed rather than thrown on the main
                // looper.
                refreshAccountInfo(c);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }, 15000);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mView = inflater.inflate(R.layout.fragment_account, container, false);
        // The context of the inflated view; refreshAccountInfo later casts it to an Activity.
        applicationContext = mView.getContext();

        CarouselView carouselView3 = mView.findViewById(R.id.carousel3);
        carouselView3.setPageCount(images.length);

        carouselView3.setImageListener((position, imageView) -> {
            imageView.setImageResource(images[position]);
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        });

        carouselView3.a();
        // Raised so the first call below loads data, provided isActive is also true.
        needsReload = true;

        try {
            refreshAccountInfo(applicationContext);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return mView;
    }

    @Override
    public void onDestroyView() {
        // The check stops with the view; the next view starts it again.
        handler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }
}
