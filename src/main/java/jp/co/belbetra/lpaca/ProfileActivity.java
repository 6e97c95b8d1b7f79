/*
 * Lets the user edit a profile of gender, age, place and favourite genres, and sends it through
 * EBPSdkIF. onCreate registers the activity as a CouponRepository profile listener, requests the
 * attribute list and shows a progress bar. The results arrive as callbacks: onChoicesReceived
 * fills the spinners and the genre grid, then, when a device ID exists, requests the saved
 * answers; onProfileReceived maps those back to widget positions and hides the bar. The submit
 * button turns widget positions into answer IDs through the shared choices field and calls
 * updateDeviceInfo, and onUpdateSuccess or onUpdateError reports the outcome. Both places that
 * finish the activity remove the listener first.
 */
package jp.co.belbetra.lpaca;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Toast;

import butterknife.ButterKnife;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.co.belbetra.lpaca.adapter.GenreCheckboxAdapter;
import jp.co.belbetra.lpaca.bean.Profile;
import jp.co.belbetra.lpaca.bean.ProfileChoices;
import jp.co.belbetra.lpaca.codes.ProfileQuestion;
import jp.co.belbetra.lpaca.ui_model.HeaderBar;
import jp.co.belbetra.lpaca.ui_model.NoScrollGridView;
import jp.welnovio.ebp.EBPSdkIF;
import jp.welnovio.ebp.EBPSdkIFCommon;
import jp.welnovio.ebp.appsdk.model.EBPAnswer;
import jp.welnovio.ebp.appsdk.model.EBPAttribute;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.collections4.CollectionUtils;

/**
 * プロフィール情報を更新するためのクラス.
 */
public class ProfileActivity extends AppCompatActivity implements CouponRepository.ProfileListener {

    private HeaderBar header;
    private RadioGroup genderGroup;
    private RadioButton menButton;
    private RadioButton womenButton;
    private ArrayAdapter<String> ageAdapter;
    private Spinner ageSpinner;
    private ArrayAdapter<String> placeAdapter;
    private Spinner placeSpinner;
    private GenreCheckboxAdapter genreAdapter;
    /**
     * Stays null until onChoicesReceived runs, and the submit handler sends nothing while it is
     * null. Its age and place lists gain a placeholder at index 0, so spinner positions are list
     * indices.
     */
    private ProfileChoices choices;
    private ProgressBar progressBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        // リスナー設定
        try {
            CouponRepository repository = CouponRepository.getInstance(this);
            // The simple class name is the registration key; removeProfileListener in goToMyPage
            // and onAttributeError must use the same key.
            repository.addProfileListener(ProfileActivity.class.getSimpleName(), this);
        } catch (CouponRepository.RegistrationException e) {
            // A failed registration is only printed; onCreate still goes on to build the whole
            // screen.
            e.printStackTrace();
        }

        // 回答リスト取得
        EBPSdkIF.getInstance(this).getAttributeList();

        // ヘッダー設定
        header = new HeaderBar(this, R.id.header);
        header.setBackButtonVisibility(View.VISIBLE);
        header.setBackButtonImage(R.drawable.back);
        header.setBackButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // マイページへ
                goToMyPage();
            }
        });
        header.setHeaderImage(R.drawable.prof_header);
        header.applyHeader();

        // 性別設定
        genderGroup = ButterKnife.findById(this, R.id.genderGroup);
        menButton = ButterKnife.findById(this, R.id.men);
        womenButton = ButterKnife.findById(this, R.id.women);
        // onProfileReceived may later replace this with the saved gender.
        menButton.setChecked(true); //初期値仮設定

        // 年齢設定
        // SpinnerItemテキスト色指定のため、独自レイアウト指定
        ageAdapter = new ArrayAdapter<>(this, R.layout.profile_spinner_item);
        ageSpinner = ButterKnife.findById(this, R.id.ageSpinner);
        // The adapter starts empty. onChoicesReceived fills it with a "--" entry at position 0,
        // followed by the age answers in list order.
        ageSpinner.setAdapter(ageAdapter);

        // 住所設定
        placeAdapter = new ArrayAdapter<>(this, R.layout.profile_spinner_item);
        placeSpinner = ButterKnife.findById(this, R.id.placeSpinner);
        placeSpinner.setAdapter(placeAdapter);

        // 好みジャンル設定
        genreAdapter = new GenreCheckboxAdapter(this);
        NoScrollGridView checkBoxGridView = ButterKnife.findById(this, R.id.genreCheckBoxArea);
        // Grid positions match genreList indices, because onChoicesReceived adds the options in
        // list order with no placeholder.
        checkBoxGridView.setAdapter(genreAdapter);

        // 決定ボタン押下時の処理設定
        ImageView submitButton = ButterKnife.findById(this, R.id.submitButton);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 性別が未選択の場合
                if (genderGroup.getCheckedRadioButtonId() == -1) {
                    // アラートを表示する.
                    AlertDialog.Builder builder = new AlertDialog.Builder(ProfileActivity.this);
                    builder.setTitle(getString(R.string.genderNotSelectedTitle));
                    builder.setMessage(getString(R.string.genderNotSelectedMessage));
                    builder.setPositiveButton(getString(R.string.alertDialogPositiveButtonCaption), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.show();
                } else if (choices != null) {
                    // An attribute is sent only when its choice list exists and the user made a
                    // real selection. Nothing is sent before onChoicesReceived has set choices.
                    List<EBPAttribute> attributes = new ArrayList<>();

                    // 性別
                    if (!CollectionUtils.isEmpty(choices.genderList)) {
                        // Index 0 of genderList is taken as men and index 1 as women. If neither
                        // button is checked, the attribute carries -1.
                        EBPAttribute attribute = new EBPAttribute();
                        attribute.setAttrId(ProfileQuestion.GENDER.code);

                        int genderId = -1;
                        if (menButton.isChecked()) {
                            genderId = choices.genderList.get(0).getAnswerId();
                        } else if (womenButton.isChecked()) {
                            genderId = choices.genderList.get(1).getAnswerId();
                        }

                        attribute.setAnswerId(Collections.singletonList(genderId));
                        attributes.add(attribute);
                    }

                    // 年齢
                    if (!CollectionUtils.isEmpty(choices.ageList) && ageSpinner.getSelectedItemPosition() != 0) {
                        // 未選択以外

                        EBPAttribute attribute = new EBPAttribute();
                        attribute.setAttrId(ProfileQuestion.AGE.code);

                        // Spinner positions map straight onto ageList because of the placeholder
                        // at index 0. For example, position 3 sends the answer ID of
                        // ageList.get(3), the third real answer. Position 0 is the "--" entry and
                        // is excluded by the condition above, so the attribute is left out rather
                        // than sent as -1.
                        int answerId = choices.ageList.get(ageSpinner.getSelectedItemPosition()).getAnswerId();
                        attribute.setAnswerId(Collections.singletonList(answerId));
                        attributes.add(attribute);
                    }

                    // 住所
                    if (!CollectionUtils.isEmpty(choices.placeList) && placeSpinner.getSelectedItemPosition() != 0) {
                        // 未選択以外

                        EBPAttribute attribute = new EBPAttribute();
                        attribute.setAttrId(ProfileQuestion.PLACE.code);

                        // Uses the same mapping as age: position 0 is the placeholder, and real
                        // answers start at position 1.
                        int answerId = choices.placeList.get(placeSpinner.getSelectedItemPosition()).getAnswerId();
                        attribute.setAnswerId(Collections.singletonList(answerId));
                        attributes.add(attribute);
                    }

                    // ジャンル
                    if (!CollectionUtils.isEmpty(choices.genreList)) {
                        // Checked grid positions index genreList directly. For example, positions
                        // [0, 2] send the answer IDs of the first and third genres together as one
                        // attribute. With no boxes checked, the genre attribute is left out
                        // entirely.
                        List<Integer> checkedPositionList = genreAdapter.getCheckedPositions();
                        List<Integer> selectedGenreAnswerIds = new ArrayList<>();

                        if (!CollectionUtils.isEmpty(checkedPositionList)) {
                            for (Integer position : checkedPositionList) {
                                selectedGenreAnswerIds.add(choices.genreList.get(position).getAnswerId());
                            }

                            EBPAttribute attribute = new EBPAttribute();
                            attribute.setAttrId(ProfileQuestion.GENRE.code);
                            attribute.setAnswerId(selectedGenreAnswerIds);
                            attributes.add(attribute);
                        }
                    }

                    // 更新
                    EBPSdkIF.getInstance(ProfileActivity.this).updateDeviceInfo(attributes);
                }
            }
        });

        // 選択肢とプロフィール情報の取得が終わるまでプログレスバーを表示する
        progressBar = ButterKnife.findById(this, R.id.progressBar);
        // The bar is hidden again either in onChoicesReceived, when there is no device ID, or at
        // the end of onProfileReceived.
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * マイページへ遷移する.
     */
    private void goToMyPage() {
        // Opens MainActivity with the GO_MYPAGE action, unregisters the listener under the key
        // used in onCreate, and finishes. This runs for the header button, hardware back, and
        // after a successful update.
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra(MainActivity.ExtraKey.ACTION.toString(), MainActivity.IntentAction.GO_MYPAGE);
        startActivity(intent);

        // 終了
        CouponRepository repository = CouponRepository.getInstance(this);
        repository.removeProfileListener(ProfileActivity.class.getSimpleName());

        finish();
    }

    /** 属性選択肢取得時に呼び出される */
    @Override
    public void onChoicesReceived(ProfileChoices profileChoices) {
        // The list is stored before the placeholders are inserted below. The insertions change
        // this same list, so the submit handler and onProfileReceived see the placeholders at
        // index 0 too.
        this.choices = profileChoices;

        // 年齢
        EBPAnswer ageDefaultAnswer = new EBPAnswer();
        // Inserts a "--" entry with answer ID -1 at index 0, so that spinner position 0 means no
        // selection.
        ageDefaultAnswer.setAnswerId(-1);
        ageDefaultAnswer.setAnswerBody("--");
        profileChoices.ageList.add(0, ageDefaultAnswer);

        if (!CollectionUtils.isEmpty(profileChoices.ageList)) {
            for (EBPAnswer answer : profileChoices.ageList) {
                ageAdapter.add(answer.getAnswerBody());
            }
        }
        ageAdapter.notifyDataSetChanged();

        // 場所
        EBPAnswer placeDefaultAnswer = new EBPAnswer();
        // Inserts the same "--" placeholder with ID -1 for place, keeping spinner positions equal
        // to placeList indices.
        placeDefaultAnswer.setAnswerId(-1);
        placeDefaultAnswer.setAnswerBody("--");
        profileChoices.placeList.add(0, placeDefaultAnswer);

        if (!CollectionUtils.isEmpty(profileChoices.placeList)) {
            for (EBPAnswer answer : profileChoices.placeList) {
                placeAdapter.add(answer.getAnswerBody());
            }
        }
        placeAdapter.notifyDataSetChanged();

        // ジャンル
        if (!CollectionUtils.isEmpty(profileChoices.genreList)) {
            // Genres get no placeholder: grid position i is genreList index i.
            for (EBPAnswer answer : profileChoices.genreList) {
                genreAdapter.addOption(answer.getAnswerBody());
            }
        }
        genreAdapter.notifyDataSetChanged();

        // 回答済み属性情報の取得（端末IDがなければそのまま画面に表示）
        if (StringUtils.isEmpty(EBPSdkIFCommon.getInstance().DeviceID)) {
            // Without a device ID there are no saved answers to fetch, so the screen is ready now.
            // Otherwise the bar stays visible until onProfileReceived hides it.
            progressBar.setVisibility(View.GONE);
        } else {
            EBPSdkIF.getInstance(this).getDeviceInfo();
        }
    }

    /**
     * 選択肢取得時にエラーが起きた場合に呼び出される
     */
    @Override
    public void onAttributeError(String message) {
        // アラート表示
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Without choices the form cannot be used. Confirming the dialog therefore unregisters the
        // listener and closes the screen, without going to My Page.
        builder.setTitle(R.string.errorTitle);
        builder.setMessage(R.string.errorMsg);
        builder.setPositiveButton(getString(R.string.alertDialogPositiveButtonCaption), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                CouponRepository.getInstance(ProfileActivity.this).removeProfileListener(ProfileActivity.class.getSimpleName());
                finish();
            }
        });

        builder.show();
    }

    /** 回答済み属性情報を取得時に呼び出される */
    @Override
    public void onProfileReceived(Profile profile) {
        // 性別
        if (!CollectionUtils.isEmpty(choices.genderList)) {
            // The saved gender is compared using the same index 0 and index 1 convention as the
            // submit handler. A value that matches neither keeps the default men selection.
            if (profile.gender == choices.genderList.get(0).getAnswerId().intValue())
                menButton.setChecked(true);
            if (profile.gender == choices.genderList.get(1).getAnswerId().intValue())
                womenButton.setChecked(true);
        }

        // 年齢
        int selectedAgePosition = findAnswerIndex(profile.age, choices.ageList);
        // findAnswerIndex returns 0 for a missing or unknown age, which selects the "--"
        // placeholder. A saved age whose ID is at ageList index 4 selects position 4.
        ageSpinner.setSelection(selectedAgePosition);

        // 場所
        int selectedPlacePosition = findAnswerIndex(profile.place, choices.placeList);
        // An unknown place likewise falls back to position 0, the "--" placeholder.
        placeSpinner.setSelection(selectedPlacePosition);

        // ジャンル
        if (!CollectionUtils.isEmpty(profile.genreList)) {
            for (int selectedGenreAnswerId : profile.genreList) {
                // genreList has no placeholder, so an id that is not found also yields 0; it is
                // skipped rather than checking the first genre.
                int selectedGenrePosition = findAnswerIndex(selectedGenreAnswerId, choices.genreList);
                if (selectedGenreAnswerId == choices.genreList.get(selectedGenrePosition).getAnswerId()) {
                    genreAdapter.check(Integer.valueOf(selectedGenrePosition));
                }
            }
        }

        // これでグルグル終了
        progressBar.setVisibility(View.GONE);
    }

    /** AnswerIdからpositionを見つける */
    private int findAnswerIndex(int answerId, List<EBPAnswer> list) {
        // A linear search that returns the first index whose answer ID equals answerId. It returns
        // 0 when the list is null, empty or has no match, and callers treat index 0 as "no
        // selection" in ageList and placeList.
        if (!CollectionUtils.isEmpty(list)) {
            for (int i = 0; i < list.size(); i++) {
                if (answerId == list.get(i).getAnswerId()) {
                    return i;
                }
            }
        }
        return 0;
    }

    /** 選択肢更新成功時に呼び出される */
    @Override
    public void onUpdateSuccess() {
        // Toastを表示
        Toast.makeText(this, R.string.updateProfileMsg, Toast.LENGTH_SHORT).show();
        // Success leaves through goToMyPage, which also unregisters the listener.
        goToMyPage();
    }

    /**
     * 選択肢更新時にエラーが起きた場合に呼び出される
     */
    @Override
    public void onUpdateError(String message) {
        // アラート表示
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Unlike onAttributeError, this dialog only dismisses, so the screen and its listener stay
        // in place and the user can submit again.
        builder.setTitle(getString(R.string.errorTitle));
        builder.setMessage(R.string.errorMsg);
        builder.setPositiveButton(getString(R.string.alertDialogPositiveButtonCaption), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.show();
    }

    @Override
    public void onBackPressed() {
        // Hardware back takes the header button's path, so it goes to My Page instead of simply
        // finishing.
        if (header != null)
            header.clickBackButton();//ヘッダーバーの戻るボタンIDからクリックイベントを呼び出す
    }

}
