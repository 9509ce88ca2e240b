/*
 * Filters a numeric EditText as the user types. It clears the field on a leading space or when the
 * text is a lone zero, and it removes a second decimal point typed at the end. Each setText
 * re-enters onTextChanged on the new text.
 */
package com.gallero.kettlelend;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

public class CustomTextWatcherNumber implements TextWatcher {

    private EditText mEditText;

    public CustomTextWatcherNumber(EditText e) {
        mEditText = e;
    }

    public void beforeTextChanged(CharSequence s, int start,
                                  int count, int after) {
    }

    public void onTextChanged(CharSequence s, int start,
                              int before, int count) {

        if (mEditText.getText().toString().startsWith(" "))
        {
            mEditText.setText("");
        }
        // matches needs the whole trimmed text to be "0", so "0" is cleared while "10" is kept.
        if (mEditText.getText().toString().trim().matches("^0"))
        {
            mEditText.setText("");
        }

        // Deletions are skipped below, so charAt only reads an inserted character; the catch
        // ignores any other exception.
        try
        {
            String valuedecimal;
            // Drop a second decimal point
            if (count > 0 && s.charAt(start) == '.')
            {
                // Example: with "1.5", typing "." gives "1.5."; dropping the last character leaves
                // "1.5", which still has a dot, so the field resets to "1.5" with the cursor at
                // the end. With "15" the remainder "15" has no dot, so "15." stays.
                valuedecimal = mEditText.getText().toString().trim();

                valuedecimal = valuedecimal.substring(0, valuedecimal.length() - 1);

                if (valuedecimal.contains("."))
                {
                    mEditText.setText(valuedecimal);
                    mEditText.setSelection(valuedecimal.length());
                }
            }
        }catch(Exception e)
        {
            e.printStackTrace();
        }

    }

    public void afterTextChanged(Editable s) {
    }


}
