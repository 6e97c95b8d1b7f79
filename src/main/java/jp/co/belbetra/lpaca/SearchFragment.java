/*
 * A keyword entry screen that hands every search to MainActivity as GO_SEARCH, with the text under
 * SEARCH_TEXT. The field is filled in from the "keyword" argument. A search starts from the
 * keyboard's search action, from the search button, or from a barcode scan. The scan opens
 * ScannerActivity for a result, and onActivityResult puts the returned code in the field and
 * searches with it. The header back button and handleBack both send GO_SEARCH with no text.
 */
package jp.co.belbetra.lpaca;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import butterknife.ButterKnife;

import jp.co.belbetra.lpaca.ui_model.HeaderBar;

/**
 * キーワード入力画面。検索は GO_SEARCH で MainActivity に渡し、バーコード読み取りの結果もキーワードにする
 */
public class SearchFragment extends Fragment implements MainActivity.BackHandler {
    /**
     * The request code marks the scanner's result, and onActivityResult ignores results that carry
     * any other code.
     */
    private static final int REQUEST_SCAN = 1;

    /**
     * Kept as a field because search and onActivityResult both use it after onCreateView has set
     * it.
     */
    private EditText keywordText;

    public static SearchFragment newInstance(String keyword) {
        SearchFragment fragment = new SearchFragment();
        Bundle args = new Bundle();
        args.putString("keyword", keyword);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.fragment_search, container, false);

        HeaderBar header = new HeaderBar(view, R.id.header);
        header.setHeaderImage(R.drawable.search_result_header);
        header.setBackButtonImage(R.drawable.back);
        header.setBackButtonVisibility(View.VISIBLE);
        header.setBackButtonClickListener(v -> handleBack());
        header.applyHeader();

        keywordText = ButterKnife.findById(view, R.id.searchKeyword);
        keywordText.setText(getArguments().getString("keyword"));
        // Returning true consumes only the search action; returning false for any other action
        // leaves it to the default handling.
        keywordText.setOnEditorActionListener((textView, actionId, keyEvent) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                search(textView.getText().toString());
                return true;
            }
            return false;
        });
        // The button reads the field's current text when clicked, not the text it was created
        // with.
        ButterKnife.findById(view, R.id.searchButton).setOnClickListener(v -> search(keywordText.getText().toString()));
        ButterKnife.findById(view, R.id.scanButton).setOnClickListener(
                v -> startActivityForResult(new Intent(getActivity(), ScannerActivity.class), REQUEST_SCAN));
        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 読み取ったコードをキーワードとして検索する
        if (requestCode == REQUEST_SCAN && resultCode == Activity.RESULT_OK && data != null) {
            // The extra key must match the one ScannerActivity uses when it sets its result; a
            // cancelled scan or a null Intent leaves the field unchanged.
            String code = data.getStringExtra("key.scanResult");
            keywordText.setText(code);
            search(code);
        }
    }

    /**
     * The keyboard is hidden before MainActivity is started, using the field's window token, so it
     * does not stay open over the next screen.
     */
    private void search(String keyword) {
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(keywordText.getWindowToken(), 0);

        Intent intent = new Intent(getActivity(), MainActivity.class);
        intent.putExtra(MainActivity.ExtraKey.ACTION.toString(), MainActivity.IntentAction.GO_SEARCH);
        intent.putExtra(MainActivity.ExtraKey.SEARCH_TEXT.toString(), keyword);
        startActivity(intent);
    }

    /**
     * SEARCH_TEXT のない GO_SEARCH は、この画面を閉じて検索タブをそのまま表示する
     */
    @Override
    public void handleBack() {
        Intent intent = new Intent(getActivity(), MainActivity.class);
        intent.putExtra(MainActivity.ExtraKey.ACTION.toString(), MainActivity.IntentAction.GO_SEARCH);
        startActivity(intent);
    }
}
