/*
 * Filters a decimal EditText as the user types. It clears a leading space, turns a leading dot
 * into "0." and removes a second decimal point typed at the end. Each setText re-enters
 * onTextChanged on the new text.
 */
package com.gallero.kettlelend;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

public class CustomTextWatcherNumberDecimal implements TextWatcher
{
    private EditText mEditText;

    public CustomTextWatcherNumberDecimal(EditText e) {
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
        // Example: typing "." into an empty field gives "0." with the cursor at the end. The
        // nested call sees text starting with '0' and leaves it.
        if (mEditText.getText().toString().trim().startsWith("."))
        {
            mEditText.setText("0.");
            mEditText.setSelection(mEditText.getText().toString().length());
        }

        // Only inserted text is checked, so a deletion never reaches charAt; the catch ignores any
        // exception.
        try
        {
            String valuedecimal;
            // Drop a second decimal point
            if (count > 0 && s.charAt(start) == '.')
            {
                // Example: "0.5" plus a typed "." gives "0.5."; the remainder "0.5" holds a dot,
                // so the field becomes "0.5". From "3" the remainder has no dot and "3." is kept.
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
