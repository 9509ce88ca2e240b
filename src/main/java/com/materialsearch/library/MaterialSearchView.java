/*
 * Builds its search bar in code: a close mark, a single-line field and an optional "Mic" label
 * above a suggestion list, all hidden until showSearch. Typing reports each change to the
 * OnQueryTextListener unless silent is set, and the search key or setQuery submits the text. The
 * listener's return value decides whether the bar stays open. The searchOpen flag makes showSearch
 * and closeSearch each run once per state change, and it controls whether new suggestions appear
 * at once.
 */
package com.materialsearch.library;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's search bar: laid over the toolbar, hidden until showSearch. It reports typing and
 * submits to an OnQueryTextListener and lists the suggestions the screen sets; a tapped
 * suggestion goes to the screen's OnItemClickListener.
 */
public class MaterialSearchView extends FrameLayout {
    /**
     * The hosting Activity receives the speech result in its own onActivityResult under this code.
     */
    public static final int REQUEST_VOICE = 9999;

    public interface OnQueryTextListener {
        boolean onQueryTextSubmit(String query);

        boolean onQueryTextChange(String newText);
    }

    public interface SearchViewListener {
        void onSearchViewShown();

        void onSearchViewClosed();
    }

    private final EditText etsearch;
    private final TextView tvvoice;
    private final ListView lvsuggestions;
    private final List<String> suggestions = new ArrayList<String>();
    private final ArrayAdapter<String> adapter;
    private OnQueryTextListener queryTextListener;
    private SearchViewListener searchViewListener;
    /**
     * silent is true only while setQueryQuietly runs; ellipsize is read each time a suggestion row
     * is drawn.
     */
    private boolean searchOpen = false, voiceSearch = false, ellipsize = false, silent = false;

    public MaterialSearchView(Context context) {
        this(context, null);
    }

    public MaterialSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The view starts hidden, and only showSearch makes it visible.
        setVisibility(View.GONE);

        LinearLayout llbar = new LinearLayout(context);
        llbar.setBackgroundColor(Color.WHITE);
        llbar.setGravity(Gravity.CENTER_VERTICAL);

        TextView tvclose = new TextView(context);
        tvclose.setText("\u2715");
        tvclose.setTextColor(Color.DKGRAY);
        tvclose.setPadding(32, 24, 32, 24);
        tvclose.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                closeSearch();
            }
        });
        llbar.addView(tvclose);

        etsearch = new EditText(context);
        etsearch.setHint("Search");
        etsearch.setSingleLine(true);
        etsearch.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        etsearch.setTextColor(Color.BLACK);
        etsearch.setBackgroundColor(Color.TRANSPARENT);
        // Zero width with weight 1 lets the field take whatever width the close and mic labels
        // leave.
        llbar.addView(etsearch, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        tvvoice = new TextView(context);
        tvvoice.setText("Mic");
        tvvoice.setTextColor(Color.DKGRAY);
        tvvoice.setPadding(32, 24, 32, 24);
        tvvoice.setVisibility(View.GONE);
        tvvoice.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The context is cast to Activity, so this view must be created with an Activity
                // context for the mic to work.
                Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                ((Activity) getContext()).startActivityForResult(intent, REQUEST_VOICE);
            }
        });
        llbar.addView(tvvoice);

        lvsuggestions = new ListView(context);
        lvsuggestions.setBackgroundColor(Color.WHITE);
        lvsuggestions.setVisibility(View.GONE);
        // The adapter is backed by the suggestions list itself, so clearing and refilling that
        // list, then notifying, updates the rows.
        adapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, suggestions) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView tv = (TextView) super.getView(position, convertView, parent);
                tv.setTextColor(Color.BLACK);
                // Because ellipsize is read at bind time, setEllipsize takes effect as rows are
                // next drawn.
                tv.setSingleLine(ellipsize);
                tv.setEllipsize(ellipsize ? TextUtils.TruncateAt.END : null);
                return tv;
            }
        };
        lvsuggestions.setAdapter(adapter);

        LinearLayout llroot = new LinearLayout(context);
        llroot.setOrientation(LinearLayout.VERTICAL);
        llroot.addView(llbar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        llroot.addView(lvsuggestions, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        addView(llroot, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        etsearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // While setQueryQuietly is setting the text, the change is not reported to the
                // listener.
                if (!silent && queryTextListener != null) {
                    queryTextListener.onQueryTextChange(s.toString());
                }
                // The mic shows only when voice search is on and the field is empty, so it hides
                // as soon as the user types.
                tvvoice.setVisibility(voiceSearch && s.length() == 0 ? View.VISIBLE : View.GONE);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        etsearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // An IME search action arrives with a null event. A hardware Enter sends both a
                // down and an up event, and only the down submits, so each press submits once.
                if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
                    submit();
                }
                return true;
            }
        });
    }

    private void submit() {
        String query = etsearch.getText().toString();
        // A blank or whitespace-only query is ignored, and the field keeps its text.
        if (query.trim().length() == 0) {
            return;
        }
        // A listener returning true keeps the bar open; returning false, or having no listener,
        // closes it.
        if (queryTextListener == null || !queryTextListener.onQueryTextSubmit(query)) {
            closeSearch();
        }
    }

    public void setVoiceSearch(boolean voiceSearch) {
        this.voiceSearch = voiceSearch;
        // The mic's visibility is updated at once, so the switch shows without waiting for the
        // next keystroke.
        tvvoice.setVisibility(voiceSearch && etsearch.length() == 0 ? View.VISIBLE : View.GONE);
    }

    public void setCursorDrawable(int drawable) {
        // setTextCursorDrawable exists only from API 29, so on older devices this call does
        // nothing.
        if (Build.VERSION.SDK_INT >= 29) {
            etsearch.setTextCursorDrawable(drawable);
        }
    }

    public void setEllipsize(boolean ellipsize) {
        // Nothing is redrawn here; rows pick up the new value as they bind.
        this.ellipsize = ellipsize;
    }

    /** Empty names are left out, so the list shows only what can be searched for. */
    public void setSuggestions(String[] names) {
        suggestions.clear();
        for (String name : names) {
            // Null entries are skipped as well as empty ones. For example, {"Ann", "", null}
            // leaves only "Ann".
            if (name != null && name.length() > 0) {
                suggestions.add(name);
            }
        }
        adapter.notifyDataSetChanged();
        // While the bar is closed, the list is only stored and not shown.
        if (searchOpen) {
            showSuggestions();
        }
    }

    public void showSuggestions() {
        // An empty list stays hidden even after this call.
        lvsuggestions.setVisibility(suggestions.isEmpty() ? View.GONE : View.VISIBLE);
    }

    public void setOnQueryTextListener(OnQueryTextListener listener) {
        queryTextListener = listener;
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        lvsuggestions.setOnItemClickListener(listener);
    }

    public void setOnSearchViewListener(SearchViewListener listener) {
        searchViewListener = listener;
    }

    public void setQuery(CharSequence query, boolean submit) {
        // setText goes through the watcher, so unlike setQueryQuietly this reports the change to
        // the listener.
        etsearch.setText(query);
        etsearch.setSelection(etsearch.length());
        if (submit) {
            submit();
        }
    }

    /** Puts the text in the field without reporting it as typed and without submitting it. */
    public void setQueryQuietly(CharSequence query) {
        // The watcher runs during setText on this same thread, so resetting silent right after
        // covers exactly that one change.
        silent = true;
        etsearch.setText(query);
        etsearch.setSelection(etsearch.length());
        silent = false;
    }

    public boolean isSearchOpen() {
        return searchOpen;
    }

    public void showSearch() {
        // A second call while the bar is open does nothing, so onSearchViewShown fires once per
        // opening.
        if (searchOpen) {
            return;
        }
        searchOpen = true;
        setVisibility(View.VISIBLE);
        etsearch.requestFocus();
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(etsearch, 0);
        if (searchViewListener != null) {
            searchViewListener.onSearchViewShown();
        }
    }

    public void closeSearch() {
        if (!searchOpen) {
            return;
        }
        searchOpen = false;
        // The suggestions are kept. Reopening does not show them again until showSuggestions or
        // setSuggestions is called.
        lvsuggestions.setVisibility(View.GONE);
        etsearch.clearFocus();
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(etsearch.getWindowToken(), 0);
        setVisibility(View.GONE);
        if (searchViewListener != null) {
            searchViewListener.onSearchViewClosed();
        }
    }
}
