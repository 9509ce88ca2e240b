/*
 * A spinner subclass whose adapter holds a single entry, the checked names joined, which
 * Show_Selection rebuilds after every change. items and selection are parallel arrays of equal
 * length that setItems replaces together. setItems therefore has to run before setSelection, and
 * before the dialog has anything to show. performClick opens a dialog over a copy of the checks
 * and commits that copy only on OK.
 */
package com.gallero.kettlelend;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.widget.AppCompatSpinner;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A spinner for choosing several entries. It shows the checked names joined by ", "; a tap opens
 * a multi-choice dialog, and OK reports the checked positions in ascending order, then their
 * names, to the listener.
 */
public class MultichoiceSpinner extends AppCompatSpinner {

    public interface OnMultipleItemsSelectedListener {
        void selectedIndices(List<Integer> indices);

        void selectedStrings(List<String> strings);
    }

    String[] items = new String[0];
    /**
     * selection[i] is true when items[i] is checked; setItems resets every entry to false.
     */
    boolean[] selection = new boolean[0];
    ArrayAdapter<String> adapter;
    OnMultipleItemsSelectedListener listener;

    public MultichoiceSpinner(Context context) {
        super(context);
        init();
    }

    public MultichoiceSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        adapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item);
        super.setAdapter(adapter);
    }

    public void setItems(List<String> list) {
        // Duplicate strings in the list stay as separate entries.
        items = list.toArray(new String[0]);
        selection = new boolean[items.length];
        Show_Selection();
    }

    public void setListener(OnMultipleItemsSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * Checks exactly the entries named. It does not call the listener, because callers call it
     * from inside selectedIndices.
     */
    public void setSelection(String[] names) {
        List<String> chosen = java.util.Arrays.asList(names);
        for (int i = 0; i < items.length; i++) {
            // Matching is by string equality, and names not among the items are ignored. Example:
            // with items A, B, C and names {"C", "X"}, only C ends up checked.
            selection[i] = chosen.contains(items[i]);
        }
        Show_Selection();
    }

    @Override
    public boolean performClick() {
        // The dialog edits a copy, so Cancel or dismissing the dialog leaves the old checks and
        // the shown text as they were.
        final boolean[] checked = selection.clone();
        new AlertDialog.Builder(getContext())
                .setMultiChoiceItems(items, checked, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        checked[which] = isChecked;
                    }
                })
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The copy becomes the selection, and the shown text is updated before the
                        // listener hears of it.
                        selection = checked;
                        Show_Selection();
                        List<Integer> indices = new ArrayList<>();
                        List<String> strings = new ArrayList<>();
                        // Scanning in index order gives ascending indices: checking C and then A
                        // out of A, B, C reports [0, 2] and then [A, C].
                        for (int i = 0; i < items.length; i++) {
                            if (selection[i]) {
                                indices.add(i);
                                strings.add(items[i]);
                            }
                        }
                        if (listener != null) {
                            listener.selectedIndices(indices);
                            listener.selectedStrings(strings);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
        // super.performClick is not called, so the spinner's own dropdown never opens.
        return true;
    }

    private void Show_Selection() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < items.length; i++) {
            if (selection[i]) {
                names.add(items[i]);
            }
        }
        adapter.clear();
        // With nothing checked, the single entry is the empty string.
        adapter.add(TextUtils.join(", ", names));
        super.setSelection(0);
    }
}
