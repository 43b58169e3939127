package app.home.tabs.summary;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.MailTo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertController;

import c.a0.t;
import c.b.k.i_2;
import c.p.d.m_2;

import e.b.b.p;
import e.b.b.x.d_2;
import e.b.b.x.h_2;
import e.c.a.b_2;
import e.c.a.o.a;
import e.c.a.o.n.r;
import e.c.a.s.e_2;
import e.c.a.s.f_2;
import e.h.b.a0.e0;

import app.journey.DatabaseHelper;
import app.journey.ServerRepository;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.UUID;

import market.veepee.thunda.HomeActivity;
import market.veepee.thunda.ImageViewerActivity;
import market.veepee.thunda.JourneyActivity;
import market.veepee.thunda.R;

import org.json.JSONException;
import org.json.JSONObject;

public class SummaryFragment extends m_2 {

    public View rootView;
    public Activity activity;
    public String journeyId;

    public SummaryFragment(){
        this.journeyId = JourneyActivity.journeyId;
    }

    @Override
    public void a(Context context) {
        super.a(context);
        activity = j();
    }

    @Override
    public void I() {
        super.I();
        activity = null;
    }

    public final void loadImage(Context context, String path, f_2 options, ImageView imageView){
        if(activity == null) return;
        if(JourneyActivity.activityVisible) {
            try {
                b_2.a(SummaryFragment.this)
                        .c()
                        .a(path)
                        .a(options)
                        .b(new e_2() {
                            @Override
                            public boolean a(r e, Object model, e.c.a.s.j.h_2 target, boolean isFirstResource) {
                                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                                    loadImage(context, path, options, imageView);
                                }, 3000);
                                return false;
                            }

                            @Override
                            public boolean a(Object resource, Object model, e.c.a.s.j.h_2 target, a dataSource, boolean isFirstResource) {
                                return false;
                            }
                        }).a(imageView);
            } catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_summary, container, false);
        Context context = rootView.getContext();
        SQLiteDatabase database = DatabaseHelper.getInstance(context, null).getWritableDatabase();
        Cursor dataFinder = database.rawQuery("Select * from journey where ID = ?", new String[]{String.valueOf(journeyId)});
        dataFinder.moveToFirst();
        final String image = dataFinder.getString(dataFinder.getColumnIndex("Image"));
        final String image2 = dataFinder.getString(dataFinder.getColumnIndex("Image2"));
        final String driver = dataFinder.getString(dataFinder.getColumnIndex("You_are_driver"));
        final String summary1 = dataFinder.getString(dataFinder.getColumnIndex("Summary1"));
        final String summary2 = dataFinder.getString(dataFinder.getColumnIndex("Summary2"));
        final String deliveryType = dataFinder.getString(dataFinder.getColumnIndex("Deliveree_type"));

        TextView msg = ((TextView) rootView.findViewById(R.id.fragment_msg));

        if(deliveryType.equals("passenger")){
            if(driver.equals("no")) msg.setText("Note: Please click on \"Completed\" when you arrive at your destination before leaving the driver");
            else msg.setText("Note: Please click on \"Completed\" when you arrive at the destination before releasing the passenger");
        }
        else{
            msg.setText("Note: Please click on \"Completed\" after delivering the product to the customer");
        }

        TextView text1View = rootView.findViewById(R.id.summary1);
        TextView text2View = rootView.findViewById(R.id.summary2);
        text1View.setText(summary1);
        text2View.setText(summary2);

        f_2 options = new f_2().a().b(R.drawable.dummy).a(R.drawable.dummy);

        ImageView imageView = rootView.findViewById(R.id.image);
        ImageView imageView2 = rootView.findViewById(R.id.image2);
        loadImage(context, image, options, imageView);
        loadImage(context, image2, options, imageView2);
        imageView.setOnClickListener(v -> {
            Uri uri = getImageUri(context, imageView);
            Intent intent = new Intent(context, ImageViewerActivity.class);
            intent.setDataAndType(uri, "image/*");
            intent.putExtra("original", image);
            context.startActivity(intent);
        });
        imageView2.setOnClickListener(v -> {
            Uri uri = getImageUri(context, imageView2);
            Intent intent = new Intent(context, ImageViewerActivity.class);
            intent.setDataAndType(uri, "image/*");
            intent.putExtra("original", image2);
            context.startActivity(intent);
        });

        rootView.findViewById(R.id.complete).setOnClickListener(v -> {
            if(driver.equals("yes")) {
                String person = "passenger";
                if(!deliveryType.equals("passenger")) person = "seller";
                EditText codeView = new EditText(context);
                codeView.setHint("Type the code here");
                codeView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                codeView.setGravity(Gravity.TOP | Gravity.START);
                codeView.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                codeView.setLines(1);
                codeView.setMaxLines(1);
                i_2.a builder = new i_2.a(context);
                builder.a.f = "One more thing!!!";
                String msg2 = "Ask the "+person+" for your payment code and tap 'Receive Payment'.";
                AlertController.b_2 params = builder.a;
                params.h = msg2;
                params.u = codeView;
                params.t = 0;
                params.v = false;
                params.c = R.drawable.ic_warning_black_24dp;
                params.i = "Receive Payment";
                params.j = (dialog, which) -> {
                    String code = String.valueOf(codeView.getText());
                    EditText editText = new EditText(context);
                    editText.setHint("Password...");
                    editText.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    editText.setGravity(Gravity.TOP | Gravity.START);
                    editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    editText.setSelection(editText.getText().length());
                    editText.setLines(1);
                    editText.setMaxLines(1);
                    i_2.a passwordBuilder = new i_2.a(context);
                    AlertController.b_2 passwordParams = passwordBuilder.a;
                    passwordParams.f = "Input Password";
                    passwordParams.h = "Enter your account password and tap 'Done'.";
                    passwordParams.u = editText;
                    passwordParams.t = 0;
                    passwordParams.v = false;
                    passwordParams.c = R.drawable.ic_warning_black_24dp;
                    passwordParams.i = "Done";
                    passwordParams.j = (dialog2, which2) -> {
                        String password = String.valueOf(editText.getText());
                        //we have code and password
                        Toast.makeText(context, "Processing, please wait...", Toast.LENGTH_SHORT).show();
                        String id = ServerRepository.getUserId(context);
                        String url = "https://service.example/terminal/thunda/cashout.php?user_id="+id+"&paycode="+encode(code)+"&password="+encode(password)+"";
                        p MyRequestQueue = t.d(context);
                        JSONObject object = new JSONObject();
                        MyRequestQueue.a(new h_2(0, url, object,
                                response -> {
                                    try{
                                        JSONObject res = new JSONObject(m.a.a.b.a.a(String.valueOf(response)));
                                        if(res.getString("error").equals("0")){
                                            String accBal = res.getString("acc_bal");

                                            SQLiteDatabase database1 = DatabaseHelper.getInstance(context, null).getWritableDatabase();
                                            ContentValues contentValues = new ContentValues();
                                            contentValues.put("Account_balance", accBal);
                                            database1.update("profile", contentValues, null, null);

                                            ServerRepository.fetchNotifications(context, id);
                                            Intent intent = new Intent(context, HomeActivity.class);
                                            ((Activity) context).finish();
                                            a(intent);
                                        }
                                        Toast.makeText(context, res.getString("message"), Toast.LENGTH_LONG).show();
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                },
                                error -> Toast.makeText(context, "Error in connection. Please try again!", Toast.LENGTH_SHORT).show()
                        ));
                    };
                    passwordParams.k = "Cancel";
                    passwordParams.l = (dialog2, which2) -> dialog2.dismiss();
                    passwordBuilder.b();
                };
                params.k = "Cancel";
                params.l = (dialog, which) -> dialog.dismiss();
                builder.b();
            }
            else{
                    String code = dataFinder.getString(dataFinder.getColumnIndex("Payment_code"));
                    i_2.a builder = new i_2.a(context);
                    AlertController.b_2 params = builder.a;
                    params.f = code;
                    params.h = "Please give this code to the driver.";
                    params.c = R.drawable.ic_warning_black_24dp;
                    params.i = "OK";
                    params.j = (dialog, which) -> {
                            rootView.findViewById(R.id.terminateMother).setVisibility(View.INVISIBLE);
                            dialog.dismiss();
                        };
                    builder.b();
            }
        });

        rootView.findViewById(R.id.terminate).setOnClickListener(v -> {
            i_2.a builder = new i_2.a(context);
            AlertController.b_2 params = builder.a;
            params.f = "Terminate this journey";
            params.h = "Are you sure you want to cancel this trip?";
            params.c = R.drawable.ic_warning_black_24dp;
            params.i = "Yes";
            params.j = (dialog, which) -> {
                        dialog.dismiss();
                        if(driver.equals("no")) {
                            requestRefund(context, ServerRepository.getUserId(context), journeyId);
                        }
                        else {
                            database.execSQL("Delete From journey Where ID = ?", new Object[]{String.valueOf(journeyId)});
                            ((Activity) context).finish();
                        }
                    };
            params.k = "No";
            params.l = (dialog, which) -> {
                            dialog.dismiss();
                    };
            builder.b();
        });

        rootView.findViewById(R.id.clicker).setOnClickListener((View v) -> {
            if (c.j.f.a.a(context, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                c.j.e.a.a(O(), new String[]{Manifest.permission.CALL_PHONE}, 1);
                return;
            }
            new AlertDialog.Builder(context).setTitle("Customer care").setMessage("Select how you want to contact us")
                    .setPositiveButton("Call us", (dialog, which) -> {
                        Intent intent = new Intent(Intent.ACTION_CALL).setData(Uri.parse("tel:+15550100000"));
                        a(intent);
                    })
                    .setNegativeButton("Mail us", (dialog, which) -> {
                        MailTo mailTo = MailTo.parse("mailto: support@service.example");
                        String to = mailTo.getTo();
                        String subject = mailTo.getSubject();
                        String body = mailTo.getBody();
                        String cc = mailTo.getCc();
                        Intent intent = new Intent(Intent.ACTION_SEND, Uri.parse("mailto: support@service.example"));
                        intent.setType("application/octet-stream");
                        intent.putExtra(Intent.EXTRA_EMAIL, new String []{to});
                        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
                        intent.putExtra(Intent.EXTRA_TEXT, body);
                        intent.putExtra(Intent.EXTRA_CC, cc);
                        a(intent);
                    })
                    .setIcon(c.j.f.a.b_2.a(context, R.drawable.ic_perm_phone_msg_black_24dp))
                    .create().show();

        });
        return rootView;
    }

    public final Uri getImageUri(Context context, ImageView imageView) {
        Bitmap bitmap = ((BitmapDrawable)imageView.getDrawable().getCurrent()).getBitmap();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        String path = MediaStore.Images.Media.insertImage(context.getContentResolver(),
                bitmap, ".".concat(UUID.randomUUID().toString()).concat(".png"), "pendingImage");
        return Uri.parse(String.valueOf(path));
    }

    // Encodes user input for use as a URL query value
    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    public final void requestRefund(final Context context, final String id,String journeyId) {
        if(e0.a(context)){
            String url = "https://www.service.example/terminal/thunda/refund.php?user_id="+id+"&journey_id="+journeyId;
            try {
                p MyRequestQueue = t.d(context);
                JSONObject object = new JSONObject();
                h_2 request = new h_2(0, url, object, response -> {
                    try{
                        JSONObject res = new JSONObject(m.a.a.b.a.a(String.valueOf(response)));
                        if(res.getString("error").equals("0")){
                            new AlertDialog.Builder(context).setTitle("Successful").setMessage(res.getString("message")).setPositiveButton("Ok", (dialog, which) -> dialog.dismiss()).show();
                            Toast.makeText(context, "Successful", Toast.LENGTH_SHORT).show();
                            ServerRepository.retrieveJourneys(context);
                        }
                        else{
                            AlertDialog alertDialog = new AlertDialog.Builder(context).setTitle("Provide your account details").setMessage(res.getString("message"))
                            .setNegativeButton("Provide account details", (dialog, which) -> {
                                dialog.dismiss();

                                final EditText editText = new EditText(context);
                                editText.setHint("Account information");
                                editText.setText(""+ServerRepository.getAccountNumber(context, id)+" ("+ServerRepository.getBankName(context)+", "+ServerRepository.getAccountName(context)+")");
                                editText.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                                editText.setGravity(Gravity.TOP | Gravity.START);
                                editText.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                                editText.setLines(2);
                                editText.setMaxLines(Integer.MAX_VALUE);
                                String title = "Provide your account information";
                                String msg = "You can type your bank details, PayPal email, or any payment method that works for you\nWarning! Don't forget to specify the payment method you are using in a bracket";
                                i_2.a builder = new i_2.a(context);
                                AlertController.b_2 params = builder.a;
                                params.f = title;
                                params.h = msg;
                                params.u = editText;
                                params.t = 0;
                                params.v = false;
                                params.i = "Submit";
                                params.j = (dialog2, which2) -> {
                                        String str = String.valueOf(editText.getText());
                                        if(e0.a(context)){
                                            String url2 = "https://www.service.example/terminal/thunda/add_account.php?user_id="+id+"&account_info="+encode(str);
                                            try {
                                                p MyRequestQueue2 = t.d(context);
                                                JSONObject object2 = new JSONObject();
                                                h_2 request2 = new h_2(0, url2, object2, response2 -> {
                                                    try{
                                                        JSONObject res2 = new JSONObject(m.a.a.b.a.a(String.valueOf(response2)));
                                                        if(res2.getString("error").equals("0")){
                                                            Toast.makeText(context, "Success", Toast.LENGTH_SHORT).show();
                                                            requestRefund(context, id, this.journeyId);
                                                        }
                                                        else{
                                                            Toast.makeText(context, "Error", Toast.LENGTH_SHORT).show();
                                                        }
                                                        ServerRepository.retrieveJourneys(context);
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    }
                                                    MyRequestQueue2.a("TAG");
                                                    MyRequestQueue2.a();
                                                    ((d_2)MyRequestQueue2.e).a();
                                                }, error2 -> {
                                                    Toast.makeText(context, "Error", Toast.LENGTH_SHORT).show();
                                                    MyRequestQueue2.a("TAG");
                                                    MyRequestQueue2.a();
                                                    ((d_2)MyRequestQueue2.e).a();
                                                });
                                                request2.D = "TAG";
                                                MyRequestQueue2.a(request2);
                                            }catch (Exception e){
                                                e.printStackTrace();
                                            }
                                        }
                                        Toast.makeText(context, "Request sent! Please wait...", Toast.LENGTH_LONG).show();
                                        dialog2.dismiss();
                                    };
                                params.k = "Cancel";
                                params.l = (dialog2, which2) -> dialog.dismiss();
                                builder.b();
                            }).setPositiveButton("Cancel", (dialog, which) -> dialog.dismiss()).create();


                            alertDialog.show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(context, "An error occurred. Retry", Toast.LENGTH_SHORT).show();
                    }
                    MyRequestQueue.a("TAG");
                    MyRequestQueue.a();
                    ((d_2)MyRequestQueue.e).a();
                }, error -> {
                    Log.d("Retrieve Journeys3", "Failed");
                    MyRequestQueue.a("TAG");
                    MyRequestQueue.a();
                    ((d_2)MyRequestQueue.e).a();
                    Toast.makeText(context, "An error occurred. Retrying...", Toast.LENGTH_SHORT).show();
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        requestRefund(context, id, journeyId);
                    }, 5000);
                });
                request.D = "TAG";
                MyRequestQueue.a(request);
            } catch (Exception e){
                e.printStackTrace();
            }
        }
    }

}
