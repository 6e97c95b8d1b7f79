/*
 * Runs the app's five-tab main screen. The home, watch and event tabs are web views that are
 * rebuilt on demand. The search tab is a native result list and panel grid fed by a loader, and my
 * page and the search input are fragments shown in a separate fragment area. Navigation comes from
 * tab clicks and from intents handled in onNewIntent, whose ACTION extra picks a tab or starts
 * another activity. Search state lives in the static SearchState, which performSearch, the
 * category list, the scroll listener and onSearchFinished share; its loading flag controls both
 * page requests and result handling. Back presses go to the visible fragment or to the HeaderBar
 * stored for currentScreen.
 */
package jp.co.belbetra.lpaca;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.app.LoaderManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import butterknife.ButterKnife;

import com.android.volley.VolleyError;
import com.android.volley.RequestQueue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.belbetra.lpaca.bean.Coupon;
import jp.co.belbetra.lpaca.codes.CategoryFilter;
import jp.co.belbetra.lpaca.codes.ResultCode;
import jp.co.belbetra.lpaca.hmv_api.search.HMVSearchAPILoader;
import jp.co.belbetra.lpaca.hmv_api.search.HMVSearchCondition;
import jp.co.belbetra.lpaca.hmv_api.search.HMVSearchResult;
import jp.co.belbetra.lpaca.hmv_api.search.HMVSearchResultAdapter;
import jp.co.belbetra.lpaca.hmv_api.search.HMVSearchResultListViewAdapter;
import jp.co.belbetra.lpaca.hmv_api.search.HMVSearchResultPanelViewAdapter;
import jp.co.belbetra.lpaca.model.HMVAppConfig;
import jp.co.belbetra.lpaca.ui_model.HeaderBar;
import jp.co.belbetra.lpaca.ui_model.HmvWebViewClient;
import jp.co.belbetra.lpaca.ui_model.HMVWebView;
import jp.co.belbetra.lpaca.util.VersionComparator;
import jp.welnovio.ebp.EBPSdkIF;
import jp.welnovio.ebp.EBPService;

import org.json.JSONException;
import org.json.JSONObject;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class MainActivity extends Activity implements
								LoaderManager.LoaderCallbacks,
								CouponRepository.CouponCallback
{
    /**
     * Used as the tag only by the watch-tab log lines; the other log calls in this class pass
     * literal tags.
     */
    private static final String logTag = MainActivity.class.getSimpleName();

    /**
     * Fragments placed in the fragment area implement this to receive the back key; onBackPressed
     * calls handleBack on whichever fragment is there at that moment.
     */
    public interface BackHandler {
        void handleBack();
    }

    /**
     * Declaration order fixes each constant's ordinal, and setupTabs adds the tabs in values()
     * order, so ordinal() is also the tab's index in TabHost and TabWidget; reordering the
     * constants changes which tab every index-based call selects.
     */
    public enum MainTab {
        HOME(R.id.tab_home, R.drawable.selector_tab_home),
        SEARCH(R.id.tab_search, R.drawable.selector_tab_search),
        WATCH(R.id.tab_watch, R.drawable.selector_tab_watch),
        EVENT(R.id.tab_event, R.drawable.selector_tab_event),
        MYPAGE(R.id.tab_mypage, R.drawable.selector_tab_mypage);

        private final int tabId;
        private final int iconRes;

        MainTab(int tabId, int iconRes) {
            this.tabId = tabId;
            this.iconRes = iconRes;
        }

        /**
         * Tabs are tagged with the decimal text of tabId in addTab, so the tag given to
         * onTabChanged is matched against each constant's id as a string. An unknown tag yields 0,
         * which is HOME's ordinal, so callers cannot tell it apart from the home tab.
         */
        public static int indexForTabId(String tabId) {
            int index = 0;
               for (MainTab mainTab : MainTab.values()) {
                if (StringUtils.equals(String.valueOf(mainTab.tabId), tabId)) {
                    index = mainTab.ordinal();
                    break;
                }
             }
            return index;
        }
    }

    /**
     * Describes a web page shown in place of a tab's native content. viewId is the container that
     * is emptied and filled, url is the page loaded, screen keys the header in screenHeaders, and
     * layoutRes plus callback restore the native content once the page has no history left.
     */
    public static class TabConfig {
        public int viewId;
        public boolean backEnabled;
        public String url;
        public Screen screen;
        public ResetCallback callback;

        public int layoutRes;
        public int headerImageRes;
    }

    /**
     * Values carried in the ACTION extra of an incoming intent; onNewIntent switches on them to
     * select a tab, show a page or open another activity.
     */
    public enum IntentAction {
        GO_HOME,
        GO_SEARCH_INPUT,
        GO_SEARCH,
        GO_PRODUCT_INFO,

        GO_AUDITION,
        GO_EVENT_LIST,
        GO_MYPAGE,

        GO_COUPON_LIST,
        GO_COUPON_DETAIL,
        GO_FAV_PRODUCT_LIST,
        GO_FAV_EVENT_LIST,
        GO_PROFILE,
        GO_SHOP_LIST,

        GO_HELP,
        GO_POLICY
    }

    /**
     * Bundle keys are the constant names taken through toString(), so ExtraKey.SKU is read under
     * the key SKU.
     */
    public enum ExtraKey {
        ACTION,
        SEARCH_TEXT,
        SKU,
        COUPON
    }

    /**
     * Identifies what is on screen for back handling; PRODUCT_DETAIL is a web page shown inside
     * the search tab, not a tab of its own.
     */
    public enum Screen {
        HOME, SEARCH, WATCH, EVENT, MYPAGE, PRODUCT_DETAIL
    }

    /**
     * Run by WebBackClickListener after it has re-inflated a tab's layout, so that the fresh views
     * get their adapters and listeners again.
     */
    public static abstract class ResetCallback {
        public abstract void run();
    }

    private TabHost tabHost;

    /**
     * Key into screenHeaders that onBackPressed uses; each setup method and navigation path sets
     * it to the screen it has just shown.
     */
    private Screen currentScreen;
    /**
     * One HeaderBar per screen, stored by the setup methods and by setupTabHeader; a later setup
     * for the same screen replaces the earlier entry.
     */
    private Map<Screen, HeaderBar> screenHeaders;

    /**
     * Container for the my page and search fragments; while it is VISIBLE, back presses go to its
     * fragment instead of to the tab headers.
     */
    private View fragmentArea;

    /**
     * Coupon id held between a GO_COUPON_DETAIL intent and onCouponsLoaded; it is cleared after
     * each non-empty coupon delivery.
     */
    private String pendingCouponId;

    /**
     * Search state kept in a static instance reached through getInstance, so it outlives any one
     * activity instance. Its view fields stay null until setupSearchTab has run, so that method
     * must come before any search or scroll handling.
     */
    private static class SearchState {
        private static SearchState instance = null;

        /**
         * Current query, with its page number and category tags; null until the first
         * performSearch, which the category and back handlers test for.
         */
        HMVSearchCondition condition;
        /**
         * Total hit count as text from the last successful result; null means unknown and stops
         * the scroll listener from requesting more pages.
         */
        String resultCount;

        HMVSearchResultAdapter listAdapter;
        HMVSearchResultAdapter panelAdapter;

        public ListView listView;
        public View listProgress;
        public GridView panelView;
        public View panelProgress;

        public ListView categoryListView;
        public TextView nothingMessage;

        /**
         * Position of the active filter in the category list; resetCategory puts it back to
         * CategoryFilter.ALL.
         */
        public int categoryIndex;
        /**
         * True from a request until onSearchFinished handles its result; results that arrive while
         * it is false are ignored, and no further page is requested while it is true.
         */
        public boolean loading;

        /**
         * Creates the instance on the first call and returns that same instance on every later
         * call.
         */
        static SearchState getInstance() {
            if (SearchState.instance == null) {
                SearchState.instance = new SearchState();
            }
            return SearchState.instance;
        }
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        onSearchFinished(loader, (HMVSearchResult) data);
    }

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_main);

		// Looked up first because showMyPage and showHome below change its visibility.
		fragmentArea = findViewById(R.id.fragment_area);
		fragmentArea.setVisibility(View.GONE);

		// Created before setupHomeTab, which stores the home header in it.
		screenHeaders = new HashMap<>();

		// setupTabs must come first, because the setup and show methods after it use tabHost;
		// setupSearchTab fills the SearchState views that later searches need.
		setupTabs();
		setupHomeTab();
		setupSearchTab();
		// showMyPage commits MyPageFragment into the fragment area, then showHome hides that area
		// and selects the home tab, so start-up ends on the home screen.
		showMyPage();

		showHome();

		// Startup splash screen; on first boot onResume shows it
		if (!getSharedPreferences("shared", Context.MODE_PRIVATE).getBoolean("first_boot", true)) {
			startActivity( new Intent(this, SplashActivity.class) );
		}
	}

    @Override
	protected void onStart() {
		super.onStart();

		// EBPサービス開始
		this.startService(new Intent(getApplicationContext(), EBPService.class));

        // The three checks run only while the application reports ready, and markNotReady clears
        // that first, so later onStart calls skip them until ready is set again. The permission
        // request comes before the Bluetooth and GPS dialogs.
        if (HMVApplication.from(this).isReady()) {
            HMVApplication.from(this).markNotReady();

            checkLocationPermission();
            showBluetoothDisabledDialog();
            checkGpsEnabled();
        }
	}

    @Override
	protected void onResume() {
		super.onResume();

        // first_boot defaults to true, so while no value is stored the splash opens on every
        // resume; the version check runs in both branches.
        SharedPreferences pref = this.getSharedPreferences("shared", Context.MODE_PRIVATE);

        boolean first = pref.getBoolean("first_boot", true);
        if (first) {
            checkAppVersion();
            // 初回起動時スプラッシュ表示
            Intent intent = new Intent(this, SplashActivity.class);
            startActivity(intent);
        } else {
            checkAppVersion();

            // Only the home or watch tab, whichever is current, restarts its beacon timer with the
            // page it has loaded now; onTabChanged stops the timers of the tabs that are left.
            int currentTab = tabHost.getCurrentTab();
            if (currentTab == MainTab.HOME.ordinal()) {
                if (homeWebView != null) {
                    homeWebView.startBeaconTimer(homeWebView.getUrl());
                }
            } else if (currentTab == MainTab.WATCH.ordinal()) {
                if (watchWebView != null) {
                    watchWebView.startBeaconTimer(watchWebView.getUrl());
                }
            }
        }
	}

    @Override
	protected void onRestart() {
		super.onRestart();

		// Both web views reload their current page when the activity returns from stopped,
		// whichever tab is showing; the watch view stays null until its tab has been set up once.
		if (homeWebView != null) {
            homeWebView.reload();
        }

		if (watchWebView != null) {
            watchWebView.reload();
        }
	}

    @Override
	protected void onStop() {
		super.onStop();

		// Media in both web views is paused on stop; onResume restarts only the beacon timer, not
		// playback.
		if (homeWebView != null) {
            homeWebView.pauseMediaJs();
        }
		if (watchWebView != null) {
            watchWebView.pauseMediaJs();
        }
	}

    @Override
	protected void onDestroy() {
		super.onDestroy();

		// Clears the listener on the SDK instance before stopping the service that onStart
		// started.
		EBPSdkIF ebp = EBPSdkIF.getInstance(this);
		ebp.setListener(null);

		// EBPサービス停止
		this.stopService(new Intent(getApplicationContext(), EBPService.class));
	}

    /**
	 * Bluetooth無効の時、有効化を促す
	 */
	private void showBluetoothDisabledDialog() {
		BluetoothAdapter ba = BluetoothAdapter.getDefaultAdapter();
		if (ba == null || ba.isEnabled()) {
			// Bluetooth対応していない、有効化済み
			return;
		}

		// The dialog is not cancelable, so it closes only through one of its two buttons; the
		// positive one opens the system Bluetooth settings.
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder.setTitle(R.string.alertDialogTitleDisableBluetooth);
		builder.setMessage(this.getString(R.string.msgDisableBluetooth));
		builder.setPositiveButton(this.getString(R.string.alertDialogPositiveButtonCaption),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
						MainActivity.this.startActivity(intent);
						dialog.dismiss();
					}
				});
		builder.setNegativeButton(this.getString(R.string.alertDialogButtonCaptionCancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.setCancelable(false);
		builder.show();
	}

    private void checkAppVersion() {
        // Uses the application-wide Volley queue, so the request outlives this call and its
        // listeners run later on the main thread.
        RequestQueue queue = HMVApplication.from(this).getRequestQueue();

        // サーバー側の最新バージョンと比較する
        Response.Listener responseListener = new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                handleVersionResponse((JSONObject) response);
            }

            void handleVersionResponse(JSONObject response) {
                try {
                    String newVersionName = response.getString("Version");
                    // The built-in version name is compared with the server's Version field. Only
                    // a compareVersions result of exactly -1 opens VersionCheckActivity; any other
                    // value leaves the screen as it is. A missing Version field throws
                    // JSONException, which is only printed.
                    String nowVersionName = "2.0.6";

                    if (VersionComparator.compareVersions(nowVersionName, newVersionName) == -1) {
                        Intent intent = new Intent(getApplication(), VersionCheckActivity.class);
                        startActivity(intent);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };

        // エラー発生時
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            // Network and server errors are ignored, and the app carries on without a version
            // check.
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        };

        // The null body makes this a plain GET, and the response must parse as a JSON object.
        JsonObjectRequest jor = new JsonObjectRequest(Request.Method.GET, "http://www.music-shop.example/appapi/getAppVersion", null, responseListener, errorListener);
        // A 20000 ms first timeout, one retry and a multiplier of 1.0; Volley grows the timeout by
        // timeout times multiplier, so the retry waits up to 40000 ms.
        jor.setRetryPolicy( new DefaultRetryPolicy(20000, 1, 1.0f) );

        // キューに追加することでリクエストが送られる
        queue.add(jor);
    }

	/**
	 * GPSの使用が無効の時にGPS使用を促す
	 */
	private void checkGpsEnabled() {
		LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		if(manager != null) {
			// Only the GPS provider is checked, so network location being on does not suppress the
			// dialog; like the Bluetooth dialog, it closes only through its buttons.
			if(!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
				builder.setTitle(this.getString(R.string.alertDialogTitleDisableGPS));
				builder.setMessage(this.getString(R.string.msgDisableGPS));
				builder.setPositiveButton(this.getString(R.string.alertDialogPositiveButtonCaption),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
								MainActivity.this.startActivity(intent);
								dialog.dismiss();
							}
						});
				builder.setNegativeButton(R.string.alertDialogButtonCaptionCancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
				builder.setCancelable(false);
				builder.show();
			}
		}
	}

    private void checkLocationPermission() {
        Log.d("MainActivity", "checkPermission");
        // Runtime permissions exist from API 23 (M); older versions grant ACCESS_COARSE_LOCATION
        // at install, so nothing is requested there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int check = android.support.v4.app.ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);
            if (check == PackageManager.PERMISSION_GRANTED) {
                Log.d("MainActivity", "checkPermission#Granted");
            } else {
                Log.d("MainActivity", "requestPermissions");
                // The request is asynchronous and the answer comes back to the activity under
                // request code 0x02; onStart shows the Bluetooth and GPS dialogs without waiting
                // for it.
                android.support.v4.app.ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                        0x02 // 独自のコード
                );
            }
        }
    }

    /**
     * Kept as fields so the lifecycle methods and the tab-change listener can pause, reload and
     * time them; each field is replaced whenever its tab is rebuilt. The event tab's web view is
     * local and is never paused here.
     */
    private HMVWebView homeWebView;
    private HMVWebView watchWebView;

    private void showHome() {
        fragmentArea.setVisibility(View.GONE);
        this.currentScreen = Screen.HOME;
        // Rebuilding creates a new home web view and loads its page again each time the home tab
        // is tapped.
        setupHomeTab();
        // 最初HOMEの選択
        this.tabHost.setCurrentTab(MainTab.HOME.ordinal());
    }

    private void showSearchInput() {
        // Opens the search fragment with an empty keyword.
        showSearchResults("");
    }

    private void showSearchResults(String keyword) {
        // replace swaps out whatever fragment is in the area, so the my page and search fragments
        // never stack. The commit is scheduled rather than run at once, while the visibility
        // changes immediately.
        SearchFragment searchFragment = SearchFragment.newInstance(keyword);
        fragmentArea.setVisibility(View.GONE);
        getFragmentManager().beginTransaction().replace(R.id.fragment_area, searchFragment).commit();
        fragmentArea.setVisibility(View.VISIBLE);
    }

    private void showMyPage() {
        // mypageのクリックでFragment表示
        this.currentScreen = Screen.MYPAGE;
        // No header is stored for MYPAGE; back presses reach MyPageFragment instead, because the
        // fragment area is visible.
        this.tabHost.setCurrentTab(MainTab.MYPAGE.ordinal());
        this.fragmentArea.setVisibility(View.VISIBLE);
        getFragmentManager().beginTransaction()
                .replace(R.id.fragment_area, new MyPageFragment()).commit();
    }

	private void setupTabs() {
        tabHost = ButterKnife.findById(this, R.id.tabhost);
		tabHost.setup();


        // Adding in values() order makes each tab's widget index equal its MainTab ordinal, which
        // every getChildTabViewAt and setCurrentTab call below depends on.
        MainTab[] values = MainTab.values();
        for (MainTab item : values) {
            addTab(item.tabId, item.iconRes);

            // The MYPAGE click listener is set right after that tab is added, since
            // getChildTabViewAt needs the tab to exist.
            if (item.tabId == MainTab.MYPAGE.tabId) {
                tabHost.getTabWidget().getChildTabViewAt(MainTab.MYPAGE.ordinal()).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // mypageのクリックでFragment表示
                        showMyPage();
                    }
                });
            }
        }

        // Each tab's own click listener runs that tab's setup and then calls setCurrentTab itself;
        // home, watch and event rebuild their web view on every tap.
        tabHost.getTabWidget().getChildTabViewAt(MainTab.HOME.ordinal()).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHome();
            }
        });

        tabHost.getTabWidget().getChildTabViewAt(MainTab.SEARCH.ordinal()).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSearchInput();
                tabHost.setCurrentTab(MainTab.SEARCH.ordinal());
            }
        });

        tabHost.getTabWidget().getChildTabViewAt(MainTab.WATCH.ordinal()).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragmentArea.setVisibility(View.GONE);
                currentScreen = Screen.WATCH;
                setupWatchTab();
                tabHost.setCurrentTab(MainTab.WATCH.ordinal());
            }
        });

        tabHost.getTabWidget().getChildTabViewAt(MainTab.EVENT.ordinal()).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragmentArea.setVisibility(View.GONE);
                currentScreen = Screen.EVENT;
                setupEventTab();
                tabHost.setCurrentTab(MainTab.EVENT.ordinal());
            }
        });

		// リスナーをつける
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				// Moving to any tab other than home pauses home media and stops its timer, and the
				// watch check below does the same for watch, so moving to search or event stops
				// both.
				if (MainTab.indexForTabId(tabId) != MainTab.HOME.ordinal())
				{
					Log.d("HMVWebView", "Home Tab going background...");
                    if (homeWebView != null) {
                        homeWebView.pauseMediaJs();
                        homeWebView.invalidateBeaconTimer();
                    }
				}
				if (MainTab.indexForTabId(tabId) != MainTab.WATCH.ordinal())
				{
					Log.d("HMVWebView", "Watch Tab going background...");

					if (watchWebView != null) {
                        watchWebView.pauseMediaJs();
                        watchWebView.invalidateBeaconTimer();
                    }
				}
			}
		});
	}

    private void addTab(int tabId, int imageRes) {
        // The tag is the tab's resource id as decimal text, which indexForTabId matches.
        TabHost.TabSpec tabSpec = tabHost.newTabSpec(Integer.toString(tabId));
        View tabIndicator = LayoutInflater.from(this).inflate(R.layout.tab_indicator, null);
        ImageView icon = ButterKnife.findById(tabIndicator, R.id.tabimage);
        icon.setImageResource(imageRes);
        tabSpec.setIndicator(tabIndicator);
        // MYPAGE gets an empty placeholder view because its real content is the fragment that
        // showMyPage shows; the other tabs use the layout view whose id is tabId.
        if (tabId == MainTab.MYPAGE.tabId) {
            tabSpec.setContent(new EmptyTabContentFactory(this));
        } else {
            tabSpec.setContent(tabId);
        }
        tabHost.addTab(tabSpec);
    }

	@SuppressLint("SetJavaScriptEnabled")
	private void setupHomeTab() {
		ViewGroup contents = ButterKnife.findById(this, R.id.tab_home);
		// Removing the old children before inflating lets this run again, from onCreate and from
		// every showHome, without stacking web views.
		contents.removeAllViews();
		View home = LayoutInflater.from(this).inflate(R.layout.layout_webview, contents);

		// サイトIDを取得
		String url = getString(R.string.urlHome);
		// The siteId config value is appended as a query; for example, a value of s1 gives urlHome
		// followed by ?siteid=s1.
		String siteId = HMVAppConfig.findOrCreateByKey("siteId").value;

		homeWebView = ButterKnife.findById(home, R.id.webview);

		HmvWebViewClient webViewClient = new HmvWebViewClient(contents, this.getApplicationContext());

		homeWebView.setWebViewClient(webViewClient);

		// Web側でJavaScriptを利用するように設定する
		homeWebView.getSettings().setJavaScriptEnabled(true);
		homeWebView.getSettings().setBuiltInZoomControls(true);

		// クエリ追加--------------------------------
		String queryUrl = url + "?siteid=" + siteId;
		// ------------------------------------------

		// URLをロードする
		homeWebView.loadUrl(queryUrl);

		// ヘッダーの設定をする
		HeaderBar header = new HeaderBar(contents, R.id.webview_header);
		header.setHeaderImage(R.drawable.header_main);
		header.setBackButtonImage(R.drawable.back);
		// The back button is hidden, but onBackPressed still looks up this header and calls its
		// clickBackButton while home is the current screen.
		header.setBackButtonVisibility(View.INVISIBLE);
		header.setBackButtonClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goBackInWebView(homeWebView);
			}
		});
		header.applyHeader();
        screenHeaders.put(Screen.HOME, header);

        // In onCreate, setupSearchTab and showMyPage change currentScreen again after this;
        // showHome runs last there and leaves it at HOME.
        currentScreen = Screen.HOME;
	}

	private void setupSearchTab() {
		// ヘッダーの設定をする
		HeaderBar header = new HeaderBar(this, R.id.tab_contents_search_header);
		header.setHeaderImage(R.drawable.search_result_header);
		// Tapping the header scrolls both result views to the top, whichever of them is showing.
		header.setHeaderClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				SearchState.getInstance().listView.smoothScrollToPosition(0);
				SearchState.getInstance().panelView.smoothScrollToPosition(0);
			}
		});
		header.setBackButtonImage(R.drawable.back);
		header.setBackButtonVisibility(View.VISIBLE);
        // Back opens the search fragment again with the last searched keyword, or with an empty
        // one before any search.
        header.setBackButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String keyword = "";
                if (SearchState.getInstance().condition != null) {
                    keyword = SearchState.getInstance().condition.getKeyword();
                }
                showSearchResults(keyword);
            }
        });
		header.applyHeader();
        screenHeaders.put(Screen.SEARCH, header);

		final EditText searchText = ButterKnife.findById(this, R.id.searchText);
		// Puts the last keyword back into the box when the tab is rebuilt, for example after
		// leaving a product page.
		if (SearchState.getInstance().condition != null) {
			searchText.setText(SearchState.getInstance().condition.getKeyword());
		}
		searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
				boolean handled = false;
				// keyEvent is null for IME actions (search, done, go...), so it is read only when
				// one is given.
				if (EditorInfo.IME_ACTION_SEARCH == actionId ||
						(keyEvent != null && KeyEvent.KEYCODE_ENTER == keyEvent.getKeyCode())) {
					String keyword = textView.getText().toString();

					performSearch(keyword);

					InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					inputMethodManager.hideSoftInputFromWindow(textView.getWindowToken(), 0);
					handled = true;
				}
				return handled;
			}
		});
		// The blocker appears when the search box is tapped, and tapping the blocker hides both it
		// and the keyboard. A search from the keyboard hides the keyboard but leaves the blocker
		// as it is.
		final View touchBlocker = ButterKnife.findById(this, R.id.touchBlocker);
		touchBlocker.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				touchBlocker.setVisibility(View.GONE);
				InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
			}
		});
		searchText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				touchBlocker.setVisibility(View.VISIBLE);
			}
		});

		RadioGroup radioGroup = ButterKnife.findById(this, R.id.viewHandle);
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup radioGroup, int id) {
				// The switcher holds the list group and the panel group. showNext runs only when
				// the requested group is the next one, so choosing the view already shown does
				// nothing; for example, with the list showing and panel chosen, the next view is
				// the panel and it flips.
				ViewSwitcher switcher = ButterKnife.findById(
						MainActivity.this, R.id.searchResultViewSwitcher);
				switch (id) {
					case R.id.viewHandleListView:
						if (R.id.listViewGroup == switcher.getNextView().getId()) {
							switcher.showNext();
						}
						break;
					case R.id.viewHandlePanelView:
						if (R.id.panelViewGroup == switcher.getNextView().getId()) {
							switcher.showNext();
						}
						break;
				}
			}
		});

		final CheckBox categoryFilter = ButterKnife.findById(this, R.id.categoryFilter);
		// The checkbox only opens or closes the category list; choosing a category unchecks it and
		// so closes the list.
		categoryFilter.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
				ListView categoryFilterItem = ButterKnife.findById(
						MainActivity.this, R.id.categoryFilterItem);
				if (isChecked) {
					categoryFilterItem.setVisibility(View.VISIBLE);
				} else {
					categoryFilterItem.setVisibility(View.GONE);
				}
			}
		});
		// Copied into a new list for the adapter; positions in it are the same positions that
		// CategoryFilter.getTags and categoryIndex use.
		List<CharSequence> labels = new java.util.ArrayList<CharSequence>(CategoryFilter.getLabels());
		ArrayAdapter<CharSequence> adapter = new ArrayAdapter<>(
				this, R.layout.category_filter_list_item, labels);
		SearchState.getInstance().categoryListView = ButterKnife.findById(this, R.id.categoryFilterItem);
		SearchState.getInstance().categoryListView.setAdapter(adapter);
		SearchState.getInstance().categoryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				// Choosing the current category does nothing. Otherwise results are cleared and
				// page 1 reloaded with the new tags; before any search there is nothing to reload.
				if (position != SearchState.getInstance().categoryIndex) {
					categoryFilter.setChecked(false);
					SearchState.getInstance().categoryIndex = position;
					if (SearchState.getInstance().condition == null) {
						return;
					}

					// clear all data
					clearSearchResults();

					// and then re-fetch with category filter
					String[] tags = CategoryFilter.getTags(position);
					SearchState.getInstance().condition.setCategory(tags);
					SearchState.getInstance().condition.setPage(1);

					SearchState.getInstance().loading = true;
					SearchState.getInstance().listProgress.setVisibility(View.VISIBLE);
					SearchState.getInstance().panelProgress.setVisibility(View.VISIBLE);

					Bundle bundle = new Bundle();
					bundle.putSerializable(SearchOrProduct.SEARCH.toString(), SearchState.getInstance().condition);
					getLoaderManager().restartLoader(SearchOrProduct.SEARCH.ordinal(), bundle, MainActivity.this);
				}
			}
		});

		// Both adapters are created fresh each time this runs, which drops earlier results. One
		// scroll listener serves both views, so they share the loading flag and the same page
		// counter.
		SearchState.getInstance().listView = ButterKnife.findById(this, R.id.searchResultListView);
		SearchState.getInstance().listAdapter = new HMVSearchResultListViewAdapter(this);
		SearchState.getInstance().listView.setAdapter(SearchState.getInstance().listAdapter);

		SearchState.getInstance().panelView = ButterKnife.findById(this, R.id.searchResultPanelView);
		SearchState.getInstance().panelAdapter = new HMVSearchResultPanelViewAdapter(this);
		SearchState.getInstance().panelView.setAdapter(SearchState.getInstance().panelAdapter);
		InfiniteScrollListener infiniteScroll = new InfiniteScrollListener();
		SearchState.getInstance().listView.setOnScrollListener(infiniteScroll);
		SearchState.getInstance().panelView.setOnScrollListener(infiniteScroll);
		SearchState.getInstance().listProgress = ButterKnife.findById(this, R.id.listViewProgress);
		SearchState.getInstance().panelProgress = ButterKnife.findById(this, R.id.panelViewProgress);

		SearchState.getInstance().nothingMessage = ButterKnife.findById(this, R.id.resultNothingMessage);

		currentScreen = Screen.SEARCH;
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void setupWatchTab() {
		ViewGroup contents = ButterKnife.findById(this, R.id.tab_watch);
		contents.removeAllViews();

		// A stored watch_url wins. Otherwise a beacon hit within the last five minutes gives
		// urlTrial, and no hit or an older one marks the tab as not watchable.
		boolean isWatchable = true;

		SharedPreferences pref = this.getSharedPreferences("shared", Context.MODE_PRIVATE);
		String url = pref.getString("watch_url", "");
		// 視聴URLが未設定なら、ビーコンヒットから一定時間内に限り試聴URLを使う
		if (StringUtils.isEmpty(url)) {
			long beaconHitMillis = pref.getLong("beacon_hit_millis", 0);
			Log.d(logTag, "beaconHitTimeMillis: " + beaconHitMillis);
			if (0 == beaconHitMillis) {
				// ビーコンヒットなし
				isWatchable = false;
			} else {
				long now = System.currentTimeMillis();
				// This is 300000 ms. For example, a hit at 1000000 allows the trial URL up to a
				// now of 1300000; at 1300001 the difference is 300001 and watching is refused.
				long maxWatchableTime = 5 * 60 * 1000;
				if (now - beaconHitMillis > maxWatchableTime) {
					// 再生可能時間を過ぎている
					isWatchable = false;
				} else {
					url = getString(R.string.urlTrial);
				}
			}
		}
		// The dialog does not stop this method: the page below is still built and loaded from url,
		// which stays empty here. The dialog's OK button returns to home.
		if (!isWatchable) {
			android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
			builder.setTitle(R.string.cannotWatchTitle);
			builder.setMessage(R.string.cannotWatchMsg);
			builder.setCancelable(false);
			builder.setPositiveButton(getString(R.string.alertDialogPositiveButtonCaption), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					showHome();
				}
			});
			builder.show();
		}

		StringBuilder urlBuilder = new StringBuilder();
		urlBuilder.append(url);

		// A ? already in the URL means it has a query, so siteid is joined with &. For example,
		// a.html gives a.html?siteid=s1, and a.html?x=1 gives a.html?x=1&siteid=s1.
		int paramPosition = StringUtils.indexOf(url, "?");
		boolean isFirstParam = paramPosition == -1;
		if (isFirstParam) {
			urlBuilder.append("?");
		} else {
			urlBuilder.append("&");
		}

		String siteId = HMVAppConfig.findOrCreateByKey("siteId").value;
		urlBuilder.append("siteid=");
		urlBuilder.append(siteId);

		Log.d(logTag, "URL: " + urlBuilder.toString());

		View watch = LayoutInflater.from(this).inflate(R.layout.layout_webview, contents);

		watchWebView = ButterKnife.findById(watch, R.id.webview);

		HmvWebViewClient webViewClient = new HmvWebViewClient(contents, this.getApplicationContext());
		// Only a 404 from the page raises a dialog that sends the user home; other error codes are
		// ignored here.
		webViewClient.setErrorListener(new HmvWebViewClient.ErrorListener() {
			@Override
			public void onError(int errorCode) {
				if (404 == errorCode) {
					android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(MainActivity.this);
					builder.setTitle(getString(R.string.watch_404_title));
					builder.setMessage(getString(R.string.watch_404_msg));
					builder.setPositiveButton(getString(R.string.alertDialogPositiveButtonCaption),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									showHome();
								}
							});
					builder.show();
				}
			}
		});

		watchWebView.setWebViewClient(webViewClient);

		// Web側でJavaScriptを利用するように設定する
		watchWebView.getSettings().setJavaScriptEnabled(true);

		// URLをロードする
		watchWebView.loadUrl(urlBuilder.toString());

		// ヘッダーの設定をする
		HeaderBar header = new HeaderBar(contents, R.id.webview_header);
		header.setHeaderImage(R.drawable.sample_header);
		header.setBackButtonImage(R.drawable.back);
		header.setBackButtonClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goBackInWebView(watchWebView);
			}
		});
		header.setBackButtonVisibility(View.INVISIBLE);
		header.applyHeader();
        screenHeaders.put(Screen.WATCH, header);

        currentScreen = Screen.WATCH;

        // 使い終わったら初期化
        pref.edit().putString("watch_url", "").apply();
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void setupEventTab() {
		ViewGroup contents = ButterKnife.findById(this, R.id.tab_event);
		contents.removeAllViews();

		View event = LayoutInflater.from(this).inflate(R.layout.layout_webview, contents);

		HMVWebView eventWebView = ButterKnife.findById(event, R.id.webview);

		HmvWebViewClient webViewClient = new HmvWebViewClient(contents, this.getApplicationContext());
		eventWebView.setWebViewClient(webViewClient);

		// Web側でJavaScriptを利用するように設定する
		eventWebView.getSettings().setJavaScriptEnabled(true);
		eventWebView.getSettings().setBuiltInZoomControls(true);

		// Loaded without a siteid parameter, unlike the home and watch pages.
		eventWebView.loadUrl(getString(R.string.urlEventList));

		// ヘッダーの設定をする
		HeaderBar header = new HeaderBar(contents, R.id.webview_header);
		header.setHeaderImage(R.drawable.event_header);
		header.setBackButtonImage(R.drawable.back);

		// eventWebView is a local, so only this listener reaches it; the lifecycle methods do not
		// pause or reload the event page.
		header.setBackButtonClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goBackInWebView(eventWebView);
			}
		});
		header.setBackButtonVisibility(View.INVISIBLE);
		header.applyHeader();
        screenHeaders.put(Screen.EVENT, header);

        currentScreen = Screen.EVENT;
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void showWebTab(TabConfig tabConfig) {
		// Replaces the tab's native content with a web view; WebBackClickListener restores that
		// content from tabConfig.layoutRes once back has no page history left.
		ViewGroup contents = ButterKnife.findById(this, tabConfig.viewId);
		contents.removeAllViews();

		View web = LayoutInflater.from(this).inflate(R.layout.layout_webview, contents);
		HMVWebView webView = ButterKnife.findById(web, R.id.webview);

		HmvWebViewClient webViewClient = new HmvWebViewClient(contents, this.getApplicationContext());
		webViewClient.disableHistory();
		webView.setWebViewClient(webViewClient);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.loadUrl(tabConfig.url);

		setupTabHeader(tabConfig, contents, webView);

		// This must match the key that setupTabHeader used, so that onBackPressed finds this
		// header.
		currentScreen = tabConfig.screen;
	}

	private void setupTabHeader(TabConfig tabConfig, ViewGroup contents, HMVWebView webView) {
		HeaderBar header = new HeaderBar(contents, R.id.webview_header);
		header.setHeaderImage(tabConfig.headerImageRes);
		header.setBackButtonImage(R.drawable.back);
		// The button is shown here because, at the first page, it also leaves the web page and
		// does more than step back within it.
		header.setBackButtonVisibility(View.VISIBLE);
		header.setBackButtonClickListener(new WebBackClickListener(webView, tabConfig));
		header.applyHeader();
        screenHeaders.put(tabConfig.screen, header);
	}

	@Override
	public void onBackPressed() {
		// super.onBackPressed is never called, so the back key never finishes this activity. With
		// the fragment area visible, the key goes only to a BackHandler fragment and is dropped
		// for any other fragment.
		if (fragmentArea.getVisibility() == View.VISIBLE) {
            Fragment fragment = getFragmentManager().findFragmentById(R.id.fragment_area);
            if (fragment != null && fragment instanceof BackHandler) {
                ((BackHandler)fragment).handleBack();
            }
            return;
        }

		// When no header is stored for the current screen, for example MYPAGE with the area
		// hidden, back does nothing.
		HeaderBar currentHeader = screenHeaders.get(currentScreen);
		if (currentHeader != null) {
			currentHeader.clickBackButton();
		}
	}

	private void goBackInWebView(WebView webView) {
		if (webView == null) return;
		// At the first page of history nothing happens; only WebBackClickListener leaves a web
		// page.
		if (webView.canGoBack()) {
			webView.goBack();
		}
	}

    @Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		// Runs on every focus change, gained or lost, not only at start.
		checkNetworkConnection();
	}

	/**
	 * モバイルネットワーク・Wifi接続確認
	 */
	private void checkNetworkConnection() {
		if (!isNetworkConnected()) {
			android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
			// The neutral button only closes the dialog and the positive one opens wireless
			// settings; unlike the other dialogs here, this one stays cancelable.
			builder.setMessage(R.string.errMsgCannotConnectNetwork);
			builder.setNeutralButton(getString(R.string.alertDialogPositiveButtonCaption),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			builder.setPositiveButton(R.string.alertSettingButtonCaption,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent( Settings.ACTION_WIRELESS_SETTINGS );
							startActivity(intent);
							dialog.dismiss();
						}
					});
			builder.show();
		}
	}

	private boolean isNetworkConnected() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		// With no active network at all, getActiveNetworkInfo returns null and the device counts
		// as offline.
		if (ni == null || !ni.isConnected()) return false;
		return true;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
        if (intent == null) {
            return;
        }

        Bundle extras = intent.getExtras();
        if (extras == null) {
            return;
        }

        // The ACTION extra holds an IntentAction stored as a Serializable; intents without it are
        // ignored.
        IntentAction action = (IntentAction) extras.get(ExtraKey.ACTION.toString());
        if (action == null) {
            return;
        }

        switch (action) {
            case GO_HOME: {
                fragmentArea.setVisibility(View.GONE);
                currentScreen = Screen.HOME;
                tabHost.setCurrentTab(MainTab.HOME.ordinal());
                break;
            }
            case GO_SEARCH_INPUT:
                // Opens the search fragment, then continues into GO_SEARCH, which selects the
                // search tab and runs any SEARCH_TEXT given.
                currentScreen = Screen.SEARCH;
                showSearchInput();
            // fall through
            case GO_SEARCH: {
                fragmentArea.setVisibility(View.GONE);
                currentScreen = Screen.SEARCH;
                tabHost.setCurrentTab(MainTab.SEARCH.ordinal());
                String searchText = extras.getString(ExtraKey.SEARCH_TEXT.toString());
                // Without SEARCH_TEXT only the tab changes. With it, the search runs, the keyboard
                // is kept hidden and the text goes into the box with the cursor at its end.
                if (searchText != null) {
                    performSearch(searchText);
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                    EditText editText = ButterKnife.findById(this, R.id.searchText);
                    editText.setText(searchText);
                    editText.setSelection(searchText.length());
                }
                break;
            }
            case GO_PRODUCT_INFO: {
                fragmentArea.setVisibility(View.GONE);
                currentScreen = Screen.SEARCH;
                tabHost.setCurrentTab(MainTab.SEARCH.ordinal());
                String sku = extras.getString(ExtraKey.SKU.toString());
                if (sku != null) {
                    TabConfig tabConfig = new TabConfig();
                    tabConfig.viewId = R.id.tab_search;
                    tabConfig.layoutRes = R.layout.tab_contents_search;
                    tabConfig.headerImageRes = R.drawable.detail_header;
                    tabConfig.backEnabled = true;
                    // For example, sku 123 and siteId s1 give urlProductDetail followed by
                    // ?sku=123&siteid=s1. The callback rebuilds the search tab once back leaves
                    // the product page.
                    tabConfig.url = getString(R.string.urlProductDetail) + "?sku=" + sku + "&siteid=" + HMVAppConfig.findOrCreateByKey("siteId").value;
                    tabConfig.screen = Screen.PRODUCT_DETAIL;
                    tabConfig.callback = new ResetCallback() {
                        @Override
                        public void run() {
                            setupSearchTab();
                        }
                    };

                    showWebTab(tabConfig);
                }
                break;
            }

            case GO_AUDITION:
                // Rebuilds the watch page, which may refuse with a dialog when there is no stored
                // URL and no recent beacon hit.
                fragmentArea.setVisibility(View.GONE);
                setupWatchTab();
                tabHost.setCurrentTab(MainTab.WATCH.ordinal());
                break;
            case GO_EVENT_LIST:
                fragmentArea.setVisibility(View.GONE);
                setupEventTab();
                tabHost.setCurrentTab(MainTab.EVENT.ordinal());
                break;
            case GO_MYPAGE:
                this.showMyPage();
                break;

            case GO_COUPON_LIST:
                // The MYPAGE tab is selected and the fragment area hidden before the target
                // activity opens, so MYPAGE is the tab selected behind it; the cases below follow
                // the same steps.
                tabHost.setCurrentTab(MainTab.MYPAGE.ordinal());
                fragmentArea.setVisibility(View.GONE);
                startActivity(new Intent(this, CouponListActivity.class));
                break;
            case GO_COUPON_DETAIL:
                // The detail screen opens later, in onCouponsLoaded. The id is stored, this
                // activity registers as a coupon listener under its class name, and the SDK is
                // asked for its content list. A registration failure is only printed, and the list
                // is still requested.
                pendingCouponId = extras.getString(ExtraKey.COUPON.toString());
                try {
                    CouponRepository.getInstance(this).addCouponListener(MainActivity.class.getSimpleName(), this);
                } catch (CouponRepository.RegistrationException e) {
                    e.printStackTrace();
                }
                EBPSdkIF.getInstance(this).getContentList();
                break;

            case GO_FAV_PRODUCT_LIST:
                tabHost.setCurrentTab(MainTab.MYPAGE.ordinal());
                fragmentArea.setVisibility(View.GONE);
                startActivity(new Intent(this, FavoriteProductListActivity.class));
                break;
            case GO_FAV_EVENT_LIST:
                tabHost.setCurrentTab(MainTab.MYPAGE.ordinal());
                fragmentArea.setVisibility(View.GONE);
                startActivity(new Intent(this, FavoriteEventListActivity.class));
                break;
            case GO_PROFILE:
                tabHost.setCurrentTab(MainTab.MYPAGE.ordinal());
                fragmentArea.setVisibility(View.GONE);
                startActivity(new Intent(this, ProfileActivity.class));
                break;
            case GO_SHOP_LIST:
                tabHost.setCurrentTab(MainTab.MYPAGE.ordinal());
                fragmentArea.setVisibility(View.GONE);
                startActivity(new Intent(this, ShopListActivity.class));
                break;

            case GO_HELP:
                tabHost.setCurrentTab(MainTab.MYPAGE.ordinal());
                fragmentArea.setVisibility(View.GONE);
                startActivity(new Intent(this, HelpActivity.class));
                break;
            case GO_POLICY:
                tabHost.setCurrentTab(MainTab.MYPAGE.ordinal());
                fragmentArea.setVisibility(View.GONE);
                startActivity(new Intent(this, PolicyActivity.class));
                break;
        }
    }

    @Override
    public void onCouponsLoaded(List<Coupon> coupons) {
        // An empty or null list returns before pendingCouponId is cleared and the listener
        // removed, so a later delivery can still match.
        if (CollectionUtils.isEmpty(coupons)) {
            return;
        }

        for (Coupon coupon: coupons) {
            // Ids are compared as text. String.valueOf never returns null, so a null
            // pendingCouponId matches nothing. The first match opens its detail screen and ends
            // the loop.
            if (StringUtils.equals(String.valueOf(coupon.id), pendingCouponId)) {
                tabHost.setCurrentTab(MainTab.MYPAGE.ordinal());
                fragmentArea.setVisibility(View.GONE);
                Intent intent = new Intent(this, CouponDetailActivity.class);
                intent.putExtras(CouponDetailActivity.buildArguments(coupon));
                startActivity(intent);
                break;
            }
        }
        // Any non-empty delivery ends the wait, whether or not a coupon matched.
        pendingCouponId = null;
        CouponRepository.getInstance(this).removeCouponListener(MainActivity.class.getSimpleName());
    }

    /**
     * Gives the MYPAGE tab a blank view each time TabHost asks for its content.
     */
    private static class EmptyTabContentFactory implements TabHost.TabContentFactory {
       private final Context context;
       EmptyTabContentFactory(Context context) {
           this.context = context;
       }

       @Override
       public View createTabContent(String tag) {
           return new View(context);
       }
   }

    private void performSearch(String keyword) {
        // An invalid or empty keyword stops the search, the invalid one with a dialog. A null
        // keyword skips both checks and searches with a null keyword.
        if (keyword != null) {
            if (!SearchKeywordValidator.isValid(keyword)) {
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setTitle(R.string.alertDialogTitleSearchKeywordCountErr);
                builder.setMessage(R.string.errMsgKeywordCount);
                builder.setNeutralButton(R.string.alertDialogPositiveButtonCaption,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                builder.show();
                return;
            }

            if (StringUtils.isEmpty(keyword)) {
                return;
            }
        }

        // Resets the category to ALL and clears old results before the new condition is built, so
        // a new keyword never keeps an earlier filter.
        resetSearch();

        SearchState.getInstance().condition = new HMVSearchCondition();
        SearchState.getInstance().condition.setSiteId(HMVAppConfig.findOrCreateByKey("siteId").value);
        SearchState.getInstance().condition.setLang(HMVAppConfig.findOrCreateByKey("lang").value);
        SearchState.getInstance().condition.setKeyword(keyword);
        Bundle bundle = new Bundle();
        bundle.putSerializable(SearchOrProduct.SEARCH.toString(), SearchState.getInstance().condition);
        // restartLoader with the fixed SEARCH id replaces any search loader still in progress, so
        // the newest condition is the one that gets loaded.
        getLoaderManager().restartLoader(SearchOrProduct.SEARCH.ordinal(), bundle, this);
        // onSearchFinished ignores results while loading is false, so this flag is what lets the
        // answer through.
        SearchState.getInstance().loading = true;
    }

    private void resetSearch() {
        resetCategory();

        clearSearchResults();
    }

    private void resetCategory() {
        SearchState.getInstance().categoryIndex = CategoryFilter.ALL.ordinal();
        // Also marks ALL as checked in the category list, so that the list agrees with
        // categoryIndex.
        SearchState.getInstance().categoryListView.setItemChecked(CategoryFilter.ALL.ordinal(), true);
    }

    private void clearSearchResults() {
        TextView searchResultCount = ButterKnife.findById(this, R.id.searchResultCount);
        searchResultCount.setText(getString(R.string.initSearchResultCount));

        // A null count stops InfiniteScrollListener from requesting pages until a new successful
        // result arrives.
        SearchState.getInstance().resultCount = null;

        // The progress views shown here are hidden only in onSearchFinished, so a clear needs a
        // request after it or the spinners stay.
        SearchState.getInstance().listProgress.setVisibility(View.VISIBLE);
        SearchState.getInstance().panelProgress.setVisibility(View.VISIBLE);

        SearchState.getInstance().listAdapter.clear();
        SearchState.getInstance().panelAdapter.clear();

        SearchState.getInstance().nothingMessage.setVisibility(View.GONE);
    }

    @Override
    public Loader<HMVSearchResult> onCreateLoader(int id, Bundle args) {
        Loader<HMVSearchResult> loader = null;
        // Null args give a null loader. forceLoad starts the request at creation, so each
        // restartLoader call begins a new API call with the condition from the bundle.
        if (args != null) {
            HMVSearchCondition cond = (HMVSearchCondition)
                    args.getSerializable(SearchOrProduct.SEARCH.toString());
            loader = new HMVSearchAPILoader(this, cond);
            loader.forceLoad();
        }
        return loader;
    }

    public void onSearchFinished(Loader<HMVSearchResult> loader, HMVSearchResult searchResult) {
        // Results that arrive while loading is false are dropped. A null result becomes
        // OTHER_ERROR, so it takes the error dialog path.
        if (SearchState.getInstance().loading) {
            SearchState.getInstance().listProgress.setVisibility(View.GONE);
            SearchState.getInstance().panelProgress.setVisibility(View.GONE);
            SearchState.getInstance().loading = false;

            if (searchResult == null) {
                searchResult = new HMVSearchResult();
                searchResult.errorCode = ResultCode.OTHER_ERROR.getCode();
            }
            ResultCode code = ResultCode.fromCode(searchResult.errorCode);

            switch (code) {
                case SUCCESS:
                    SearchState.getInstance().resultCount = searchResult.resultNum;
                    TextView resultCount = ButterKnife.findById(this, R.id.searchResultCount);
                    // resultNum is text and is shown and stored as it is; InfiniteScrollListener
                    // parses it as an int.
                    resultCount.setText(searchResult.resultNum);
                    SearchState.getInstance().listAdapter.setSearchResult(searchResult.searchResultItemList);
                    SearchState.getInstance().panelAdapter.setSearchResult(searchResult.searchResultItemList);

                    getLoaderManager().destroyLoader(SearchOrProduct.PRODUCT.ordinal());
                    break;
                case NOT_SELECTED:
                    // Shows the no-results message and leaves any rows already listed in place.
                    SearchState.getInstance().nothingMessage.setVisibility(View.VISIBLE);
                    break;
                default:
                    // Every other code, including a null result, shows a generic error dialog.
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                    builder.setTitle(R.string.apiErrorTitle);
                    builder.setMessage(this.getString(R.string.apiErrorMsg));
                    builder.setPositiveButton(this.getString(R.string.alertDialogPositiveButtonCaption),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    builder.show();
                    break;
            }
        }
    }

    /**
     * Nothing to release here; the adapters keep their data.
     */
    @Override
    public void onLoaderReset(Loader loader) {
    }

    private class WebBackClickListener implements View.OnClickListener {
        private final HMVWebView webView;
        private final TabConfig config;

        public WebBackClickListener(HMVWebView webView, TabConfig config) {
            this.webView = webView;
            this.config = config;
        }

        @Override
        public void onClick(View v) {
            // Steps back in page history first. At the first page it puts the tab's native layout
            // back and runs the callback to rebind it, so callback must not be null. For example,
            // on a product page in the search tab, back restores the search layout and calls
            // setupSearchTab.
            if (webView.canGoBack()) {
                    webView.goBack();
            } else {
                ViewGroup contents = ButterKnife.findById(MainActivity.this, config.viewId);
                contents.removeAllViews();
                LayoutInflater.from(MainActivity.this).inflate(config.layoutRes, contents);

                config.callback.run();
            }
        }
    }
    private class InfiniteScrollListener implements AbsListView.OnScrollListener {
        @Override
        public void onScrollStateChanged(AbsListView absListView, int scrollState) {
        }

        @Override
        public void onScroll(AbsListView absListView, int firstVisible, int visible, int total) {
            // firstVisible + visible == total means the last item is on screen; for example, items
            // 30 to 39 visible with a total of 40 give 30 + 10 = 40. An empty view gives 0 + 0 ==
            // 0 and passes too, but then stops at the count checks.
            if (firstVisible + visible == total) {
                // A page is requested only when no request is running, a count is known and it
                // exceeds what is loaded. With resultCount 120 and a total of 40 the next page
                // follows; at a total of 120 scrolling stops asking.
                if (!SearchState.getInstance().loading
                        && SearchState.getInstance().resultCount != null
                        && Integer.parseInt(SearchState.getInstance().resultCount) > total) {
                    // loading is set before restartLoader because onScroll fires on every scroll
                    // step and would otherwise ask for the same page again.
                    SearchState.getInstance().loading = true;
                    int currentPage = SearchState.getInstance().condition.getPageInteger();
                    // The page is raised in the shared condition itself, the same object whose
                    // page the category handler resets to 1.
                    SearchState.getInstance().condition.setPage(currentPage + 1);

                    Bundle bundle = new Bundle();
                    bundle.putSerializable(SearchOrProduct.SEARCH.toString(), SearchState.getInstance().condition);
                    getLoaderManager().restartLoader(SearchOrProduct.SEARCH.ordinal(), bundle, MainActivity.this);

                    SearchState.getInstance().listProgress.setVisibility(View.VISIBLE);
                    SearchState.getInstance().panelProgress.setVisibility(View.VISIBLE);
                }
            }
        }
    }
}
