/*
 * Runs the retailer onboarding and transaction hand-off screen that is launched with the
 * retailer's identifiers, location and requested transaction type as intent extras. onCreate
 * copies the extras into fields. processdata checks the required ones and starts
 * fetchAgentDetails, which looks up the agent remotely and routes on the returned approval status.
 * Depending on that status, it shows the two-page registration pager, returns a registration
 * result, opens the status screen, or starts the transaction path checkSettlementAccount →
 * (AddBankActivity) → createAepsTxnReqId → HomeScreen. onActivityResult turns HomeScreen's extras
 * into this activity's result. The progress bar, error text and pager are toggled together to show
 * which stage is active, and the pager fragments report back through onNextPressed and
 * onBackPressed(Fragment).
 */
package com.solnonia.minkspayaepslibrary;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.tapits.fingpay.HomeScreen;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SolnoniaRegisterActivity extends AppCompatActivity implements PersonalDetailsFragment.OnStepOneListener , KYCFragment.OnStepTwoListener {

    /**
     * Request code for the HomeScreen launch; onActivityResult matches it to turn the transaction
     * outcome into this activity's result.
     */
    private static final int CODE = 1;
    /**
     * Read from the "latitude"/"longitude" extras with 0 as the default; they go to the personal
     * details page as text and to HomeScreen as doubles, and onNextPressed treats 0 as missing.
     */
    protected double latitude,longitude;
    /**
     * amount and udd are only overwritten when their extras exist, so they stay "" otherwise and
     * are sent that way in the transaction request; imei is overwritten unconditionally and is
     * null if the extra is absent.
     */
    private String imei = "",developer_key,mobile_no,partner_agent_id,txn_req_id,amount="",udd="";
    /**
     * Supplies the two registration pages; created in onCreate before any extras are read.
     */
    private SectionsPagerAdapter mSectionsPagerAdapter;

    // ViewPager
    private NonSwipeableViewPager mViewPager;
    /**
     * Shown while a request is in flight; the fetch and success paths hide it again when they show
     * the pager or the error text.
     */
    private ProgressBar progressBar;
    /**
     * Displays the server message, network error text or JSON exception message when a request
     * fails.
     */
    private TextView txt_error_msg;
    /**
     * Distinguishes this screen's runtime permission request in onRequestPermissionsResult.
     */
    private static final int MY_PERMISSIONS_REQUEST =12;
    /**
     * Optional customer data forwarded unchanged to HomeScreen; each stays null when its extra is
     * absent.
     */
    private String customer_mobile_no,aadhar_no,remark;
    /**
     * Sent to HomeScreen as AMOUNT_EDITABLE; no code in this class sets it to true.
     */
    boolean amount_editable = false;
    /**
     * Requested operation: 2 withdrawal, 4 balance enquiry, 102 registration; stays 0 when no
     * "type" extra is passed, which the APPROVED branch reports as an invalid type.
     */
    private int type;
    /**
     * txttype is the txn_type label sent by createAepsTxnReqId, filled only for types 2 and 4.
     */
    private String actionbar_title="AEPS",txttype="";

    /**
     * Only delegates to the superclass, as do the other lifecycle overrides below.
     */
    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_solnonia_register);
        progressBar = findViewById(R.id.progressbar);
        txt_error_msg = findViewById(R.id.txt_error_message);
        mViewPager = findViewById(R.id.container);
        // Starts in the loading state; the pager and error text stay hidden until the agent lookup
        // decides what to show.
        progressBar.setVisibility(View.VISIBLE);
        txt_error_msg.setVisibility(View.GONE);
        mViewPager.setVisibility(View.GONE);

        // The pages read developer_key, mobile_no, partner_agent_id and the location when the
        // pager builds them, so those fields must hold the extras by then.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());



        mViewPager.setAdapter(mSectionsPagerAdapter);

        mobile_no = getIntent().getStringExtra("retailer_mobile_number");
        developer_key = getIntent().getStringExtra("developer_key");
        partner_agent_id = getIntent().getStringExtra("partner_agent_id");
        txn_req_id = getIntent().getStringExtra("txn_req_id");
        // A missing location extra becomes 0, which processdata checks as text and onNextPressed
        // rejects.
        latitude = getIntent().getDoubleExtra("latitude",0);
        longitude = getIntent().getDoubleExtra("longitude",0);
        imei = getIntent().getStringExtra("imei");

        if(getIntent().hasExtra("udd")){
            udd = getIntent().getStringExtra("udd");
        }
        if(getIntent().hasExtra("amount")){
            amount = getIntent().getStringExtra("amount");
        }
        if(getIntent().hasExtra("customer_mobile_no")){
            customer_mobile_no = getIntent().getStringExtra("customer_mobile_no");
        }
        if(getIntent().hasExtra("aadhar_no")){
            aadhar_no = getIntent().getStringExtra("aadhar_no");
        }
        if(getIntent().hasExtra("remark")){
            remark = getIntent().getStringExtra("remark");
        }
        // Only when "type" is supplied: 2 and 4 set the label for the transaction request, 102
        // leaves it empty, and any other value shows a toast and closes the screen.
        if(getIntent().hasExtra("type")){
            type = getIntent().getIntExtra("type",4);
            if(type == 2){
                txttype = "WITHDRAWAL";
            }else if(type == 4){
                txttype = "BALANCE_ENQUIRY";
            }else if(type == 102){
                processdata();
            }else{
                Toast.makeText(getApplicationContext(),"Invalid Transaction Type",Toast.LENGTH_SHORT).show();
                finish();
            }
        }
        // Overrides the screen title only when the caller supplies one.
        if(getIntent().hasExtra("actionbar_title")){
            actionbar_title = getIntent().getStringExtra("actionbar_title");
            setTitle(actionbar_title);

        }

        // Validation has to run after all extras are copied, because it reads the fields set
        // above.
        processdata();

    }

    /**
     * Runs every required-field check rather than stopping at the first failure. It closes the
     * screen with a toast if any check fails, and otherwise starts the agent lookup. It is also
     * re-run after a permission result.
     */
    private void processdata(){
        boolean isError = false;
        if(DefineMethods.isInvalidValidData(developer_key)){
            isError = true;
        }
        if(DefineMethods.isInValidMobileNumber(mobile_no)){
            isError = true;
        }
        if(DefineMethods.isInvalidValidData(partner_agent_id)){
            isError = true;
        }
        if(DefineMethods.isInvalidValidData(txn_req_id)){
            isError = true;
        }

        if(DefineMethods.isInvalidValidData(imei)){
            isError = true;
        }

        // The check sees the double's text form, for instance 28.61 becomes "28.61" and a missing
        // value becomes "0.0".
        if(DefineMethods.isInvalidValidData(String.valueOf(latitude))){
            isError = true;
        }

        if(DefineMethods.isInvalidValidData(String.valueOf(longitude))){
            isError = true;
        }

        if(isError){
            Toast.makeText(getApplicationContext(),"Kindly Pass Required Fields",Toast.LENGTH_SHORT).show();
            finish();
        }else{
            fetchAgentDetails();

        }
    }

    /**
     *  check and request runtime permission
     */
    private  boolean checkAndRequestPermissions() {
        int permissionFinelocation = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        int permissionReadPhoneState = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE);

        List<String> listPermissionsNeeded = new ArrayList<>();

        if (permissionFinelocation != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        if (permissionReadPhoneState != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.READ_PHONE_STATE);
        }
        if (!listPermissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), MY_PERMISSIONS_REQUEST);
            return false;
        }
        return true;
    }

    /**
     * handle runtime permission results
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // The inner per-permission switch takes no action, so any non-empty result reruns
        // processdata whether or not each permission was granted. An empty result array, as after
        // an interrupted request, asks again.
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST:
                if (grantResults.length > 0) {
                    for (int i = 0; i < permissions.length; i++) {
                        if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                            switch (permissions[i]) {
                                case Manifest.permission.ACCESS_FINE_LOCATION:
                                    break;
                                case Manifest.permission.READ_PHONE_STATE:
                                    break;
                            }

                        }
                    }
                    processdata();

                } else {

                    checkAndRequestPermissions();

                }
                break;
            default:

        }
    }

    /**
     * Looks up the agent by partner_agent_id and routes on the reply. It runs from processdata,
     * again after the KYC page finishes, and after AddBankActivity returns "done", so each caller
     * gets fresh routing from the server's current approval status.
     */
    private void fetchAgentDetails(){

        // Resets the UI to the loading state before the request; any exception from the view calls
        // is swallowed so the request is still sent.
        try{
            progressBar.setVisibility(View.VISIBLE);
            txt_error_msg.setVisibility(View.GONE);
            mViewPager.setVisibility(View.GONE);
        }catch (Exception e){

        }
        String url = "https://prod-mt-api.aeps-gateway.example/api/v1/aeps/sdk/agent/" + partner_agent_id;

        // The request body carries txn_req_id and partner_agent_id alongside the agent id already
        // in the path.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("txn_req_id",txn_req_id);
            jsonObject.put("partner_agent_id",partner_agent_id);

        } catch (JSONException e) {
            e.printStackTrace();
        }



        JsonObjectRequest jsonObjectRequest;

        jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url, jsonObject, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                if(response!=null){
                    String message = "";

                    try {
                        boolean isError = false;
                        // "error" is read first, but a "status" field overrides it: "fail" means
                        // error and anything else means success, so {"error":true,"status":"ok"}
                        // is treated as success.
                        if (response.has("error")) {
                            isError = response.getBoolean("error");
                        }
                        if (response.has("status")) {
                            String status = response.getString("status");
                            if (status.equalsIgnoreCase("fail")) {
                                isError = true;
                            }else{
                                isError = false;
                            }
                        }
                        if(isError){
                            message = response.getString("message");
                            // This exact message means the agent is unknown. The redirect type
                            // "register" is stored and the empty pager is shown to start
                            // registration.
                            if(message.equalsIgnoreCase("Agent not Found")){

                                SharedPrefManager.getInstance(getApplicationContext()).saveRedirectType("register");
                                progressBar.setVisibility(View.GONE);
                                txt_error_msg.setVisibility(View.GONE);
                                mViewPager.setVisibility(View.VISIBLE);

                            }else{
                                // Any other failure message replaces the pager with the server's
                                // text.
                                progressBar.setVisibility(View.GONE);
                                mViewPager.setVisibility(View.GONE);
                                txt_error_msg.setVisibility(View.VISIBLE);
                                txt_error_msg.setText(message);
                            }
                        }else{
                            message = response.getString("message");
                            // Only the message "Success" is handled; any other message leaves the
                            // progress bar showing.
                            if(message.equalsIgnoreCase("Success")){
                                JSONObject jsonData = response.getJSONObject("data");
                                String fingpay_aeps_approval_status = jsonData.getString("fingpay_aeps_approval_status");
                                String agent_id = jsonData.getString("agent_id");
                                // Unfinished applications get the pager prefilled from stored
                                // data. This covers PENDING, a value DefineMethods rejects, or
                                // JSON null, which getString returns as the text "null".
                                if(fingpay_aeps_approval_status.equalsIgnoreCase("PENDING") || DefineMethods.isInvalidValidData(fingpay_aeps_approval_status) || "null".equalsIgnoreCase(fingpay_aeps_approval_status)){
                                    String pan_no = jsonData.getString("pan_no");
                                    String pan_image = jsonData.getString("pan_image");
                                    String driving_license_no = jsonData.getString("driving_license_no");
                                    String driving_license_image = jsonData.getString("driving_license_image");

                                    // The card number and images are read from the aadhar_card_*
                                    // keys into voter_* locals and passed in those positions to
                                    // saveKYCDetails.
                                    String voter_id = jsonData.getString("aadhar_card_no");
                                    String voter_image = jsonData.getString("aadhar_card_img");
                                    String voter_image_backside = jsonData.getString("aadhar_card_img_backside");
                                    String aeps_approval_remark = jsonData.getString("aeps_approval_remark");


                                    String name = jsonData.getString("name");
                                    // Collapses one level of double spacing: "A  B" becomes "A B",
                                    // but four spaces become two because matches do not overlap.
                                    name = name.replaceAll("  ", " ");
                                    String email_id = jsonData.getString("email_id");
                                    String dob = jsonData.getString("dob");


                                    String district = jsonData.getString("district");
                                    String area = jsonData.getString("area");
                                    String city = jsonData.getString("city");


                                    String shop_pin_code = jsonData.getString("shop_pin_code");
                                    String shop_district = jsonData.getString("shop_district");
                                    String shop_city = jsonData.getString("shop_city");
                                    String shop_area = jsonData.getString("shop_area");


                                    String shop_address = jsonData.getString("shop_address");

                                    String address = jsonData.getString("address");
                                    String pin_code = jsonData.getString("pin_code");

                                    String alternate_mobile_no = jsonData.getString("alternate_mobile_no");
                                    String company_name = jsonData.getString("company_name");

                                    // The state objects are optional; a missing key or JSON null
                                    // leaves the name "" and the id 0.
                                    String shop_state = "";
                                    int shop_state_id = 0;
                                    if(jsonData.has("shop_state_details") && !jsonData.isNull("shop_state_details")){
                                        JSONObject json_shop_state = jsonData.getJSONObject("shop_state_details");
                                        if(null!=json_shop_state){
                                            shop_state = json_shop_state.getString("name");
                                            shop_state_id = json_shop_state.getInt("id");
                                        }
                                    }

                                    String state = "";
                                    int state_id = 0;
                                    if(jsonData.has("state_details") && !jsonData.isNull("state_details")){
                                        JSONObject json_state = jsonData.getJSONObject("state_details");
                                        if(null!=json_state){
                                            state = json_state.getString("name");
                                            state_id = json_state.getInt("id");
                                        }
                                    }


                                    // Stores the profile in "update" mode with the approval
                                    // status. Both saves must return true before the pager is
                                    // shown; otherwise a toast appears and the progress bar stays.
                                    boolean status1 = SharedPrefManager.getInstance(getApplicationContext()).saveUserDetails("update",
                                            name, email_id, dob, address, area, city, district, state_id, pin_code, company_name, alternate_mobile_no,
                                            shop_address, shop_area, shop_city, shop_state_id, shop_district, shop_pin_code, shop_state, state, mobile_no,partner_agent_id,fingpay_aeps_approval_status);
                                    boolean status2 = SharedPrefManager.getInstance(getApplicationContext()).saveKYCDetails(agent_id,"",pan_no,pan_image,
                                            voter_id,voter_image,driving_license_no,driving_license_image,aeps_approval_remark,voter_image_backside);
                                    if(status1 && status2){
                                        progressBar.setVisibility(View.GONE);
                                        txt_error_msg.setVisibility(View.GONE);
                                        mViewPager.setVisibility(View.VISIBLE);

                                    }else{
                                        Toast.makeText(SolnoniaRegisterActivity.this,"unable to save data",Toast.LENGTH_LONG).show();
                                    }



                                }
                                else if(fingpay_aeps_approval_status.equalsIgnoreCase("APPROVED")){
                                    Intent intent = null;
                                    // A registration request ends here with a success result
                                    // shaped like the one onActivityResult builds, with an empty
                                    // RRN and zero amounts.
                                    if(type == 102){ // register
                                        intent = new Intent();
                                        intent.putExtra("message","Register Successfully");
                                        intent.putExtra("status",true);
                                        intent.putExtra("transType","Register");
                                        intent.putExtra("bankRrn","");
                                        // Passed as doubles so the caller can read balAmount and
                                        // transAmount with the same types as in a transaction
                                        // result.
                                        intent.putExtra("balAmount",0.00);
                                        intent.putExtra("transAmount",0.00);
                                        setResult(RESULT_OK,intent);
                                        finish();
                                    }else if(type==2 || type==4){
                                        // Withdrawal and balance enquiry first need a settlement
                                        // bank account on record.
                                        checkSettlementAccount(agent_id);
                                    }else {
                                        // Any other type, including 0 when no "type" extra was
                                        // given, cancels with an empty intent.
                                        intent = new Intent();
                                        Toast.makeText(getApplicationContext(), "Invalid type", Toast.LENGTH_LONG).show();
                                        setResult(RESULT_CANCELED,intent);
                                        finish();
                                    }
                                }else if(fingpay_aeps_approval_status.equalsIgnoreCase("REJECTED")){
                                    Toast.makeText(SolnoniaRegisterActivity.this,"Your Application is Rejected , Kindly Update the Valid Data.",Toast.LENGTH_LONG).show();
                                    String pan_no = jsonData.getString("pan_no");
                                    String pan_image = jsonData.getString("pan_image");
                                    String driving_license_no = jsonData.getString("driving_license_no");
                                    String driving_license_image = jsonData.getString("driving_license_image");

                                    String voter_id = jsonData.getString("aadhar_card_no");
                                    String voter_image = jsonData.getString("aadhar_card_img");
                                    String voter_image_backside = jsonData.getString("aadhar_card_img_backside");
                                    String aeps_approval_remark = jsonData.getString("aeps_approval_remark");


                                    String name = jsonData.getString("name");
                                    String email_id = jsonData.getString("email_id");
                                    String dob = jsonData.getString("dob");


                                    String district = jsonData.getString("district");
                                    String area = jsonData.getString("area");
                                    String city = jsonData.getString("city");


                                    String shop_pin_code = jsonData.getString("shop_pin_code");
                                    String shop_district = jsonData.getString("shop_district");
                                    String shop_city = jsonData.getString("shop_city");
                                    String shop_area = jsonData.getString("shop_area");


                                    String shop_address = jsonData.getString("shop_address");

                                    String address = jsonData.getString("address");
                                    String pin_code = jsonData.getString("pin_code");

                                    String alternate_mobile_no = jsonData.getString("alternate_mobile_no");
                                    String company_name = jsonData.getString("company_name");

                                    // The rejected branch does not collapse spaces. It keeps only
                                    // the first two space-separated words, so "A B C" is saved as
                                    // "A B" and a single word is saved unchanged.
                                    String name_arr[] = name.split(" ");

                                    String shop_state = "";
                                    int shop_state_id = 0;
                                    if(jsonData.has("shop_state_details") && !jsonData.isNull("shop_state_details")) {
                                        JSONObject json_shop_state = jsonData.getJSONObject("shop_state_details");
                                        if (null != json_shop_state) {
                                            shop_state = json_shop_state.getString("name");
                                            shop_state_id = json_shop_state.getInt("id");
                                        }
                                    }

                                    String state = "";
                                    int state_id = 0;
                                    if(jsonData.has("state_details") && !jsonData.isNull("state_details")) {
                                        JSONObject json_state = jsonData.getJSONObject("state_details");
                                        if (null != json_state) {
                                            state = json_state.getString("name");
                                            state_id = json_state.getInt("id");
                                        }
                                    }


                                    boolean status1 = SharedPrefManager.getInstance(getApplicationContext()).saveUserDetails("update",
                                            name_arr.length > 1 ? name_arr[0]+" "+name_arr[1] : name, email_id, dob, address, area, city, district, state_id, pin_code, company_name, alternate_mobile_no,
                                            shop_address, shop_area, shop_city, shop_state_id, shop_district, shop_pin_code, shop_state, state, mobile_no,partner_agent_id,fingpay_aeps_approval_status);
                                    boolean status2 = SharedPrefManager.getInstance(getApplicationContext()).saveKYCDetails(agent_id,"",pan_no,pan_image,
                                            voter_id,voter_image,driving_license_no,driving_license_image,aeps_approval_remark,voter_image_backside);
                                    if(status1 && status2){
                                        mViewPager.setVisibility(View.VISIBLE);
                                        progressBar.setVisibility(View.GONE);
                                        txt_error_msg.setVisibility(View.GONE);

                                    }else{
                                        Toast.makeText(SolnoniaRegisterActivity.this,"unable to save data",Toast.LENGTH_LONG).show();
                                    }
                                }
                                else if(fingpay_aeps_approval_status.equalsIgnoreCase("PROCESSING")){
                                    Intent i = new Intent(SolnoniaRegisterActivity.this,SolnoniaStatusActivity.class);
                                    startActivity(i);
                                    finish();
                                }else {
                                    Toast.makeText(SolnoniaRegisterActivity.this,"Something went wrong",Toast.LENGTH_LONG).show();
                                }


                            }
                        }
                    } catch (JSONException e) {
                        // Missing or mistyped keys anywhere in the reply end here, and the
                        // exception text is shown in place of the pager.
                        progressBar.setVisibility(View.GONE);
                        mViewPager.setVisibility(View.GONE);
                        txt_error_msg.setVisibility(View.VISIBLE);
                        txt_error_msg.setText(e.getMessage());
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // Network and HTTP failures are turned into display text by
                // Utils.checkConnectionError and shown instead of the pager.
                volleyError.printStackTrace();
                String message = Utils.checkConnectionError(volleyError);
                progressBar.setVisibility(View.GONE);
                mViewPager.setVisibility(View.GONE);
                txt_error_msg.setVisibility(View.VISIBLE);
                txt_error_msg.setText(message);

            }
        })

        {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("Content-Type", "application/json");
                params.put("developer_key",developer_key);
                return params;
            }
        };

        // 40 s initial timeout with two retries; with the default multiplier of 1, the timeout
        // doubles on each retry, so the attempts allow 40 s, 80 s and 160 s.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                40000,
                2,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Queued on the shared request queue; the listeners above run later, when the reply
        // arrives.
        MinksSingletone.getInstance(SolnoniaRegisterActivity.this).addToRequestQueue(jsonObjectRequest);

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Two fixed registration pages; the personal details page comes before the KYC page, which is
     * the order onNextPressed and onBackPressed(Fragment) step through.
     */
    private class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // getItem is called to instantiate the fragment for the given page.
            switch (position) {

                case 0:
                    // Location is passed as text by concatenation, for instance 28.5 becomes
                    // "28.5".
                    return PersonalDetailsFragment.newInstance(developer_key,mobile_no,partner_agent_id,latitude+"",longitude+"");
                case 1:
                    return KYCFragment.newInstance(developer_key,mobile_no);
                default:
                    // Unreachable while getCount returns 2, since the pager only asks for
                    // positions below the count.
                    return null;

            }
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return "Personal and Business Details";
                case 1:
                    return "Finish";
            }
            return null;
        }
    }

    /**
     * Advances the registration flow. The personal details page moves to the KYC page. A finished
     * KYC page re-runs the agent lookup, so the server's new approval status decides the next
     * step.
     */
    @Override
    public void onNextPressed(Fragment fragment) {

        if(fragment instanceof PersonalDetailsFragment){
            mViewPager.setCurrentItem(1, true);
        }
        else if(fragment instanceof KYCFragment){



            // Both coordinates must be non-zero and imei non-empty; a latitude of 0 with any
            // longitude fails and closes the screen.
            if(latitude!=0 && longitude!=0 && null!=imei && !imei.isEmpty()) {
                Toast.makeText(getApplicationContext(),"Register Successfully",Toast.LENGTH_SHORT).show();
                fetchAgentDetails();

            }else{
                Toast.makeText(getApplicationContext(),"Invalid Imei or Location",Toast.LENGTH_SHORT).show();
                finish();
            }

        }




    }

    /**
     * Page-level back from the fragments, separate from the Activity's onBackPressed(): only the
     * KYC page steps back to page 0, and the first page does nothing.
     */
    @Override
    public void onBackPressed(Fragment fragment) {
        if(fragment instanceof KYCFragment) {
            mViewPager.setCurrentItem(0, true);
        }

    }

    /**
     * Asks the server for a transaction id and merchant credentials for this request, then starts
     * HomeScreen with them plus the amount, customer data, location and type. The outcome returns
     * through onActivityResult under CODE.
     */
    private void createAepsTxnReqId(){

        // Loading state again, because this call follows checkSettlementAccount or a bank add.
        progressBar.setVisibility(View.VISIBLE);
        txt_error_msg.setVisibility(View.GONE);
        mViewPager.setVisibility(View.GONE);
        String url = "https://prod-mt-api.aeps-gateway.example/api/v1/aeps/sdk/create_txn_req_id";

        JSONObject jsonObject = new JSONObject();
        try {
            // The body combines the caller's ids, udd, amount and the txn_type label chosen in
            // onCreate.
            jsonObject.put("txn_req_id",txn_req_id);
            jsonObject.put("partner_agent_id",partner_agent_id);
            jsonObject.put("udd",udd);
            jsonObject.put("amount",amount);
            jsonObject.put("txn_type",txttype);
            jsonObject.put("handler_id","5");

        } catch (JSONException e) {

        }

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url, jsonObject, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                if(response!=null){

                    String message = "";

                    try {
                        boolean isError = false;
                        if (response.has("error")) {
                            isError = response.getBoolean("error");
                        }
                        if (response.has("status")) {
                            String status = response.getString("status");
                            if (status.equalsIgnoreCase("fail")) {
                                isError = true;
                            }else{
                                isError = false;
                            }
                        }
                        // On failure only the message is shown; the pager is already hidden from
                        // the loading state.
                        if(isError){
                            progressBar.setVisibility(View.GONE);
                            txt_error_msg.setVisibility(View.VISIBLE);
                            message = response.getString("message");
                            txt_error_msg.setText(message);
                        }else{
                            // The reply must contain data.aeps_txn_id and data.auth with
                            // merchant_username, merchant_pin and super_merchant_id; a missing key
                            // goes to the catch block.
                            JSONObject res_data =  response.getJSONObject("data");
                            String aeps_txn_id = res_data.getString("aeps_txn_id");
                            JSONObject auth_data =  res_data.getJSONObject("auth");
                            Utils.hideKeyboard(getApplicationContext());
                            Intent intent = new Intent(SolnoniaRegisterActivity.this, HomeScreen.class);
                            intent.putExtra("MERCHANT_USERID",auth_data.getString("merchant_username").trim());
                            intent.putExtra("MERCHANT_PASSWORD",auth_data.getString("merchant_pin").trim());
                            // amount is "" when the caller passed none, so HomeScreen receives an
                            // empty AMOUNT.
                            intent.putExtra("AMOUNT",amount.trim());
                            intent.putExtra("REMARKS",remark);
                            intent.putExtra("AADHAAR_NUMBER",aadhar_no);
                            intent.putExtra("MOBILE_NUMBER",customer_mobile_no);
                            intent.putExtra("AMOUNT_EDITABLE",amount_editable);
                            intent.putExtra("TXN_ID",aeps_txn_id.trim());
                            intent.putExtra("SUPER_MERCHANTID",auth_data.getString("super_merchant_id").trim());
                            // The retailer's mobile number is sent as the sub-merchant id.
                            intent.putExtra("SUB_MERCHANTID",mobile_no.trim());
                            intent.putExtra("IMEI",imei.trim());
                            intent.putExtra("LATITUDE",latitude);
                            intent.putExtra("LONGITUDE",longitude);
                            // Only types 2 or 4 reach this point, because checkSettlementAccount
                            // is called only for them.
                            intent.putExtra("TYPE",type);
                            // The request code CODE ties HomeScreen's result to the mapping in
                            // onActivityResult.
                            startActivityForResult(intent, CODE);


                        }
                    } catch (JSONException e) {
                        progressBar.setVisibility(View.GONE);
                        txt_error_msg.setVisibility(View.VISIBLE);
                        txt_error_msg.setText(e.getMessage());
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                volleyError.printStackTrace();
                String message = Utils.checkConnectionError(volleyError);
                progressBar.setVisibility(View.GONE);
                txt_error_msg.setVisibility(View.VISIBLE);
                txt_error_msg.setText(message);

            }
        })

        {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("Content-Type", "application/json");
                params.put("developer_key",developer_key);
                return params;
            }
        };

        // Zero retries: the request gets a single 40 s attempt.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                40000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        //adding request to the queue
        MinksSingletone.getInstance(SolnoniaRegisterActivity.this).addToRequestQueue(jsonObjectRequest);

    }

    /**
     * Handles three cases: a finished transaction from HomeScreen, a return from the bank-add
     * screen (request 155), or a cancellation of either, which closes this screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if ((resultCode == RESULT_OK) && (requestCode == CODE)) {
            // Assumes HomeScreen returns a data intent whenever it reports RESULT_OK.
            String response = data.getStringExtra("MESSAGE");
            String bankRrn = data.getStringExtra("RRN");
            // It defaults to 1, so a missing TRANS_TYPE is reported as "Aadhaar Pay".
            int trans_type = data.getIntExtra("TRANS_TYPE", 1);
            double balAmount = data.getDoubleExtra("BALANCE_AMOUNT", 0d);
            boolean status = data.getBooleanExtra("TRANS_STATUS", false);
            double transAmount = data.getDoubleExtra("TRANS_AMOUNT", 0d);

            String transType = "";
            // Codes without a case, for instance 5, leave transType as "".
            switch (trans_type) {
                case 1:
                    transType = "Aadhaar Pay";
                    break;
                case 2:
                    transType = "Cash Withdrawal";
                    break;
                case 3:
                    transType = "Cash Deposit";
                    break;
                case 4:
                    transType = "Balance Enquiry";
                    break;
                case 8:
                    transType = "UPI";
                    break;
                case 9:
                    transType = "UPI QR";
                    break;
            }

            progressBar.setVisibility(View.GONE);
            // The result keys and types match the registration result built in fetchAgentDetails,
            // so the caller reads one shape for both outcomes.
            Intent intent = new Intent();
            intent.putExtra("message",response);
            intent.putExtra("status",status);
            intent.putExtra("transType",transType);
            intent.putExtra("bankRrn",bankRrn);
            intent.putExtra("balAmount",balAmount);
            intent.putExtra("transAmount",transAmount);
            setResult(RESULT_OK,intent);
            finish();

        }else if(resultCode == RESULT_OK && requestCode == 155){
            // returned from AddBankActivity
            String tag = data.getStringExtra("tag");
            // "done" re-runs the agent lookup, which routes an approved agent back through
            // checkSettlementAccount, now with an account on record; any other tag closes the
            // screen.
            if(tag.equalsIgnoreCase("done")){
                fetchAgentDetails();
            }else{
                finish();
            }


        }
        else if(resultCode == RESULT_CANCELED && (requestCode == CODE || requestCode == 155)){
            // A cancelled HomeScreen, or AddBankActivity closed without its "tag", ends the flow
            finish();
        }
    }

    /**
     * Fetches the agent's settlement bank accounts. An empty list opens AddBankActivity under
     * request 155, whose outcome is handled in onActivityResult. A non-empty list goes straight to
     * createAepsTxnReqId.
     */
    private void checkSettlementAccount(String agent_id){

        progressBar.setVisibility(View.VISIBLE);
        txt_error_msg.setVisibility(View.GONE);
        mViewPager.setVisibility(View.GONE);

        // The agent id comes from the lookup reply and is sent as a query parameter.
        String url = "https://prod-mt-api.aeps-gateway.example/api/v1/aeps/sdk/agent_bank?agent_id=" + agent_id;

        JsonObjectRequest jsonObjectRequest;

        // No request body; the parameters travel in the URL.
        jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url, null,new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                if(response!=null){

                    String message = "";

                    try {
                        boolean isError = false;
                        if (response.has("error")) {
                            isError = response.getBoolean("error");
                        }
                        if (response.has("status")) {
                            String status = response.getString("status");
                            if (status.equalsIgnoreCase("fail")) {
                                isError = true;
                            }else{
                                isError = false;
                            }
                        }
                        if(isError){
                            progressBar.setVisibility(View.GONE);
                            txt_error_msg.setVisibility(View.VISIBLE);
                            message = response.getString("message");
                            txt_error_msg.setText(message);


                        }else {

                            // "data" must be a JSON array; an object or a missing key goes to the
                            // catch block.
                            JSONArray res_data =  response.getJSONArray("data");
                            // For example, [] means no account and starts the bank-add screen,
                            // while a list with one or more entries proceeds to the transaction
                            // request.
                            if(res_data.length() == 0){
                                Intent i = new Intent(SolnoniaRegisterActivity.this, AddBankActivity.class);
                                i.putExtra("developer_key",developer_key);
                                i.putExtra("agent_id",agent_id);
                                startActivityForResult(i,155);
                            }else{
                                createAepsTxnReqId();
                            }

                        }
                    } catch (JSONException e) {
                        progressBar.setVisibility(View.GONE);
                        txt_error_msg.setVisibility(View.VISIBLE);
                        txt_error_msg.setText(e.getMessage());
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                volleyError.printStackTrace();
                String message = Utils.checkConnectionError(volleyError);
                progressBar.setVisibility(View.GONE);
                txt_error_msg.setVisibility(View.VISIBLE);
                txt_error_msg.setText(message);

            }
        })

        {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("Content-Type", "application/json");
                params.put("developer-key",developer_key);
                return params;
            }
        };

        // Single 40 s attempt, with no retries.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                40000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        MinksSingletone.getInstance(SolnoniaRegisterActivity.this).addToRequestQueue(jsonObjectRequest);

    }
}
