/*
 * Builds the my-page screen: a header with a blank image, the page title and a hidden back button,
 * above a list of menu labels read from R.array.myPageMenu. A tap is matched to MENU_ACTIONS by
 * list position and sent to MainActivity as an IntentAction extra; a position past the end of that
 * array opens LicenseActivity instead. Back sends GO_HOME the same way, so every exit except the
 * license page goes through MainActivity.
 */
package jp.co.belbetra.lpaca;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import butterknife.ButterKnife;

import jp.co.belbetra.lpaca.ui_model.HeaderBar;

/**
 * マイページのメニュー。各項目は IntentAction を MainActivity に送り、ライセンスは直接開く
 */
public class MyPageFragment extends Fragment implements MainActivity.BackHandler {

    /**
     * R.array.myPageMenu の並び順。最後の項目（ライセンス）は IntentAction を持たない
     */
    private static final MainActivity.IntentAction[] MENU_ACTIONS = {
            MainActivity.IntentAction.GO_COUPON_LIST,
            MainActivity.IntentAction.GO_FAV_PRODUCT_LIST,
            MainActivity.IntentAction.GO_FAV_EVENT_LIST,
            MainActivity.IntentAction.GO_PROFILE,
            MainActivity.IntentAction.GO_SHOP_LIST,
            MainActivity.IntentAction.GO_HELP,
            MainActivity.IntentAction.GO_POLICY
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.fragment_my_page, container, false);

        HeaderBar header = new HeaderBar(view, R.id.header);
        header.setHeaderImage(R.drawable.header_blank);
        header.setTitle(getString(R.string.myPageTitle));
        // INVISIBLE rather than GONE keeps the button's space, so the title stays where it is on
        // screens that show the button.
        header.setBackButtonVisibility(View.INVISIBLE);
        header.applyHeader();

        ListView menu = ButterKnife.findById(view, R.id.myPageMenu);
        menu.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.myPageMenu)));
        menu.setOnItemClickListener((parent, v, position, id) -> {
            // The array and the string resource must stay in step: with seven actions, positions 0
            // to 6 send an action and position 7 opens the license page.
            if (position < MENU_ACTIONS.length) {
                sendAction(MENU_ACTIONS[position]);
            } else {
                startActivity(new Intent(getActivity(), LicenseActivity.class));
            }
        });
        return view;
    }

    @Override
    public void handleBack() {
        sendAction(MainActivity.IntentAction.GO_HOME);
    }

    /**
     * The enum goes in as a Serializable extra under ExtraKey.ACTION.toString(), so MainActivity
     * must read it with that same key.
     */
    private void sendAction(MainActivity.IntentAction action) {
        Intent intent = new Intent(getActivity(), MainActivity.class);
        intent.putExtra(MainActivity.ExtraKey.ACTION.toString(), action);
        startActivity(intent);
    }
}
