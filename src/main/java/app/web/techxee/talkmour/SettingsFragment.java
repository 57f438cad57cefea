package app.web.techxee.talkmour;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.Objects;

public class SettingsFragment extends Fragment {


    FirebaseAuth mFirebaseAuth;
    Button logOutBtn, editInfoBtn;
    View view;
    private final String FTAG = "Firebase_Tag";
    private FirebaseUser user;
    private String userId;
    private TextView nameTv;
    private TextView ageTv;
    private Spinner gender;
    private TextView topicsTv;
    private TextView usernameTv;

    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }

    public SettingsFragment() {
        // Required empty public constructor
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment


        view = inflater.inflate(R.layout.fragment_settings,container,false);
        mFirebaseAuth = FirebaseAuth.getInstance();
        FirebaseDatabase mFirebaseDatabase = FirebaseDatabase.getInstance();
        usernameTv = view.findViewById(R.id.usernameTv);
        nameTv = view.findViewById(R.id.displayTv);
        ageTv = view.findViewById(R.id.ageTv);
        topicsTv = view.findViewById(R.id.topicsTv);
        gender = view.findViewById(R.id.genderSpinner);
        editInfoBtn = view.findViewById(R.id.editInfoBtn);


        // The log-out button uses the sendMessageBtn id from the settings layout.
        logOutBtn = view.findViewById(R.id.sendMessageBtn);
        logOutBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //sign out from the current account
                mFirebaseAuth.signOut();
                gotoStart();
            }
        });
        //Set the value of edit an info button
        editInfoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Send user to update info activity and there he can edit/update his info
                Intent editIntent = new Intent(getActivity(), EditProfileActivity.class);
                startActivity(editIntent);
            }
        });

        //Network operation dialog box
        final ProgressDialog pd = new ProgressDialog(getActivity());
        pd.setTitle("Fetching info from server");
        pd.setMessage("Fetching info  from server please wait");


        //Field to keep track of Firebase Current User
        user = mFirebaseAuth.getCurrentUser();
        // With no signed-in user, nothing is loaded and the dialog is never shown. onStart then
        // redirects to the start screen.
        if(user != null){
            //Start the progress dialog
            pd.show();
            //Getting the current user's id
            userId = user.getUid();
            //Retrieving the data
            DatabaseReference myRef = mFirebaseDatabase.getReference().child("users").child(userId).child("info");
            myRef.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // Each value is read as text; a missing field reads as empty.
                    String username=Objects.toString(dataSnapshot.child("username").getValue(), "");
                    String name=Objects.toString(dataSnapshot.child("name").getValue(), "");
                    String age=Objects.toString(dataSnapshot.child("age").getValue(), "");
                    // userGender and interestedIn are read and logged but never shown in any view.
                    String userGender=Objects.toString(dataSnapshot.child("gender").getValue(), "");
                    String interestedIn=Objects.toString(dataSnapshot.child("interested").getValue(), "");

                    Log.d(FTAG,"username is: "+username);
                    Log.d(FTAG, "interested in: "+interestedIn);

                    //Putting down the value to shown on the screen/views
                    usernameTv.setText(username);
                    nameTv.setText(name);
                    ageTv.setText(age);
                    //Dismiss the progress dialog
                    pd.dismiss();
                }

                @Override
                public void onCancelled(DatabaseError error) {
                    // Failed to read value
                    Log.w(FTAG, "Failed to read value.", error.toException());
                }
            });
        }



        return view;
    }

    // If no user is signed in, send them to the start screen
    @Override
    public void onStart() {
        super.onStart();
        // This covers the case of a sign-out that happens elsewhere while the fragment is off
        // screen.
        if(mFirebaseAuth.getCurrentUser() == null){
            Log.d("Chat Beta", "MainActivity: The user is not logged in");
            gotoStart();
        }
    }
    private void gotoStart() {
        //Go to the start activity and close the current one
        Intent intent = new Intent(getActivity(), StartActivity.class);

        startActivity(intent);
        // getActivity() is null when the fragment is detached. Calling this from a callback that
        // arrives after detach would throw.
        getActivity().finish();
    }
}
