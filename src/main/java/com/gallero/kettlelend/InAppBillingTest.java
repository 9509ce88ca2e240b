/*
 * Runs the subscription purchase and reports it to the server. The subscribe button first requires
 * a stored access token, then starts the purchase. A non-null Purchase is kept in the purchase
 * field, and UpdateSubscriptionStatus posts its details together with the user's credentials.
 * onPostExecute stores the server's subscription status, message and expiry in Shared_Preference,
 * then branches on status and status_code.
 */
package com.gallero.kettlelend;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.support.ButtonFlat;

import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Buys the subscription through in-app billing. Only a purchase that billing confirmed is sent to
 * the server (updatesubscriptionstatus); the subscription keys stored are the server's answer, and
 * RESULT_OK is returned only when the server reports the subscription active.
 */
public class InAppBillingTest extends AppCompatActivity {
    /**
     * Passed to launchPurchase; the server later receives the id the Purchase itself carries.
     */
    static final String PRODUCT_ID = "kettlelend_subscription";
    CommonFunction cf;
    Shared_Preference shardPreference;
    /**
     * Written by the purchase callback just before UpdateSubscriptionStatus starts, and read by
     * that task in the background.
     */
    Purchase purchase;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_subscription);
        // A touch outside the window does not close this screen.
        setFinishOnTouchOutside(false);
        cf = new CommonFunction(this);
        shardPreference = new Shared_Preference(this);

        TextView tvdetails = (TextView) findViewById(R.id.tvdetails);
        tvdetails.setTypeface(cf.tfregular);
        tvdetails.setText(R.string.lbl_billing_details);

        ((ButtonFlat) findViewById(R.id.btnsubscribe)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (shardPreference.getaccesstoken().equals("")) {
                    // A purchase can only be recorded for a signed-in user.
                    cf.show_toast(getString(R.string.lbl_billing_login));
                    return;
                }
                new BillingClient(InAppBillingTest.this).launchPurchase(PRODUCT_ID, new BillingClient.PurchaseListener() {
                    @Override
                    public void onPurchaseFinished(Purchase p) {
                        // null means no purchase was completed, so nothing is sent to the server.
                        if (p == null) {
                            cf.show_toast(getString(R.string.lbl_billing_notbought));
                        } else {
                            purchase = p;
                            new UpdateSubscriptionStatus().execute();
                        }
                    }
                });
            }
        });
        ((ButtonFlat) findViewById(R.id.btncancel)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    class UpdateSubscriptionStatus extends AsyncTask<Void, String, String> {
        /**
         * Stays "" if the request throws, because the catch does not set "error". onPostExecute
         * then fails to parse it and shows the billing-error toast rather than the server-down
         * one.
         */
        String response = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            cf.progressdialog.show("");
        }

        @Override
        protected String doInBackground(Void... params) {
            try {
                HttpClient httpclient = new DefaultHttpClient();
                HttpPost httppost = new HttpPost(AppConfig.updatesubscriptionstatus);
                MultipartEntity entity = new MultipartEntity();
                entity.addPart("accesstoken", new StringBody(shardPreference.getaccesstoken()));
                entity.addPart("userid", new StringBody(shardPreference.getuserid()));
                entity.addPart("versioncode", new StringBody(cf.GetVersionInfo()));
                entity.addPart("osname", new StringBody("android"));
                entity.addPart("productid", new StringBody(purchase.productid));
                entity.addPart("orderid", new StringBody(purchase.orderid));
                entity.addPart("purchasetoken", new StringBody(purchase.purchasetoken));
                entity.addPart("purchasetime", new StringBody(purchase.purchasetime));
                httppost.setEntity(entity);
                HttpResponse httpresponse = httpclient.execute(httppost);
                InputStream inputstream = httpresponse.getEntity().getContent();
                // "error" when the reply has no content stream; onPostExecute turns that into the
                // server-down toast.
                response = inputstream != null ? CommonFunction.convertInputStreamToString(inputstream) : "error";
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The reply travels in the response field, not in the return value.
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            cf.progressdialog.dismiss("");
            if (response.equals("error")) {
                cf.show_toast(getString(R.string.lbl_serverdown));
                return;
            }
            try {
                JSONObject jobject = new JSONObject(response);
                // Read before status is tested, so a reply without status_code counts as a JSON
                // error even when status is "true".
                String status_code = jobject.getString("status_code");
                // status "true" means the request was handled, but the subscription may still be
                // inactive. The three keys are saved before that check, so an inactive answer is
                // recorded too.
                if (jobject.getString("status").equals("true")) {
                    shardPreference.setSubscriptionStatus(jobject.getString("subscription_status"));
                    shardPreference.setSubscriptionMessage(jobject.getString("subscription_message"));
                    shardPreference.setSubscriptionExpiryDate(jobject.getString("expiry_datetime"));
                    // error_msg is shown on success as well, as the server's message for the user.
                    cf.show_toast(jobject.getString("error_msg"));
                    // Only an active subscription returns RESULT_OK and closes the screen;
                    // otherwise it stays open for another try.
                    if (jobject.getString("subscription_status").equals("true")) {
                        setResult(RESULT_OK);
                        finish();
                    }
                } else if (status_code.equals("403")) {
                    new UpdateAppDialog(InAppBillingTest.this).DialogUpdate();
                } else if (status_code.equals("204")) {
                    new InvalidAccessToken(InAppBillingTest.this).ShowSessionOut();
                } else {
                    cf.show_toast(jobject.getString("error_msg"));
                }
            } catch (JSONException e) {
                cf.show_toast(getString(R.string.lbl_billing_error));
                e.printStackTrace();
            }
        }
    }
}
