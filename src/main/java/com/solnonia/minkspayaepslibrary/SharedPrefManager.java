/*
 * Keeps retailer personal, address, shop and identity-document fields in one private
 * SharedPreferences file and hands them back as string maps ready to send. One instance is created
 * lazily and keeps the Context from the first getInstance call; contexts passed on later calls are
 * ignored. The save methods put every field through a single editor and commit synchronously, so
 * callers get one success flag for the whole batch. The readers fill in "" for missing strings and
 * 0 for missing ints, so their maps never hold null for those keys. clearData empties the whole
 * file, including the redirect type and identity fields.
 */
package com.solnonia.minkspayaepslibrary;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;

public class SharedPrefManager {
    /**
     * Every method opens the file by this name; renaming it leaves earlier saved values behind in
     * the old file and makes them unreadable here.
     */
    private static final String SHARED_PREF_NAME = "solnoniaSDKAEPSrpref";

    private static final String KEY_PHONE_NUMBER = "key_phone_number";
    private static final String KEY_RETAILER_NAME = "key_retailer_name";
    private static final String KEY_EMAIL_ID = "key_email_id";
    private static final String KEY_DOB = "key_dob";
    private static final String KEY_COMPANY_NAME= "key_company_name";
    private static final String KEY_COMPANY_NO = "key_company_no";
    private static final String KEY_PARTNER_AGENT_ID = "key_partner_agent_id";

    private static final String KEY_PIN_CODE= "key_pin_code";
    private static final String KEY_DISTRICT = "key_district";
    private static final String KEY_STATE_ID = "key_state_id";
    private static final String KEY_CITY = "key_city";
    private static final String KEY_AREA = "key_area";
    private static final String KEY_ADDRESS = "key_address";
    private static final String KEY_AEPS_STATUS = "key_aeps_status";

    private static final String KEY_SHOP_PIN_CODE = "key_shop_pin_code";
    private static final String KEY_SHOP_DISTRICT = "key_shop_district";
    private static final String KEY_SHOP_STATE_ID = "key_shop_state_id";
    private static final String KEY_SHOP_CITY = "key_shop_city";
    private static final String KEY_SHOP_AREA = "key_shop_area";
    private static final String KEY_SHOP_ADDRESS = "key_shop_address";
    /**
     * Written by both saveUserDetails and saveRedirectType, so the later of the two calls decides
     * the stored value.
     */
    private static final String KEY_REDIRECT_TYPE = "redirect_type";



    private static final String KEY_ID = "key_id";
    private static final String KEY_PAYTM_AGENT_ID = "key_paytm_agent_id";

    private static final String KEY_PAN_NO="key_pan_no";
    private static final String KEY_PAN_IMAGE="key_pan_img";

    /**
     * The stored key string and the name getPersonalDetailsUpdate puts in its map are both
     * aadhar_card_no, whatever this constant is called.
     */
    private static final String KEY_DRIVING_LICENCE_NO = "key_aadhar_card_no";
    private static final String KEY_AEPS_APPROVAL_REMARK="key_aeps_approval_remark";
    /**
     * Stored under key_aadhar_card_img and read back as aadhar_card_img.
     */
    private static final String KEY_DRIVING_LICENCE_IMG="key_aadhar_card_img";

    private static final String  KEY_VOTER_ID = "key_voter_id";
    private static final String KEY_VOTER_IMAGE="key_voter_img";
    private static final String KEY_VOTER_IMAGE_BACK="key_voter_img_back";


    private static final String KEY_SHOP_STATE= "key_shop_state";
    private static final String KEY_STATE= "key_state";


    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static SharedPrefManager mInstance;
    /**
     * Set only by the constructor, so it stays the Context of the first caller.
     */
    private static Context mCtx;

    private SharedPrefManager(Context context){
        mCtx=context;
    }

    /**
     * Synchronized so two threads cannot each build an instance; after the first call the context
     * argument has no effect.
     */
    protected static synchronized SharedPrefManager getInstance(Context context){
        if (mInstance==null){
            mInstance=new SharedPrefManager(context);
        }
        return mInstance;
    }
    // Saves personal, company and shop details
    protected boolean saveUserDetails(String redirect_type, String name, String email_id, String dob, String address, String area, String city, String district, int state_id, String pin_code, String company_name, String landline_no, String shop_address, String shop_area, String shop_city, int shop_state_id, String shop_district, String shop_pin_code, String shop_state, String state, String mobile_no, String partner_agent_id, String fingpay_aeps_approval_status) {
        // Every field is written through one editor, so the commit at the end stores them together
        // or reports failure for all of them.
        SharedPreferences sharedPreferences= mCtx.getSharedPreferences(SHARED_PREF_NAME,Context.MODE_PRIVATE);
        SharedPreferences.Editor editor =sharedPreferences.edit();

        editor.putString(KEY_RETAILER_NAME,name);
        editor.putString(KEY_EMAIL_ID,email_id);
        editor.putString(KEY_DOB,dob);

        editor.putString(KEY_ADDRESS,address);
        editor.putString(KEY_AREA,area);
        editor.putString(KEY_CITY,city);
        editor.putString(KEY_DISTRICT,district);
        // Stored as an int; both readers turn it back into a string with String.valueOf and give
        // "0" when it was never saved.
        editor.putInt(KEY_STATE_ID,state_id);
        editor.putString(KEY_PIN_CODE,pin_code);
        editor.putString(KEY_COMPANY_NAME,company_name);
        // landline_no goes under KEY_COMPANY_NO and comes back out under the map name landline_no.
        editor.putString(KEY_COMPANY_NO,landline_no);

        editor.putString(KEY_SHOP_ADDRESS,shop_address);
        editor.putString(KEY_SHOP_AREA,shop_area);
        editor.putString(KEY_SHOP_CITY,shop_city);
        editor.putInt(KEY_SHOP_STATE_ID,shop_state_id);
        editor.putString(KEY_SHOP_DISTRICT,shop_district);
        editor.putString(KEY_SHOP_PIN_CODE,shop_pin_code);

        editor.putString(KEY_REDIRECT_TYPE,redirect_type);
        editor.putString(KEY_SHOP_STATE,shop_state);
        editor.putString(KEY_STATE,state);

        // mobile_no is kept under KEY_PHONE_NUMBER and read back as mobile_no.
        editor.putString(KEY_PHONE_NUMBER,mobile_no);
        editor.putString(KEY_PARTNER_AGENT_ID,partner_agent_id);
        // The approval status is read back only by getPersonalDetailsUpdate, which reports it
        // under the name key_aeps_status.
        editor.putString(KEY_AEPS_STATUS,fingpay_aeps_approval_status);
        // commit writes to disk before returning and gives false if the write failed; that flag is
        // the method's result.
        return editor.commit();
    }

    // Saves the redirect type
    protected boolean saveRedirectType(String redirect_type) {
        // Only the redirect type is written; all other saved fields stay as they are.
        SharedPreferences sharedPreferences= mCtx.getSharedPreferences(SHARED_PREF_NAME,Context.MODE_PRIVATE);
        SharedPreferences.Editor editor =sharedPreferences.edit();
        editor.putString(KEY_REDIRECT_TYPE,redirect_type);
        return editor.commit();
    }



    /**
     * Stores the identity-document fields that getPersonalDetailsUpdate reads back; like
     * saveUserDetails it commits synchronously and returns the success flag.
     */
    protected boolean saveKYCDetails(String id, String paytm_agent_id, String pan_no, String pan_image, String voter_id, String voter_image, String driving_licence_no, String driving_licence_img, String aeps_approval_remark, String voter_image_back){
        SharedPreferences sharedPreferences= mCtx.getSharedPreferences(SHARED_PREF_NAME,Context.MODE_PRIVATE);
        SharedPreferences.Editor editor =sharedPreferences.edit();
        editor.putString(KEY_ID,id);
        editor.putString(KEY_PAYTM_AGENT_ID,paytm_agent_id);
        editor.putString(KEY_PAN_NO,pan_no);
        editor.putString(KEY_PAN_IMAGE,pan_image);
        editor.putString(KEY_VOTER_ID,voter_id);
        editor.putString(KEY_VOTER_IMAGE,voter_image);
        editor.putString(KEY_VOTER_IMAGE_BACK,voter_image_back);
        editor.putString(KEY_DRIVING_LICENCE_NO,driving_licence_no);
        editor.putString(KEY_DRIVING_LICENCE_IMG,driving_licence_img);
        editor.putString(KEY_AEPS_APPROVAL_REMARK,aeps_approval_remark);

        return editor.commit();
    }

    /**
     * Builds a raw HashMap of String values from saveUserDetails data only; no identity-document
     * fields are included. A key that was never saved becomes "" for strings and "0" for the two
     * state ids.
     */
    protected HashMap getPersonalDetails(){
        SharedPreferences sharedPreferences=mCtx.getSharedPreferences(SHARED_PREF_NAME,Context.MODE_PRIVATE);
        HashMap<String,String> params=new HashMap<>();

        params.put("name",sharedPreferences.getString(KEY_RETAILER_NAME,""));
        params.put("mobile_no",sharedPreferences.getString(KEY_PHONE_NUMBER,""));
        params.put("email_id",sharedPreferences.getString(KEY_EMAIL_ID,""));
        params.put("address",sharedPreferences.getString(KEY_ADDRESS,""));

        if (null!=sharedPreferences.getString(KEY_DOB,"") || !DefineMethods.isInvalidValidData(sharedPreferences.getString(KEY_DOB,""))) {
            // The stored dob is reformatted with parseDateYYMMDD before it is put in the map.
            params.put("dob", DefineMethods.parseDateYYMMDD(sharedPreferences.getString(KEY_DOB,"")));
        }
        params.put("company_name",sharedPreferences.getString(KEY_COMPANY_NAME,""));
        params.put("area",sharedPreferences.getString(KEY_AREA,""));
        params.put("city",sharedPreferences.getString(KEY_CITY,""));
        params.put("district",sharedPreferences.getString(KEY_DISTRICT,""));
        // For example, a stored state_id of 12 comes out as "12".
        params.put("state_id",String.valueOf(sharedPreferences.getInt(KEY_STATE_ID,0)));
        params.put("state",sharedPreferences.getString(KEY_STATE,""));
        params.put("pin_code",sharedPreferences.getString(KEY_PIN_CODE,""));

        params.put("landline_no",sharedPreferences.getString(KEY_COMPANY_NO,""));
        params.put("shop_address",sharedPreferences.getString(KEY_SHOP_ADDRESS,""));
        params.put("shop_area",sharedPreferences.getString(KEY_SHOP_AREA,""));
        params.put("shop_state",sharedPreferences.getString(KEY_SHOP_STATE,""));
        params.put("shop_city",sharedPreferences.getString(KEY_SHOP_CITY,""));
        params.put("shop_state_id",String.valueOf(sharedPreferences.getInt(KEY_SHOP_STATE_ID,0)));
        params.put("shop_district",sharedPreferences.getString(KEY_SHOP_DISTRICT,""));
        params.put("shop_pin_code",sharedPreferences.getString(KEY_SHOP_PIN_CODE,""));

        params.put("partner_agent_id", sharedPreferences.getString(KEY_PARTNER_AGENT_ID, ""));
        return params;
    }

    /**
     * Returns every key getPersonalDetails returns, under the same names, plus the
     * identity-document fields, the approval remark and the approval status. The dob entry is the
     * one that differs between the two maps.
     */
    protected HashMap getPersonalDetailsUpdate(){
        SharedPreferences sharedPreferences=mCtx.getSharedPreferences(SHARED_PREF_NAME,Context.MODE_PRIVATE);
        HashMap<String,String> params=new HashMap<>();

        params.put("name",sharedPreferences.getString(KEY_RETAILER_NAME,""));
        params.put("mobile_no",sharedPreferences.getString(KEY_PHONE_NUMBER,""));
        params.put("email_id",sharedPreferences.getString(KEY_EMAIL_ID,""));
        params.put("address",sharedPreferences.getString(KEY_ADDRESS,""));
        if (null!=sharedPreferences.getString(KEY_DOB,"") || !DefineMethods.isInvalidValidData(sharedPreferences.getString(KEY_DOB,""))) {
            // This uses parseServerDateDDMMYY, unlike getPersonalDetails, so the dob entry of the two
            // maps is not interchangeable.
            params.put("dob",DefineMethods.parseServerDateDDMMYY(sharedPreferences.getString(KEY_DOB,"")));
        }

        params.put("company_name",sharedPreferences.getString(KEY_COMPANY_NAME,""));
        params.put("area",sharedPreferences.getString(KEY_AREA,""));
        params.put("city",sharedPreferences.getString(KEY_CITY,""));
        params.put("district",sharedPreferences.getString(KEY_DISTRICT,""));
        params.put("state_id",String.valueOf(sharedPreferences.getInt(KEY_STATE_ID,0)));
        params.put("pin_code",sharedPreferences.getString(KEY_PIN_CODE,""));

        params.put("landline_no",sharedPreferences.getString(KEY_COMPANY_NO,""));
        params.put("shop_address",sharedPreferences.getString(KEY_SHOP_ADDRESS,""));
        params.put("shop_area",sharedPreferences.getString(KEY_SHOP_AREA,""));
        params.put("shop_city",sharedPreferences.getString(KEY_SHOP_CITY,""));
        params.put("shop_state_id",String.valueOf(sharedPreferences.getInt(KEY_SHOP_STATE_ID,0)));
        params.put("shop_district",sharedPreferences.getString(KEY_SHOP_DISTRICT,""));
        params.put("shop_pin_code",sharedPreferences.getString(KEY_SHOP_PIN_CODE,""));
        params.put("partner_agent_id", sharedPreferences.getString(KEY_PARTNER_AGENT_ID, ""));

        // These come from saveKYCDetails; if it has not run they read as "".
        params.put("pan_no",sharedPreferences.getString(KEY_PAN_NO,""));
        params.put("pan_image",sharedPreferences.getString(KEY_PAN_IMAGE,""));
        params.put("voter_id",sharedPreferences.getString(KEY_VOTER_ID,""));
        params.put("voter_image", sharedPreferences.getString(KEY_VOTER_IMAGE, ""));
        // The map name voter_image_backside differs from the stored key key_voter_img_back.
        params.put("voter_image_backside", sharedPreferences.getString(KEY_VOTER_IMAGE_BACK, ""));
        params.put("aadhar_card_no", sharedPreferences.getString(KEY_DRIVING_LICENCE_NO, ""));
        params.put("aadhar_card_img", sharedPreferences.getString(KEY_DRIVING_LICENCE_IMG, ""));

        params.put("state",sharedPreferences.getString(KEY_STATE,""));
        params.put("shop_state",sharedPreferences.getString(KEY_SHOP_STATE,""));
        params.put("aeps_approval_remark",sharedPreferences.getString(KEY_AEPS_APPROVAL_REMARK,""));
        // The map key is the literal text key_aeps_status, the same as the stored preference key.
        params.put("key_aeps_status",sharedPreferences.getString(KEY_AEPS_STATUS,""));


        return params;
    }

    /**
     * Gives "" when neither saveUserDetails nor saveRedirectType has stored a value, or after
     * clearData.
     */
    protected String getKeyRedirectType(){
        SharedPreferences sharedPreferences=mCtx.getSharedPreferences(SHARED_PREF_NAME,Context.MODE_PRIVATE);
        return sharedPreferences.getString(KEY_REDIRECT_TYPE,"");
    }

    /**
     * Returns the state name saved by saveUserDetails, not the numeric state_id.
     */
    protected String getState(){
        SharedPreferences sharedPreferences=mCtx.getSharedPreferences(SHARED_PREF_NAME,Context.MODE_PRIVATE);
        return sharedPreferences.getString(KEY_STATE,"");
    }
    /**
     * Removes every key in this file. apply writes in the background and reports no failure, but
     * reads made right afterwards already see the cleared values.
     */
    protected void clearData(){
        SharedPreferences sharedPreferences=mCtx.getSharedPreferences(SHARED_PREF_NAME,Context.MODE_PRIVATE);
        SharedPreferences.Editor editor =sharedPreferences.edit();
        editor.clear();
        editor.apply();
    }

}
