/*
 * Runs the first-launch profile form. It asks the SDK for the attribute list, fills the gender
 * radios, age and place spinners and genre grid from the returned choices, and then, if a device
 * id exists, asks for the saved profile and preselects its answers. Submit turns the selections
 * into EBPAttribute entries and sends them with updateDeviceInfo, while skip sends an empty list.
 * Replies come through the CouponRepository listener registered in onCreate under the class's
 * simple name. The shared profileChoices field, whose age and place lists gain a placeholder at
 * index 0, ties spinner positions to answer ids.
 */
package jp.co.belbetra.lpaca;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;

import butterknife.ButterKnife;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.co.belbetra.lpaca.adapter.GenreCheckboxAdapter;
import jp.co.belbetra.lpaca.bean.Profile;
import jp.co.belbetra.lpaca.bean.ProfileChoices;
import jp.co.belbetra.lpaca.codes.ProfileQuestion;
import jp.co.belbetra.lpaca.push.DeviceTokenRegisterService;
import jp.co.belbetra.lpaca.ui_model.HeaderBar;
import jp.co.belbetra.lpaca.ui_model.NoScrollGridView;
import jp.welnovio.ebp.EBPSdkIF;
import jp.welnovio.ebp.EBPSdkIFCommon;
import jp.welnovio.ebp.appsdk.model.EBPAnswer;
import jp.welnovio.ebp.appsdk.model.EBPAttribute;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Profile setup screen for first launch. Choices arrive through onChoicesReceived, an existing
 * profile through onProfileReceived, and a successful device-info update through onUpdateSuccess, which
 * ends the first-boot flow.
 */
public class FirstProfileActivity extends AppCompatActivity implements CouponRepository.ProfileListener {
    /**
     * Holds one checkbox label per genreList entry, in the same order, so checked positions are
     * genreList indices.
     */
    private GenreCheckboxAdapter genreAdapter;
    /**
     * Filled by onChoicesReceived with the age bodies, placeholder first, so spinner positions are
     * ageList indices.
     */
    private ArrayAdapter<String> ageAdapter;
    /**
     * Filled like ageAdapter, so spinner positions are placeList indices.
     */
    private ArrayAdapter<String> placeAdapter;
    private RadioButton menRadio;
    private RadioButton womenRadio;
    private Spinner ageSpinner;
    private Spinner placeSpinner;
    /**
     * Null until onChoicesReceived runs; submit returns early while it is null, and
     * onProfileReceived reads it.
     */
    private ProfileChoices profileChoices;
    private RadioGroup genderGroup;
    /**
     * Shown on create, submit and skip, and hidden by onChoicesReceived, onProfileReceived or
     * onUpdateError.
     */
    private ProgressBar progressBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_first_profile);

        try {
            // onPause and finishFirstBoot remove the listener with this same key. If registration
            // throws, only the stack trace is printed and setup goes on.
            CouponRepository.getInstance(this).addProfileListener(FirstProfileActivity.class.getSimpleName(), this);
        } catch (CouponRepository.RegistrationException e) {
            e.printStackTrace();
        }

        // This request is what eventually leads to onChoicesReceived filling the spinners and genre
        // grid.
        EBPSdkIF.getInstance(this).getAttributeList();

        HeaderBar headerBar = new HeaderBar(this, R.id.header);
        headerBar.setBackButtonVisibility(View.INVISIBLE);
        headerBar.setHeaderImage(R.drawable.prof_header);
        headerBar.applyHeader();

        this.genderGroup = ButterKnife.findById(this, R.id.genderGroup);

        this.menRadio = ButterKnife.findById(this, R.id.men);
        this.womenRadio = ButterKnife.findById(this, R.id.women);
        // Men is preselected, so submit sends the first gender answer unless the user picks women.
        this.menRadio.setChecked(true);

        ageAdapter = new ArrayAdapter<>(this, R.layout.profile_spinner_item);
        this.ageSpinner = ButterKnife.findById(this, R.id.ageSpinner);
        this.ageSpinner.setAdapter(this.ageAdapter);

        placeAdapter = new ArrayAdapter<>(this, R.layout.profile_spinner_item);
        this.placeSpinner = ButterKnife.findById(this, R.id.placeSpinner);
        this.placeSpinner.setAdapter(this.placeAdapter);

        genreAdapter = new GenreCheckboxAdapter(this);
        NoScrollGridView genreCheckboxArea = ButterKnife.findById(this, R.id.genreCheckBoxArea);
        genreCheckboxArea.setAdapter(this.genreAdapter);


        ImageView submitButton = ButterKnife.findById(this, R.id.submitButton);
        // Submit asks for confirmation first; only the dialog's positive button validates the form
        // and sends it.
        submitButton.setOnClickListener(v -> {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(FirstProfileActivity.this);
            alertDialog.setTitle(R.string.profileSettingAlertTitle);
            alertDialog.setNegativeButton(R.string.alertDialogButtonCaptionCancel, (dialog, which) -> dialog.dismiss());
            alertDialog.setPositiveButton(R.string.alertDialogPositiveButtonCaption, (dialog, which) -> {
                progressBar = ButterKnife.findById(FirstProfileActivity.this, R.id.progressBar);
                progressBar.setVisibility(View.VISIBLE);

                // -1 is RadioGroup's value for no checked button; the gender alert is shown and
                // nothing is sent.
                if (this.genderGroup.getCheckedRadioButtonId() == -1) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(FirstProfileActivity.this);
                    builder.setTitle(getString(R.string.genderNotSelectedTitle));
                    builder.setMessage(getString(R.string.genderNotSelectedMessage));
                    builder.setPositiveButton(getString(R.string.alertDialogPositiveButtonCaption), (d, w) -> d.dismiss());
                    builder.show();
                    return;
                }
                // Nothing can be sent before the choices have arrived; the bar stays up while
                // they load.
                if (this.profileChoices == null) {
                    return;
                }

                List<EBPAttribute> attributes = new ArrayList<>();
                if (!CollectionUtils.isEmpty(this.profileChoices.genderList)) {
                    EBPAttribute genderAtt = new EBPAttribute();
                    genderAtt.setAttrId(ProfileQuestion.GENDER.code);
                    // Men maps to genderList index 0 and women to index 1; -1 is sent when neither
                    // is checked.
                    int gender = this.menRadio.isChecked() ? this.profileChoices.genderList.get(0).getAnswerId() :
                            this.womenRadio.isChecked() ? this.profileChoices.genderList.get(1).getAnswerId() : -1;
                    genderAtt.setAnswerId(Collections.singletonList(gender));
                    attributes.add(genderAtt);
                }

                // Position 0 is the "--" placeholder inserted by onChoicesReceived, so selecting it
                // sends no age attribute. Positions match ageList indices only because that list
                // got the same placeholder.
                if (!CollectionUtils.isEmpty(this.profileChoices.ageList) && this.ageSpinner.getSelectedItemPosition() != 0) {
                    EBPAttribute ageAtt = new EBPAttribute();
                    ageAtt.setAttrId(ProfileQuestion.AGE.code);
                    int age = this.profileChoices.ageList.get(this.ageSpinner.getSelectedItemPosition()).getAnswerId();
                    ageAtt.setAnswerId(Collections.singletonList(age));
                    attributes.add(ageAtt);
                }

                if (!CollectionUtils.isEmpty(this.profileChoices.placeList) && this.placeSpinner.getSelectedItemPosition() != 0) {
                    EBPAttribute placeAtt = new EBPAttribute();
                    placeAtt.setAttrId(ProfileQuestion.PLACE.code);
                    int place = this.profileChoices.placeList.get(this.placeSpinner.getSelectedItemPosition()).getAnswerId();
                    placeAtt.setAnswerId(Collections.singletonList(place));
                    attributes.add(placeAtt);
                }

                if (!CollectionUtils.isEmpty(this.profileChoices.genreList)) {
                    // Genre positions index genreList directly because it has no placeholder:
                    // checked positions [0, 2] send the answer ids of genreList[0] and
                    // genreList[2]. With nothing checked, no genre attribute is added.
                    List<Integer> positions = this.genreAdapter.getCheckedPositions();
                    List<Integer> genreChoiceIds = new ArrayList<>();
                    if (!CollectionUtils.isEmpty(positions)) {
                        for (Integer pos : positions) {
                            genreChoiceIds.add(this.profileChoices.genreList.get(pos).getAnswerId());
                        }
                        EBPAttribute genreAtt = new EBPAttribute();
                        genreAtt.setAttrId(ProfileQuestion.GENRE.code);
                        genreAtt.setAnswerId(genreChoiceIds);
                        attributes.add(genreAtt);
                    }
                }

                // Success arrives through onUpdateSuccess, which ends first boot; failure arrives
                // through onUpdateError.
                EBPSdkIF.getInstance(FirstProfileActivity.this).updateDeviceInfo(attributes);
                // The confirmation dialog closes right after the request is issued, before any
                // reply arrives.
                dialog.dismiss();
            });
            alertDialog.show();
        });

        ImageView skipButton = ButterKnife.findById(this, R.id.skipButton);
        // Skip sends an empty attribute list, so its reply takes the same onUpdateSuccess or
        // onUpdateError path as submit.
        skipButton.setOnClickListener(v -> {
            progressBar = ButterKnife.findById(FirstProfileActivity.this, R.id.progressBar);
            progressBar.setVisibility(View.VISIBLE);

            ArrayList<EBPAttribute> attrs = new ArrayList<>();
            EBPSdkIF.getInstance(FirstProfileActivity.this).updateDeviceInfo(attrs);
        });

        this.progressBar = ButterKnife.findById(this, R.id.progressBar);
        // The bar stays visible until onChoicesReceived or onProfileReceived hides it.
        this.progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Pausing always unregisters the listener and finishes the activity, so the form does not
        // outlive leaving the screen.
        CouponRepository.getInstance(this).removeProfileListener(FirstProfileActivity.class.getSimpleName());
        finish();
    }

    private void finishFirstBoot() {
        // A missing or empty device token in the SDK's preferences starts
        // DeviceTokenRegisterService to obtain one.
        String deviceToken = getSharedPreferences("EBP_SDK", MODE_PRIVATE).getString("PREF_DEVICE_TOKEN", "");
        if (StringUtils.isEmpty(deviceToken)) {
            startService(new Intent(this, DeviceTokenRegisterService.class));
        }

        SharedPreferences pref = getSharedPreferences("shared", MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        // Clearing first_boot in the shared preferences marks the first-launch flow as done; apply
        // writes in the background.
        editor.putBoolean("first_boot", false);
        editor.apply();

        // The tutorial follows, and only after that is the listener removed and this activity
        // finished.
        startActivity(new Intent(getApplication(), TutorialActivity.class));

        CouponRepository.getInstance(this).removeProfileListener(FirstProfileActivity.class.getSimpleName());
        finish();
    }

    @Override
    public void onChoicesReceived(ProfileChoices choices) {
        // The choices object is mutated: placeholders are added to ageList and placeList but not
        // to genreList, and submit and onProfileReceived rely on that layout.
        this.profileChoices = choices;

        // Example: ageList [A, B] becomes [--, A, B], so spinner position 2 selects B's answer id
        // and position 0 means no age. The placeholder carries answer id -1.
        EBPAnswer ageNotSelected = new EBPAnswer();
        ageNotSelected.setAnswerId(-1);
        ageNotSelected.setAnswerBody("--");
        choices.ageList.add(0, ageNotSelected);

        if (!CollectionUtils.isEmpty(choices.ageList))
            for (EBPAnswer answer : choices.ageList)
                this.ageAdapter.add(answer.getAnswerBody());
        this.ageAdapter.notifyDataSetChanged();

        EBPAnswer placeNotSelected = new EBPAnswer();
        placeNotSelected.setAnswerId(-1);
        placeNotSelected.setAnswerBody("--");
        choices.placeList.add(0, placeNotSelected);

        if (!CollectionUtils.isEmpty(choices.placeList))
            for (EBPAnswer answer : choices.placeList)
                this.placeAdapter.add(answer.getAnswerBody());
        this.placeAdapter.notifyDataSetChanged();

        // Genre labels get no placeholder and keep genreList order.
        if (!CollectionUtils.isEmpty(choices.genreList))
            for (EBPAnswer answer : choices.genreList)
                this.genreAdapter.addOption(answer.getAnswerBody());
        this.genreAdapter.notifyDataSetChanged();

        // When no device id is known there is no existing profile to fetch, so the bar is hidden
        // now. Otherwise the profile is requested and onProfileReceived hides the bar.
        if (StringUtils.isEmpty(EBPSdkIFCommon.getInstance().DeviceID))
            this.progressBar.setVisibility(View.GONE);
        else
            EBPSdkIF.getInstance(FirstProfileActivity.this).getDeviceInfo();
    }

    @Override
    public void onAttributeError(String message) {
        // A failed attribute request ends the screen once the user confirms the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.errorTitle);
        builder.setMessage(R.string.errorMsg);
        builder.setPositiveButton(getString(R.string.alertDialogPositiveButtonCaption), (dialog, which) -> {
            dialog.dismiss();
            finish();
        });
        builder.show();
    }

    @Override
    public void onProfileReceived(Profile profile) {
        // Gender is matched against the first two answer ids; a value matching neither leaves the
        // current radio choice.
        if (!CollectionUtils.isEmpty(profileChoices.genderList)) {
            if (profile.gender == profileChoices.genderList.get(0).getAnswerId())
                this.menRadio.setChecked(true);
            if (profile.gender == profileChoices.genderList.get(1).getAnswerId())
                this.womenRadio.setChecked(true);
        }

        // An age or place id not in the list yields position 0, which selects the placeholder.
        this.ageSpinner.setSelection(findAnswerPosition(profile.age, profileChoices.ageList));

        this.placeSpinner.setSelection(findAnswerPosition(profile.place, profileChoices.placeList));

        if (!CollectionUtils.isEmpty(profile.genreList))
            for (int genreAnswerId : profile.genreList) {
                // An unmatched genre returns 0; it is skipped, not taken as the first genre.
                int position = findAnswerPosition(genreAnswerId, profileChoices.genreList);
                // Example: with genreList ids [7, 9], profile genre 9 gives position 1 and checks
                // it; genre 5 gives 0, whose id 7 differs, so nothing is checked.
                if (genreAnswerId == profileChoices.genreList.get(position).getAnswerId())
                    this.genreAdapter.check(position);
            }

        this.progressBar.setVisibility(View.GONE);
    }

    // Index of the answer with the given id, or 0 when none matches
    private int findAnswerPosition(int answerId, List<EBPAnswer> list) {
        if (CollectionUtils.isEmpty(list))
            return 0;
        // A linear scan where the first index wins on duplicate ids. Callers cannot tell a match
        // at index 0 from no match.
        for (int i = 0; i < list.size(); i++) {
            if (answerId == list.get(i).getAnswerId())
                return i;
        }
        return 0;
    }

    @Override
    public void onUpdateSuccess() {
        // Success of either submit or skip leads here.
        finishFirstBoot();
    }

    @Override
    public void onUpdateError(String message) {
        // The activity stays open with the form intact, so the user can submit or skip again; the
        // dialog cannot be dismissed by back or an outside touch.
        this.progressBar.setVisibility(View.GONE);
        AlertDialog.Builder builder = new AlertDialog.Builder(FirstProfileActivity.this);
        builder.setTitle(R.string.errorTitle);
        builder.setMessage(R.string.errorMsg);
        builder.setPositiveButton(getString(R.string.alertDialogPositiveButtonCaption), (dialog, which) -> dialog.dismiss());
        builder.setCancelable(false);
        builder.show();
    }
}
