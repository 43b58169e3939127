/*
 * Robolectric tests for HowActivity, the help screen with an intro video and tutorial dialogs,
 * each with a Play button, a spinner and a player view under the same ids. Each test opens the
 * screen, with an optional "tutorial" extra, and taps Play through play(). It then checks which of
 * those views show, which intent opens the video outside the app, and that leaving the screen
 * releases both players. One test stops BackendServer so both loads fail, and restarts it in a
 * finally block so later tests still reach it.
 */
package market.veepee.thunda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.DialogFragment;

import com.google.android.exoplayer2.ui.SimpleExoPlayerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;
import e.h.a.b.r;

/** The how-to videos: the intro video on the help screen and the tutorials, played from the server. */
@RunWith(RobolectricTestRunner.class)
public class HowTest {

    @Before
    public void host() {
        Host.start();
    }

    private static HowActivity open(String tutorial) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HowActivity.class);
        // The extra is set only when a tutorial is named; with null the screen opens with no
        // tutorial dialog, as in the intro-only tests.
        if (tutorial != null) intent.putExtra("tutorial", tutorial);
        HowActivity screen = Robolectric.buildActivity(HowActivity.class, intent).setup().get();
        // One idle step lets work queued during setup run before the screen is handed back, so the
        // dialog named by the extra can be found.
        Host.idle(1);
        return screen;
    }

    /** Taps Play; the spinner shows while the video loads (the player's first event) until the player's
     *  answer comes back. */
    private static void play(View root) {
        View spinner = root.findViewById(R.id.progressBarbTV);
        root.findViewById(R.id.bTVPlay).performClick();
        // Runs a single main-looper task rather than idling, so the spinner is caught while the
        // load is still pending; idling fully could let the answer arrive first.
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals(View.VISIBLE, spinner.getVisibility());
        // Waits at most 100 idle steps and stops as soon as the spinner leaves VISIBLE; if it
        // never does, the caller's assertions fail.
        for (int wait = 0; wait < 100 && spinner.getVisibility() == View.VISIBLE; wait++) Host.idle(1);
    }

    private static View tutorialView(HowActivity screen, String type) {
        // The dialog is looked up by the tag "Tutorial: " + type, e.g. "Tutorial: passengers"; if
        // none has that tag, the cast gives null and getView throws.
        return ((DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("Tutorial: " + type)).getView();
    }

    @Test
    public void introVideoLoadsThenIsReadyAndASecondTapOpensItOutside() {
        HowActivity screen = open(null);
        View root = screen.getWindow().getDecorView();

        play(root);

        assertEquals(View.GONE, screen.findViewById(R.id.progressBarbTV).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.bTVPlay).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.bTVView).getVisibility());
        // The first tap on the ready player only shows a toast; the second tap is what starts the
        // outside activity.
        screen.findViewById(R.id.bTVView).performClick();
        assertEquals("Tap again to open externally", ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.bTVView).performClick();
        Intent outside = shadowOf(screen).getNextStartedActivity();
        assertEquals("https://www.shop.example/terminal/thunda/how3.mp4", outside.getDataString());
        assertEquals("video/*", outside.getType());
    }

    @Test
    public void tutorialNamedByTheExtraOpensAndPlaysItsVideo() {
        HowActivity screen = open("passengers");
        View tutorial = tutorialView(screen, "passengers");

        play(tutorial);

        assertEquals(View.GONE, tutorial.findViewById(R.id.progressBarbTV).getVisibility());
        assertEquals(View.GONE, tutorial.findViewById(R.id.bTVPlay).getVisibility());
        tutorial.findViewById(R.id.toFullscreen).performClick();
        // The fullscreen intent is read from the application's shadow, not the activity's, because
        // the tutorial starts it from there.
        Intent outside = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("https://www.ride-terminal.example/terminal/app/how5.mp4", outside.getDataString());
    }

    @Test
    public void aVideoThatCannotBeOpenedBringsBackThePlayButton() {
        HowActivity screen = open(null);
        screen.findViewById(R.id.products).performClick();
        Host.idle(1);
        View tutorial = tutorialView(screen, "products");
        // With the server stopped, both the intro and the tutorial video fail to open; the finally
        // block restarts the server so other tests are unaffected.
        BackendServer.stop();
        try {
            play(screen.getWindow().getDecorView());
            play(tutorial);
        } finally {
            BackendServer.start();
        }

        // Both roots use the same view ids, so one loop checks the same failed state in each: no
        // spinner, with the Play button and image back.
        for (View root : new View[] {screen.getWindow().getDecorView(), tutorial}) {
            assertEquals(View.GONE, root.findViewById(R.id.progressBarbTV).getVisibility());
            assertEquals(View.VISIBLE, root.findViewById(R.id.bTVPlay).getVisibility());
            assertEquals(View.VISIBLE, root.findViewById(R.id.bTVImage).getVisibility());
        }
    }

    @Test
    public void leavingTheHelpScreenReleasesItsPlayers() {
        HowActivity screen = open("passengers");
        View tutorial = tutorialView(screen, "passengers");
        play(screen.getWindow().getDecorView());
        play(tutorial);
        // The players are read before leaving, while both views still hold them.
        r intro = ((SimpleExoPlayerView) screen.findViewById(R.id.bTVView)).getPlayer();
        r video = ((SimpleExoPlayerView) tutorial.findViewById(R.id.bTVView)).getPlayer();

        Host.leave(screen);

        assertTrue(intro.b.released);
        assertTrue(video.b.released);
    }
}
