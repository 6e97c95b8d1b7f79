/*
 * Collects header settings through setter calls and writes them onto the header's child views only
 * when applyHeader runs, so a setter called after applyHeader has no visible effect until
 * applyHeader runs again. Each optional item pairs a value with an enable flag that its setter
 * turns on. applyHeader skips any item whose flag is still false, which leaves that view as the
 * layout defined it. applyHeader also stores the back button view that clickBackButton later
 * needs, so applyHeader must come first. setEditMode works directly on the checkbox and does not
 * depend on the stored settings.
 */
package jp.co.belbetra.lpaca.ui_model;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import jp.co.belbetra.lpaca.R;

import org.apache.commons.lang3.StringUtils;

/**
 * ヘッダ領域のレイアウトのうち、各画面で共通する構造や表示制御をカプセル化する。
 *
 * ヘッダ領域に表示したい内容・動作を指定し、applyHeader で表示する。
 * * ヘッダイメージ：任意のドローアブル・リソース、クリック時の動作
 * * タイトル：文字列、クリック時の動作
 * * デフォルト戻るボタン：ホームアイコン、クリック時の動作
 * * 戻る矢印ボタン：任意のドローアブル・リソース、可視・不可視、クリック時の動作
 * * 編集/削除チェックボックス：チェック変更時の動作
 *
 */
public class HeaderBar {

    /**
     * ヘッダイメージが利用可能かどうか。
     */
    private boolean headerImageEnabled = false;

    /**
     * ヘッダ部テキストの文字列。
     */
    private CharSequence title;

    /**
     * ヘッダイメージのリソースID。
     */
    private int headerImageRes;

    /**
     * ヘッダ部画像とタイトルのクリックリスナー。
     */
    private View.OnClickListener headerClickListener;

    /**
     * デフォルト戻るボタンのアイコンを設定するかどうか。
     */
    private boolean defaultBackIconEnabled = false;

    /**
     * デフォルト戻るボタンのリソースID。
     */
    private int defaultBackIconRes;

    /**
     * デフォルト戻るボタンのクリックリスナーを設定するかどうか。
     */
    private boolean defaultBackClickEnabled = false;

    /**
     * デフォルト戻るボタンのクリックリスナー。
     */
    private View.OnClickListener defaultBackClickListener;

    /**
     * 戻るボタンのアイコンを利用するかどうか。
     */
    private boolean backButtonIconEnabled = false;

    /**
     * 戻るボタンのアイコンのリソースID。
     */
    private int backButtonIconRes;

    /**
     * 戻るボタンの可視状態を利用するかどうか。
     */
    private boolean backButtonVisibilityEnabled = false;

    /**
     * 戻るボタンの可視状態。
     */
    private int backButtonVisibility;

    /**
     * 戻るボタンのクリックリスナーを設定するかどうか。
     */
    private boolean backButtonClickEnabled = false;

    /**
     * 戻るボタンのクリックリスナー。
     */
    private View.OnClickListener backButtonClickListener;

    /**
     * 編集モードチェックボックスを利用するかどうか。
     */
    private boolean editCheckEnabled = false;
    /**
     * Handler for the edit/delete checkbox; applyHeader attaches it only when editCheckEnabled is
     * true.
     */
    private CompoundButton.OnCheckedChangeListener editCheckListener;

    /**
     * Header container view found by the constructor; every child lookup in applyHeader and
     * setEditMode searches beneath it.
     */
    private final View rootView;

    /**
     * 戻るボタンへの参照を保持しておく。
     * clickBackButton から callOnClick を通して押下処理を呼び出すため。
     */
    private ImageView backButton;

    /**
     * Looks the header up in the activity's view tree by the given id; the view found becomes the
     * root for all later child lookups.
     */
    public HeaderBar(Activity activity, int headerViewStubId) {
        this.rootView = ButterKnife.findById(activity, headerViewStubId);
    }

    /**
     * Same as the activity form, but searches only beneath the given view group.
     */
    public HeaderBar(ViewGroup rootView, int headerViewId) {
        this.rootView = ButterKnife.findById(rootView, headerViewId);
    }

    /**
     * ヘッダ部のレイアウトに対し、各種表示設定を適用する。
     */
    public void applyHeader() {
        if (this.headerImageEnabled) {
            ImageView headerImage = ButterKnife.findById(this.rootView, R.id.headerImage);
            headerImage.setImageResource(this.headerImageRes);
            // The shared header listener reaches the image only when a header image was set; the
            // title gets the same listener separately below.
            if (this.headerClickListener != null) {
                headerImage.setOnClickListener(this.headerClickListener);
            }
        }

        // StringUtils.isEmpty treats null and "" alike, so an unset or empty title leaves the
        // existing text and click behaviour as they are rather than clearing them.
        if (!StringUtils.isEmpty(this.title)) {
            TextView titleView = ButterKnife.findById(this.rootView, R.id.title);
            titleView.setText(this.title);
            if (this.headerClickListener != null) {
                titleView.setOnClickListener(this.headerClickListener);
            }
        }

        // The default back button is always looked up, but its icon and listener are replaced only
        // when their setters have been called.
        ImageView defaultBackButton = ButterKnife.findById(this.rootView, R.id.defaultBackButton);
        if (this.defaultBackIconEnabled) {
            defaultBackButton.setImageResource(this.defaultBackIconRes);
        }
        if (this.defaultBackClickEnabled) {
            defaultBackButton.setOnClickListener(this.defaultBackClickListener);
        }

        // Kept in a field so that clickBackButton can reach the same view later; until this line
        // runs, backButton is null.
        this.backButton = ButterKnife.findById(this.rootView, R.id.backButton);
        if (this.backButtonIconEnabled) {
            this.backButton.setImageResource(this.backButtonIconRes);
        }
        if (this.backButtonVisibilityEnabled) {
            this.backButton.setVisibility(this.backButtonVisibility);
        }
        if (this.backButtonClickEnabled) {
            // The enable flag is separate from the listener, so setBackButtonClickListener(null)
            // still reaches this line and removes any listener already attached.
            this.backButton.setOnClickListener(this.backButtonClickListener);
        }

        // 編集/削除チェックボックス表示
        if (this.editCheckEnabled) {
            CheckBox editCheckBox = this.rootView.findViewById(R.id.edit_del);
            // The checkbox is only ever made visible here; nothing in this class hides it again.
            editCheckBox.setVisibility(View.VISIBLE);
            editCheckBox.setOnCheckedChangeListener(this.editCheckListener);
        }
    }

    /**
     * 戻るボタンのタップをシミュレーションする。
     * 戻るボタンの表示状態からタップ可能かどうか判断し、押下処理を実行する。
     */
    public void clickBackButton() {
        // Only a visible button is pressed, so a hidden or gone back button makes this a no-op;
        // callOnClick runs whatever listener applyHeader attached.
        if (this.backButton.getVisibility() == View.VISIBLE) {
            this.backButton.callOnClick();
        }
    }

    /**
     * ヘッダ部画像を設定する。
     * @param resId ドローアブル・リソースID
     */
    public void setHeaderImage(int resId) {
        this.headerImageEnabled = true;
        this.headerImageRes = resId;
    }

    public void setTitle(CharSequence title) {
        this.title = title;
    }

    /**
     * ヘッダ部画像とタイトルをタップした時の動作を設定する。
     * @param listener クリックリスナー
     */
    public void setHeaderClickListener(View.OnClickListener listener) {
        this.headerClickListener = listener;
    }

    /**
     * 戻るボタンのアイコンを設定する。
     * @param resId ドローアブル・リソースID
     */
    public void setBackButtonImage(int resId) {
        this.backButtonIconEnabled = true;
        this.backButtonIconRes = resId;
    }

    /**
     * 戻るボタンの表示状態を設定する。
     * @param visibility 可視・不可視
     */
    public void setBackButtonVisibility(int visibility) {
        this.backButtonVisibilityEnabled = true;
        this.backButtonVisibility = visibility;
    }

    /**
     * 戻るボタンをタップした時の動作を設定する。
     * @param listener クリックリスナー
     */
    public void setBackButtonClickListener(View.OnClickListener listener) {
        this.backButtonClickEnabled = true;
        this.backButtonClickListener = listener;
    }

    /**
     * デフォルト戻るボタンのアイコンを設定する。
     */
    public void setDefaultBackIcon() {
        this.defaultBackIconEnabled = true;
        // The icon is always the home drawable; the caller cannot choose another.
        this.defaultBackIconRes = R.drawable.home;
    }

    /**
     * デフォルト戻るボタンをタップした時の動作を設定する。
     * @param listener クリックリスナー
     */
    public void setDefaultBackClickListener(View.OnClickListener listener) {
        this.defaultBackClickEnabled = true;
        this.defaultBackClickListener = listener;
    }

    /**
     * 編集/削除の切替チェックボックスのリスナを設定する。
     *
     * @param listener リスナ
     */
    public void setEditCheckListener(CompoundButton.OnCheckedChangeListener listener) {
        this.editCheckEnabled = true;
        this.editCheckListener = listener;
    }

    /**
     * 編集モードの設定
     *
     * @param editMode 編集モード
     */
    public void setEditMode(EditMode editMode) {
        CheckBox editCheckBox = this.rootView.findViewById(R.id.edit_del);
        // EDIT maps to unchecked and DELETE to checked; setChecked notifies the checkbox's change
        // listener only when the state actually changes.
        switch (editMode) {
            case EDIT:
                editCheckBox.setChecked(false);
                break;
            case DELETE:
                editCheckBox.setChecked(true);
                break;
        }
    }

    /**
     * The two states that setEditMode turns into the checkbox's checked flag.
     */
    public static enum EditMode {
        EDIT, DELETE;
    }
}
