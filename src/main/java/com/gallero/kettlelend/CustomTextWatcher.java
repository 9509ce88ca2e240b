/*
 * Clears its EditText whenever the text begins with a space, so a leading blank can never be
 * entered.
 */
package com.gallero.kettlelend;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

public class CustomTextWatcher implements TextWatcher{
    private EditText mEditText;

    public CustomTextWatcher(EditText e) {
        mEditText = e;
    }

    public void beforeTextChanged(CharSequence s, int start,
                                  int count, int after) {
    }

    public void onTextChanged(CharSequence s, int start,
                              int before, int count) {

        // setText re-enters this callback, but the cleared field no longer starts with a space, so
        // it stops after one nested call.
        if (mEditText.getText().toString().startsWith(" "))
        {
            mEditText.setText("");
        }

    }

    public void afterTextChanged(Editable s) {
    }
}
