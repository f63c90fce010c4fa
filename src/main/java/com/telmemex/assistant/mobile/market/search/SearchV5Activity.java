/*
 * Search screen with three panels switched by setPanel: 0 shows hot words, 1 shows keyword
 * suggestions, 2 shows results. Typing in the search box requests suggestions through
 * SearchHotHelper, and a reply is dropped if it is stale or the text has changed. The search
 * button, Enter key and a suggestion tap all reach doSearch, then doSearchWithFlag, then
 * showResult, which builds a fresh SearchResultAdapter view. uiHandler message codes let helpers
 * given the handler, and this class, drive loading, history and keyword restore on the UI thread.
 * The "isGame" extra switches on game mode, which adds history and records searched words. A
 * download-state receiver is registered in onCreate and unregistered in onDestroy.
 */
package com.telmemex.assistant.mobile.market.search;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.nd.hilauncherdev.webconnect.downloadmanage.model.ServerUtil;
import com.telmemex.assistant.mobile.game.GameFocusActivity;
import com.telmemex.assistant.mobile.market.R;
import com.telmemex.assistant.mobile.market.activity.base.NdAnalyticsActivity;
import com.telmemex.assistant.mobile.market.activity.customdialog.CustomDialog;
import com.telmemex.assistant.mobile.market.common.LoadingPanel;
import com.telmemex.assistant.mobile.market.focus.FocusActivity;
import com.telmemex.assistant.mobile.market.util.ActivityTracker;
import com.telmemex.assistant.mobile.market.util.CounterMap;
import com.telmemex.assistant.mobile.market.util.LauncherConfig;
import com.telmemex.assistant.mobile.market.util.install.ToastUtil;
import com.telmemex.assistant.mobile.market.widget.HotWordViewHelper;
import com.telmemex.assistant.mobile.market.widget.pulltorefresh.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

/**
 * 搜索首界面V5
 */
public class SearchV5Activity extends NdAnalyticsActivity {
    /*热字模式*/
    private int hotWordMode = 2;
    /*下次推荐搜索的位置*/
    private int hotWordIndex = 0;
    /*热字列表*/
    private List<String> hotWords = null;
    /**
     * Created only in showHistory, which runs on the game-mode path of setupContent. showResult
     * writes to it only in game mode.
     */
    private SearchHistoryStore historyHelper;

    public boolean resultReady = false;
    /**
     * One-shot skip for the text watcher. Code that sets the text itself first sets this to 0, and
     * the next afterTextChanged restores it to 1 and returns, so that change neither requests
     * suggestions nor switches panels.
     */
    private int skipTextChangeCount = 1;
    /**
     * Chooses what back does: when true, handleBack clears the box and returns to panel 0; when
     * false, the activity finishes. Only message 3001 sets it to true here.
     */
    private boolean inSearch = false;
    /**
     * Backing list of the suggestion adapter; the item click listener indexes into it.
     */
    private List<Object> matchWords = null;
    private View refreshLayout;
    private View hotAllLayout;
    /**
     * Set by messages 1001 and 1002; checkReadyRunnable needs both set, and game mode off, before
     * it binds the grid.
     */
    private boolean hotLoaded = false;
    private boolean guessLoaded = false;
    private boolean gameMode = false;
    /**
     * Set by message 3001 and cleared by restoreKeyword after one use, so that restore puts the
     * cursor at the start instead of the end.
     */
    private boolean restoreSelection = false;
    /**
     * -1 until setPanel first runs; loadSuggestions reads it to avoid leaving the results panel.
     */
    private int currentPanel = -1;

    private Context context;
    private LayoutInflater inflater;
    private View rootContainer;
    private View searchView;
    protected LoadingPanel loadingView;

    private View guessLikeLayout;
    private LinearLayout hotWordLayout;
    private View searchButton;
    private View clearButton;
    private MyAutoCompleteTextView searchEdit;
    private ListView matchListView;
    private LinearLayout resultLayout;
    private RotatingAppGrid gridRotator;
    private HotWordViewHelper hotWordHelper;
    private ListView historyListView;
    private View historyView;
    private View clearHistoryButton;
    SearchResultAdapter resultController;
	private SearchResultAdapter2 matchAdapter;


    /**
     * Created with no Looper argument, so it uses the looper of the thread that builds the
     * activity and runs these UI changes there. 2001 clears stored history, 2002 and 3001 search a
     * given keyword (3001 with the cursor at the start), 1001 and 1002 mark data loaded and reveal
     * the search view, and 1003 shows the failure panel with a retry.
     */
    protected Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 2001:
                    historyHelper.clearHistory();
                    historyView.setVisibility(View.GONE);
                    break;
                case 2002:
                    historyView.setVisibility(View.GONE);
                    restoreKeyword((String) msg.obj);
                    break;
                case 1001:
                    hotLoaded = true;
                    loadingView.getLayout().setVisibility(View.GONE);
                    searchView.setVisibility(View.VISIBLE);
                    break;
                case 1002:
                    guessLoaded = true;
                    loadingView.getLayout().setVisibility(View.GONE);
                    searchView.setVisibility(View.VISIBLE);
                    break;
                case 1003:
                    loadingView.showFailed(retryListener);
                    loadingView.getLayout().setVisibility(View.VISIBLE);
                    searchView.setVisibility(View.GONE);
                    break;
                case 3001:
                    restoreSelection = true;
                    inSearch = true;
                    restoreKeyword((String) msg.obj);
                    break;
                default:
                    break;
            }
        }
    };

    Runnable checkReadyRunnable = new Runnable() {
        public void run() {
            if (hotLoaded && guessLoaded && gameMode == false) {
                gridRotator.bindGrid();
            }

        }
    };

    private TextWatcher searchTextWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Skipped changes come from applyKeyword and restoreKeyword, which set the text
            // themselves.
            if (skipTextChangeCount < 1) {
                skipTextChangeCount += 1;
                return;
            }

            // Fetches only when the box has focus and text. An emptied box instead hides the clear
            // button and returns to panel 0.
            requestSuggestions();
            if (searchEdit.length() > 0) {
                clearButton.setVisibility(View.VISIBLE);
            } else {
                clearButton.setVisibility(View.GONE);
                setPanel(0);
            }
        }
    };

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        // The window is neither resized nor panned when the keyboard opens, so the panel layout
        // stays in place.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        // Read before loadUpdateInfo because setupContent and initSearchBox branch on it.
        gameMode = getIntent().getBooleanExtra("isGame", false);

        loadUpdateInfo();
        registerDownloadReceiver(this);
    }

    public void loadUpdateInfo() {

        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        loadingView = new LoadingPanel(context);
        // The FrameLayout stacks the loading panel under the search view; the visibility changes
        // decide which one shows.
        rootContainer = new FrameLayout(context);
        rootContainer.setBackgroundColor(android.graphics.Color.parseColor("#eeeeee"));
        ((FrameLayout) rootContainer).addView(loadingView.getLayout());
        searchView = inflater.inflate(R.layout.market_search_view_v5, null);
        ((FrameLayout) rootContainer).addView(searchView);
        setupContent();
        setContentView(rootContainer);

    }

    /**
     * Also called again by retryListener, so it rebuilds the hot-word helper and resets listeners
     * and visibility each time.
     */
    private void setupContent() {
        historyView = searchView.findViewById(R.id.market_search_history);

        hotAllLayout = searchView.findViewById(R.id.market_hot_all_l);
        hotWordLayout = (LinearLayout) searchView.findViewById(R.id.market_hot_v);
        hotWordHelper = new HotWordViewHelper(this, this, hotWordLayout, uiHandler);
        hotWordHelper.initHotV(getIntent().getStringExtra("hot"), gameMode);
        // Only queued here. It runs after setupContent returns, so in non-game mode it overrides
        // the loading state set below: it hides the loading panel and shows searchView.
        uiHandler.sendEmptyMessage(1001);
        refreshLayout = searchView.findViewById(R.id.market_hot_refresh_rl);
        guessLikeLayout = searchView.findViewById(R.id.market_guess_like_ll);

        ImageView icon = (ImageView) searchView.findViewById(R.id.market_search_icon);
        if (gameMode) {
            icon.setBackgroundResource(R.drawable.market_game_icon);
        }
        icon.setOnClickListener(backIconListener);

        searchView.findViewById(R.id.market_search_back).setOnClickListener(backIconListener);

        initSearchBox();

        // Game mode shows content right away and loads history. Otherwise the loading panel stays
        // until a load message arrives.
        if (gameMode) {
            loadingView.getLayout().setVisibility(View.GONE);
            searchView.setVisibility(View.VISIBLE);
            hotAllLayout.setVisibility(View.VISIBLE);
            refreshLayout.setVisibility(View.VISIBLE);
            guessLikeLayout.setVisibility(View.INVISIBLE);
            historyView.setVisibility(View.GONE);

            showHistory();

            loadHotWords();
        } else {
            historyView.setVisibility(View.GONE);
            loadingView.showLoading();
            loadingView.getLayout().setVisibility(View.VISIBLE);
            searchView.setVisibility(View.GONE);
            loadHotWords();
        }

        // After one second, makes the box focusable in touch mode (initSearchBox turned focus
        // off), hides its cursor and toggles the soft keyboard with HIDE_NOT_ALWAYS.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                try {
                    searchEdit.setFocusableInTouchMode(true);
                    searchEdit.setCursorVisible(false);
                    InputMethodManager methodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    methodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        }, 1000);
    }

    private void showHistory() {
        historyHelper = new SearchHistoryStore(context);
        historyView.setVisibility(View.GONE);
        // If the history is empty, the list and its clear button stay unbound and historyView
        // stays GONE.
        ArrayList<String> list = historyHelper.getHistory();
        // With empty history, the list and its clear button are left unbound and historyView stays
        // GONE.
        if (list.size() > 0) {
            historyView.setVisibility(View.VISIBLE);
            historyListView = (ListView) searchView.findViewById(R.id.market_search_history_lv);
            SearchHistoryAdapter adapter = new SearchHistoryAdapter(context, list, uiHandler);
            historyListView.setAdapter(adapter);
            clearHistoryButton = searchView.findViewById(R.id.market_search_history_clear);
            clearHistoryButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    showClearHistoryDialog();
                }
            });
        }
    }

    private void showClearHistoryDialog() {

        View contentView = View.inflate(context, R.layout.market_search_history_clear_dialog, null);
        Button ok = (Button) contentView.findViewById(R.id.market_search_history_clear_ok);
        Button cancel = (Button) contentView.findViewById(R.id.market_search_history_clear_cancel);

        final Dialog dialog = new CustomDialog.Builder(context, 1).setTitleRes(
                R.string.market_search_history_clear).setCustomView(contentView).show();

        // The dialog content gets at least 75% of the display width, for example 810 px on a 1080
        // px display. context is this activity, so the cast holds.
        int width = (int) (((Activity) context).getWindowManager().getDefaultDisplay().getWidth() * 0.75);
        contentView.setMinimumWidth(width);


        ok.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // Clearing goes through message 2001, so the handler both clears the store and
                // hides the history view.
                Message m = new Message();
                m.what = 2001;
                uiHandler.sendMessage(m);
                dialog.dismiss();
            }
        });
        cancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    private void initSearchBox() {
        matchListView = (ListView) searchView.findViewById(R.id.market_match_listview);
        searchEdit = (MyAutoCompleteTextView) searchView.findViewById(R.id.market_search_et);
        // Keeps the box from taking focus and raising the keyboard at start; the delayed runnable
        // in setupContent turns focus back on.
        searchEdit.setFocusable(false);
        if (gameMode) {
            searchEdit.setHint(R.string.market_search_game_edittext_hit);
        }

        AutoCompleteTextView view = searchEdit;
        // Suggestions can start after a single character.
        view.setThreshold(1);

        view.setDropDownAnchor(3);

        view.setOnClickListener(searchClickListener);

        searchButton = searchView.findViewById(R.id.market_search_btn);
        searchButton.setOnClickListener(searchClickListener);
        clearButton = searchView.findViewById(R.id.market_search_clear_iv);
        clearButton.setOnClickListener(searchClickListener);

        searchEdit.setOnFocusChangeListener(new OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
            }
        });
        searchEdit.addTextChangedListener(searchTextWatcher);
        // Enter runs a search only on ACTION_DOWN, yet both down and up are consumed, so one press
        // triggers one search and nothing else handles the key.
        searchEdit.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Enter key (keyCode 66)
                if (keyCode == 66) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        searchButton.performClick();
                    }
                    return true;
                }
                return false;
            }
        });

        resultLayout = (LinearLayout) searchView.findViewById(R.id.market_result_layout);
    }

    private void requestSuggestions() {
        // Requiring focus keeps text set while the box is unfocused from triggering a fetch.
        if (searchEdit.hasFocus() && searchEdit.length() > 0) {
            loadSuggestions(searchEdit.getText().toString());
        }
    }

    private void loadSuggestions(final String keyword) {
        // The stamp is compared with CounterMap.getCount(keyword) when the reply arrives, and a
        // reply with a lower stamp is ignored. A reply for a keyword that no longer matches the
        // box text clears the suggestions instead of showing them.
        final long stamp = CounterMap.increment(keyword);
        SearchHotHelper.loadRecommendWords(context, gameMode, keyword, new SearchHotHelper.Callback() {

            @SuppressWarnings("unchecked")
            @Override
            public void onResult(List<String> keywords) {
                if (stamp < CounterMap.getCount(keyword)) {
                    return;
                }
                String current = searchEdit.getText().toString();
                if (keywords == null || keyword == null || (!keyword.equals(current))) {
                    clearMatches();
                } else {
                    matchWords = new ArrayList<Object>();
                    matchWords.addAll(keywords);
                    // While results are showing (panel 2), the suggestion data is still refreshed
                    // but the panel does not switch.
                    if (currentPanel != 2) {
                        setPanel(1);
                    }


                    matchAdapter = new SearchResultAdapter2(context, R.layout.market_search_keyword_match, matchWords, matchListView);

                    matchListView.setAdapter(matchAdapter);

                    matchListView.setOnItemClickListener(new OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> adapterView, View view, int index, long l) {
                            // A tap clears inSearch and runs the chosen word as a full search.
                            inSearch = false;
                            String key = (String) matchWords.get(index);
                            applyKeyword(key, 1);
                        }
                    });
                }

            }
        });
    }

    /**
     * 点击Item后进行全文搜索的相关操作
     */
    @SuppressLint("NewApi")
	public void applyKeyword(String keyword, int type) {

        // A null, empty or whitespace-only keyword only shows a toast; the box and panels stay
        // unchanged.
        if (keyword == null || keyword.trim().equals("")) {
            ToastUtil.showToast(context, R.string.market_search_null_keyword);
            return;
        }
        // Keeps the setText below from firing a new suggestion request.
        skipTextChangeCount = 0;
        searchEdit.setText(keyword);
        // The cursor is placed at most at position 15: a 20-character keyword puts it at 15, and
        // an 8-character one at 8.
        if (keyword.length() > 15) {
            searchEdit.setSelection(15);
        } else {
            searchEdit.setSelection(keyword.length());
        }
        doSearch(keyword);
    }

    private View.OnClickListener backIconListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.market_search_back:
                    finish();
                    break;
                case R.id.market_search_icon:
                    handleBack();
                default:
                    break;
            }
        }
    };

    /**
     * inSearch true: hides the keyboard, clears the box and returns to panel 0. The cleared text
     * also passes through the watcher, which sets panel 0 too. Otherwise the activity finishes.
     */
    protected void handleBack() {
        if (inSearch) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(findViewById(R.id.market_search_back).getWindowToken(), 0);
            inSearch = false;
            searchEdit.setText("");
            setPanel(0);
        } else {
            finish();
        }

    }

    @Override
    public void onBackPressed() {
        handleBack();
    }

    /**
     * Hides the keyboard, then searches with type 1 and a toast for empty input.
     */
    public void doSearch(String keyword) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(findViewById(R.id.market_search_back).getWindowToken(), 0);
        doSearchWithFlag(keyword, 1, true);
    }

    /**
     * A blank keyword returns early, with a toast only when alertNull is set, so showResult always
     * gets non-blank text from here.
     */
    public void doSearchWithFlag(String keyword, int searchType, boolean alertNull) {
        if (keyword == null || keyword.trim().equals("")) {
            if (alertNull) {
                ToastUtil.showToast(context, R.string.market_search_null_keyword);
            }
            return;
        }
        showResult(keyword, "", "", searchType);
    }

    /**
     * 展示搜索结果
     * @param keyword 关键词
     */
    public void showResult(String keyword, String pkg, String suggest, int type) {
        // The toast appears only when keyword, pkg and suggest are all empty.
        if(TextUtils.isEmpty(keyword)&&TextUtils.isEmpty(pkg)&&TextUtils.isEmpty(suggest)){
            ToastUtil.showToast(context, R.string.market_search_null_keyword);
            return;
        }
        // Each search replaces the old result view and adapter instead of reusing them.
        resultLayout.removeAllViews();
        View resultView = createResultView(keyword);
        resultView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        resultLayout.addView(resultView);
        setPanel(2);
        if (gameMode) {
            // historyHelper exists here because game mode ran showHistory in setupContent.
            historyHelper.addWord(keyword);
        }
    }

    private void loadHotWords() {
        // The refresh click listener is set even when no fetch follows.
        searchView.findViewById(R.id.market_hot_refresh_rl).setOnClickListener(searchClickListener);

        // With hotWordMode at its initial 2, no hot-word request is made.
        if (hotWordMode != 2) {
            SearchHotHelper.loadHotWords(context, SearchHotHelper.buildHotWordsUrl(1), new SearchHotHelper.Callback() {
                @Override
                public void onResult(List<String> result) {
                    String hot = getIntent().getStringExtra("hot");
                    if (result == null) {
                        return;
                    }
                    if (!TextUtils.isEmpty(hot)) {
                        // A non-empty "hot" extra is put first in the fetched list.
                        result.add(0, hot);
                    }
                    hotWords = result;
                    if (hotWords != null) {
                        Message m = new Message();
                        m.what = 1001;
                        uiHandler.sendMessage(m);
                    } else {
                        Message m = new Message();
                        m.what = 1003;
                        uiHandler.sendMessage(m);
                    }
                }
            });
        }
    }

    private OnClickListener retryListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            setupContent();
        }
    };

    private OnClickListener searchClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.market_search_btn:
                    String keyword = searchEdit.getText().toString();
                    searchEdit.clearFocus();
                    inSearch = false;
                    doSearch(keyword);
                    break;
                case R.id.market_search_clear_iv:
                    searchEdit.setText("");
                    searchEdit.requestFocus();
                    setPanel(0);
                    break;
                case R.id.market_hot_refresh_rl:
                    if (hotWords != null) {
                        // Moves the index forward by 8 and wraps: with 20 words, index 16 becomes
                        // 4.
                        hotWordIndex = (hotWordIndex + 8) % hotWords.size();
                    }
                    hotWordHelper.showNextBatchWord();
                    break;
                case R.id.market_search_et:
                    searchEdit.setCursorVisible(true);
                    break;
                default:
                    break;
            }
        }
    };

    @SuppressLint("NewApi")
	private View createResultView(String keyword) {
        int reqId = 62001608;
        // Game mode picks the other request id.
        if (gameMode) {
            reqId = 62001604;
        }
        if (context instanceof FocusActivity) {
            ((FocusActivity) context).showMessage(context, reqId);
        } else if (context instanceof GameFocusActivity) {
            ((GameFocusActivity) context).showMessage(context, reqId);
        }

        View view = View.inflate(context, R.layout.market_search_result_app, null);

        final PullToRefreshListView tabLv = (PullToRefreshListView) view.findViewById(R.id.market_scroll_tab_1);
        tabLv.setPullEnable(false);


        // Auto-loading is off in game mode and on otherwise; loadMore starts the first load either
        // way.
        resultController = new SearchResultAdapter(context, tabLv, keyword, view, gameMode);
        if (gameMode) {
            resultController.setAutoLoad(false);
        } else {
            resultController.setAutoLoad(true);
        }
        resultController.loadMore();
        tabLv.requestFocus();

        return view;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the result list on return to the screen, if a search has been shown.
        if (resultController != null)
            resultController.notifyDataSetChanged();
    }

    /**
     * Sets the text without triggering suggestions, places the cursor, then updates the clear
     * button itself because the watcher skipped this change. It then searches and sends the
     * analytics message for the current mode.
     */
    protected void restoreKeyword(String keyword) {
        skipTextChangeCount = 0;
        searchEdit.setText(keyword);
        if (restoreSelection) {
            restoreSelection = false;
            searchEdit.setSelection(0);
        } else {
            searchEdit.setSelection(keyword.length());
        }
        if (searchEdit.length() > 0) {
            clearButton.setVisibility(View.VISIBLE);
        } else {
            clearButton.setVisibility(View.GONE);
        }
        doSearch(keyword);

        if (gameMode)
            showMessage(this, 69001614, "rc");
        else
            showMessage(this, 69001611, "rc");
    }

    /**
     * Resets the suggestion list to an empty adapter; panels 0 and 2 call it so no old suggestions
     * remain.
     */
    private void clearMatches() {
        List<String> list = new ArrayList<String>();
        matchWords = new ArrayList<Object>();
        matchWords.addAll(list);
        matchAdapter = new SearchResultAdapter2(context, R.layout.market_search_keyword_match, matchWords, matchListView);
        matchListView.setAdapter(matchAdapter);
    }

    
    /**
     * Each mode sets its own visibility. Panel 0 leaves historyView and guessLikeLayout as they
     * were, and panel 1 hides history only in game mode.
     */
    public void setPanel(int mode) {
        switch (mode) {
            case 0:
                currentPanel = 0;
                matchListView.setVisibility(View.GONE);
                hotAllLayout.setVisibility(View.VISIBLE);
                hotWordLayout.setVisibility(View.VISIBLE);
                refreshLayout.setVisibility(View.VISIBLE);
                resultLayout.setVisibility(View.GONE);
                clearMatches();
                break;
            case 1:
                currentPanel = 1;
                matchListView.setVisibility(View.VISIBLE);
                if (gameMode) {
                    historyView.setVisibility(View.GONE);
                }
                hotAllLayout.setVisibility(View.GONE);
                hotWordLayout.setVisibility(View.GONE);
                refreshLayout.setVisibility(View.GONE);
                guessLikeLayout.setVisibility(View.INVISIBLE);
                resultLayout.setVisibility(View.GONE);
                break;
            case 2:
                currentPanel = 2;
                historyView.setVisibility(View.GONE);
                matchListView.setVisibility(View.GONE);
                hotAllLayout.setVisibility(View.GONE);
                hotWordLayout.setVisibility(View.GONE);
                refreshLayout.setVisibility(View.GONE);
                guessLikeLayout.setVisibility(View.INVISIBLE);
                clearMatches();
                resultLayout.setVisibility(View.VISIBLE);
                break;

            default:
                break;
        }
    }

    private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            String identification = intent.getStringExtra("identification");
            // Only broadcasts whose identification carries this prefix are handled. State defaults
            // to 6 and progress to 0 when absent.
            if (identification != null && identification.startsWith("91MARKET_RESID_")) {
                int downloadState = intent.getIntExtra("state", 6);
                int downloadprogress = intent.getIntExtra("progress", 0);
                String downloadpackageName = intent.getStringExtra("packageName");
                String progsize = intent.getStringExtra("download_size");
                String totalsize = intent.getStringExtra("total_size");
                String downloadinfo = "";
                // The size text is "done/total", for example "1.2M/5.0M", only when both strings
                // are non-empty; otherwise it stays empty.
                if (progsize != null && !TextUtils.isEmpty(progsize) && totalsize != null
                        && !TextUtils.isEmpty(totalsize))
                    downloadinfo = progsize + "/" + totalsize;
                // Progress goes to the activity now in front, per ActivityTracker, with this
                // activity also passed along.
                Activity currentActivity = ActivityTracker.getActiveActivity();
                ServerUtil.updateProgressUI(currentActivity, identification, downloadState, downloadprogress,
                        downloadpackageName, SearchV5Activity.this, downloadinfo);
            }
        }

    };

    private void registerDownloadReceiver(Context context) {
        context.registerReceiver(downloadReceiver, new IntentFilter(LauncherConfig.downloadStateAction));

    }

    private void unregisterDownloadReceiver(Context context) {
        // Unregisters the receiver registered in onCreate.
        context.unregisterReceiver(downloadReceiver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterDownloadReceiver(this);
    }

}
