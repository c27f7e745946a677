/*
 * Hosts the main screen that lists rules, filters them with a search box, mutes or unmutes all of
 * them at once, and puts adding more rules behind a one-time in-app purchase. On creation it wires
 * the views and requests storage or media permission. It then asks for notification permission and
 * checks whether the app is an enabled notification listener before starting SmsListener.
 * GetAllRulesTask loads rules off the main thread on resume, after a permission grant, after a
 * purchase and after a bulk mute, and it also decides which empty-state, buy and add controls are
 * visible. Two keys in the "SMS" preferences file are shared across these paths: canAddMore, where
 * "y" allows more rules and "n" or empty asks for a purchase, and mute_all_rules, which holds "1"
 * or "0".
 */
package com.evdanor.smsalerts.mobiletext.activities;

import static android.provider.Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS;
import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.Manifest;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings.Secure;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.evdanor.smsalerts.mobiletext.R;
import com.evdanor.smsalerts.mobiletext.adapters.RulesAdapter;
import com.evdanor.smsalerts.mobiletext.helper.DBHandler;
import com.evdanor.smsalerts.mobiletext.helper.SmsListener;
import com.evdanor.smsalerts.mobiletext.models.Rules;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.buildtools.reloc.com.google.common.collect.ImmutableList;
import com.greysonparrelli.permiso.Permiso;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements RulesAdapter.Refresh. Its refresh() reloads the list from the database, and this
 * activity is passed to every RulesAdapter it builds.
 */
public class MainActivity extends AppCompatActivity implements RulesAdapter.Refresh {

    DBHandler dbHandler;
    /**
     * Holds every rule read from the database. The adapter made in onCreate and the one rebuilt
     * after each load share this same list object, which is cleared and refilled in place rather
     * than replaced.
     */
    List<Rules> rules = new ArrayList<>();
    /**
     * Filtered subset built by search(). It is cleared and reused on each query and shown by its
     * own adapter, while rules is left untouched.
     */
    List<Rules> searched_rules = new ArrayList<>();

    TextView add_rule;
    EditText search_edt;
    LinearLayout no_rule_ll, btns_ll, sms_ll;
    RecyclerView rules_rcv;
    TextView no_rules_txt;
    ImageView mute_rules;
    RulesAdapter rulesAdapter;

    LinearLayout buy_now_ll;
    TextView buy_now;

    /**
     * Private "SMS" preferences, read and written from onCreate, the mute toggle, GetAllRulesTask,
     * addRule and confirmPurchase.
     */
    SharedPreferences preferences;
    Dialog progressDialog;

    /**
     * Rebuilt by every initPurchase call, so the acknowledge and consume callbacks act on
     * whichever client was created last.
     */
    private BillingClient mBillingClient;

    TextView try_btn;

    RelativeLayout mute_rule_action_rl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Permiso.getInstance().setActivity(this);

        dbHandler = new DBHandler(this);
        preferences = getSharedPreferences("SMS", MODE_PRIVATE);
        // Writes "y" to canAddMore on every creation, before the flag is read later in this method
        // and in GetAllRulesTask.
        preferences.edit().putString("canAddMore","y").apply();

        progressDialog = new Dialog(this);
        progressDialog.setContentView(R.layout.dialog_progress);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setCancelable(false);

        try_btn = findViewById(R.id.try_btn);
        btns_ll = findViewById(R.id.btns_ll);

        no_rule_ll = findViewById(R.id.no_rule_ll);
        buy_now_ll = findViewById(R.id.buy_now_ll);
        buy_now = findViewById(R.id.buy_now);
        sms_ll = findViewById(R.id.sms_ll);
        no_rules_txt = findViewById(R.id.no_rules_txt);
        add_rule = findViewById(R.id.add_rule);
        search_edt = findViewById(R.id.search_edt);
        rules_rcv = findViewById(R.id.rules_rcv);

        mute_rule_action_rl = findViewById(R.id.mute_rule_action_rl);

        mute_rules = findViewById(R.id.mute_rules);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // A fixed size lets the RecyclerView skip relaying out itself when only item contents
        // change.
        rules_rcv.setHasFixedSize(true);
        rules_rcv.setLayoutManager(new LinearLayoutManager(this));
        rulesAdapter = new RulesAdapter(this, rules);
        rules_rcv.setAdapter(rulesAdapter);

        add_rule.setOnClickListener(v-> {
            addRule();
        });

        // Starts the permission chain. Its result callback loads rules when access is granted,
        // then continues to the notification permission and the listener check.
        checkPermissions();

        search_edt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Trims and lowercases each edit so search() can match without regard to case. For
                // example, typing "  Bank " searches for "bank".
                search(s.toString().trim().toLowerCase());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });


        mute_rule_action_rl.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A missing key reads as "", which is not "0". So the first tap on a fresh install
                // takes the else branch, stores "0" and unmutes every rule.
                if(preferences.getString("mute_all_rules","").equals("0")) {
                    preferences.edit().putString("mute_all_rules","1").apply();
                    mute_rules.setVisibility(View.VISIBLE);
                    // Each rule is saved to the database by its id, one by one, and then refresh()
                    // reloads the list so the adapter shows the stored values. With no rules, only
                    // the preference and the icon change.
                    if(!rules.isEmpty()) {
                        for (int i = 0; i < rules.size(); i++) {
                            rules.get(i).setIs_mute(1);
                            dbHandler.updateRule(rules.get(i),
                                    rules.get(i).getId());
                        }
                        refresh();
                    }
                } else {
                    preferences.edit().putString("mute_all_rules","0").apply();
                    mute_rules.setVisibility(View.GONE);
                    if(!rules.isEmpty()) {
                        for (int i = 0; i < rules.size(); i++) {
                            rules.get(i).setIs_mute(0);
                            dbHandler.updateRule(rules.get(i),
                                    rules.get(i).getId());
                        }
                        refresh();
                    }
                }
            }
        });

        buy_now.setOnClickListener(v-> initPurchase());

        // Reads back the flag written above. Only "n" or an empty value opens the purchase prompt.
        String ss = preferences.getString("canAddMore","");

        if(ss.equals("n") || ss.equals("")) {
            Dialog alertDialog = new Dialog(this);
            alertDialog.setContentView(R.layout.dialog_purchase_msg);
            alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Full-screen window with a transparent background, so the layout's own drawing fills
            // the screen.
            alertDialog.getWindow().setLayout(MATCH_PARENT, MATCH_PARENT);
            alertDialog.setCancelable(true);
            ImageView later_btn = (ImageView) alertDialog.findViewById(R.id.later_btn);
            TextView buy_btn = (TextView) alertDialog.findViewById(R.id.buy_btn);
            // findViewById returns null when the dialog layout lacks the id, so each listener is
            // attached only when its view exists.
            if(later_btn != null) later_btn.setOnClickListener(view -> alertDialog.dismiss());
            if(buy_btn != null) buy_btn.setOnClickListener(view -> {
                alertDialog.dismiss();
                initPurchase();
            });
            alertDialog.show();
        }


        // The try button opens the rule editor directly, with no purchase check. It passes the
        // same empty id extra as addRule.
        try_btn.setOnClickListener(v-> {
            Intent intent = new Intent(this, AddRuleActivity.class);
            intent.putExtra("id", "");
            startActivity(intent);
        });
    }

    private void checkPhonePermission() {
        // The notification runtime permission exists only from Android 13 (TIRAMISU). Older
        // versions go straight to checkService.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {

                // Should we show an explanation?
                if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.POST_NOTIFICATIONS)) {

                    // When a rationale is due, the request waits behind an indefinite snackbar
                    // until Ok is tapped. Request code 2 is matched in onRequestPermissionsResult.
                    Snackbar snackbar = Snackbar.make(findViewById(R.id.search_edt),
                            "Please enable permission to send custom notifications.", Snackbar.LENGTH_INDEFINITE).setAction("Ok",
                            view1 -> ActivityCompat.requestPermissions(this,
                                    new String[]{Manifest.permission.POST_NOTIFICATIONS},
                                    2));
                    snackbar.show();
                } else {
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.POST_NOTIFICATIONS},
                            2);
                }
            }
        }
        // Runs on every path, whether the permission is granted, denied or still pending, because
        // the request itself is asynchronous.
        checkService();
    }

    /**
     * If the app is not an enabled notification listener, shows a dialog whose allow button opens
     * the system listener settings; the service is not started in that case. Otherwise it starts
     * SmsListener right away.
     */
    public void checkService() {
        if(!isNLServiceRunning()) {
            Dialog alertDialog = new Dialog(this);
            alertDialog.setContentView(R.layout.dialog_message);
            alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            alertDialog.setCancelable(true);
            TextView cancel_btn = alertDialog.findViewById(R.id.cancel_btn);
            TextView allow_btn = alertDialog.findViewById(R.id.allow_btn);
            if(cancel_btn != null) cancel_btn.setOnClickListener(v -> {
                alertDialog.dismiss();
            });
            if(allow_btn != null) allow_btn.setOnClickListener(v -> {
                alertDialog.dismiss();
                Intent intent = new Intent(ACTION_NOTIFICATION_LISTENER_SETTINGS);
                startActivity(intent);
            });
            alertDialog.show();
        } else {
            startService(new Intent(this, SmsListener.class));
        }
    }

    /**Check if SMSListener running**/
    private boolean isNLServiceRunning() {
        // The secure setting holds the enabled notification listener components as one string. The
        // test is a substring match on the package name, and a null setting counts as not enabled.
        ContentResolver contentResolver = this.getContentResolver();
        String enabledNotificationListeners =
                Secure.getString(contentResolver, "enabled_notification_listeners");
        String packageName = this.getPackageName();
        return enabledNotificationListeners != null && enabledNotificationListeners.contains(packageName);
    }

    /**
     * Each call creates a new task, because an AsyncTask instance can be executed only once.
     */
    private void getAllRules() {
        GetAllRulesTask getAllRulesTask = new GetAllRulesTask();
        getAllRulesTask.execute("");
    }

    //Reload the rules list
    @Override
    public void refresh() {
        getAllRules();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Hands this activity to Permiso again on each resume, as in onCreate, so Permiso holds
        // the current activity when a request runs.
        Permiso.getInstance().setActivity(this);

        // Starts SmsListener only when the listener is already enabled. Unlike checkService, no
        // dialog is shown here.
        if(isNLServiceRunning()) {
            startService(new Intent(this, SmsListener.class));
        }

        // Rules reload on every resume, which includes coming back from AddRuleActivity or
        // SettingsActivity.
        getAllRules();
    }

    /**
     * Reads the rules on a background thread, then on the main thread copies them into rules, sets
     * the empty-state and purchase controls, rebuilds the adapter and derives the global mute
     * icon.
     */
    private class GetAllRulesTask extends AsyncTask<String, String, List<Rules>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected List<Rules> doInBackground(String... strings) {
            // Runs off the main thread. The "1" argument is passed to DBHandler.readRules as is.
            return dbHandler.readRules("1");
        }

        @Override
        protected void onPostExecute(List<Rules> s) {
            super.onPostExecute(s);
            // Runs on the main thread, so it may change rules and the views. Clearing first drops
            // stale entries before the fresh list is added.
            rules.clear();
            rules.addAll(s);
            String ss = preferences.getString("canAddMore","");

            // Four layouts result. An empty list with no purchase shows the buy and try buttons.
            // An empty list with a purchase shows only add_rule. A non-empty list always shows
            // add_rule, labelled "Buy now!" without a purchase or "Add rules" with one, and its
            // click goes through addRule either way.
            if(rules.isEmpty()) {
                rules_rcv.setVisibility(View.GONE);
                no_rule_ll.setVisibility(View.VISIBLE);
                no_rules_txt.setVisibility(View.VISIBLE);
                if(ss.equals("n") || ss.equals("")) {
                    buy_now_ll.setVisibility(View.VISIBLE);
                    btns_ll.setVisibility(View.VISIBLE);
                    add_rule.setVisibility(View.GONE);
                } else  {
                    buy_now_ll.setVisibility(View.GONE);
                    btns_ll.setVisibility(View.GONE);
                    add_rule.setVisibility(View.VISIBLE);
                }
            } else {
                no_rule_ll.setVisibility(View.GONE);
                no_rules_txt.setVisibility(View.GONE);
                rules_rcv.setVisibility(View.VISIBLE);
                buy_now_ll.setVisibility(View.GONE);
                add_rule.setVisibility(View.VISIBLE);
                btns_ll.setVisibility(View.GONE);
                if(ss.equals("n") || ss.equals("")) {
                    add_rule.setText("Buy now!");
                } else {
                    add_rule.setText("Add rules");
                }
            }

            // A fresh adapter over the full list replaces any filtered adapter left by search().
            rulesAdapter = new RulesAdapter(MainActivity.this, rules);
            rules_rcv.setAdapter(rulesAdapter);
            rulesAdapter.notifyDataSetChanged();
            // Clears the search text so the box matches the unfiltered list. An empty query passed
            // to search() matches every rule, since any string contains "".
            search_edt.setText("");

            // Derives the global mute icon from the loaded rules. With 3 rules all muted, the icon
            // shows and "1" is stored. With 3 unmuted, it hides and "0" is stored. With 2 muted
            // and 1 not, the stored flag decides, defaulting to "0".
            if(!rules.isEmpty()) {
                int mute = 0;
                int not_mute = 0;
                for(int i=0; i<rules.size(); i++) {
                    if(rules.get(i).getIs_mute()==0){
                        not_mute++;
                    } else {
                        mute++;
                    }
                }

                if(mute==rules.size()) {
                    mute_rules.setVisibility(View.VISIBLE);
                    preferences.edit().putString("mute_all_rules", "1").apply();
                } else if(not_mute==rules.size()) {
                    mute_rules.setVisibility(View.GONE);
                    preferences.edit().putString("mute_all_rules", "0").apply();
                } else {
                    if(preferences.getString("mute_all_rules","0").equals("0")) {
                        mute_rules.setVisibility(View.GONE);
                    } else {
                        mute_rules.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }

    /**
     * The first rule is always free: with an empty list the editor opens directly. With one or
     * more rules, a canAddMore of "n" or empty starts the purchase flow, and any other value opens
     * the editor.
     */
    private void addRule() {
        String ss = preferences.getString("canAddMore","");
        if (rules.size() >= 1) {
            if(ss.equals("n") || (ss.equals(""))) {
                initPurchase();
            } else {
                Intent intent = new Intent(this, AddRuleActivity.class);
                intent.putExtra("id", "");
                startActivity(intent);
            }
        } else {
            Intent intent = new Intent(this, AddRuleActivity.class);
            intent.putExtra("id", "");
            startActivity(intent);
        }
    }

    private void initPurchase() {
        // A new client is built for each purchase attempt. Its listener receives purchase updates
        // from the billing flow launched in initSKUPurchase.
        mBillingClient = BillingClient.newBuilder(this)
                .enablePendingPurchases()
                .setListener((billingResult, purchases) -> {
                    // An OK result with purchases sends each purchase on to be acknowledged and
                    // consumed. A cancel or any other code only shows a toast.
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
                        for (Purchase purchase : purchases) {
                            acknowledgePurchaseConsume(purchase);
                        }
                    } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                        // Handle an error caused by a user cancelling the purchase flow.
                        Toast.makeText(MainActivity.this, "Your payment was cancelled.", Toast.LENGTH_SHORT).show();
                    } else {
                        // Handle any other error codes.
                        Toast.makeText(MainActivity.this, "An error occurred. Please try again later.", Toast.LENGTH_SHORT).show();
                    }
                }).build();
        // The purchase continues asynchronously: connect, then query the product in
        // initSKUPurchase, then launch the flow.
        establishConnection();
    }

    private void acknowledgePurchaseConsume(Purchase purchase) {
        // Only completed purchases that are not yet acknowledged are handled here. Pending or
        // already acknowledged purchases are ignored.
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged()) {
            mBillingClient.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken())
                            .build(), billingResult -> {
                        switch (billingResult.getResponseCode()) {
                            case BillingClient.BillingResponseCode.OK:
                                // After acknowledgement, each product id equal to sms_alerts_5,
                                // ignoring case, is consumed so the same product can be bought
                                // again. Only a successful consume unlocks more rules through
                                // confirmPurchase.
                                List<String> productList = purchase.getProducts();
                                for(String list : productList) {
                                    if (list.equalsIgnoreCase("sms_alerts_5")) {
                                        ConsumeParams consumeParams = ConsumeParams.newBuilder()
                                                .setPurchaseToken(purchase.getPurchaseToken())
                                                .build();
                                        mBillingClient.consumeAsync(consumeParams, (billingResult1, s) -> {
                                            if (billingResult1.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                                confirmPurchase();
                                            } else {
                                                handleBillingError(billingResult1.getResponseCode());
                                            }
                                        });
                                    }
                                }
                                break;
                            default:
                                // Any acknowledgement failure is reported through the shared error
                                // toast, and nothing is consumed.
                                handleBillingError(billingResult.getResponseCode());
                        }
                    });
        }
    }

    /**
     * Maps a billing response code to a short toast. SERVICE_UNAVAILABLE and BILLING_UNAVAILABLE
     * share one message, and codes not listed, such as ERROR, fall through to the generic message.
     */
    private void handleBillingError(int responseCode) {
        String errorMessage;
        switch (responseCode) {
            case BillingClient.BillingResponseCode.SERVICE_TIMEOUT:
                errorMessage = "Billing service timed out. Please try again later.";
                break;
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                errorMessage = "Billing service has been disconnected. Please try again later.";
                break;
            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                errorMessage = "This feature is not supported on your device.";
                break;
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                errorMessage = "Billing service is currently unavailable. Please try again later.";
                break;
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                errorMessage = "Billing service is currently unavailable. Please try again later.";
                break;
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                errorMessage = "This item is not available for purchase.";
                break;
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                errorMessage = "An error occurred while processing the request. Please try again later.";
                break;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                errorMessage = "The purchase has been canceled.";
                break;
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                errorMessage = "You already own this item.";
                break;
            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
                errorMessage = "You do not own this item.";
                break;
            default:
                errorMessage = "An unknown error occurred.";
        }
        Toast.makeText(this, ""+errorMessage, Toast.LENGTH_SHORT).show();
    }

    /**
     * Stores "y" so addRule and GetAllRulesTask allow more rules, then reloads the list so the buy
     * controls hide and the button reads "Add rules".
     */
    private void confirmPurchase() {
        preferences.edit().putString("canAddMore", "y").apply();
        refresh();
    }

    /**
     * Google IAP - Establish connection with Client billing
     */
    void establishConnection() {
        // The product query runs only after setup reports OK. Any other setup code ends the
        // attempt without a message.
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    initSKUPurchase();
                }
            }
            @Override
            public void onBillingServiceDisconnected() {
                // Calls itself to start a new connection on the same client whenever the service
                // disconnects.
                establishConnection();
            }
        });
    }

    /**
     * Google IAP - Initiate billing purchase
     */
    private void initSKUPurchase() {
        // Asks for details of a single one-time (INAPP) product, sms_alerts_5, which is the same
        // id matched when consuming.
        ImmutableList<QueryProductDetailsParams.Product> productList = ImmutableList.of(
                QueryProductDetailsParams.Product.newBuilder()
                        .setProductId("sms_alerts_5")
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build());

        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(productList)
                        .build();

        mBillingClient.queryProductDetailsAsync(
                queryProductDetailsParams,
                (billingResult, productDetailsList) -> {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        // An OK result with a null or empty list means the store returned no such
                        // product, which ends in a toast.
                        if (productDetailsList != null && productDetailsList.size() > 0) {
                            ImmutableList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList =
                                    ImmutableList.of(
                                            BillingFlowParams.ProductDetailsParams.newBuilder()
                                                    .setProductDetails(productDetailsList.get(0)) // only the first product is used
                                                    .build());

                            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                                    .setProductDetailsParamsList(productDetailsParamsList)
                                    .build();

                            // Inside the lambda, this still refers to MainActivity, which
                            // launchBillingFlow needs as the activity that hosts the purchase
                            // screen.
                            mBillingClient.launchBillingFlow(this, billingFlowParams);
                        } else {
                            // product not found in the google play store
                            Toast.makeText(this, "No product found.", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        // Handle any other error codes.
                        Toast.makeText(this, "An error occurred. Please try again later.", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    private void checkPermissions() {
        // From Android 13 only READ_MEDIA_AUDIO is requested. Older versions ask for read and
        // write external storage.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Permiso.getInstance().requestPermissions(new Permiso.IOnPermissionResult() {
                @Override
                public void onPermissionResult(Permiso.ResultSet resultSet) {
                    // Rules load only when every requested permission is granted. Both denial
                    // branches show the same toast, and checkPhonePermission runs next in all
                    // cases.
                    if (resultSet.areAllPermissionsGranted()) {
                        getAllRules();
                    } else if (resultSet.isPermissionPermanentlyDenied(Manifest.permission.READ_MEDIA_AUDIO)) {
                        Toast.makeText(MainActivity.this, "permission denied.", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(MainActivity.this, "permission denied.", Toast.LENGTH_SHORT).show();
                    }

                    checkPhonePermission();
                }

                @Override
                public void onRationaleRequested(Permiso.IOnRationaleProvided callback, String... permissions) {
                    // Permiso calls back here when a rationale is due. The dialog's button
                    // continues the request through callback.
                    Permiso.getInstance().showRationaleInDialog(null, "Please enable permission to get audio from storage.", "Ok", callback);
                }
            }, Manifest.permission.READ_MEDIA_AUDIO);
        } else {
            Permiso.getInstance().requestPermissions(new Permiso.IOnPermissionResult() {
                @Override
                public void onPermissionResult(Permiso.ResultSet resultSet) {
                    if (resultSet.areAllPermissionsGranted()) {
                        getAllRules();
                    } else if (resultSet.isPermissionPermanentlyDenied(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                        Toast.makeText(MainActivity.this, "permission denied.", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(MainActivity.this, "permission denied.", Toast.LENGTH_SHORT).show();
                    }
                    // As on Android 13 and later, the notification and listener checks follow
                    // whatever the storage result was.
                    checkPhonePermission();
                }

                @Override
                public void onRationaleRequested(Permiso.IOnRationaleProvided callback, String... permissions) {
                    Permiso.getInstance().showRationaleInDialog(null, "Please enable permission to get audio from storage.", "Ok", callback);
                }
            }, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
    }

    /**
     * Compares the query with the phone when it is present and contains the query; otherwise with
     * the title or phrase, all lowercased. For example, "bank" keeps a rule titled "Bank alert".
     * With no rules loaded, nothing changes and the current adapter stays.
     */
    private void search(String title) {
        if(!rules.isEmpty()) {
            searched_rules.clear();
            for (int i = 0; i < rules.size(); i++) {
                if (rules.get(i).getPhone() != null &&
                        rules.get(i).getPhone().toLowerCase().contains(title)) {
                    searched_rules.add(rules.get(i));
                } else {
                    if (rules.get(i).getTitle().toLowerCase().contains(title) ||
                            rules.get(i).getPhrase().toLowerCase().contains(title)) {
                        searched_rules.add(rules.get(i));
                    }
                }
            }
            // A new adapter bound to searched_rules replaces the current one, while the full list
            // stays in rules for the next query.
            rulesAdapter = new RulesAdapter(this, searched_rules);
            rules_rcv.setAdapter(rulesAdapter);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards every result to Permiso so the requests made in checkPermissions complete. Code
        // 2 is the notification request made in checkPhonePermission.
        Permiso.getInstance().onRequestPermissionResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                } else {
                    // A refusal or a cancelled request with empty arrays only shows a toast;
                    // nothing else depends on this result.
                    Toast.makeText(this, "Permission denied.", Toast.LENGTH_SHORT).show();
                }
                break;
            }
        }
        // Logged for every result, whatever the request code.
        Log.d("LOGTAG", "audio permission");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.drawer_view, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item opens SettingsActivity; the selected item is not inspected.
        startActivity(new Intent(this, SettingsActivity.class));
        return true;
    }
}
