/*
 * Collects PAN details and either driving licence or voter ID details, has each document photo
 * checked by remote endpoints, and then submits everything as one agent record. A tap on a photo
 * area sets type, chooseOption turns type and the user's pick into one of the RESULT_* request
 * codes, and onActivityResult switches on that code to decode the image and start the matching
 * check. The checks are verifyPanDetails, fetchDrivingDetails followed by verifyDLDetails, and
 * verifyVoterDetails. Each runs as a Volley multipart request whose callbacks write the shared
 * flags isPanVerified and isAddressProofVerified and the accepted upstream names. The Next button
 * re-reads the number fields, requires isPanVerified, and calls addAgent. When addAgent succeeds,
 * control passes to the host through OnStepTwoListener.onNextPressed.
 */
package com.solnonia.minkspayaepslibrary;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link KYCFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class KYCFragment extends Fragment implements View.OnClickListener {
    /**
     * Request codes passed to startActivityForResult. chooseOption picks one from the tapped area
     * and the chosen source, and onActivityResult and openCamera switch on it. The six values must
     * stay distinct because they are case labels in those switches, and duplicate labels would not
     * compile.
     */
    public static final int RESULT_GALLERY_PANCARD = 110;
    public static final int RESULT_CAMERA_PANCARD = 111;
    public static final int RESULT_GALLERY_FRONT = 130;
    public static final int RESULT_CAMERA_FRONT = 141;
    public static final int RESULT_CAMERA_BACK = 150;
    public static final int RESULT_GALLERY_BACK = 161;
    /**
     * Passed to ActivityCompat.requestPermissions together with the host activity, so the
     * permission result is delivered to the activity rather than to this fragment.
     */
    public static final int REQUEST_PERMISSION_CODE = 13;
    /**
     * Bundle keys that newInstance writes and onCreate reads back. Both sides must use these same
     * constants, or the values come back null.
     */
    private static final String ARG_DEVELOPER_KEY = "param1";
    private static final String ARG_MOBILE_NO = "param3";
    /**
     * Both stay empty until the user accepts an upstream PAN name in the dialog in
     * verifyPanDetails. addAgent sends each one only when DefineMethods.isInvalidValidData does
     * not reject it.
     */
    String   contact_person_name="";
    String  business_name="";
    /**
     * Source files of the three photos. openCamera sets the matching field before launching the
     * camera so the camera-result case knows which file to decode. The gallery cases replace it
     * with the path resolved from the picked URI.
     */
    File panimage=null;
    File imagefront=null;
    File imageback=null;
    /**
     * Read only in onCreate from the argument bundle. addAgent sends developer_key as a request
     * header and mobile_no as the mobile_no form field.
     */
    String developer_key,mobile_no;
    ImageView img_pan,img_front,img_pan_verify_check_icon,img_ID_verify_check_icon,img_v_verify_check_icon;

    EditText edt_name_as_per_pan,edt_name_as_per_ID,edt_pancard_number,edt_epic_number,edt_driving_number;
    TextView label_pan,label_id;
    RadioButton radio_driving,radio_voter_id;
    RadioGroup radioGroup,radioGroup2;
    /**
     * Holds "F", "B" or "P" for the front, back or PAN photo area. The tap handlers set it, and
     * chooseOption maps it to a request code.
     */
    String type="";
    /**
     * doc_type is "driving_licence" or "votingcard" and decides which number is validated on Next
     * and which number and images addAgent sends. Its default matches the initial layout, where
     * the licence fields are shown. pan_type is "individualPan" or "businessPan" and is sent to
     * PAN verification.
     */
    String driving_licence_number,pan_no,epic_number,doc_type="driving_licence",pan_type="individualPan";
    LinearLayout linearLayout,linear_dl,linear_epic;
    ProgressBar progressBar;
    TextView txt_error_msg;
    ImageView img_back;

    /**
     * isPanVerified gates the Next button. isAddressProofVerified holds the last DL or voter
     * verification result, is reset whenever the document type changes, and is sent to addAgent as
     * the text "true" or "false".
     */
    boolean isAddressProofVerified=false,isPanVerified=false,isDLVerified=false,isVoterVerified=false;
    /**
     * Decoded photos that are shown on screen and re-encoded to JPEG for upload. addAgent attaches
     * each one only when it is non-null.
     */
    Bitmap thumbnail_pancard=null,thumbnail_back=null,thumbnail_front=null;
    /**
     * Filled in onCreateView from SharedPrefManager's stored personal details.
     */
    HashMap<String,String> parameters;
    /**
     * Keeps both values in the argument bundle rather than in constructor parameters, so they
     * survive fragment recreation and onCreate reads them back.
     */
    public static KYCFragment newInstance(String developer_key, String mobile_no) {
        KYCFragment fragment = new KYCFragment();
        Bundle args = new Bundle();
        args.putString(ARG_DEVELOPER_KEY, developer_key);
        args.putString(ARG_MOBILE_NO, mobile_no);
        fragment.setArguments(args);
        return fragment;
    }
    /**
     * Bound in onViewCreated. They carry this fragment as click listener only between onResume and
     * onPause, and onDetach nulls them.
     */
    private AppCompatButton nextBT;
    private AppCompatButton backBT;

    /**
     * The host activity, set in onAttach and cleared in onDetach. Every use is null-checked
     * because network callbacks can arrive after the fragment has detached.
     */
    private OnStepTwoListener mListener;

    /**
     * The framework recreates fragments through this constructor, so inputs must travel through
     * newInstance arguments.
     */
    public KYCFragment() {
        // Required empty public constructor
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fragment built through the bare constructor has no bundle, and in that case
        // developer_key and mobile_no stay null.
        if (getArguments() != null) {
            developer_key = getArguments().getString(ARG_DEVELOPER_KEY);
            mobile_no = getArguments().getString(ARG_MOBILE_NO);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_kyc, container, false);

         img_back = rootView.findViewById(R.id.img_back);

        img_pan = rootView.findViewById(R.id.img_pan);
        img_front = rootView.findViewById(R.id.img_front);
        progressBar=rootView.findViewById(R.id.progressbar);
        txt_error_msg=rootView.findViewById(R.id.txt_error_message);
        linearLayout=rootView.findViewById(R.id.linearlayout);
        img_pan_verify_check_icon=rootView.findViewById(R.id.img_pan_verify_check_icon);
        img_ID_verify_check_icon=rootView.findViewById(R.id.img_ID_verify_check_icon);
        img_v_verify_check_icon=rootView.findViewById(R.id.img_v_verify_check_icon);

        edt_pancard_number=rootView.findViewById(R.id.edt_pancard_number);
        edt_epic_number=rootView.findViewById(R.id.edt_epic_numbers);
        edt_driving_number=rootView.findViewById(R.id.edt_driving_number);
        radio_driving = rootView.findViewById(R.id.radio_driving);
        radio_voter_id = rootView.findViewById(R.id.radio_voter_id);
        radioGroup = rootView.findViewById(R.id.radioGroup);
        radioGroup2 = rootView.findViewById(R.id.radioGroup2);
        linear_dl=rootView.findViewById(R.id.linear_dl);
        linear_epic=rootView.findViewById(R.id.linear_epic_number);
        edt_name_as_per_ID=rootView.findViewById(R.id.edt_name_as_per_ID);
        edt_name_as_per_pan=rootView.findViewById(R.id.edt_name_as_per_pan);
        label_id=rootView.findViewById(R.id.label_id);
        label_pan=rootView.findViewById(R.id.label_pan);
         edt_pancard_number=rootView.findViewById(R.id.edt_pancard_number);

         // The AllCaps filters upper-case text as it is typed, so the names and numbers sent to
         // the verification endpoints and to addAgent are upper case.
         edt_name_as_per_pan.setFilters( new InputFilter[] { new InputFilter.AllCaps() });

         edt_pancard_number.setFilters( new InputFilter[] { new InputFilter.AllCaps() });
         edt_epic_number.setFilters( new InputFilter[] { new InputFilter.AllCaps() });
         edt_driving_number.setFilters( new InputFilter[] { new InputFilter.AllCaps() });
         edt_name_as_per_ID.setFilters( new InputFilter[] { new InputFilter.AllCaps() });

        // Loaded once for each view creation, before any listener can fire.
        parameters=SharedPrefManager.getInstance(getActivity()).getPersonalDetails();

        TextView txt_voter_label = rootView.findViewById(R.id.txt_voting_label);
        TextView txt_driving_licence_label = rootView.findViewById(R.id.txt_driving_licence_label);

        RelativeLayout relative_layout_front  = rootView.findViewById(R.id.relative_layout_front);
        RelativeLayout relative_layout_back = rootView.findViewById(R.id.relative_layout_back);
        RelativeLayout relative_layout_pan = rootView.findViewById(R.id.relative_layout_pancard);

        // This starting state matches the default doc_type "driving_licence": the licence fields
        // are shown, and the voter fields and the back-photo area are hidden because only the
        // voter ID takes a back photo.
        linear_epic.setVisibility(View.GONE);
        txt_voter_label.setVisibility(View.GONE);
        linear_dl.setVisibility(View.VISIBLE);
        txt_driving_licence_label.setVisibility(View.VISIBLE);
        relative_layout_back.setVisibility(View.GONE);


        // Each photo area stores its type before anything else so chooseOption can map it to the
        // right request code. Without all three permissions the tap only requests them and opens
        // no chooser.
        relative_layout_front.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                type="F";
                if(checkPermission())
                    chooseOption(type);
                else
                    requestPermission();
            }
        });


        relative_layout_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                type="B";
                if(checkPermission())
                    chooseOption(type);
                else
                    requestPermission();
            }
        });

        relative_layout_pan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                type="P";
                if(checkPermission())
                    chooseOption(type);
                else
                    requestPermission();
            }
        });

        // Both document types share the front photo, so switching type drops it and its check:
        // addAgent uploads the front photo under the key of the type selected at submit time.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId)
            {
                thumbnail_front=null;
                img_front.setImageDrawable(null);
                isAddressProofVerified=false;
                // The licence option hides the back-photo area, while the voter option shows it.
                // thumbnail_back survives these switches, but addAgent attaches it only when
                // doc_type is "votingcard".
                if(checkedId == R.id.radio_driving)
                {
                    doc_type="driving_licence";
                    linear_dl.setVisibility(View.VISIBLE);
                    txt_driving_licence_label.setVisibility(View.VISIBLE);

                    linear_epic.setVisibility(View.GONE);
                    txt_voter_label.setVisibility(View.GONE);
                    relative_layout_back.setVisibility(View.GONE);
                    label_id.setText("Enter Name (as per Driving Licence)");
                    edt_name_as_per_ID.setHint("Enter Name (as per Driving Licence)");



                }
                else if(checkedId == R.id.radio_voter_id)
                {
                    doc_type="votingcard";
                    linear_dl.setVisibility(View.GONE);
                    txt_driving_licence_label.setVisibility(View.GONE);

                    linear_epic.setVisibility(View.VISIBLE);
                    txt_voter_label.setVisibility(View.VISIBLE);

                    relative_layout_back.setVisibility(View.VISIBLE);
                    label_id.setText("Enter Name (as per Voting ID)");
                    edt_name_as_per_ID.setHint("Enter Name (as per Voting ID)");


                }
            }
        });
        // pan_type feeds the pan_type form field in verifyPanDetails and decides which name the
        // accept dialog fills. Changing it after a verification leaves isPanVerified as it was.
        radioGroup2.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId)
            {
                if(checkedId == R.id.radio_indiviaual)
                {
                    pan_type="individualPan";
                    label_pan.setText("Enter Name (as per Pan)");

                }
                else if(checkedId == R.id.radio_business)
                {
                    pan_type="businessPan";
                    label_pan.setText("Enter Business Name (as per Pan)");
                }
            }
        });

        return rootView;
    }

    /**
     * Asks for camera and both storage permissions in one system prompt. The prompt result goes to
     * the host activity's permission callback.
     */
    private void requestPermission() {
        ActivityCompat.requestPermissions(getActivity(),new String[]
                {
                        Manifest.permission.CAMERA,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                }, REQUEST_PERMISSION_CODE);
    }
    /**
     * The buttons are bound here, after onCreateView has returned the view. onResume relies on
     * them already being non-null.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        nextBT = view.findViewById(R.id.next);
        backBT = view.findViewById(R.id.back);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Listeners are added in onResume and removed in onPause, so Next and Back react only
        // while the fragment is resumed.
        nextBT.setOnClickListener(this);
        backBT.setOnClickListener(this);


    }

    @Override
    public void onPause() {
        super.onPause();
        nextBT.setOnClickListener(null);
        backBT.setOnClickListener(null);
    }

    /**
     * The PAN must pass the format check here and have been verified by verifyPanDetails. Only the
     * number field of the selected document type is required. The DL and voter verification flags
     * are not consulted before addAgent.
     */
    @Override
    public void onClick(View view) {


        // Next first copies and trims all three number fields into the instance fields, because
        // addAgent's getParams reads those fields when the request is built.
        if(view.getId() == R.id.next)
        {
            pan_no=edt_pancard_number.getText().toString();
            driving_licence_number=edt_driving_number.getText().toString();
            epic_number=edt_epic_number.getText().toString();

            pan_no=pan_no.trim();
            driving_licence_number=driving_licence_number.trim();
            epic_number=epic_number.trim();

            boolean isError=false;
            // When the PAN fails the format check, this clears isPanVerified. When it passes, the
            // success icon shown here can still be switched back by the isPanVerified check below.
            if(DefineMethods.isInValidPanNo(pan_no))
            {
                isError=true;
                edt_pancard_number.setError("Invalid Pan Card number");
                img_pan_verify_check_icon.setImageResource(R.drawable.ic_un_succesful);
                isPanVerified=false;
            }
            else
            {
                img_pan_verify_check_icon.setImageResource(R.drawable.ic_success);
            }
            // Only the number field of the selected document type is validated, and each failure
            // leaves its own error on its own field.
            if(doc_type.equalsIgnoreCase("driving_licence") ){
                if(DefineMethods.isInvalidValidData(driving_licence_number)){
                isError=true;
                edt_driving_number.setError("Invalid Driving Licence number");
            }

        }
        if(doc_type.equalsIgnoreCase("votingcard"))
            {
                if(DefineMethods.isInvalidValidData(epic_number))
                {
                    isError=true;
                    edt_epic_number.setError("Invalid Epic Number");
                }

            }
            // isPanVerified is false when the format check above failed, or the PAN was not verified
            // or its upstream name not accepted.
            if(!isPanVerified)
            {   isError=true;
                img_pan_verify_check_icon.setImageResource(R.drawable.ic_un_succesful);
            }
            if(!isError)
            {
                // This call already targets the update path, so the re-send that addAgent makes
                // for an already-taken mobile number never starts from here.
                addAgent("https://prod-mt-api.example/api/v1/aeps/sdk/updateAgent");
            }
        }
        // Back does no validation and leaves the step to the host through the listener.
        if(view.getId() == R.id.back) {
            if (mListener != null)
                mListener.onBackPressed(this);
        }

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement OnStepTwoListener fails at attach time with a
        // RuntimeException rather than later, when a button is pressed.
        if (context instanceof OnStepTwoListener) {
            mListener = (OnStepTwoListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
        // Releasing the button references and the listener here stops detached fragments from
        // calling into the old host.
        nextBT = null;
        backBT = null;
    }

    /**
     * Returns true only when camera, read-storage and write-storage are all granted. Any single
     * denial makes the tap request permissions again.
     */
    private boolean checkPermission() {

    int FirstPermissionResult = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA);
    int SecondPermissionResult = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE);
    int ThirdPermissionResult = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
    return FirstPermissionResult == PackageManager.PERMISSION_GRANTED &&
            SecondPermissionResult == PackageManager.PERMISSION_GRANTED &&
            ThirdPermissionResult == PackageManager.PERMISSION_GRANTED;

}
    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Uri selectedImage;
        // Any result other than RESULT_OK, including a cancelled pick, skips every case and only
        // shows the toast.
        if (resultCode == Activity.RESULT_OK)
        {
            switch (requestCode) {
                case RESULT_GALLERY_PANCARD:
                    // Gallery PAN path: the picked URI is resolved to a file, decoded through
                    // getimageBitmap, and shown with Glide. The PAN verification request is sent
                    // only when both the number and the name pass their checks.
                    selectedImage = data.getData();
                    try {

                            panimage = new File(getRealPathFromURI(selectedImage));
                            thumbnail_pancard= getimageBitmap(panimage);
                            Glide.with(this).load(thumbnail_pancard).into(img_pan);

                            String given_name = edt_name_as_per_pan.getText().toString();
                            // This local pan_no hides the field of the same name, so the field
                            // keeps its value from the last Next click.
                            String pan_no = edt_pancard_number.getText().toString();
                            boolean isError = false;
                            if (DefineMethods.isInValidPanNo(pan_no)) {
                                isError = true;
                                edt_pancard_number.setError("Invalid Pan Card number");
                            }

                            if (DefineMethods.isInvalidValidData(given_name)) {
                                isError = true;
                                edt_name_as_per_pan.setError("Invalid Name");
                            }
                        if (!isError)
                        verifyPanDetails(thumbnail_pancard, given_name, pan_no);


                    } catch (Exception e) {
                        isPanVerified=false;
                        Toast.makeText(getActivity(), "Failed! " + e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                    break;


                case RESULT_CAMERA_PANCARD:
                    try {
                        // Camera PAN path: panimage was set by openCamera to the file the camera
                        // wrote into, so no URI needs resolving.
                        thumbnail_pancard= getimageBitmap(panimage);
                        Glide.with(this).load(thumbnail_pancard).into(img_pan);


                        String given_name = edt_name_as_per_pan.getText().toString();
                        String pan_no = edt_pancard_number.getText().toString();
                        boolean isError = false;
                        if (DefineMethods.isInValidPanNo(pan_no)) {
                            isError = true;
                            edt_pancard_number.setError("Invalid Pan Card number");
                            img_pan_verify_check_icon.setImageResource(R.drawable.ic_un_succesful);
                            isPanVerified = false;
                        }

                        if (DefineMethods.isInvalidValidData(given_name)) {
                            isError = true;
                            edt_name_as_per_pan.setError("Enter name as per pancard");
                        }
                        if (!isError)
                            verifyPanDetails(thumbnail_pancard, given_name, pan_no);
                    } catch (Exception e) {
                        isPanVerified=false;
                        Toast.makeText(getActivity(), "Failed! " + e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                    break;
                case RESULT_GALLERY_FRONT:
                    selectedImage = data.getData();

                         // Only the voter branch below uses isError.
                         boolean isError= false;

                        // The licence branch runs no field checks before extraction.
                        // fetchDrivingDetails re-reads the name and number fields itself once
                        // extraction succeeds.
                        if (doc_type.equalsIgnoreCase("driving_licence")) {
                            try {
                                imagefront = new File(getRealPathFromURI(selectedImage));
                                thumbnail_front= getimageBitmap(imagefront);
                                Glide.with(this).load(thumbnail_front ).into(img_front);

                                fetchDrivingDetails(thumbnail_front);

                            } catch (Exception e) {
                                isDLVerified=false;
                                Toast.makeText(getActivity(), "Failed! " + e.getMessage(), Toast.LENGTH_SHORT).show();

                            }
                        }
                        if (doc_type.equalsIgnoreCase("votingcard"))
                        {
                            String name  = edt_name_as_per_ID.getText().toString();
                             // This assignment goes to the field rather than a local because the
                             // getParams of verifyVoterDetails reads epic_number from the field.
                             epic_number = edt_epic_number.getText().toString();

                            if (DefineMethods.isInvalidValidData(name )) {
                                edt_name_as_per_ID.setError("Invalid Name");
                                isError = true;
                            }
                            if (DefineMethods.isInvalidValidData(epic_number)) {
                                edt_epic_number.setError("Invalid Epic number");
                                isError = true;
                            }
                            // The photo is still decoded and shown when the name or EPIC check
                            // fails; only the verification request is skipped.
                            try {
                                imagefront = new File(getRealPathFromURI(selectedImage));
                                thumbnail_front = getimageBitmap(imagefront);
                                Glide.with(this).load(thumbnail_front).into(img_front);

                                if(!isError)
                                verifyVoterDetails(thumbnail_front,name,SharedPrefManager.getInstance(getActivity()).getState());
                            } catch (Exception e) {
                                isVoterVerified = false;
                                Toast.makeText(getActivity(), "Failed! " + e.getMessage(), Toast.LENGTH_SHORT).show();

                            }
                        }
                    break;
                case RESULT_CAMERA_FRONT:
                    try {
                        // Camera front path: imagefront was set by openCamera before the camera
                        // launched.
                        thumbnail_front= getimageBitmap(imagefront);
                        Glide.with(this).load(thumbnail_front).into(img_front);
                        if(doc_type.equalsIgnoreCase("driving_licence")){
                        fetchDrivingDetails(thumbnail_front);
                            }
                        if(doc_type.equalsIgnoreCase("votingcard"))
                        {
                            String name  = edt_name_as_per_ID.getText().toString();
                            // The field is set here for the same reason as in the gallery path:
                            // verifyVoterDetails reads epic_number when it builds its parameters.
                            epic_number = edt_epic_number.getText().toString();

                            verifyVoterDetails(thumbnail_front,name,SharedPrefManager.getInstance(getActivity()).getState());
                        }
                    } catch (Exception e) {
                        Toast.makeText(getActivity(), "Failed! " + e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                    break;
                // The back photo is only decoded and shown, with no check. addAgent uploads
                // thumbnail_back when doc_type is "votingcard".
                case RESULT_CAMERA_BACK:
                    try {
                        thumbnail_back= getimageBitmap(imageback);
                        Glide.with(this).load(thumbnail_back).into(img_back);
                    } catch (Exception e) {
                        Toast.makeText(getActivity(), "Failed! " + e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                    break;
                case RESULT_GALLERY_BACK:
                    selectedImage = data.getData();
                    try {
                        imageback = new File(getRealPathFromURI(selectedImage));
                        thumbnail_back= getimageBitmap(imageback);
                        Glide.with(this).load(thumbnail_back).into(img_back);

                    } catch (Exception e) {
                        Toast.makeText(getActivity(), "Failed! " + e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                    break;
            }
        }
        else
        {
            Toast.makeText(getActivity(), "You have not select any image", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns the file path from the media DATA column. If the query returns null, the URI's own
     * path is used. If the cursor is empty or lacks the column, getString throws, and the callers
     * catch this and show a toast. The cursor is closed either way.
     */
    private String getRealPathFromURI(Uri contentUri) {
        Cursor cursor =getActivity() .getContentResolver().query(contentUri,
                null, null, null, null);
        if (cursor == null) {
            return contentUri.getPath();
        } else {
            try {
                cursor.moveToFirst();
                int index = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                return cursor.getString(index);
            } finally {
                cursor.close();
            }
        }
    }
    /**
     * Hides the form and shows the progress bar until a callback restores them. pan_no and name
     * are method parameters that hide the fields of the same names, so the request carries the
     * values given at call time. Both validity outcomes and server errors update the PAN icon and
     * isPanVerified, while a network error shows only its message.
     */
    private void verifyPanDetails(Bitmap bitmap,String name,String pan_no) {
        progressBar.setVisibility(View.VISIBLE);
        linearLayout.setVisibility(View.GONE);

        String upload_URL="https://prod-users.example/api/v1/kyc/verify/pan";
        VolleyMultipartRequest volleyMultipartRequest = new VolleyMultipartRequest(Request.Method.POST,upload_URL,
                new Response.Listener<NetworkResponse>() {
                    @Override
                    public void onResponse(NetworkResponse resData) {
                        progressBar.setVisibility(View.GONE);
                        linearLayout.setVisibility(View.VISIBLE);
                        if (resData != null)
                        {
                            try {
                                // The raw bytes are decoded with the platform default charset. A
                                // missing "error", "message" or "data" key throws JSONException,
                                // which the catch below turns into a failed verification.
                                final JSONObject response = new JSONObject(new String(resData.data));
                                if (response.getBoolean("error"))
                                {
                                    String message = response.getString("message");
                                        txt_error_msg.setVisibility(View.VISIBLE);
                                        txt_error_msg.setText(message + "");
                                        edt_pancard_number.setError(message);
                                        img_pan_verify_check_icon.setImageResource(R.drawable.ic_un_succesful);
                                        isPanVerified = false;


                                } else {
                                    final JSONObject jsonData = response.getJSONObject("data");

                                    final String upstream = jsonData.getString("upstreamName");
                                     boolean verified = jsonData.getBoolean("verified");


                                    // A verified PAN is accepted at once. Otherwise the user is
                                    // shown the upstream name and decides whether to accept it.
                                    if (verified) {
                                        img_pan_verify_check_icon.setImageResource(R.drawable.ic_success);
                                        isPanVerified = true;
                                    }
                                    else
                                    {
                                        // The dialog can be cancelled. Cancelling it or pressing
                                        // No leaves isPanVerified with whatever value it had
                                        // before this response.
                                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                        builder.setCancelable(true);
                                        builder.setTitle("Confirm");
                                        builder.setMessage(upstream + "\nDo you want to proceed with this name?");
                                        builder.setPositiveButton("Yes",
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialogInterface, int i) {
                                                        dialogInterface.dismiss();
                                                        img_pan_verify_check_icon.setImageResource(R.drawable.ic_success);
                                                        isPanVerified = true;
                                                        // The accepted name is stored only for a
                                                        // 10-character number, because charAt(3) needs at
                                                        // least four characters.
                                                        if ((null != pan_no) && (pan_no.length() == 10))
                                                        {

                                                            // The two conditions are not exclusive. For example,
                                                            // with pan_type "individualPan" and a 10-character
                                                            // number whose character at index 3 is 'C', the
                                                            // first test passes through pan_type and the second
                                                            // through 'C'. The upstream name then lands in both
                                                            // contact_person_name and business_name, and
                                                            // addAgent sends it as both name and company_name.
                                                            if (pan_type.equalsIgnoreCase("individualPan") || pan_no.charAt(3) == 'P') {
                                                                contact_person_name = upstream;
                                                            }
                                                            if (pan_type.equalsIgnoreCase("businessPan") || pan_no.charAt(3) == 'C' || pan_no.charAt(3) == 'H') {
                                                                business_name = upstream;

                                                            }

                                                        }
                                                    }
                                                });
                                        builder.setNegativeButton("No",
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialogInterface, int i) {
                                                        dialogInterface.dismiss();
                                                    }
                                                });
                                        builder.show();
                                    }

                                }
                            } catch (JSONException e)
                            {
                                e.printStackTrace();
                                isPanVerified = false;
                                Toast.makeText(getActivity(), "Failed " + e.getMessage(), Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressBar.setVisibility(View.GONE);
                linearLayout.setVisibility(  View.VISIBLE);
                txt_error_msg.setVisibility(View.VISIBLE);
                txt_error_msg.setText(error.getMessage() + "");

            }
        }) {

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("pan_type",pan_type.trim());
                params.put("pan_no", pan_no.trim());
                params.put("name", name.trim());
                return params;
            }

            @Override
            protected Map<String, VolleyMultipartRequest.DataPart> getByteData() {
                Map<String, VolleyMultipartRequest.DataPart> params = new HashMap<>();
                long imagename = System.currentTimeMillis();
                // Each request names its image from the current time in milliseconds with a
                // ".JPEG" suffix.
                params.put("pan_image", new VolleyMultipartRequest.DataPart(imagename + ".JPEG", getFileDataFromBitmap(bitmap)));


                return params;
            }
        };

        // The 40000 ms timeout with 0 retries allows one attempt only, so the backoff multiplier
        // never takes effect.
        volleyMultipartRequest.setRetryPolicy(new DefaultRetryPolicy(
                40000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Queued on the app-wide singleton queue. Volley delivers the listener callbacks on the
        // main thread, which lets them touch views directly.
        MinksSingletone.getInstance(getActivity()).addToRequestQueue(volleyMultipartRequest);

    }
    /**
     * Encodes the bitmap as JPEG at quality 100 into memory and returns the bytes. The bitmap must
     * be non-null, which is why addAgent checks each thumbnail before calling this.
     */
    public byte[] getFileDataFromBitmap(Bitmap bitmap) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
        return byteArrayOutputStream.toByteArray();
    }
    /**
     * Shows a chooser that cannot be dismissed by tapping outside it. Item 0 is Gallery and item 1
     * is Camera, following the options order, and type selects among the request codes. For
     * example, type "B" with Camera gives RESULT_CAMERA_BACK, 150. A type outside "F", "B" and "P"
     * leaves req_code at 0.
     */
    public void chooseOption(final String type)
    {
        final CharSequence[] options = { "Gallery","Camera" };
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setCancelable(false);
        builder.setTitle("Select your option:");
        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                int req_code=0;
                if (which== 0)
                {
                    switch (type)
                    {
                        case "F":
                            req_code=RESULT_GALLERY_FRONT;
                            break;
                        case "B":
                            req_code=RESULT_GALLERY_BACK;
                            break;
                        case "P":
                            req_code=RESULT_GALLERY_PANCARD;
                            break;

                    }
                    openGallery(req_code);
                }
                if (which== 1 )
                {
                    switch (type)
                    {
                        case "F":
                            req_code=RESULT_CAMERA_FRONT;
                            break;
                        case "B":
                            req_code=RESULT_CAMERA_BACK;
                            break;
                        case "P":
                            req_code=RESULT_CAMERA_PANCARD;
                            break;



                    }
                    openCamera(req_code);
                }
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }
    /**
     * Does nothing unless some app can handle the capture intent. The photo file is created first
     * and recorded in the field for its request code, because the camera writes to EXTRA_OUTPUT
     * and onActivityResult decodes that file rather than reading the result intent. If file
     * creation throws, photoFile stays null and no camera is launched.
     */
    private void openCamera(int reqcode)
    {
        Intent pictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
         /*Camera Intent*/
        if (pictureIntent.resolveActivity(getActivity().getPackageManager()) != null)
        {
            File photoFile = null;
            try {
                photoFile = DefineMethods.createImageFile(getActivity());

                switch (reqcode) {

                    case RESULT_CAMERA_PANCARD:
                        panimage=photoFile;
                        break;
                    case RESULT_CAMERA_FRONT:
                        imagefront=photoFile;
                        break;
                    case RESULT_CAMERA_BACK:
                        imageback=photoFile;
                        break;
                }

            } catch (IOException ex) {
                // Error occurred while creating the File
                ex.printStackTrace();

            }
            if (photoFile != null) {
                // The FileProvider authority is the package name plus ".provider" and must match
                // the provider declared in the manifest, or getUriForFile throws.
                Uri photoURI = FileProvider.getUriForFile(getActivity(),
                        getActivity().getApplicationContext().getPackageName() + ".provider",
                        photoFile);

                pictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                startActivityForResult(pictureIntent,reqcode);

            }


        }
    }

    /**
     * Opens a picker over external images. The returned URI is later resolved to a file path by
     * getRealPathFromURI.
     */
    private void openGallery(int reqcode) {
        Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(galleryIntent, reqcode);
    }
    /**
     * Hands every hostname check to HttpsURLConnection's default verifier, so it accepts exactly
     * the hosts that verifier accepts.
     */
    private static final HostnameVerifier DUMMY_VERIFIER = new HostnameVerifier() {
        @Override
        public boolean verify(String hostname, SSLSession session) {
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
        }
    };

    /**
     * Posts the whole record as multipart with a developer_key header. On success the host is told
     * to move on. On a server error the message is shown, and one case re-sends the request to the
     * update path. The getParams and getByteData methods read the fields when Volley builds the
     * body, so they carry the values present at that time.
     */
    private void addAgent(String upload_URL) {

        progressBar.setVisibility(View.VISIBLE);
        linearLayout.setVisibility(  View.GONE);

        VolleyMultipartRequest volleyMultipartRequest = new VolleyMultipartRequest(Request.Method.POST,upload_URL,
                new Response.Listener<NetworkResponse>() {
                    @Override
                    public void onResponse(NetworkResponse resData) {
                        progressBar.setVisibility(View.GONE);
                        linearLayout.setVisibility(  View.VISIBLE);
                        if (resData != null)
                        {
                            try {
                                JSONObject response = new JSONObject(new String(resData.data));
                                // Every error outcome leaves the form visible with txt_error_msg
                                // shown. Only the already-taken case clears the error text, by
                                // starting another request.
                                if(response.getBoolean("error"))
                                {
                                    String  message=response.getString("message");
                                    txt_error_msg.setVisibility(View.VISIBLE);

                                    // This special case applies only when the message is "All
                                    // fields are required" and the first mobile_no error is
                                    // exactly the already-taken text. The request is then sent
                                    // again as an update, unless it already was one: an update
                                    // gets the same answer again. Any other field error, and a
                                    // taken number on an update, shows the whole response JSON.
                                    if(message.equalsIgnoreCase("All fields are required"))
                                    {
                                        JSONObject data=response.getJSONObject("data");
                                        if(data.has("mobile_no"))
                                        {
                                            // This local JSONArray hides the mobile_no field
                                            // inside this block. getString(0) throws on an empty
                                            // array, and that ends in the JSONException handler
                                            // below.
                                            JSONArray mobile_no=data.getJSONArray("mobile_no");


                                            String mbno=mobile_no.getString(0);
                                            if("The mobile no has already been taken.".equalsIgnoreCase(mbno) && !upload_URL.endsWith("/updateAgent"))
                                            {
                                                addAgent("https://prod-mt-api.example/api/v1/aeps/sdk/updateAgent");

                                            }
                                            else
                                            {
                                                txt_error_msg.setText(response.toString() + "");

                                            }

                                        }
                                        else
                                        {
                                            txt_error_msg.setText(response.toString() + "");

                                        }
                                    }
                                    else
                                        txt_error_msg.setText(message);
                                    linearLayout.setVisibility(  View.VISIBLE);


                                }
                                else
                                {
                                    // Only a response whose "error" flag is false advances the
                                    // flow.
                                    if(mListener != null)
                                        mListener.onNextPressed(KYCFragment.this);


                                }
                            }

                            catch (JSONException e) {
                                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
                                txt_error_msg.setText(e.getMessage() + "");
                                linearLayout.setVisibility(  View.VISIBLE);
                                progressBar.setVisibility(View.GONE);
                                linearLayout.setVisibility(View.VISIBLE);
                                txt_error_msg.setVisibility(View.VISIBLE);

                            }


                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                txt_error_msg.setText(error.getMessage() + "");
                linearLayout.setVisibility(  View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                txt_error_msg.setVisibility(View.VISIBLE);
            }
        }) {

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                // Sent as the same fixed string on every request.
                params.put("handler_id","5");
                params.put("pan_no",pan_no.trim());
                // Sent as the text "true" or "false", taken from the last DL or voter verification
                // result.
                params.put("isAddressProofVerified",isAddressProofVerified+"");
                // The names are included only when the PAN dialog stored one, so a PAN verified
                // directly sends neither name nor company_name.
                if(!DefineMethods.isInvalidValidData(contact_person_name))
                    params.put("name",contact_person_name);
                if(!DefineMethods.isInvalidValidData(business_name))
                    params.put("company_name",business_name);

                params.put("mobile_no",mobile_no.trim());
                // Only the number of the selected document type is sent, and each one is the
                // trimmed value the Next click stored.
                if(doc_type.equalsIgnoreCase("votingcard"))
                    params.put("voter_id_no",epic_number.trim());
                if(doc_type.equalsIgnoreCase("driving_licence"))
                params.put("driving_license_no",driving_licence_number.trim());

                return params;
            }

            @Override
            protected Map<String, VolleyMultipartRequest.DataPart> getByteData() {
                Map<String, VolleyMultipartRequest.DataPart> params = new HashMap<>();

                // The voter front and back images share one timestamp name within a request. They
                // go under different keys, so both stay in the map.
                if(doc_type.equalsIgnoreCase("votingcard"))
                {
                    long imagename = System.currentTimeMillis();

                    if (null != thumbnail_front)
                        params.put("voter_img", new VolleyMultipartRequest.DataPart(imagename + ".JPEG", getFileDataFromBitmap(thumbnail_front)));
                    if (null != thumbnail_back)
                        params.put("voter_img_backside", new VolleyMultipartRequest.DataPart(imagename + ".JPEG", getFileDataFromBitmap(thumbnail_back)));

                }
                if(doc_type.equalsIgnoreCase("driving_licence"))
                {
                    long imagename = System.currentTimeMillis();
                    if (null != thumbnail_front)
                        params.put("driving_license_image", new VolleyMultipartRequest.DataPart(imagename + ".JPEG", getFileDataFromBitmap(thumbnail_front)));
                }
                // The PAN image is attached whenever a PAN photo was decoded, whatever the
                // document type.
                if(null != thumbnail_pancard) {
                    long imagename = System.currentTimeMillis();
                    params.put("pan_image", new VolleyMultipartRequest.DataPart(imagename + ".JPEG", getFileDataFromBitmap(thumbnail_pancard)));
                }
                return params;
            }

            // The developer key comes from the fragment arguments.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                Map<String, String> mHeaders = new HashMap<>();
                mHeaders.put("developer_key", developer_key);

                return mHeaders;
            }
        };
        // A single 40-second attempt, the same as the verification requests.
        volleyMultipartRequest.setRetryPolicy(new DefaultRetryPolicy(
                40000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        MinksSingletone.getInstance(getActivity()).addToRequestQueue(volleyMultipartRequest);
    }
    /**
     * Sends only the licence image to the extraction endpoint. On success it refreshes
     * driving_licence_number from the input field and chains into verifyDLDetails with the
     * extracted dob and issueDate. The number checked there is therefore the one the user typed,
     * not the extracted one.
     */
    private void fetchDrivingDetails(final Bitmap bitmap)
    {   progressBar.setVisibility(View.VISIBLE);
        linearLayout.setVisibility(  View.GONE);

        String upload_URL="https://prod-users.example/api/v1/kyc/extract/dl";

        VolleyMultipartRequest volleyMultipartRequest = new VolleyMultipartRequest(Request.Method.POST,upload_URL,
                new Response.Listener<NetworkResponse>() {
                    @Override
                    public void onResponse(NetworkResponse resData) {
                        progressBar.setVisibility(View.GONE);
                        linearLayout.setVisibility(  View.VISIBLE);
                        if (resData != null)
                        {
                            try {
                                JSONObject response = new JSONObject(new String(resData.data));
                                // When the response sets "error" to true, no message is shown, no
                                // verification follows, and isDLVerified keeps its value.
                                if(!response.getBoolean("error"))
                                {
                                    JSONObject jsonData=response.getJSONObject("data");
                                    // getString throws when "name", "dob", "number" or "issueDate"
                                    // is missing. The catch then shows a toast and clears
                                    // isDLVerified.
                                    String name=jsonData.getString("name");
                                    name=name.replaceAll(" ", " ");

                                            name=name.trim();
                                    String dob =jsonData.getString("dob");
                                    dob=dob.trim();
                                    String number=jsonData.getString("number");
                                    number=number.trim();
                                    number=number.replaceAll(" ", " ");
                                    String issueDate=jsonData.getString("issueDate");
                                    issueDate=issueDate.trim();

                                        String given_name = edt_name_as_per_ID.getText().toString();

                                    given_name=given_name.replaceAll(" ", " ");
                                        given_name=given_name.trim();
                                        // Refreshed here because the getParams of verifyDLDetails
                                        // reads the driving_licence_number field, not a parameter.
                                        driving_licence_number=edt_driving_number.getText().toString();
                                    driving_licence_number=driving_licence_number.replaceAll(" ", " ");
                                        driving_licence_number=driving_licence_number.trim();

                                                    verifyDLDetails(bitmap,dob,issueDate);
                                    }

                            } catch (JSONException e)
                            {
                                Toast.makeText(getActivity(), "Failed " + e.getMessage(), Toast.LENGTH_LONG).show();
                                isDLVerified=false;
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressBar.setVisibility(View.GONE);
                linearLayout.setVisibility(  View.VISIBLE);
                // No toast once the user has left the screen and the fragment is detached
                if (getActivity() != null)
                    Toast.makeText(getActivity(), error.getMessage(), Toast.LENGTH_SHORT).show();
                isDLVerified=false;
            }
        }) {



            @Override
            protected Map<String, VolleyMultipartRequest.DataPart> getByteData() {
                Map<String, VolleyMultipartRequest.DataPart> params = new HashMap<>();

                long imagename = System.currentTimeMillis();
                params.put("licence_image", new VolleyMultipartRequest.DataPart(imagename + ".JPEG", getFileDataFromBitmap(bitmap)));

                return params;
            }
        };

        volleyMultipartRequest.setRetryPolicy(new DefaultRetryPolicy(
                40000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        MinksSingletone.getInstance(getActivity()).addToRequestQueue(volleyMultipartRequest);

    }
    /**
     * Posts the extracted dob, the typed licence number, the extracted issue date and the licence
     * image for verification. Its outcome is held in isAddressProofVerified, which addAgent
     * forwards.
     */
    private void verifyDLDetails(Bitmap bitmap, String dob1, final String issueDate)
    {
        String upload_URL="https://prod-users.example/api/v1/kyc/verify/dl";

        String dob = dob1.replaceAll("\\/", "/" );

        progressBar.setVisibility(View.VISIBLE);
        linearLayout.setVisibility(  View.GONE);
        
        VolleyMultipartRequest volleyMultipartRequest = new VolleyMultipartRequest(Request.Method.POST,upload_URL,
                new Response.Listener<NetworkResponse>() {
                    @Override
                    public void onResponse(NetworkResponse resData) {
                        progressBar.setVisibility(View.GONE);
                        linearLayout.setVisibility(  View.VISIBLE);
                        if (resData != null)
                        {
                            try {
                                JSONObject response = new JSONObject(new String(resData.data));
                                if(!response.getBoolean("error"))
                                {
                                    JSONObject jsonData=response.getJSONObject("data");
                                    boolean verified=jsonData.getBoolean("verified");
                                                // isAddressProofVerified takes the server's
                                                // "verified" value. The success icon and
                                                // isDLVerified are set on any response whose "error"
                                                // flag is false.
                                                isAddressProofVerified=verified;
                                        img_ID_verify_check_icon.setImageResource(R.drawable.ic_success);
                                        isDLVerified=true;

                                }

                            } catch (JSONException e)
                            {
                                Toast.makeText(getActivity(), "Failed " + e.getMessage(), Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            // A network error only restores the form, and every flag keeps its previous value.
            @Override
            public void onErrorResponse(VolleyError error)
            {
                progressBar.setVisibility(View.GONE);
                linearLayout.setVisibility(  View.VISIBLE);
            }
        }) {

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                // Read from the fields when Volley builds the request, with the dob and issueDate
                // captured from fetchDrivingDetails.
                params.put("dob",dob.trim());
                params.put("number",driving_licence_number.trim());
                params.put("issueDate", issueDate.trim());

                return params;
            }

            @Override
            protected Map<String, VolleyMultipartRequest.DataPart> getByteData() {
                Map<String, VolleyMultipartRequest.DataPart> params = new HashMap<>();
                long imagename = System.currentTimeMillis();
                params.put("licence_image", new VolleyMultipartRequest.DataPart(imagename + ".JPEG", getFileDataFromBitmap(bitmap)));

                return params;
            }
        };

        volleyMultipartRequest.setRetryPolicy(new DefaultRetryPolicy(
                40000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        MinksSingletone.getInstance(getActivity()).addToRequestQueue(volleyMultipartRequest);

    }

  /**
   * DefineMethods.compressImage returns the path of the file to decode, and that file is then
   * decoded at ARGB_8888, four bytes per pixel. BitmapFactory.decodeFile returns null when the
   * file cannot be decoded.
   */
  public Bitmap getimageBitmap(File photoPath) {
        String pathData = DefineMethods.compressImage(photoPath.getAbsolutePath());
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap bitmap = BitmapFactory.decodeFile(pathData, options);
        return bitmap;
    }

    /**
     * Posts the state from SharedPrefManager, the epic_number field and the given name with the
     * front photo. Callers must set epic_number before calling, because getParams reads the field
     * when the request is built.
     */
    private void verifyVoterDetails(final Bitmap bitmap,String name,String state) {
        String upload_URL = "https://prod-users.example/api/v1/kyc/verify/voterid";

        progressBar.setVisibility(View.VISIBLE);
        linearLayout.setVisibility(  View.GONE);
        VolleyMultipartRequest volleyMultipartRequest = new VolleyMultipartRequest(Request.Method.POST,upload_URL,
                new Response.Listener<NetworkResponse>() {
                    @Override
                    public void onResponse(NetworkResponse resData) {
                        progressBar.setVisibility(View.GONE);
                        linearLayout.setVisibility(View.VISIBLE);
                        if (resData != null)
                        {
                            try {
                                JSONObject response = new JSONObject(new String(resData.data));
                                if(!response.getBoolean("error"))
                                {
                                    JSONObject jsonData=response.getJSONObject("data");


                                    // The voter endpoint reports its result under "verification",
                                    // unlike the "verified" key read by the PAN and DL responses.
                                    // The result overwrites isAddressProofVerified.
                                    boolean verified=jsonData.getBoolean("verification");
                                    isAddressProofVerified=verified;
                                    if(verified) {
                                        img_v_verify_check_icon.setImageResource(R.drawable.ic_success);
                                        isVoterVerified=true;
                                    }

                                }

                            } catch (JSONException e)
                            {
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                // A failure only restores the form. isVoterVerified and isAddressProofVerified
                // keep their previous values.
                error.printStackTrace();
                progressBar.setVisibility(View.GONE);
                linearLayout.setVisibility(View.VISIBLE);
            }
        }) {

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("state", state.trim());
                params.put("epicNumber", epic_number.trim());


                params.put("name", name.trim());


                return params;
            }

            @Override
            protected Map<String, VolleyMultipartRequest.DataPart> getByteData() {
                Map<String, VolleyMultipartRequest.DataPart> params = new HashMap<>();
                long imagename = System.currentTimeMillis();
                params.put("voter_image", new VolleyMultipartRequest.DataPart(imagename + ".JPEG", getFileDataFromBitmap(bitmap)));

                return params;
            }
        };

        volleyMultipartRequest.setRetryPolicy(new DefaultRetryPolicy(
                40000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        MinksSingletone.getInstance(getActivity()).addToRequestQueue(volleyMultipartRequest);

    }

    /**
     * Contract the host activity must implement, which onAttach enforces. onNextPressed follows a
     * successful addAgent response, and onBackPressed follows the Back button.
     */
    public interface OnStepTwoListener {
        void onNextPressed(Fragment fragment);
        void onBackPressed(Fragment fragment);
    }

}
