/*
 * A Spinner listing each country code Locale knows, named in the default locale and sorted by
 * name. init must be called before use: it fills the list, builds a name-to-code map and selects
 * the given default name. Each selection maps the chosen name back to its code and passes it to
 * the one registered listener.
 */
package com.gallero.kettlelend;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Country picker of GetPhoneNumber: every ISO country by display name, sorted. A selection reports
 * the country's ISO code.
 */
public class CountrySpinner extends Spinner {
    /**
     * Maps a display name back to its code, e.g. "France" to "FR" when the default locale is
     * English.
     */
    private final Map<String, String> isoByName = new HashMap<>();
    private CountryIsoSelectedListener listener;

    public interface CountryIsoSelectedListener {
        void onCountryIsoSelected(String iso);
    }

    public CountrySpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void init(String defaultCountryDisplayName) {
        List<String> names = new ArrayList<>();
        for (String iso : Locale.getISOCountries()) {
            String name = new Locale("", iso).getDisplayName();
            // Names are keys, so if two codes had the same display name, the later code would
            // replace the earlier one in the map.
            isoByName.put(name, iso);
            names.add(name);
        }
        Collections.sort(names);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, names);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        setAdapter(adapter);
        // getPosition gives -1 when the default name is not in the list, for example when it is
        // written in another language.
        setSelection(adapter.getPosition(defaultCountryDisplayName));
        setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // A selection made before a listener is added reports nothing.
                if (listener != null) {
                    listener.onCountryIsoSelected(isoByName.get(parent.getItemAtPosition(position)));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Holds one listener only; a second call replaces the first.
     */
    public void addCountryIsoSelectedListener(CountryIsoSelectedListener l) {
        listener = l;
    }
}
