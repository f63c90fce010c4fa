/*
 * A search screen with three display modes kept in currentModel: hot words, a suggestion list and
 * search results. switchMode shows exactly one of the three containers for those modes. Typing
 * posts a message delayed by one second, and each text change first removes any pending one, so
 * suggestions load only for the input left standing after a pause. Suggestion replies are shown
 * only if the input still equals the word queried. The search button, Enter key, hot-word taps and
 * suggestion taps all reach performSearch, which builds a new result view and switches to results
 * mode; Back returns to hot words, or closes the screen from there.
 */
package com.telmemex.assistant.mobile.market.search;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.telmemex.assistant.mobile.market.R;
import com.telmemex.assistant.mobile.market.activity.base.NdAnalyticsActivity;
import com.telmemex.assistant.mobile.market.common.ActivityTopBarHelper;
import com.telmemex.assistant.mobile.market.util.Logger;
import com.telmemex.assistant.mobile.market.util.install.ScreenUtil;
import com.telmemex.assistant.mobile.market.util.install.ToastUtil;
import com.telmemex.assistant.mobile.market.util.install.ViewHelper;
import com.telmemex.assistant.mobile.market.widget.pulltorefresh.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

public class SearchActivity extends NdAnalyticsActivity {

    private Context context;
    private MyAutoCompleteTextView titleinput;
    private TextView searchButton;
    private ImageView butCleanInput;
    private List<String> listkeywords = null;
    private List<Object> listMatch = null;
    private List<String> hotWords = null;
    private SearchResultAdapter2 adapterKeywordInput;
    private ListView listview_match;
    private LinearLayout hot_layout;
    private ScrollView scrolllayout;
    private LinearLayout result_layout;

    private int currentModel = 0; // 0-热词,1-提示,2-搜索结果

    /**
     * When true, hot words that arrive late do not pull the screen back to hot-word mode.
     */
    public boolean isLoadfinish = false;

    // 监听
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            // Clearing focus first fires the focus listener while the field is unfocused, so
            // scheduleAutoSearch posts nothing that could show suggestions over the results.
            if (id == R.id.market_search) {
                String title = titleinput.getText().toString();
                titleinput.clearFocus();
                search(title);
            } else if (id == R.id.market_clean) {
                // Setting empty text runs afterTextChanged, which hides the clear button and
                // returns to hot-word mode.
                titleinput.setText("");
                titleinput.requestFocus();

                clearMatches();
            } else if (id == R.id.market_auto_search) {
                scheduleAutoSearch();
            }
        }
    };
    /**
     * Runs on the main thread. Message 0 carries the input text to look up suggestions for, and
     * message 1 opens the soft keyboard on the input field.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    Logger.debug("SearchActivity", "handler_search");
                    String title = msg.obj.toString();
                    loadMatchKeywords(title);
                    break;
                case 1:
                    InputMethodManager imm = (InputMethodManager) context
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(titleinput, 0);
                    break;

                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.market_search);
        // 初始化加载控件
        initListeners();
        // Must run in onCreate before any text change, since switchMode and clearMatches, called
        // from the listeners set up just before, use the containers assigned here.
        initViews();
        // 输入栏 自动获取焦点 弹出搜索键盘
        focusInputDelayed();
        // 加载热词
        loadHotKeywords();
    }

    private void initViews() {
        result_layout = (LinearLayout) findViewById(R.id.market_result_layout);
        hot_layout = (LinearLayout) findViewById(R.id.market_hot_layout);
        listview_match = (ListView) findViewById(R.id.market_match_listview);
        scrolllayout = (ScrollView) findViewById(R.id.market_hot_scrolllayout);
    }

    private void loadHotKeywords() {
        String url = SearchHotHelper.buildHotWordsUrl(1);
        SearchHotHelper.loadHotWords(context, url, new SearchHotHelper.Callback() {
            @Override
            public void onResult(List<String> result) {
                // A null result leaves the hot-word area empty and the mode unchanged.
                hotWords = result;
                if (hotWords != null) {
                    showHotKeywords();
                }
            }
        });
    }

    /**
     * Lays hot words out in wrapped rows. Each word takes its text width plus twice the 10dp
     * padding and twice the 7dp margin, added to a running row width; when the total passes the
     * screen width, a new row starts and the total resets to that word's width. For example, on a
     * 720px screen with every word 200px wide, rows hold 200, 400 and 600, and the fourth word
     * (800 > 720) opens a new row.
     */
    private void showHotKeywords() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        int screenwidth = getWindowManager().getDefaultDisplay().getWidth(); // 屏幕宽度
        int padding = ScreenUtil.dpToPxScaled(10f);
        int wordspadding = ScreenUtil.dpToPxScaled(7f);
        float tipswidth = 0; // 提示文字总宽度
        LinearLayout layout = null;
        int hotWordsSize = hotWords.size();
        for (int i = 0; i < hotWordsSize; i++) {
            final String words = hotWords.get(i); // 热词
            // 关键字
            final TextView tips = createKeywordView(words);
            TextPaint paint = tips.getPaint();
            float tipswidth_i = paint.measureText(words); // 热词宽度
            tipswidth_i += padding * 2;
            tipswidth_i += wordspadding * 2;
            tipswidth += tipswidth_i;
            // 布局
            if (layout == null || tipswidth > screenwidth) {
                layout = createRowLayout(params);
                hot_layout.addView(layout); // 添加每行布局

                tipswidth = tipswidth_i;
            }
            layout.addView(tips); // 添加每个关键字
            // 每个热词的点击事件
            tips.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // setText triggers the text watcher, which may post a suggestion lookup;
                    // removing message 0 right after cancels it before the search runs.
                    titleinput.setText(tips.getText().toString());
                    // 搜索
                    handler.removeMessages(0);
                    search(tips.getText().toString());
                }
            });
        }
        if (!isLoadfinish) {
            switchMode(0);
        }
    }

    private LinearLayout createRowLayout(LinearLayout.LayoutParams params) {
        LinearLayout layout;
        layout = new LinearLayout(this);
        layout.setLayoutParams(params);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        return layout;
    }

    /**
     * Gives each word 7dp margins on all sides and padding of 10dp horizontally and 7dp
     * vertically; the later CENTER gravity replaces CENTER_VERTICAL.
     */
    private TextView createKeywordView(String text) {
        LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        int lp = ScreenUtil.dpToPxScaled(7f);
        int padding = ScreenUtil.dpToPxScaled(10f);
        params1.leftMargin = lp;
        params1.rightMargin = lp;
        params1.topMargin = lp;
        params1.bottomMargin = lp;
        TextView tips_i = new TextView(this);
        tips_i.setText(text); // 关键字
        tips_i.setLayoutParams(params1);
        tips_i.setGravity(Gravity.CENTER_VERTICAL);
        tips_i.setPadding(padding, lp, padding, lp);
        tips_i.setFocusableInTouchMode(false);
        tips_i.setGravity(Gravity.CENTER);
        tips_i.setBackgroundResource(R.color.purple);
        tips_i.setTextSize(16);
        tips_i.setTextColor(Color.WHITE);
        return tips_i;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void focusInputDelayed() {
        // Focus is requested on a later main-loop turn, after onCreate returns, and the keyboard
        // opens 500 ms later through message 1.
        handler.post(new Runnable() {
            @Override
            public void run() {
                titleinput.requestFocus();
            }
        });
        handler.sendEmptyMessageDelayed(1, 500);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void initListeners() {
        View backlayout = findViewById(R.id.market_backlayout);
        backlayout.setBackgroundDrawable(null);

        butCleanInput = (ImageView) findViewById(R.id.market_clean); // 清除
        titleinput = (MyAutoCompleteTextView) findViewById(R.id.market_auto_search); // 输入栏
        searchButton = (TextView) findViewById(R.id.market_search); // 搜索按钮

        ActivityTopBarHelper.setTitleResource(this, R.string.market_search_str);
        ActivityTopBarHelper.initBackButton(this);

        // Suggestions may drop down after a single character.
        titleinput.setThreshold(1);
        titleinput.setDropDownAnchor(3);

        titleinput.setOnClickListener(clickListener);
        searchButton.setOnClickListener(clickListener);
        butCleanInput.setOnClickListener(clickListener);

        // Gaining or losing focus both call scheduleAutoSearch, which posts only while the field
        // is focused and non-empty.
        titleinput.setOnFocusChangeListener(
                new android.view.View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        scheduleAutoSearch();
                    }
                });

        titleinput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each edit cancels the pending lookup and afterTextChanged posts a new one, so
                // typing "abc" quickly leaves only the lookup for "abc", one second after the last
                // key.
                SearchActivity.this.handler.removeMessages(0);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // DO NOTHING
            }

            @Override
            public void afterTextChanged(Editable s) {
                SearchActivity.this.scheduleAutoSearch();

                if (titleinput.length() > 0) {
                    butCleanInput.setVisibility(View.VISIBLE);
                } else {
                    butCleanInput.setVisibility(View.GONE);
                    // An emptied field returns the screen to hot-word mode.
                    switchMode(0);
                }
            }
        });

        titleinput.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Enter is consumed on both key down and key up, but the search runs only on up,
                // so one press searches once.
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        searchButton.performClick();
                    }

                    return true;
                }
                return false;
            }
        });
    }

    private void scheduleAutoSearch() {
        if ((titleinput.hasFocus()) && (titleinput.length() > 0)) {
            Message msg = new Message();
            msg.obj = titleinput.getText().toString();
            msg.what = 0;

            // The one-second delay is the pause after the last edit before suggestions are
            // requested.
            handler.sendMessageDelayed(msg, 1000);
        }
    }

    /**
     * Hot-word and results modes also empty the suggestion list; a value outside 0 to 2 only
     * updates currentModel.
     */
    public void switchMode(int model) {
        currentModel = model;
        switch (model) {
            case 0: {
                listview_match.setVisibility(View.GONE);
                clearMatches();
                scrolllayout.setVisibility(View.VISIBLE);
                result_layout.setVisibility(View.GONE);
            }
                break;
            case 1: {
                listview_match.setVisibility(View.VISIBLE);
                scrolllayout.setVisibility(View.GONE);
                result_layout.setVisibility(View.GONE);
            }
                break;
            case 2: {
                listview_match.setVisibility(View.GONE);
                clearMatches();
                scrolllayout.setVisibility(View.GONE);
                result_layout.setVisibility(View.VISIBLE);
            }
                break;
        }
    }

    /**
     * Returns the current display mode, which handleBack uses to choose between switching to hot
     * words and finishing.
     */
    public int loadUpdateInfo() {
        return currentModel;
    }

    private void loadMatchKeywords(final String keyword) {
        SearchHotHelper.loadRecommendWords(context, false, keyword, new SearchHotHelper.Callback() {
            @Override
            public void onResult(List<String> result) {
                String checkInput = titleinput.getText().toString();
                // Stale replies are dropped: if "ab" was queried but the field now reads "abc",
                // the suggestions are cleared instead of shown.
                if (result != null && keyword != null && keyword.equals(checkInput)) {
                    listMatch = new ArrayList<Object>();
                    listMatch.addAll(result);

                    switchMode(1); // 提示模式

                    adapterKeywordInput = new SearchResultAdapter2(context, R.layout.market_search_keyword_match,
                            listMatch, listview_match);
                    listview_match.setAdapter(adapterKeywordInput);
                    // 点击搜索建议
                    listview_match.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                            String item = (String) listMatch.get(arg2);
                            searchSuggestion(item, 1);
                        }
                    });
                } else {
                    clearMatches();
                }
            }
        });
    }

    /**
     * 按关键字搜索
     */
    public void search(String title) {
        // Uses source 1 and shows a toast when the keyword is blank.
        searchKeyword(title, 1, true);
    }

    /**
     * 关键字搜索
     */
    public void searchKeyword(String title, int from,
            boolean focusSearch) {
        // Blank or whitespace-only input never searches; the toast appears only when focusSearch
        // is true.
        if (title == null || title.trim().equals("")) {
            if (focusSearch) {
                ToastUtil.showToast(context, R.string.market_search_null_keyword);
            }
        } else {
            performSearch(title, "", "", from);
        }
    }

    public void performSearch(String keyword, String pkgName,
            String cId, int from) {

        // A search needs at least one of keyword, package name or category id; searchKeyword
        // always passes a non-blank keyword with empty others.
        if (TextUtils.isEmpty(keyword) && TextUtils.isEmpty(pkgName) && TextUtils.isEmpty(cId)) {
            ToastUtil.showToast(context, R.string.market_search_null_keyword);
            return;
        }

        // Each search replaces the previous result view with a fresh one and its own adapter.
        result_layout.removeAllViews();

        handler.removeMessages(0); // 防止搜索结果中弹出提示

        ViewHelper.setSearchButton(this, searchButton);

        View resultView = createResultView(keyword);
        FrameLayout.LayoutParams pl = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.FILL_PARENT,
                FrameLayout.LayoutParams.FILL_PARENT);
        resultView.setLayoutParams(pl);

        result_layout.addView(resultView);

        switchMode(2); // 搜索结果
    }

    // 搜索建议
    public void searchSuggestion(String keyword, int source) {
        if (keyword == null || keyword.trim().equals("")) {
            ToastUtil.showToast(context, R.string.market_search_null_keyword);
            return;
        }

        // 移动到文本框
        titleinput.setText(keyword);
        // 剪辑长度
        if (keyword.length() > 15) {
            titleinput.setSelection(15);
        } else {
            titleinput.setSelection(keyword.length());
        }

        // Cancels the lookup that setText just scheduled, so suggestions do not appear over the
        // results.
        handler.removeMessages(0);
        search(keyword);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is always consumed here; handleBack decides between changing mode and finishing.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return handleBack();
        }

        return super.onKeyDown(keyCode, event);
    }

    private boolean handleBack() {
        int model = loadUpdateInfo();
        if (model != 0) {
            switchMode(0);
        } else {
            finish();

        }
        return true;
    }

    /**
     * Inflates a result page with pull-to-refresh turned off; loadMore on the new adapter starts
     * loading the first results for the keyword.
     */
    private View createResultView(String keyword) {

        View rootView = View.inflate(context, R.layout.market_search_result_app, null);

        PullToRefreshListView listview = (PullToRefreshListView) rootView.findViewById(R.id.market_scroll_tab_1);

        listview.setPullEnable(false);
        SearchResultAdapter adapter = new SearchResultAdapter(SearchActivity.this, listview, keyword, rootView, false);

        adapter.loadMore();

        listview.requestFocus();

        return rootView;
    }

    /**
     * Installs a new adapter over a new empty list instead of clearing the old one, so listMatch
     * and the ListView keep referring to the same list.
     */
    private void clearMatches() {
        List<String> temp = new ArrayList<String>();
        listMatch = new ArrayList<Object>();
        listMatch.addAll(temp);
        adapterKeywordInput = new SearchResultAdapter2(
                context, R.layout.market_search_keyword_match, listMatch, listview_match);
        listview_match.setAdapter(adapterKeywordInput);
    }
}
