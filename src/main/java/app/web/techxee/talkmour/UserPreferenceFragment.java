/*
 * Shows the settings screen from the user_pref XML and keeps it in step with the user's info and
 * settings nodes in the Firebase Realtime Database, in both directions. onCreatePreferences loads
 * the XML, registers this fragment as the SharedPreferences change listener, wires the share and
 * delete clicks, then attaches value listeners under users/<uid>/info and users/<uid>/settings
 * that copy database values into summaries and SharedPreferences. onSharedPreferenceChanged sends
 * edited keys back to their database children and applies dark mode. onCreateView adds an Edit
 * Profile button below the list, and onDestroy removes both kinds of listener using the references
 * kept in fields.
 */
package app.web.techxee.talkmour;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import app.web.techxee.talkmour.FirebaseData.Info;
import app.web.techxee.talkmour.FirebaseData.UserSettings;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

public class UserPreferenceFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

    static final String TAG = "UserPreferenceFragTAG";
    /**
     * Keys must match those in the preference XML; the START_* values are the exact strings
     * compared against the startMessages setting read from the database.
     */
    static final String OFFENSIVE_FILTER_KEY = "offensive_filter";
    static final String NOTIF_RINGTONE_KEY = "notif_ringtone";
    static final String SHOW_NOTIF_KEY = "show_notifs";
    static final String START_MESSAGES_KEY = "start_messages";
    static final String PROFILE_TYPE_KEY = "profile_type";
    static final String DELETE_KEY = "delete_account";
    static final String USER_KEY = "username";
    private static final CharSequence SHARE_KEY = "share_app";
    public final static String START_ALL = "all";
    public final static String START_NON_ANON = "non_anon";
    public final static String START_NONE = "none";
    public final static String PUBLIC_PROFILE = "public";
    public final static String PRIVATE_PROFILE = "private";
    public static final String DARK_MODE_KEY = "dark_mode";
    public static final String DARK_MODE_SETTING = "dark_mode_setting";
    Preference startMessagesPref;
    Preference profileTypePref;
    Preference usernamePref;
    Preference darkPref;
    /**
     * Last known values, used as defaults when onSharedPreferenceChanged reads SharedPreferences,
     * so a missing key keeps the previous value instead of writing a blank one.
     */
    String startMessages = START_ALL;
    boolean offensiveFilter = true;
    Context mContext;
    SharedPreferences spUserSettings;
    FirebaseAuth mAuth;
    String userId;
    String username = "";
    String profileType = "";
    private static final String CONTEXT_KEY = "context";
    Button editProfileBtn;
    /** The info and settings listeners, removed when the fragment is destroyed. */
    private DatabaseReference userInfoRef, userSettingsRef;
    private ValueEventListener infoListener, settingsListener;


    public void UserPreferenceFragment() {

    }

    /**
     * If the framework recreates the fragment, this is not called and onCreatePreferences falls
     * back to the activity.
     */
    public void setContext(Context context){
        mContext = context;


    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Must run before the findPreference calls below, which only find preferences already
        // added to this screen.
        addPreferencesFromResource(R.xml.user_pref);
        // Falls back to the host activity when setContext was never called, so every later use of
        // mContext has a context.
        if (mContext == null) mContext = getActivity();
        Log.d(TAG,"mContext: "+mContext);
        spUserSettings = PreferenceManager.getDefaultSharedPreferences(mContext);
        // Registered before the Firebase listeners run, so the values they write into
        // SharedPreferences also reach onSharedPreferenceChanged and are written straight back to
        // the database. Unregistered when the fragment is destroyed.
        spUserSettings.registerOnSharedPreferenceChangeListener(this);

        usernamePref = findPreference(USER_KEY);
        profileTypePref = findPreference(PROFILE_TYPE_KEY);
        startMessagesPref = findPreference(START_MESSAGES_KEY);
        darkPref = findPreference(DARK_MODE_KEY);
        Preference deletePref = findPreference(DELETE_KEY);
        Preference sharePref = findPreference(SHARE_KEY);

        // Listeners are attached only when the preference exists in the XML, so a layout without
        // the delete or share entry is skipped rather than failing.
        if(deletePref != null){
            deletePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    deleteUser();
                    return true; }
            });
        }
        if(sharePref!=null){
            sharePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Builds a store link from the running package name, so for a package a.b the
                    // link ends in id=a.b.
                    String link = "https://play.google.com/store/apps/details?id="+mContext.getPackageName();
                    String text = "Hey, Join me on this awesome app I found, Talkmour. You can find new people discuss, chat or vent with them and find new friends.\n"+link;

                    Log.d(TAG,"share link:" +link);
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.putExtra(Intent.EXTRA_TEXT,text);
                    sendIntent.setType("text/plain");
                    // A chooser with a null title shows the system picker each time instead of
                    // reusing a default target app.
                    Intent shareIntent = Intent.createChooser(sendIntent,null);
                    startActivity(shareIntent);
                    // Returning false reports the click as not handled, so the preference's own
                    // default handling may still run after the share sheet opens.
                    return false;
                }
            });
        }


        mAuth= FirebaseAuth.getInstance();
        // getUid() returns null when nobody is signed in; the activity then leaves for the start
        // screen, so nothing is read.
        userId= mAuth.getUid();
        if (userId == null) return;
        userInfoRef = FirebaseDatabase.getInstance().getReference().child("users").child(userId).child("info");

        // A persistent listener: it fires once with the current data and again on every later
        // change to the info node, until the fragment is destroyed.
        infoListener = userInfoRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // Maps the whole info node onto Info; the name and profile type become summaries,
                // and only the name is copied into SharedPreferences.
                Info info = snapshot.getValue(Info.class);

                username = info.getName();
                profileType = info.getProfileType();

                usernamePref.setSummary(username);
                profileTypePref.setSummary(profileType);

                SharedPreferences.Editor editor =  spUserSettings.edit();
                editor.putString(USER_KEY,username);
                editor.apply();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });

        userSettingsRef = FirebaseDatabase.getInstance().getReference().child("users").child(userId).child("settings");
        settingsListener = userSettingsRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                UserSettings settings = snapshot.getValue(UserSettings.class);

                SharedPreferences.Editor editor =  spUserSettings.edit();

                Log.d(TAG, "User settings, \n start messages: "+settings.getStartMessages() +"\n offensive filter: "+settings.isOffensiveFilter());
                editor.putString(START_MESSAGES_KEY,settings.getStartMessages());
                // Turns the stored value into readable text, so "non_anon" shows "Only
                // non-anonymous users"; a value matching none of the three cases leaves the
                // previous summary in place.
                switch (settings.getStartMessages()){
                    case START_ALL:
                        startMessagesPref.setSummary("Everyone");
                        break;
                    case START_NONE:
                        startMessagesPref.setSummary("No one");
                        break;
                    case START_NON_ANON:
                        startMessagesPref.setSummary("Only non-anonymous users");
                }
                // The offensive filter has no summary; its value only reaches SharedPreferences,
                // which updates the switch bound to that key.
                editor.putBoolean(OFFENSIVE_FILTER_KEY,settings.isOffensiveFilter());
                editor.apply();

            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreatePreferences, so changes made after this fragment
        // is gone are not written to the database by it.
        spUserSettings.unregisterOnSharedPreferenceChangeListener(this);
        // Both references are assigned only after a signed-in uid was found, so a null userInfoRef
        // means no database listener was ever added.
        if (userInfoRef != null) {
            userInfoRef.removeEventListener(infoListener);
            userSettingsRef.removeEventListener(settingsListener);
        }
    }

    /**
     * Shows a confirmation dialog; only the Delete button calls into Firebase Auth, and Cancel
     * just shows a toast.
     */
    private void  deleteUser(){
        Log.d(TAG,"DELETE KEY PRESSED");
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle("Delete Account").setMessage("Are you sure you want to delete your account?")
                .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        FirebaseUser  user = FirebaseAuth.getInstance().getCurrentUser();
                        if(user!=null){
                            // Deletion is asynchronous: the complete listener opens StartActivity
                            // only on success, and the failure listener logs the error and shows a
                            // toast.
                            user.delete()
                                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                                        @Override
                                        public void onComplete(@NonNull Task<Void> task) {
                                            if(task.isSuccessful()){
                                                Log.d(TAG,"User account deleted.");
                                                Intent intent = new Intent(mContext, StartActivity.class);
                                                // CLEAR_TOP removes the activities above an existing
                                                // StartActivity in the back stack, so Back does not
                                                // return to these settings.
                                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                mContext.startActivity(intent);
                                            }
                                        }
                                    }).addOnFailureListener(new OnFailureListener() {
                                        @Override
                                        public void onFailure(@NonNull Exception e) {
                                            e.printStackTrace();
                                            Toast.makeText(mContext, "Failed to delete account", Toast.LENGTH_SHORT).show();

                                        }
                                    });
                        }
                        else {
                            Log.d(TAG,"User is null");
                        }
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Toast.makeText(getContext(), "Operation Canceled", Toast.LENGTH_LONG).show();
                    }
                });
        builder.create().show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The cast expects the preference library's root view to be a LinearLayout; appending the
        // button there places it below the preference list.
        LinearLayout root = (LinearLayout) super.onCreateView(inflater,container,savedInstanceState);
        // Uses mContext, which is only set here if setContext was called, because
        // onCreatePreferences, the other place that sets it, has not run yet.
        editProfileBtn = new Button(mContext);
        editProfileBtn.setText("Edit Profile");
        editProfileBtn.setTextColor(Color.WHITE);
        editProfileBtn.setBackground(getResources().getDrawable(R.drawable.follow_btn));
        editProfileBtn.setTextSize(17);
        // Full width with height wrapping the text; the padding and margin numbers are raw pixels,
        // not dp.
        LinearLayout.LayoutParams lay = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        editProfileBtn.setPadding(20,10,20,10);
        lay.setMargins(8,0,8,8);
        editProfileBtn.setLayoutParams(lay);
        root.addView(editProfileBtn);
        editProfileBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(),EditProfileActivity.class);
                // getCurrentUser is expected to be non-null here because the host activity leaves
                // in onStart when nobody is signed in.
                intent.putExtra("UID",mAuth.getCurrentUser().getUid());
                startActivity(intent);
            }
        });
        return root;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Each case reads the new value, falling back to the last known field value, and writes it
        // to its database child; keys with no case, such as the notification keys, change nothing
        // here.
        switch (key){
            case START_MESSAGES_KEY:
                startMessages = sharedPreferences.getString(START_MESSAGES_KEY,startMessages);
                FirebaseDatabase.getInstance().getReference()
                        .child("users")
                        .child(userId)
                        .child("settings")
                        .child("startMessages")
                        .setValue(startMessages);
                break;
            case OFFENSIVE_FILTER_KEY:
                offensiveFilter = sharedPreferences.getBoolean(OFFENSIVE_FILTER_KEY,offensiveFilter);
                FirebaseDatabase.getInstance().getReference()
                        .child("users")
                        .child(userId)
                        .child("settings")
                        .child("offensiveFilter")
                        .setValue(offensiveFilter);
                break;
            case USER_KEY:
                // Also reached when the info listener copies the name from the database, which
                // writes the same name straight back to info/name.
                username = spUserSettings.getString(USER_KEY,username);
                FirebaseDatabase.getInstance().getReference()
                        .child("users")
                        .child(userId)
                        .child("info")
                        .child("name")
                        .setValue(username);
                break;
            case PROFILE_TYPE_KEY:
                profileType = spUserSettings.getString(PROFILE_TYPE_KEY,profileType);
                // A null or empty value is not written, so the database keeps its old profileType;
                // the value is stored lowercase, so "Public" becomes "public".
                if (profileType != null && !profileType.equals("")) {
                    FirebaseDatabase.getInstance().getReference()
                            .child("users")
                            .child(userId)
                            .child("info")
                            .child("profileType")
                            .setValue(profileType.toLowerCase());
                }
                break;
            case DARK_MODE_KEY:
                // Defaults to light mode when the key is unset; setDefaultNightMode applies to the
                // whole app and recreates started AppCompat activities.
                boolean isDarkMode = spUserSettings.getBoolean(DARK_MODE_KEY,false);
                if(isDarkMode){
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                }else {
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                }
        }

    }
}
