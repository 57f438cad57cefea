/*
 * Lets a signed-in user pick an age bracket and a gender for their profile, and switch whether
 * their location is shown. onCreate attaches Realtime Database listeners under users/<uid>/info so
 * that stored age, gender and location drive the button styles and the location text, while the
 * age and gender fields hold the pending choice until Save. Save asks for confirmation, reads
 * lastUpdated/timestamp, and writes age and gender only when no timestamp exists or seven days
 * have passed. The location toggle keeps its flag both in default SharedPreferences and under
 * settings/showLocation. Turning it on checks permissions, then getLocation checks device settings
 * and takes one fix, which onLocationChanged stores as coordinates and a region string.
 */
package app.web.techxee.talkmour;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import app.web.techxee.talkmour.FirebaseData.MyAddress;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class EditProfileActivity extends BaseActivity{

    /**
     * Default preferences for the app; only the LOC_KEY flag is read or written through them here.
     */
    SharedPreferences spUserSettings;
    /**
     * Written by the location toggle and again by getLocation when the settings check succeeds;
     * onCreate reads it to restore the button state.
     */
    public static final String LOC_KEY= "locationSet";
    /**
     * Mirrors LOC_KEY for this screen and decides which branch the location button takes on each
     * tap.
     */
    private boolean showLocation = false;
    /**
     * Set after the first fix is handled by getLatestLocation, or after any update callback in
     * getLocation. Nothing here resets it, so later fixes on this activity instance are not passed
     * to onLocationChanged.
     */
    boolean locUpdated = false;
    /**
     * Every database path in this class is built from this id, so the screen relies on a signed-in
     * user.
     */
    String uId;
    /**
     * -1 means no bracket chosen; displaySelectedAge has no case for it, so no age button is
     * highlighted. Only 15, 17, 21, 26, 30 and 35 map to buttons.
     */
    int age =-1;
    Button maleBtn, femaleBtn, saveBtn;
    Button btn15, btn17, btn21, btn26, btn30, btn35, locationBtn;
    TextView locationTv;
    /**
     * Holds the stored gender until a gender button is pressed; "not set" when none is stored.
     */
    String gender = "not set";
    private static final String TAG = "EditProfileActivity";
    public static Boolean locBool = true;

    /**
     * Filled in by the success callback in getLatestLocation, together with locUpdated.
     */
    Location mLocation = null;
    private FusedLocationProviderClient mFusedLocationClient;
    private LocationRequest mLocationRequest;
    private long UPDATE_INTERVAL = 60 * 1000;  /* 60 secs */
    private long FASTEST_INTERVAL = 2000; /* 2 sec */

    /**
     * Request code used by getPermission and getLocation; onRequestPermissionsResult only reacts
     * to this code.
     */
    static final int PERMISSION_LOACATION = 1;
    /**
     * Passed when the system dialog for changing location settings is launched, so its answer
     * returns under this code.
     */
    private static final int REQUEST_CHECK_SETTINGS = 99;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);


        // showLocation defaults to false when the key has never been written, such as on first
        // run.
        spUserSettings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        showLocation = spUserSettings.getBoolean(LOC_KEY, false);

        uId = FirebaseAuth.getInstance().getUid();
        Log.d(TAG, "Recieved UID is: "+uId);
        maleBtn = findViewById(R.id.maleBtn);
        femaleBtn = findViewById(R.id.femaleBtn);
        saveBtn = findViewById(R.id.saveBtn);

        locationBtn = findViewById(R.id.locationBtn);
        locationTv = findViewById(R.id.locationTv);
        // With the stored flag on, the button starts in its selected "Hide location" style.
        // permissionGranted is set from the flag without checking, and the first tap takes the
        // hide branch.
        if(showLocation)
        {
            permissionGranted = true;
            locationBtn.setBackground(getResources().getDrawable(R.drawable.btn_selected));
            locationBtn.setTextColor(Color.WHITE);
            locationBtn.setText("Hide location");
        }

        btn15 = findViewById(R.id.btn15);
        btn17 = findViewById(R.id.btn17);
        btn21 = findViewById(R.id.btn21);
        btn26 = findViewById(R.id.btn26);
        btn30 = findViewById(R.id.btn30);
        btn35 = findViewById(R.id.btn35);

        // age, location and gender share the prefix users/<uid>/info, which onLocationChanged also
        // writes under.
        final DatabaseReference ageRef = FirebaseDatabase.getInstance().getReference().child("users").child(uId).child("info").child("age");
        final DatabaseReference locRef = FirebaseDatabase.getInstance().getReference().child("users")
                .child(uId).child("info").child("location");

        // A persistent listener, so locationTv follows the server value and changes again whenever
        // onLocationChanged writes a new region string. A missing value clears the text.
        locRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                String val = dataSnapshot.getValue(String.class);
                locationTv.setText(val);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
        ageRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // This is a one-time read of the stored age into the field, so Save keeps the
                // server value when no age button is pressed. With no stored age it stays -1.
                if (dataSnapshot.exists()) {
                    age = dataSnapshot.getValue(Integer.class);
                }

            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });

        // Each age button only sets the pending age and restyles the buttons. Nothing reaches the
        // database until Save is confirmed.
        btn15.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                age = 15;

                displaySelectedAge(age);
            }
        });

        btn17.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                age = 17;

                displaySelectedAge(age);

            }
        });

        btn21.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                age = 21;

                displaySelectedAge(age);

            }
        });

        btn26.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                age = 26;
                displaySelectedAge(age);
            }
        });

        btn30.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                age = 30;
                displaySelectedAge(age);
            }
        });

        btn35.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                age = 35;
                displaySelectedAge(age);
            }
        });

        // Used both by the Save flow to write the choice and by the persistent listener below to
        // restyle the buttons.
        final DatabaseReference genderRef = FirebaseDatabase.getInstance().getReference().child("users").child(uId).child("info").child("gender");

        // setBackground exists from API 16 (JELLY_BEAN) on. On older devices the choice is still
        // recorded in gender, only the styling is skipped.
        maleBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gender = "male";
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    maleBtn.setBackground(getResources().getDrawable(R.drawable.btn_selected));
                    femaleBtn.setBackground(getResources().getDrawable(R.drawable.btn_gender_border));
                    maleBtn.setTextColor(Color.WHITE);
                    femaleBtn.setTextColor(Color.BLACK);
                }


            }
        });

        femaleBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gender = "female";
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    femaleBtn.setBackground(getResources().getDrawable(R.drawable.btn_selected));
                    maleBtn.setBackground(getResources().getDrawable(R.drawable.btn_gender_border));
                    femaleBtn.setTextColor(Color.WHITE);
                    maleBtn.setTextColor(Color.BLACK);
                }

            }
        });

        // Save goes through a confirmation dialog, then a one-time read of the timestamp. The
        // decision on whether to write is made inside that read's callback.
        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(EditProfileActivity.this)
                .setTitle("Are you sure?")
                .setMessage("You'll only be able to change your details after 7 days only. Are you sure you want to update it?")
                        .setPositiveButton("Yes, Change", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                                // The timestamp lives under info/lastUpdated/timestamp and is
                                // written only by this flow, using the server's clock.
                                FirebaseDatabase.getInstance().getReference().child("users").child(uId)
                                        .child("info").child("lastUpdated").child("timestamp")
                                        .addListenerForSingleValueEvent(new ValueEventListener() {
                                            @Override
                                            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                                if(!dataSnapshot.exists()){
                                                    genderRef.setValue(gender);
                                                    ageRef.setValue(age);
                                                    Toast.makeText(EditProfileActivity.this,"Updated", Toast.LENGTH_SHORT).show();
                                                    finish();
                                                }
                                                // The current time comes from the device clock,
                                                // while lastUpdated was set by the server, so the
                                                // seven-day check compares the two clocks.
                                                Long timeMillis = System.currentTimeMillis();
                                                Long lastUpdated = dataSnapshot.getValue(Long.class);
                                                Log.d(TAG, "lastUpdated: "+ lastUpdated);
                                                // When no timestamp exists, lastUpdated is null here
                                                // too. So this branch is what stamps the first save
                                                // with the server time.
                                                if(lastUpdated==null )
                                                {
                                                    genderRef.setValue(gender);
                                                    ageRef.setValue(age);
                                                    // ServerValue.TIMESTAMP is a placeholder that the
                                                    // database replaces with its own time in
                                                    // milliseconds when the write is applied.
                                                    dataSnapshot.getRef().setValue(ServerValue.TIMESTAMP);
                                                }
                                                else if(  (lastUpdated+7*24*60*60*1000) <= timeMillis )
                                                {
                                                    genderRef.setValue(gender);
                                                    ageRef.setValue(age);
                                                    dataSnapshot.getRef().setValue(ServerValue.TIMESTAMP);
                                                    Toast.makeText(EditProfileActivity.this,"Updated", Toast.LENGTH_SHORT).show();
                                                    finish();
                                                }
                                                else {

                                                    // toDays truncates the time that remains. For
                                                    // example, 60 hours left is 216,000,000 ms, which
                                                    // gives 2 days; less than one day left shows 0.
                                                    long days = TimeUnit.MILLISECONDS.toDays( (lastUpdated + (7*24*60*60*1000) - timeMillis) );
                                                    Toast.makeText(EditProfileActivity.this,
                                                            "The bio can only be updated after "+days+" days", Toast.LENGTH_SHORT).show();
                                                }
                                            }

                                            @Override
                                            public void onCancelled(@NonNull DatabaseError databaseError) {
                                                // A cancelled read only logs the error. Neither
                                                // value is written, and the activity stays open.
                                                Log.e(TAG, "Error occurred in saving the values: "+databaseError.getMessage());
                                            }
                                        });
                            }})
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) { }
                        })
                        .show();
            }
        });

        // Unlike the one-time read above, this listener only restyles the buttons and does not set
        // the age field. It fires again after Save writes a new age. A missing age maps to -1, so
        // no button is highlighted.
        ageRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                Integer ageVal = dataSnapshot.getValue(Integer.class);
                displaySelectedAge(ageVal == null ? -1 : ageVal);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });

        // This listener overwrites the pending gender field on every server change. A change
        // arriving after a tap replaces the unsaved choice, though the buttons keep their last
        // style unless the new value is "male" or "female".
        genderRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                String genderVal = dataSnapshot.getValue(String.class);
                gender = genderVal == null ? "not set" : genderVal;
                // The gender value is compared as an exact lowercase string. Anything other than
                // "male" or "female", or no value, leaves both buttons unchanged.
                if(gender.equals("female"))
                {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        femaleBtn.setBackground(getResources().getDrawable(R.drawable.btn_selected));
                        maleBtn.setBackground(getResources().getDrawable(R.drawable.btn_gender_border));
                        femaleBtn.setTextColor(Color.WHITE);
                        maleBtn.setTextColor(Color.BLACK);
                    }
                }
                else if(gender.equals("male"))
                {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        maleBtn.setBackground(getResources().getDrawable(R.drawable.btn_selected));
                        femaleBtn.setBackground(getResources().getDrawable(R.drawable.btn_gender_border));
                        maleBtn.setTextColor(Color.WHITE);
                        femaleBtn.setTextColor(Color.BLACK);
                    }
                }

            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });

        // Server copy of the toggle, kept under settings rather than info.
        final DatabaseReference showLocRef = FirebaseDatabase.getInstance().getReference().child("users")
                .child(uId).child("settings").child("showLocation");
        // The two branches mirror each other: update the local preference, the field, the button
        // style and the server flag. The server result only selects which toast is shown.
        locationBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hiding needs no permission. The preference is applied whether or not the server
                // write succeeds, since apply is called after the listeners are attached, not from
                // inside them.
                if(showLocation == true){
                    SharedPreferences.Editor editor = spUserSettings.edit();
                    editor.putBoolean(LOC_KEY, false);
                    showLocation = false;

                    locationBtn.setBackground(getResources().getDrawable(R.drawable.btn_gender_border));
                    locationBtn.setTextColor(Color.BLACK);
                    locationBtn.setText("Show location");

                    showLocRef.setValue(showLocation).addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            Toast.makeText(EditProfileActivity.this,
                                    "Settings Updated on Server",Toast.LENGTH_SHORT).show();
                        }
                    }).addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            Toast.makeText(EditProfileActivity.this,
                                    "Failed to update value on server. Check your internet connection and try again", Toast.LENGTH_LONG).show();
                        }
                    });
                    editor.apply();
                }
                else{
                    // getPermission only requests when something is missing, and the answer
                    // arrives later. The check below uses the value hasPermissions just stored. So
                    // when permission is missing, the first tap only shows the system prompt, and
                    // a later tap after granting turns the location on.
                    getPermission(Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.ACCESS_COARSE_LOCATION);
                    if(permissionGranted)
                    {
                        // The flag, the style and the server value are switched on right away,
                        // without waiting for getLocation to obtain a fix or for the settings
                        // check to finish.
                        getLocation();
                        SharedPreferences.Editor editor = spUserSettings.edit();
                        editor.putBoolean(LOC_KEY, true);
                        showLocation = true;
                        locationBtn.setBackground(getResources().getDrawable(R.drawable.btn_selected));
                        locationBtn.setTextColor(Color.WHITE);
                        locationBtn.setText("Hide location");

                        showLocRef.setValue(showLocation).addOnSuccessListener(new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void aVoid) {
                                Toast.makeText(EditProfileActivity.this,
                                        "Settings Updated on Server",Toast.LENGTH_SHORT).show();
                            }
                        }).addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                Toast.makeText(EditProfileActivity.this,
                                        "Failed to update value on server. Check your internet connection and try again", Toast.LENGTH_LONG).show();
                            }
                        });
                        editor.apply();
                    }
                }
            }
        });

    }

    /**
     * Highlights the button for one of the six brackets. Each case resets the other five to the
     * border style with black text. Any other value, such as -1, leaves every button as it was.
     */
    public void displaySelectedAge(int selAge)
    {
        switch (selAge){
            case 15:
                // As in the gender buttons, styling is skipped below API 16.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

                    btn17.setBackground(getResources().getDrawable(R.drawable.btn_gender_border));
                    btn21.setBackground(getResources().getDrawable(R.drawable.btn_gender_border));
                    btn17.setBackground(getResources().getDrawable(R.drawable.btn_gender_border));
                    btn26.setBackground(getResources().getDrawable(R.drawable.btn_gender_border));
                    btn30.setBackground(getResources().getDrawable(R.drawable.btn_gender_border));

                    btn15.setBackground(getResources().getDrawable(R.drawable.btn_selected));
                    btn35.setBackground(getResources().getDrawable(R.drawable.btn_gender_border));
                    btn15.setTextColor(Color.WHITE);
                    btn17.setTextColor(Color.BLACK);
                    btn21.setTextColor(Color.BLACK);
                    btn26.setTextColor(Color.BLACK);
                    btn30.setTextColor(Color.BLACK);
                    btn35.setTextColor(Color.BLACK);
                }
                break;

            case 17:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    btn15.setBackground(getResources().getDrawable(R.drawable.btn_gender_border));
                    btn21.setBackground(getResources().getDrawable(R.drawable.btn_gender_border));
                    btn15.setBackground(getResources().getDrawable(R.drawable.btn_gender_border));
                    btn26.setBackground(getResources().getDrawable(R.drawable.btn_gender_border));
                    btn30.setBackground(getResources().getDrawable(R.drawable.btn_gender_border));
                    btn35.setBackground(getResources().getDrawable(R.drawable.btn_gender_border));

                    btn17.setBackground(getResources().getDrawable(R.drawable.btn_selected));
                    btn17.setTextColor(Color.WHITE);
                    btn15.setTextColor(Color.BLACK);
                    btn21.setTextColor(Color.BLACK);
                    btn26.setTextColor(Color.BLACK);
                    btn30.setTextColor(Color.BLACK);
                    btn35.setTextColor(Color.BLACK);
                }
                break;

            case 21:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

                    btn35.setBackground(getResources().getDrawable(R.drawable.btn_gender_border));
                    btn15.setBackground(getResources().getDrawable(R.drawable.btn_gender_border));
                    btn17.setBackground(getResources().getDrawable(R.drawable.btn_gender_border));
                    btn26.setBackground(getResources().getDrawable(R.drawable.btn_gender_border));
                    btn30.setBackground(getResources().getDrawable(R.drawable.btn_gender_border));

                    btn21.setBackground(getResources().getDrawable(R.drawable.btn_selected));
                    btn21.setTextColor(Color.WHITE);
                    btn17.setTextColor(Color.BLACK);
                    btn15.setTextColor(Color.BLACK);
                    btn26.setTextColor(Color.BLACK);
                    btn30.setTextColor(Color.BLACK);
                    btn35.setTextColor(Color.BLACK);
                }
                break;

            case 26:

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    btn21.setBackground(getResources().getDrawable(R.drawable.btn_gender_border));
                    btn15.setBackground(getResources().getDrawable(R.drawable.btn_gender_border));
                    btn17.setBackground(getResources().getDrawable(R.drawable.btn_gender_border));
                    btn35.setBackground(getResources().getDrawable(R.drawable.btn_gender_border));
                    btn30.setBackground(getResources().getDrawable(R.drawable.btn_gender_border));

                    btn26.setBackground(getResources().getDrawable(R.drawable.btn_selected));
                    btn26.setTextColor(Color.WHITE);
                    btn17.setTextColor(Color.BLACK);
                    btn21.setTextColor(Color.BLACK);
                    btn15.setTextColor(Color.BLACK);
                    btn30.setTextColor(Color.BLACK);
                    btn35.setTextColor(Color.BLACK);
                }

                break;

            case 30:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    btn21.setBackground(getResources().getDrawable(R.drawable.btn_gender_border));
                    btn15.setBackground(getResources().getDrawable(R.drawable.btn_gender_border));
                    btn17.setBackground(getResources().getDrawable(R.drawable.btn_gender_border));
                    btn26.setBackground(getResources().getDrawable(R.drawable.btn_gender_border));
                    btn35.setBackground(getResources().getDrawable(R.drawable.btn_gender_border));

                    btn30.setBackground(getResources().getDrawable(R.drawable.btn_selected));
                    btn30.setTextColor(Color.WHITE);
                    btn17.setTextColor(Color.BLACK);
                    btn21.setTextColor(Color.BLACK);
                    btn26.setTextColor(Color.BLACK);
                    btn15.setTextColor(Color.BLACK);
                    btn35.setTextColor(Color.BLACK);
                }
                break;

            case 35:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    btn21.setBackground(getResources().getDrawable(R.drawable.btn_gender_border));
                    btn15.setBackground(getResources().getDrawable(R.drawable.btn_gender_border));
                    btn17.setBackground(getResources().getDrawable(R.drawable.btn_gender_border));
                    btn26.setBackground(getResources().getDrawable(R.drawable.btn_gender_border));
                    btn30.setBackground(getResources().getDrawable(R.drawable.btn_gender_border));

                    btn35.setBackground(getResources().getDrawable(R.drawable.btn_selected));
                    btn35.setTextColor(Color.WHITE);
                    btn17.setTextColor(Color.BLACK);
                    btn15.setTextColor(Color.BLACK);
                    btn21.setTextColor(Color.BLACK);
                    btn26.setTextColor(Color.BLACK);
                    btn30.setTextColor(Color.BLACK);
                    btn21.setTextColor(Color.BLACK);
                }
                break;

        }
    }

    /**
     * Shows a toast and asks for all the given permissions in one request, under
     * PERMISSION_LOACATION. Calling it also refreshes permissionGranted through hasPermissions.
     */
    public void getPermission(String... permissions) {
        if(!hasPermissions(this, permissions)) {
            Toast.makeText(this, "Please provide the required permission", Toast.LENGTH_SHORT).show();
            ActivityCompat.requestPermissions(this, permissions, EditProfileActivity.PERMISSION_LOACATION);
        }
    }
    /**
     * Written by hasPermissions, onRequestPermissionsResult and onCreate; read only by the
     * location toggle.
     */
    boolean permissionGranted = false;
    /**
     * Returns false at the first permission not granted. A null context or null array counts as
     * granted. The side effect on permissionGranted is what the toggle relies on after calling
     * getPermission.
     */
    public boolean hasPermissions(Context context, String... permissions) {
        if (context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    permissionGranted = false;
                    return false;
                }
            }
        }
        permissionGranted = true;
        return true;
    }

    /**
     * Only grantResults[0] is checked, and it follows the order of the request. With fine then
     * coarse location requested, the flag tracks fine location alone. An empty array from a
     * cancelled request gives false.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case EditProfileActivity.PERMISSION_LOACATION:{
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    permissionGranted = true;
                } else {
                    permissionGranted = false;
                }
                return;
            }
        }
    }

    /**
     * Asks asynchronously for the last known location and returns mLocation as it stands at the
     * call. The success callback sets the field later, so an early call can return null.
     */
    public Location getLatestLocation() {
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
        }
        mFusedLocationClient.getLastLocation()
                .addOnSuccessListener(new OnSuccessListener<Location>() {
                    @Override
                    public void onSuccess(Location location) {
                        // The last known location may be null
                        if (location != null && !locUpdated) {
                            // onLocationChanged runs before mLocation and locUpdated are set. Both
                            // happen on the same callback, so no other fix can slip in between.
                            onLocationChanged(location);
                            mLocation = location;
                            locUpdated = true;
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Log.e(TAG, "Error trying to get last GPS location");
                        e.printStackTrace();
                    }
                });
        return mLocation;
    }

    /**
     * Geocoder.getFromLocation blocks while it looks up at most one address, and throws
     * IOException when the lookup fails. An empty or null result makes this return null, which
     * onLocationChanged treats as nothing to store.
     */
    public String getAddress(Location location) throws IOException {


        String loc = null;
        Geocoder geocoder = new Geocoder(this);

        List<Address> addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
        //get best assumption for location
        if (addresses != null && addresses.size() > 0) {
            Address address = addresses.get(0);
            // Missing parts appear as "null" after concatenation and are stripped by the replaces.
            // For example, area null and country "Canada" gives "null, Canada", then " Canada".
            // Area "Ontario" with country null gives "Ontario, null", then "Ontario, ".
            String area = address.getAdminArea();
            loc = area + ", " + address.getCountryName();
            loc = loc.replace("null,", "");
            loc = loc.replace(",null", "");
            loc = loc.replace("null", "");
        }
        Log.d(TAG, "Address of the user:" + loc);
        return loc;
    }

    public void getLocation(){
        // The client is used only for the legacy SettingsApi check; the updates go through
        // FusedLocationProviderClient.
        final GoogleApiClient googleApiClient = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API).build();
        googleApiClient.connect();

        // This local request, at 10 s with a 5 s fastest interval, is used in place of the
        // mLocationRequest field. Both the settings check and the updates use these values.
        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setInterval(10000); // 10 seconds, in milliseconds
        locationRequest.setFastestInterval(5000); // 5 seconds, in milliseconds


        // The settings check is built from the same request used for the updates, so it checks for
        // high-accuracy location.
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequest);
        builder.setAlwaysShow(true);
        PendingResult<LocationSettingsResult> result =
                LocationServices.SettingsApi.checkLocationSettings(googleApiClient, builder.build());
        result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
            @Override
            public void onResult(LocationSettingsResult result) {
                final Status status = result.getStatus();
                switch (status.getStatusCode()) {
                    // Writes LOC_KEY true to the same default preferences the toggle uses, which
                    // is the value the toggle has already stored.
                    case LocationSettingsStatusCodes.SUCCESS:
                        // All location settings are satisfied.
                        Log.i(TAG, "All location settings are satisfied.");
                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit();
                        editor.putBoolean(LOC_KEY, true);
                        editor.apply();
                        editor.commit();
                        break;
                    // startResolutionForResult shows the system dialog for turning location on.
                    // The user's answer comes back under REQUEST_CHECK_SETTINGS, not through this
                    // callback.
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        // Location settings are not satisfied. But could be
                        // fixed by showing the user a dialog.
                        Log.i(TAG, "Location settings are not satisfied. Show the user a dialog to" +
                                " upgrade location settings ");

                        try {
                            // Show the dialog by calling startResolutionForResult()
                            status.startResolutionForResult(EditProfileActivity.this, REQUEST_CHECK_SETTINGS);
                        } catch (IntentSender.SendIntentException e) {
                            Log.i(TAG, "PendingIntent unable to execute request.");
                        }
                        break;
                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                        // Location settings are inadequate, and cannot be fixed here.
                        // Dialog not created.
                        Log.i(TAG, "Location settings are inadequate, and cannot be " +
                                "fixed here. Dialog not created.");
                        break;
                }
            }
        });

        // This runs right after the settings check is sent, without waiting for its callback. So
        // updates may be requested while the settings dialog is still pending.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Under PERMISSION_LOACATION the answer updates permissionGranted. No updates are
            // requested on this path until getLocation runs again.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.ACCESS_COARSE_LOCATION},
                    PERMISSION_LOACATION);
        }
        else {//if permissions are granted
            // Looper.myLooper delivers callbacks on the calling thread's looper. From the toggle's
            // click handler that is the main thread.
            FusedLocationProviderClient fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

            fusedLocationClient.requestLocationUpdates(locationRequest, new LocationCallback() {
                @Override
                public void onLocationResult(LocationResult locationResult) {

                    // Only the first non-null fix is handled. After any callback, even one with no
                    // location, locUpdated is set and the updates are removed.
                    if (locationResult.getLastLocation() != null && !locUpdated) {
                        onLocationChanged(locationResult.getLastLocation());

                    }
                    locUpdated =true;
                    // Inside the callback, this is the LocationCallback itself, so the updates
                    // stop after the first delivery.
                    fusedLocationClient.removeLocationUpdates(this);
                }

            }, Looper.myLooper());
        }
    }

    /**
     * Writes twice under info. The first write is a MyAddress built from longitude then latitude
     * as strings, stored under address. The second is the geocoded region string under location,
     * which the listener in onCreate shows in locationTv.
     */
    public void onLocationChanged(Location location) {
        // New location has now been determined
        String msg = "Updated Location: " +
                Double.toString(location.getLatitude()) + "," +
                Double.toString(location.getLongitude());

        MyAddress address = new MyAddress(String.valueOf(location.getLongitude())
                , String.valueOf(location.getLatitude()));
        FirebaseDatabase.getInstance().getReference().child("users").child(uId).child("info").child("address").setValue(address);

        //also save to complete address
        try {
            // A failed geocoding lookup is only logged. The coordinate write above has already
            // been issued by then.
            String completeAddress = getAddress(location);
            if (completeAddress != null) {
                Log.d(TAG, "Address: " + completeAddress);
                FirebaseDatabase.getInstance().getReference().child("users").child(uId).child("info").child("location").setValue(completeAddress);
            }
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(TAG, "Error occurred: " + e.getMessage());
        }
    }

    /**
     * Checks through Values.hasPermissions and requests with code 99, the same number as
     * REQUEST_CHECK_SETTINGS. onRequestPermissionsResult handles only PERMISSION_LOACATION, so
     * this answer does not change permissionGranted.
     */
    public void askPermissions(Context context, String... permissions) {
        if (!Values.hasPermissions(context, permissions)) {
            ActivityCompat.requestPermissions(this, permissions, 99);
        }
    }
}
