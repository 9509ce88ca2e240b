package com.gallero.kettlelend;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.support.ButtonFlat;

/**
 * The subscription gate: shows the server's subscription message. Renew buys through
 * InAppBillingTest, which answers RESULT_OK only when the server recorded the subscription; only
 * then does this screen return RESULT_OK (Login's request 199). Anything else closes the app
 * (classname "") or hands RESULT_CANCELED back to Login, which then closes.
 */
public class ExpiryDialog extends AppCompatActivity {
    CommonFunction cf;
    String classname;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_subscription);
        setFinishOnTouchOutside(false);
        cf = new CommonFunction(this);
        classname = getIntent().getStringExtra("classname") == null ? "" : getIntent().getStringExtra("classname");

        TextView tvtitle = (TextView) findViewById(R.id.tvtitle);
        TextView tvdetails = (TextView) findViewById(R.id.tvdetails);
        tvtitle.setTypeface(cf.tfmedium);
        tvdetails.setTypeface(cf.tfregular);
        tvdetails.setText(getIntent().getStringExtra("subscription_message"));

        ((ButtonFlat) findViewById(R.id.btnsubscribe)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(ExpiryDialog.this, InAppBillingTest.class), 1);
            }
        });
        ((ButtonFlat) findViewById(R.id.btncancel)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        } else {
            close();
        }
    }

    @Override
    public void onBackPressed() {
        close();
    }

    private void close() {
        setResult(RESULT_CANCELED);
        if (classname.equals("")) {
            finishAffinity();
        } else {
            finish();
        }
    }
}
