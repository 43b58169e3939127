/*
 * Shows a two-second splash screen, then sends the user to the screen that fits their stored
 * account state, sometimes behind a biometric or device-credential check. On creation it may play
 * an intro sound and listens for connectivity broadcasts. When that option is on and
 * DrivingAssistant is not already running, it also starts that service and a repeating alarm for
 * it. A delayed main-thread task then either opens the prompt, whose success leads to
 * openNextScreen, or calls openNextScreen directly. onResume and the resumedOnce flag restart the
 * splash if the user leaves and returns before the prompt exists.
 */
package market.veepee.thunda;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricManager.Authenticators;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;

import app.journey.ServerRepository;
import app.journey.AppPreferences;

import java.util.concurrent.Executor;

public class SplashActivity extends AppCompatActivity {
    public BiometricPrompt.PromptInfo promptInfo;

    public AppPreferences prefs;
    public View decorView;
    /**
     * Set in onCreate and cleared by the first onResume; a later resume while it is false and no
     * prompt exists restarts the splash.
     */
    public boolean resumedOnce;
    /**
     * Stays null until showBiometricPrompt runs; onResume treats a non-null value as the prompt
     * being under way.
     */
    public BiometricPrompt biometricPrompt;
    public Executor executor;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before any resume can happen, so the resume that directly follows creation is
        // recognised and only clears it.
        resumedOnce = true;
        super.onCreate(savedInstanceState);

        prefs = new AppPreferences(SplashActivity.this);
        setContentView(R.layout.activity_splash);
        // The preference defaults to true, so the sound plays until the user turns it off.
        if (prefs.introSoundPrefs.getBoolean("introSound", true))
            MediaPlayer.create(SplashActivity.this, R.raw.car).start();

        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

        getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.colorDark));
        getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.colorDark));

        if(prefs.isAgberoEnabled()){
            ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            boolean isServiceRunning = false;
            // Scans every running service for DrivingAssistant by class name, so neither the
            // service nor its alarm is started a second time.
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (DrivingAssistant.class.getName().equals(service.service.getClassName())) {
                    isServiceRunning = true;
                }
            }
            if (!isServiceRunning) {
                Intent alarm = new Intent(this, DrivingAssistant.class);
                // From Android O this service is started as a foreground service; older releases
                // use a plain start.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(alarm);
                } else {
                    startService(alarm);
                }
                // Wraps the same intent, matching the start call used for the running release;
                // FLAG_IMMUTABLE keeps its contents from being altered by whoever fires it.
                PendingIntent recurringDrowsy = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? PendingIntent.getForegroundService(this, 0, alarm, PendingIntent.FLAG_IMMUTABLE) : PendingIntent.getService(this, 0, alarm, PendingIntent.FLAG_IMMUTABLE);
                AlarmManager alarms = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                // A trigger time of 0 is already in the past, so the first alarm is due at once
                // and then repeats.
                alarms.setRepeating(AlarmManager.RTC_WAKEUP, 0, 6, recurringDrowsy);
            }
        }

        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // Delivers connectivity change broadcasts to a Prerequisite receiver registered on this
        // activity's context.
        registerReceiver(new Prerequisite(), filter);

        // After 2000 ms on the main thread, the prompt runs only on API 23+ with the fingerprint
        // feature and an enrolled biometric or screen lock. For example, a device without the
        // fingerprint feature but with a PIN skips the prompt and goes straight to openNextScreen.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (isFinishing()) return; // relaunched or closed meanwhile: the fresh splash goes on
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && getPackageManager().hasSystemFeature(PackageManager.FEATURE_FINGERPRINT)) {
                BiometricManager biometricManager = BiometricManager.from(this);
                if (biometricManager.canAuthenticate(Authenticators.BIOMETRIC_WEAK | Authenticators.DEVICE_CREDENTIAL)
                        == BiometricManager.BIOMETRIC_SUCCESS) {
                    showBiometricPrompt();
                } else {
                    openNextScreen();
                }
            } else {
                openNextScreen();
            }
        }, 2000);

        decorView = getWindow().getDecorView();
        decorView.setOnSystemUiVisibilityChangeListener(visibility -> {
            // System bar visibility changes need no handling here
        });
    }

    private void showBiometricPrompt() {
        Log.d("MY_APP_TAG", "App can authenticate using biometrics.");
        // The main executor runs the callbacks below on the UI thread, where they show toasts and
        // start activities.
        executor = ContextCompat.getMainExecutor(this);
        biometricPrompt = new BiometricPrompt(this, executor,
                new BiometricPrompt.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationError(int errorCode,
                                                      @NonNull CharSequence errString) {
                        super.onAuthenticationError(errorCode, errString);
                        // Any unrecoverable error, including the user cancelling, closes the
                        // splash without opening another screen.
                        finish();
                    }

                    @Override
                    public void onAuthenticationSucceeded(
                            @NonNull BiometricPrompt.AuthenticationResult result) {
                        super.onAuthenticationSucceeded(result);
                        Toast.makeText(getApplicationContext(), "Welcome!", Toast.LENGTH_LONG).show();
                        openNextScreen();
                    }

                    @Override
                    public void onAuthenticationFailed() {
                        super.onAuthenticationFailed();
                        Toast.makeText(getApplicationContext(), "Verification failed", Toast.LENGTH_LONG).show();
                        // A rejected attempt builds a fresh prompt and asks again, so the user
                        // moves on only after a match or the device credential.
                        showBiometricPrompt();
                    }
                });

        // No negative button text is set: with device credential allowed the builder rejects one,
        // and the system offers the PIN, pattern or password fallback instead.
        promptInfo = new BiometricPrompt.PromptInfo.Builder()
                .setTitle("Fingerprint authentication")
                .setSubtitle("Verify your fingerprint to continue.")
                .setDescription("We want to confirm that you are the owner of this device")
                .setDeviceCredentialAllowed(true)
                .setAllowedAuthenticators(Authenticators.BIOMETRIC_WEAK | Authenticators.DEVICE_CREDENTIAL)
                .build();

        biometricPrompt.authenticate(promptInfo);
    }

    @Override
    public void onResume() {
        // First resume after onCreate only clears the flag. Any later resume before the prompt
        // finishes this instance and starts a fresh one; once the prompt is up, a resume is the
        // return from it (or from the device credential screen it opens) and changes nothing.
        if (!resumedOnce && biometricPrompt == null) {
            resumedOnce = true;
            finish();
            startActivity(new Intent(this, SplashActivity.class));
        } else {
            resumedOnce = false;
        }
        super.onResume();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    private void openNextScreen() {
        Intent next;

        // No profile leads to sign-up, and a profile with unfinished journeys leads to
        // JourneysActivity. Otherwise, a driver record leads to HomeActivity and its absence to
        // EmbarkActivity marked new.
        if (ServerRepository.hasProfile(SplashActivity.this)) {
            if (ServerRepository.hasIncompleteJourneys(SplashActivity.this)) {
                next = new Intent(SplashActivity.this, JourneysActivity.class);
            } else {
                if (ServerRepository.hasDriverRecord(SplashActivity.this)) {
                    next = new Intent(SplashActivity.this, HomeActivity.class);
                } else {
                    next = new Intent(SplashActivity.this, EmbarkActivity.class);
                    // The flag is the string "true", not a boolean extra, so it has to be read
                    // back as a string.
                    next.putExtra("new", "true");
                }
            }
        } else {
            next = new Intent(SplashActivity.this, SignUpActivity.class);
        }

        // Is User drivr record or data options has driver enabled?
        AppPreferences appPreferences = new AppPreferences(SplashActivity.this);
        // True if any of the three sources says so; e.g. no driver record and no server flag, but
        // a stored preference of true, still yields driver mode 1.
        boolean isDriver = (ServerRepository.hasDriverRecord(SplashActivity.this)
                || ServerRepository.isDriver(SplashActivity.this)
                || appPreferences.isDriver());
        appPreferences.setDriver(isDriver);
        ServerRepository.setDriverMode((isDriver ? 1 : 0), this);

        // Finishing right after the start keeps the splash out of the back stack.
        startActivity(next);

        finish();
    }
}
