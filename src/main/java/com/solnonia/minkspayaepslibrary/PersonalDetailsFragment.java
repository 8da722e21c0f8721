/*
 * Collects an agent's personal and business details on one form, checks them locally, and posts
 * them as a multipart request to an onboarding or an update endpoint. Values passed to newInstance
 * travel in the fragment arguments and are read back in onCreate. onCreateView binds the views,
 * prefills them in update mode from SharedPrefManager, and wires the two state pickers and the
 * date picker. When the next button is pressed, onClick copies every view into string fields,
 * validates them and calls addAgent, whose getParams reads those same fields. A successful reply
 * is passed to the hosting activity through OnStepOneListener, and a failed one is shown as
 * per-field errors.
 */
package com.solnonia.minkspayaepslibrary;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.Fragment;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is its own click listener for the next button. Form values live in fields rather
 * than locals because the request built in addAgent reads them after onClick has filled them.
 */
public class PersonalDetailsFragment extends Fragment implements View.OnClickListener {
    /**
     * The Bundle keys are shared by newInstance, which writes them, and onCreate, which reads
     * them, so both sides must use the same constants.
     */
    private static final String ARG_DEVELOPER_KEY = "param1";
    private static final String ARG_MOBILE_NO = "param3";
    private static final String ARG_PARTNER_AGENT_ID = "param4";
    private static final String ARG_LAT = "param5";
    private static final String ARG_LNG = "param6";
    /**
     * Set in onAttach and cleared in onDetach. The success branch in addAgent checks it for null
     * because a server reply can arrive after the fragment has been detached.
     */
    private OnStepOneListener mListener;
    /**
     * The hosting activity must implement this interface, or onAttach throws. onNextPressed is
     * called with this fragment once the server accepts the submitted details.
     */
    public interface OnStepOneListener {
        void onNextPressed(Fragment fragment);
    }

    /**
     * Stores all five strings in the arguments Bundle rather than in fields. The framework keeps
     * arguments when it re-creates the fragment through the empty constructor, so the values are
     * still available in onCreate.
     */
    public static PersonalDetailsFragment newInstance(String developer_key,String mobile_no,String partner_agent_id,String lat,String lng) {
        PersonalDetailsFragment fragment = new PersonalDetailsFragment();
        Bundle args = new Bundle();
        args.putString(ARG_DEVELOPER_KEY, developer_key);
        args.putString(ARG_MOBILE_NO, mobile_no);
        args.putString(ARG_PARTNER_AGENT_ID, partner_agent_id);
        args.putString(ARG_LAT, lat);
        args.putString(ARG_LNG, lng);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Because the framework re-creates fragments through this constructor, every input has to
     * arrive through the arguments set by newInstance.
     */
    public PersonalDetailsFragment() {
        // Required empty public constructor
    }

    private EditText edt_fname,edt_lname,edt_email_id;
    private TextView txt_mobile_number,edt_business_contact_no;
    private ProgressBar progressBar;
    private LinearLayout linearLayout;
    private TextView txt_date_of_birth;
    private EditText edt_business_name;

    /**
     * Initial date shown by the date picker. The month is zero-based, as DatePickerDialog expects.
     * These are seeded with today's date in onCreateView and replaced after each accepted pick, so
     * the dialog reopens on the last valid choice.
     */
    private int day = 0,month = 0,year = 0;
/**
 * Numeric state ids sent as decimal strings in getParams. They come from the update-mode prefill
 * or from the state picker result, and stay 0 if neither supplies one.
 */
private int state_id=0,business_state_id = 0;
    /**
     * Read from the arguments in onCreate. developer_key is also forwarded to the state picker and
     * sent as a request header.
     */
    String developer_key,mobile_no,partner_agent_id;
 /**
  * A snapshot of the form taken in onClick, together with lat and lng from the arguments. The
  * request parameters are built from this snapshot, not from the views.
  */
 private String first_name,last_name,email_id,dob,business_name,business_contact,pincode,mobile_number,area,
 city,business_address,state,district,business_area,business_city,address,business_state,business_district,business_pincode,lat,lng;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the fragment was not created through newInstance there are no arguments, and these
        // fields stay null.
        if (getArguments() != null) {
            developer_key = getArguments().getString(ARG_DEVELOPER_KEY);
            mobile_no = getArguments().getString(ARG_MOBILE_NO);
            partner_agent_id = getArguments().getString(ARG_PARTNER_AGENT_ID);
            lat = getArguments().getString(ARG_LAT);
            lng = getArguments().getString(ARG_LNG);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
           View rootView = inflater.inflate(R.layout.fragment_personal_details, container, false);
        // The view references are kept in fields because onClick reads them and the network
        // callbacks in addAgent write errors and visibility to them.
        edt_fname = rootView.findViewById(R.id.edt_first_name);
        linearLayout = rootView.findViewById(R.id.linearlayout);
        edt_lname = rootView.findViewById(R.id.edt_last_name);
        txt_mobile_number = rootView.findViewById(R.id.txt_mobile_number);
        edt_business_contact_no = rootView.findViewById(R.id.edt_business_contact_no);
        edt_email_id = rootView.findViewById(R.id.edt_email_id);
        progressBar = rootView.findViewById(R.id.progressbar);
        txt_date_of_birth = rootView.findViewById(R.id.txt_date_of_birth);
        edt_business_name = rootView.findViewById(R.id.edt_business_name);
        edt_business_address = rootView.findViewById(R.id.edt_business_address);
        edt_city = rootView.findViewById(R.id.edt_city);
        edt_district = rootView.findViewById(R.id.edt_district);
        edt_area = rootView.findViewById(R.id.edt_area);
        edt_pincode = rootView.findViewById(R.id.edt_pincode);
        txt_business_state = rootView.findViewById(R.id.txt_business_state);
        txt_aeps_approval_msg  = rootView.findViewById(R.id.txt_aeps_approval_msg);
        txt_error_message  = rootView.findViewById(R.id.txt_error_message);
        txt_state = rootView.findViewById(R.id.txt_state);
        edt_address = rootView.findViewById(R.id.edt_address);
        edt_business_city = rootView.findViewById(R.id.edt_business_city);
        edt_business_district = rootView.findViewById(R.id.edt_business_district);
        edt_business_area = rootView.findViewById(R.id.edt_business_area);
        edt_business_pincode = rootView.findViewById(R.id.edt_business_pincode);
        // Seeds the date picker's starting year, month and day from DefineMethods.currentDate().
        Calendar mcurrentDate = DefineMethods.currentDate();
        year = DefineMethods.currentYear(mcurrentDate);
        month = DefineMethods.currentMonth(mcurrentDate);
        day =DefineMethods.currentDay( mcurrentDate);
        // The mobile number is shown read-only from the argument. getParams sends the argument
        // value itself, not this text.
        txt_mobile_number.setText(mobile_no);
        // In update mode the form is prefilled from the saved details. Otherwise the redirect type
        // is recorded as "register". onClick reads this same value again to choose between the
        // update and onboarding endpoints.
        if(SharedPrefManager.getInstance(getActivity()).getKeyRedirectType().equalsIgnoreCase("update"))
        {
         HashMap<String,String> parameters = SharedPrefManager.getInstance(getActivity()).getPersonalDetailsUpdate();
            String aeps_approval_remark = parameters.get("aeps_approval_remark");
            String key_aeps_status = parameters.get("key_aeps_status");
          // The approval remark is hidden by default and shown only when the saved status equals
          // REJECTED, ignoring case.
          txt_aeps_approval_msg.setVisibility(View.GONE);
          if("REJECTED".equalsIgnoreCase(key_aeps_status))
          {
              txt_aeps_approval_msg.setText(aeps_approval_remark);
              txt_aeps_approval_msg.setVisibility(View.VISIBLE);
          }
          String name = parameters.get("name");
          // The saved name is split on single spaces. "one" fills only the first name. "one two"
          // gives first "one" and last "two". "one two three" gives first "one" and last "three",
          // and the middle word is not shown. Four or more words set neither field.
          String[] name_arr = name.split(" ");
          if(name_arr.length == 1)
          {
              edt_fname.setText(name_arr[0]);
          }
            if(name_arr.length == 2)
            {
                edt_fname.setText(name_arr[0]);
                edt_lname.setText(name_arr[1]);
            }
            if(name_arr.length == 3)
            {
                edt_fname.setText(name_arr[0]);
                edt_lname.setText(name_arr[2]);
            }
          txt_date_of_birth.setText(parameters.get("dob"));
          edt_district.setText(parameters.get("district"));
            txt_state.setText(parameters.get("state"));
            edt_pincode.setText(parameters.get("pin_code"));
            edt_city.setText(parameters.get("city"));
            edt_area.setText(parameters.get("area"));
            edt_email_id.setText(parameters.get("email_id"));
            edt_address.setText(parameters.get("address"));
            txt_business_state.setText(parameters.get("shop_state"));
            edt_business_district.setText(parameters.get("shop_district"));
            edt_business_pincode.setText(parameters.get("shop_pin_code"));
            String alternate_mb_no = parameters.get("landline_no");
            // The landline number is copied into the business contact field only when
            // DefineMethods.isInvalidValidData does not flag it.
            if(!DefineMethods.isInvalidValidData(alternate_mb_no)) {
                edt_business_contact_no.setText(alternate_mb_no);
            }
            edt_business_address.setText(parameters.get("shop_address"));
            edt_business_name.setText( parameters.get("company_name"));
            edt_business_city.setText(parameters.get("shop_city"));
            edt_business_area.setText(parameters.get("shop_area"));
            // Both ids are parsed with Integer.parseInt, which throws NumberFormatException if a
            // saved value is not a decimal integer.
            business_state_id = Integer.parseInt(parameters.get("shop_state_id"));
            state_id = Integer.parseInt(parameters.get("state_id"));
            txt_state.setText(parameters.get("state"));
            txt_business_state.setText(parameters.get("shop_state"));
        }
        else
        {
            // Outside update mode the redirect type is stored as "register". onClick then posts to
            // the onboarding endpoint.
            SharedPrefManager.getInstance(getActivity()).saveRedirectType("register");
        }

        // Both state fields open the same picker activity. The request codes tell them apart in
        // onActivityResult: 211 fills the business state and 122 fills the personal state.
        txt_business_state.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(getActivity(),SolnoniaBuisinessStateActivity.class);
                i.putExtra("developer_key",developer_key);
                startActivityForResult(i, 211);
            }
        });

        txt_state.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(getActivity(),SolnoniaBuisinessStateActivity.class);
                i.putExtra("developer_key",developer_key);
                startActivityForResult(i, 122);
            }
        });

        txt_date_of_birth.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // DatePickerDialog reports zero-based months. The month is shifted by one for the
                // age check and the display, then stored back zero-based. For example, picking 5
                // March 1990 arrives as month 2, is checked and formatted as "5/3/1990", and is
                // stored with month = 2.
                DatePickerDialog mDatePicker = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
                    public void onDateSet(DatePicker datepicker, int selectedyear,
                                          int selectedmonth, int selectedday) {
                        selectedmonth = selectedmonth + 1;
                        int age = DefineMethods.getAge(selectedyear,selectedmonth, selectedday);

                        // An age of 10 or less, as computed by DefineMethods.getAge, is refused
                        // with a toast. In that case the displayed date and the stored year, month
                        // and day keep their previous values.
                        if(age<=10){
                            Toast.makeText(getActivity(), "Invalid Date of Birth", Toast.LENGTH_LONG).show();
                        } else {
                            month = selectedmonth - 1;
                            year = selectedyear;
                            day = selectedday;

                            txt_date_of_birth.setText(DefineMethods.parseDateDDMMYY(selectedday + "/" + selectedmonth + "/" + selectedyear));
                        }

                    }

                }, year,month,day);
                mDatePicker.setTitle("Date of Birth");
                // Capping the picker at the current time blocks future dates. The age check above
                // then refuses birthdays that are too recent.
                mDatePicker.getDatePicker().setMaxDate(System.currentTimeMillis());
                mDatePicker.show();
            }
        });
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The button is only looked up here. Its listener is attached in onResume and removed in
        // onPause, so taps are handled only while the fragment is resumed.
        nextBT = view.findViewById(R.id.next);
    }
    @Override
    public void onResume() {
        super.onResume();
        nextBT.setOnClickListener(this);
    }
    @Override
    public void onPause() {
        super.onPause();
        // Removing the listener while paused keeps a tap from starting a submission when the
        // fragment is not in the foreground.
        nextBT.setOnClickListener(null);
    }
    private EditText edt_business_address;
    private EditText edt_city;
    private EditText edt_district;
    private EditText edt_area;
    private EditText edt_pincode;
    private TextView txt_business_state;
    private TextView txt_aeps_approval_msg;
    private EditText edt_business_city;
    private EditText edt_business_district;
    private EditText edt_business_area;
    private EditText edt_business_pincode;
    private EditText edt_address;
    private TextView txt_state;
    private TextView txt_error_message;

    /**
     * Set in onViewCreated and cleared in onDetach.
     */
    private AppCompatButton nextBT;
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.next) {
            // This snapshot must be taken before addAgent, because getParams builds the request
            // body from these string fields, not from the views.
            first_name = edt_fname.getText().toString();
            last_name = edt_lname.getText().toString();
            email_id = edt_email_id.getText().toString();
            dob = txt_date_of_birth.getText().toString();
            business_name = edt_business_name.getText().toString();
            business_contact = edt_business_contact_no.getText().toString();
            pincode = edt_pincode.getText().toString();
            mobile_number = txt_mobile_number.getText().toString();
              area = edt_area.getText().toString();
                city = edt_city.getText().toString();
                 business_address = edt_business_address.getText().toString();
                state = txt_state.getText().toString();
                district = edt_district.getText().toString();
                business_area = edt_business_area.getText().toString();
                business_city = edt_business_city.getText().toString();
                address = edt_address.getText().toString();
                business_state = txt_business_state.getText().toString();
                business_district = edt_business_district.getText().toString();
                business_pincode = edt_business_pincode.getText().toString();
            boolean isError = false;
            if(DefineMethods.isInvalidValidData(first_name))
            {
                isError = true;
                edt_fname.setError("The first name field is required.");
            }

            if(DefineMethods.isInvalidValidData(last_name))
            {
                isError = true;
                edt_lname.setError("The last name field is required.");
            }
            if(DefineMethods.isInvalidValidData(dob))
            {
                isError = true;
                txt_date_of_birth.setError("The dob field is required.");
            }
            // The email, the mobile number and both pincodes use their own DefineMethods checks.
            // The other required fields use only isInvalidValidData.
            if(DefineMethods.isInValidEmailId(email_id))
            {
                isError = true;
                edt_email_id.setError("The email id field is required.");
            }

            if(DefineMethods.isInValidMobileNumber(mobile_number))
            {
                isError = true;
                txt_mobile_number.setError("The mobile no field is required.");
            }
            if(DefineMethods.isInvalidValidData(area))
            {
                isError = true;
                edt_area.setError("The area field is required.");
            }

            if(DefineMethods.isInvalidValidData(city))
            {
                isError = true;
                edt_city.setError("The city field is required.");
            }

            // The business address must also be at least 5 characters, counted before trimming.
            // For example, "MG Rd" (5) passes and "Rd 1" (4) fails.
            if(DefineMethods.isInvalidValidData(business_address) || business_address.length()< 5)
            {
                isError = true;
                edt_business_address.setError("The business address must be at least 5 characters.");
            }
            if(DefineMethods.isInvalidValidData(business_name))
            {
                isError = true;
                edt_business_name.setError("Invalid Business Name");
            }
            if(DefineMethods.isInValidPinCode(pincode))
            {
                isError = true;
                edt_pincode.setError("Enter valid pincode");
            }
            // The business contact is optional. It is checked as a mobile number only when
            // isInvalidValidData does not flag it, so an empty value passes.
            if(!DefineMethods.isInvalidValidData(business_contact)) {
                if (DefineMethods.isInValidMobileNumber(business_contact)) {
                    isError = true;
                    edt_business_contact_no.setError("Invalid Business Contact");
                }
            }

            if(DefineMethods.isInvalidValidData(state))
            {
                isError = true;
                txt_state.setError("Invalid State");
            }

            if(DefineMethods.isInvalidValidData(business_district))
            {
                isError = true;
                edt_business_district.setError("Invalid Business District");
            }

            if(DefineMethods.isInvalidValidData(business_area))
            {
                isError = true;
                edt_business_area.setError("Invalid Business Area");
            }

            if(DefineMethods.isInvalidValidData(business_city))
            {
                isError = true;
                edt_business_city.setError("Invalid Business City");
            }
            // The home address follows the same at-least-5-characters rule as the business
            // address. Spaces count here even though getParams trims the value before sending it.
            if(DefineMethods.isInvalidValidData(address) || address.length()< 5)
            {
                isError = true;
                edt_address.setError("The address must be at least 5 characters");
            }

            if(DefineMethods.isInValidPinCode(business_pincode))
            {
                isError = true;
                edt_business_pincode.setError("Invalid Business Pincode");
            }

            if(DefineMethods.isInvalidValidData(state))
            {
                isError = true;
                txt_state.setError("Invalid State");
            }

            if(DefineMethods.isInvalidValidData(district))
            {
                isError = true;
                edt_district.setError("Invalid District");
            }

            if(DefineMethods.isInvalidValidData(business_state))
            {
                isError = true;
                txt_business_state.setError("Invalid Business State");
            }
            if(!isError)
            {

                // The endpoint depends on the redirect type read in onCreateView: "update",
                // ignoring case, calls the update endpoint and anything else calls the onboarding
                // endpoint.
                if(SharedPrefManager.getInstance( getActivity()).getKeyRedirectType().equalsIgnoreCase("update"))
                {
                    addAgent("https://api.payments.example/api/v1/aeps/sdk/updateAgent");
                }
                else
                {
                    addAgent("https://api.payments.example/api/v1/aeps/sdk/onboardAgent");
                }

            }

        }
    }

    /**
     * The host context must implement OnStepOneListener, otherwise a RuntimeException is thrown
     * while the fragment is attached.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnStepOneListener) {
            mListener = (OnStepOneListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }

    }
    @Override
    public void onDetach() {
        // Dropping the listener and the button reference here means a later network reply sees
        // mListener as null and does not notify a host that has gone.
        super.onDetach();
        mListener = null;
        nextBT = null;
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK is handled, so a cancelled picker leaves the state unchanged. The picker
        // returns the state name and an integer "id" extra, and the id falls back to 0 when it is
        // missing. The id is also stored as the view's tag.
        if (resultCode == Activity.RESULT_OK) {
            String name = null;
            switch (requestCode) {
                case 122:
                     name = data.getStringExtra("name");
                    state_id = data.getIntExtra("id", 0);
                    txt_state.setText(name);
                    txt_state.setTag(state_id);
                    break;


                case 211:
                     name = data.getStringExtra("name");
                    business_state_id = data.getIntExtra("id", 0);
                    txt_business_state.setText(name);
                    txt_business_state.setTag(business_state_id);
                    break;
            }
        }
    }
    /**
     * Hides the form and shows the progress bar, then queues a POST. Its body comes from getParams
     * and its developer_key header from getHeaders. Each callback restores the form. A
     * duplicate-mobile reply calls this method again with the update endpoint.
     */
    private void addAgent(String upload_URL) {
        progressBar.setVisibility(View.VISIBLE);
        linearLayout.setVisibility(View.GONE);
        VolleyMultipartRequest volleyMultipartRequest = new VolleyMultipartRequest(Request.Method.POST, upload_URL,
                new Response.Listener<NetworkResponse>() {
                    @Override
                    public void onResponse(NetworkResponse resData) {
                        progressBar.setVisibility(View.GONE);
                        linearLayout.setVisibility(View.VISIBLE);
                        // The reply body is parsed as JSON. If "error" is true the message is
                        // shown. If it is false the host listener is told to go to the next step.
                        if (resData != null) {
                            JSONObject response;
                            try {
                                response = new JSONObject(new String(resData.data));
                                if(response.getBoolean("error"))
                                {

                                    String message = response.getString("message");
                                    txt_error_message.setVisibility(View.VISIBLE);
                                    txt_error_message.setText(message+"");
                                    // Only this exact message, ignoring case, triggers per-field
                                    // parsing. Each key in "data" maps to an array of messages,
                                    // and every message is appended to error_string with a
                                    // newline. For example, {"email_id":["a"],"city":["b"]}
                                    // produces "a\nb\n".
                                    if(message.equalsIgnoreCase("All fields are required")) {

                                        JSONObject data = response.getJSONObject("data");
                                        String error_string = "";
                                        if(data.has("mobile_no"))
                                        {
                                            JSONArray mobile_no = data.getJSONArray("mobile_no");
                                            // Only the first mobile_no message is compared with
                                            // the duplicate text. Any other first message falls
                                            // through to the loop below.
                                            String mbno = mobile_no.getString(0);
                                            if("The mobile no has already been taken.".equalsIgnoreCase(mbno))
                                            {
                                             // A duplicate-mobile rejection is retried once
                                             // against the update endpoint with the same form
                                             // values. This starts a fresh request, which shows
                                             // the progress bar again and keeps the form hidden;
                                             // its own reply shows any field errors.
                                             txt_error_message.setVisibility(View.GONE);
                                             addAgent( "https://api.payments.example/api/v1/aeps/sdk/updateAgent");
                                             return;
                                            }
                                            else {
                                                for (int i = 0; i < mobile_no.length(); i++)
                                                {
                                                    error_string = error_string + mobile_no.getString(i) + "\n";
                                                    // setError runs once per element, so each view keeps
                                                    // only the last message of its array. error_string
                                                    // collects all of them.
                                                    txt_mobile_number.setError(mobile_no.getString(i) + "\n");
                                                }
                                            }
                                        }
                                        if(data.has("partner_agent_id")) {
                                            JSONArray arr = data.getJSONArray("partner_agent_id");
                                            for (int i = 0; i < arr.length(); i++)
                                            {
                                                error_string = error_string +arr.getString(i) + "\n";
                                                // Partner agent id errors have no input field, so
                                                // they are attached to the error message view.
                                                txt_error_message.setError(arr.getString(i) + "\n");
                                            }
                                        }
                                        if(data.has("name"))
                                        {
                                            JSONArray arr = data.getJSONArray("name");
                                            for (int i = 0; i < arr.length(); i++)
                                            {
                                                error_string = error_string + arr.getString(i) + "\n";
                                                // Server errors for the combined name are shown on
                                                // the last name field.
                                                edt_lname.setError(arr.getString(i) + "\n");
                                            }
                                        }
                                        if(data.has("company_name"))
                                        {
                                            JSONArray arr = data.getJSONArray("company_name");
                                            for (int i = 0; i < arr.length(); i++)
                                            {
                                                error_string = error_string + arr.getString(i) + "\n";
                                                edt_business_name.setError(arr.getString(i) + "\n");
                                            }
                                        }
                                        if(data.has("email_id"))
                                        {
                                            JSONArray arr = data.getJSONArray("email_id");
                                            for (int i = 0; i < arr.length(); i++)
                                            {
                                                error_string = error_string + arr.getString(i) + "\n";
                                                edt_email_id.setError(arr.getString(i) + "\n");
                                            }
                                        }
                                        if(data.has("dob"))
                                        {
                                            JSONArray arr = data.getJSONArray("dob");
                                            for (int i = 0; i < arr.length(); i++)
                                            {
                                                error_string = error_string + arr.getString(i) + "\n";
                                                txt_date_of_birth.setError(arr.getString(i) + "\n");
                                            }
                                        }
                                        if(data.has("pin_code"))
                                        {
                                            JSONArray arr = data.getJSONArray("pin_code");
                                            for (int i = 0; i < arr.length(); i++)
                                            {
                                                error_string = error_string + arr.getString(i) + "\n";
                                                edt_pincode.setError(arr.getString(i) + "\n");
                                            }
                                        }
                                        if(data.has("district"))
                                        {
                                            JSONArray arr = data.getJSONArray("district");
                                            for (int i = 0; i < arr.length(); i++)
                                            {
                                                error_string = error_string + arr.getString(i) + "\n";
                                                edt_district.setError(arr.getString(i) + "\n");
                                            }
                                        }
                                        if(data.has("state_id"))
                                        {
                                            JSONArray arr = data.getJSONArray("state_id");
                                            for (int i = 0; i < arr.length(); i++)
                                            {
                                                error_string = error_string + arr.getString(i) + "\n";
                                                // State id errors are shown on the state text view,
                                                // which the user fills through the picker.
                                                txt_state.setError(arr.getString(i) + "\n");
                                            }
                                        }
                                        if(data.has("city"))
                                        {
                                            JSONArray arr = data.getJSONArray("city");
                                            for (int i = 0; i < arr.length(); i++)
                                            {
                                                error_string = error_string + arr.getString(i) + "\n";
                                                edt_city.setError(arr.getString(i) + "\n");
                                            }
                                        }
                                        if(data.has("area"))
                                        {
                                            JSONArray arr = data.getJSONArray("area");
                                            for (int i = 0; i < arr.length(); i++)
                                            {
                                                error_string = error_string + arr.getString(i) + "\n";
                                                edt_area.setError(arr.getString(i) + "\n");
                                            }
                                        }
                                        if(data.has("address"))
                                        {
                                            JSONArray arr = data.getJSONArray("address");
                                            for (int i = 0; i < arr.length(); i++)
                                            {
                                                error_string = error_string + arr.getString(i) + "\n";
                                                edt_address.setError(arr.getString(i) + "\n");
                                            }
                                        }
                                        if(data.has("shop_pin_code"))
                                        {
                                            JSONArray arr = data.getJSONArray("shop_pin_code");
                                            for (int i = 0; i < arr.length(); i++)
                                            {
                                                error_string = error_string + arr.getString(i) + "\n";
                                                edt_business_pincode.setError(arr.getString(i) + "\n");
                                            }
                                        }
                                        if(data.has("shop_district"))
                                        {
                                            JSONArray arr = data.getJSONArray("shop_district");

                                            for (int i = 0; i < arr.length(); i++)
                                            {
                                                error_string = error_string + arr.getString(i) + "\n";
                                                edt_business_district.setError(arr.getString(i) + "\n");
                                            }
                                        }
                                        if(data.has("shop_state_id"))
                                        {
                                            JSONArray arr = data.getJSONArray("shop_state_id");
                                            for (int i = 0; i < arr.length(); i++)
                                            {
                                                error_string = error_string + arr.getString(i) + "\n";
                                                txt_business_state.setError(arr.getString(i) + "\n");
                                            }
                                        }
                                        if(data.has("shop_city"))
                                        {
                                            JSONArray arr = data.getJSONArray("shop_city");
                                            for (int i = 0; i < arr.length(); i++)
                                            {
                                                error_string = error_string + arr.getString(i) + "\n";
                                                edt_business_city.setError(arr.getString(i) + "\n");
                                            }
                                        }
                                        if(data.has("shop_area"))
                                        {
                                            JSONArray arr = data.getJSONArray("shop_area");
                                            for (int i = 0; i < arr.length(); i++)
                                            {
                                                error_string = error_string + arr.getString(i) + "\n";
                                                edt_business_area.setError(arr.getString(i) + "\n");
                                            }
                                        }
                                        if(data.has("shop_address"))
                                        {
                                            JSONArray arr = data.getJSONArray("shop_address");
                                            for (int i = 0; i < arr.length(); i++)
                                            {
                                                error_string = error_string + arr.getString(i) + "\n";
                                                edt_business_address.setError(arr.getString(i) + "\n");
                                            }
                                        }

                                        // Replaces the summary message set earlier with the
                                        // collected per-field messages.
                                        txt_error_message.setText(error_string);
                                    }
                                    else
                                    {
                                        // For any other failure message the server text is shown
                                        // as it is.
                                        txt_error_message.setText(message);
                                    }
                                    // The form is already visible from the start of onResponse.
                                    // This keeps it visible after the error text is set.
                                    linearLayout.setVisibility(View.VISIBLE);

                                }
                                else {
                                    // The listener is null once onDetach has run, and in that case
                                    // a successful reply is ignored.
                                    if(mListener != null) {

                                        mListener.onNextPressed(PersonalDetailsFragment.this);
                                    }
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
                                linearLayout.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Volley calls this on network failures, timeouts and error HTTP statuses.
                        // With zero retries configured, the first failure ends up here.
                        error.printStackTrace();
                     progressBar.setVisibility(View.GONE);
                     linearLayout.setVisibility(View.VISIBLE);
                        // No toast once the user has left the screen and the fragment is detached
                        if (getActivity() != null)
                            Toast.makeText(getActivity(), error.getMessage(), Toast.LENGTH_SHORT).show();
                        linearLayout.setVisibility(View.VISIBLE);
                    }
                }) {

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("handler_id", "5");
                params.put("name", (first_name.trim() +" "+ last_name.trim()));
                params.put("mobile_no", (mobile_no.trim()));
                params.put("company_name", (business_name.trim()));
                params.put("email_id", (email_id.trim()));
                // The dob is converted from the displayed text produced by parseDateDDMMYY into
                // the format returned by parseDateYYMMDD.
                params.put("dob", (DefineMethods.parseDateYYMMDD(dob)));
                params.put("partner_agent_id", partner_agent_id);
                params.put("pin_code",pincode);
                params.put("district",(district.trim()));
                params.put("state_id",(state_id+""));
                params.put("city",(city.trim()));
                params.put("area", (area.trim()));
                params.put("address",(address.trim()));
                params.put("alternate_mobile_no", (business_contact.trim()));
                params.put("shop_pin_code", (business_pincode.trim()));
                params.put("shop_district", (business_district.trim()));
                params.put("shop_state_id", (business_state_id+""));
                params.put("shop_area", business_area);
                params.put("shop_address", (business_address.trim()));
                params.put("shop_city", (business_city.trim()));
                params.put("lat",lat.trim());
                params.put("lng", lng.trim());
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // The developer key from the arguments is sent as a request header, not as a body
                // parameter.
                Map<String, String> mHeaders = new HashMap<String, String>();
                mHeaders.put("developer_key",developer_key);
                return mHeaders;
            }
        };

        // Timeout of 40000 ms and zero retries, so Volley never repeats the POST on its own. The
        // only repeat is the duplicate-mobile path in onResponse.
        volleyMultipartRequest.setRetryPolicy(new DefaultRetryPolicy(
                40000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // The request goes onto the queue held by MinksSingletone, which is obtained with the
        // current activity.
        MinksSingletone.getInstance(getActivity()).addToRequestQueue(volleyMultipartRequest);
    }
}
