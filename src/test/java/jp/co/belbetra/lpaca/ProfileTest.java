/*
 * Tests ProfileActivity against a device registered by TestSupport.registerDevice and the server
 * state that StandIns.record() reports. The first test waits for the progress bar to go away,
 * checks that the gender group, spinners and genre grid show the saved answers, submits with no
 * gender, then submits changed answers and compares the attributes stored for the device. The
 * second test submits before any choices have loaded. The third checks that GenreCheckboxAdapter
 * ties each check to its position when a row view is reused.
 */
package jp.co.belbetra.lpaca;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

import jp.co.belbetra.lpaca.adapter.GenreCheckboxAdapter;
import standin.StandIns;

import static jp.co.belbetra.lpaca.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 14: the profile screen shows the SDK's choices and the saved answers, checks gender, updates the server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = TestSupport.FreshApp.class)
public class ProfileTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void savedAnswersShownGenderCheckedThenUpdated() throws Exception {
        // female, 30s, Osaka, J-POP and anime
        String deviceId = TestSupport.registerDevice(app, new int[]{2, 2}, new int[]{3, 13}, new int[]{4, 23}, new int[]{5, 31, 33});

        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        View progress = profile.findViewById(R.id.progressBar);
        // A GONE progress bar is taken as the sign that the choices and saved answers have loaded;
        // assertTrue requires idleUntil to report that the condition was met.
        assertTrue(idleUntil(() -> progress.getVisibility() == View.GONE));
        shadowOf(Looper.getMainLooper()).idle();
        RadioGroup gender = (RadioGroup) profile.findViewById(R.id.genderGroup);
        Spinner age = (Spinner) profile.findViewById(R.id.ageSpinner);
        Spinner place = (Spinner) profile.findViewById(R.id.placeSpinner);
        GridView genres = (GridView) profile.findViewById(R.id.genreCheckBoxArea);
        assertEquals(R.id.women, gender.getCheckedRadioButtonId());
        // Position 0 of the age spinner is the "--" entry, so real choices start at position 1.
        assertEquals("--", age.getItemAtPosition(0));
        assertEquals("30代", age.getSelectedItem());
        assertEquals("大阪府", place.getSelectedItem());
        assertEquals(6, genres.getChildCount());
        // Saved genre answers 31 and 33 appear as checks at positions 0 and 2.
        assertEquals(Arrays.asList(true, false, true, false, false, false), genreChecks(genres));
        // Settles drawable state transitions so the screenshot shows the checkboxes in their final
        // state.
        profile.getWindow().getDecorView().jumpDrawablesToCurrentState();
        TestSupport.screenshot(profile, "profile");

        // no gender: a dialog, nothing sent
        gender.clearCheck();
        profile.findViewById(R.id.submitButton).performClick();
        // The gender check shows its own dialog, whose OK is clicked below.
        AlertDialog noGender = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.genderNotSelectedTitle), shadowOf(noGender).getTitle().toString());
        noGender.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // male, 20s, no place, J-POP only
        ((RadioButton) profile.findViewById(R.id.men)).setChecked(true);
        // Age position 2 is sent as answer 12 for attribute 3; place position 0 sends nothing for
        // attribute 4.
        age.setSelection(2);
        place.setSelection(0);
        ((CheckBox) genres.getChildAt(2).findViewById(R.id.checkbox)).setChecked(false);
        profile.findViewById(R.id.submitButton).performClick();
        // A successful update finishes the activity and opens MainActivity with GO_MYPAGE.
        assertTrue(idleUntil(profile::isFinishing));
        Intent toMyPage = shadowOf(profile).getNextStartedActivity();
        assertEquals(MainActivity.IntentAction.GO_MYPAGE, toMyPage.getSerializableExtra(MainActivity.ExtraKey.ACTION.toString()));

        // the server merges by attribute: the place answered before stays
        JsonNode device = null;
        // Looks up the device by id in the recorded server state; device stays null if no entry
        // matches.
        for (JsonNode d : StandIns.record().path("devices")) if (d.path("deviceId").asText().equals(deviceId)) device = d;
        // Attribute 4 keeps its earlier answer 23 and comes first, followed by the sent attributes
        // 2 (men is answer 1), 3 and 5.
        assertEquals("[{\"attrId\":4,\"answerId\":[23]},{\"attrId\":2,\"answerId\":[1]},{\"attrId\":3,\"answerId\":[12]},{\"attrId\":5,\"answerId\":[31]}]",
                device.path("attributes").toString());
    }

    private static List<Boolean> genreChecks(GridView genres) {
        Boolean[] checks = new Boolean[genres.getChildCount()];
        // Reads each shown row's checkbox in child order, so index i is genre position i.
        for (int i = 0; i < checks.length; i++) checks[i] = ((CheckBox) genres.getChildAt(i).findViewById(R.id.checkbox)).isChecked();
        return Arrays.asList(checks);
    }

    /** Submit before the SDK's choices have come (its authorisation still running) neither crashes nor closes the screen. */
    @Test
    public void submitBeforeChoicesArriveKeepsTheScreen() {
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        // A count of 0 shows that the choices have not arrived yet.
        assertEquals(0, ((Spinner) profile.findViewById(R.id.ageSpinner)).getCount());
        profile.findViewById(R.id.submitButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(profile.isFinishing());
    }

    /** A genre row whose view is reused for another genre (a list long enough to scroll) keeps each genre's own choice. */
    @Test
    public void aReusedGenreRowShowsAndKeepsItsOwnGenre() {
        GenreCheckboxAdapter adapter = new GenreCheckboxAdapter(app);
        for (String genre : new String[]{"J-POP", "洋楽", "アニメ", "映画", "ゲーム", "本"}) adapter.addOption(genre);
        adapter.check(0);
        FrameLayout parent = new FrameLayout(app);
        // Position 0 is checked, and its row view is then passed back as the convertView for
        // position 5.
        View row = adapter.getView(0, null, parent);
        View reused = adapter.getView(5, row, parent);
        assertEquals("本", ((TextView) reused.findViewById(R.id.checkboxLabel)).getText().toString());
        ((CheckBox) reused.findViewById(R.id.checkbox)).setChecked(true);
        // Checking the reused row records position 5 and leaves position 0 checked.
        assertEquals(Arrays.asList(0, 5), adapter.getCheckedPositions());
    }
}
