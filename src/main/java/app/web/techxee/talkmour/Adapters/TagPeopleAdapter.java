/*
 * Lists people who can be tagged in a topic being created, each row paired by index with that
 * person's key. Each bind fills in the name and status and wires a tag button that toggles the
 * person in or out of the topic. The toggle calls addTagInTopic or removeTagInTopic on the hosting
 * CreateTopicActivity with the key and swaps the button icon. If the row's context is not a
 * CreateTopicActivity, a tap changes nothing.
 */
package app.web.techxee.talkmour.Adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.web.techxee.talkmour.CreateTopicActivity;
import app.web.techxee.talkmour.FirebaseData.Info;
import app.web.techxee.talkmour.R;

import com.google.firebase.database.FirebaseDatabase;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

public class TagPeopleAdapter extends RecyclerView.Adapter<TagPeopleAdapter.UserViewHolder> {

    private Context mContext;
    private FirebaseDatabase mDb;
    private ArrayList<Info> mUser;
    private ArrayList<String> friendsKey;

    public TagPeopleAdapter(Context context, ArrayList<Info>user, ArrayList<String> friendsK){
        mContext = context;
        mUser = user;
        mDb = FirebaseDatabase.getInstance();
        friendsKey = friendsK;
    }

    @Override
    public UserViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.user_list_layout, parent, false);
        return new UserViewHolder(view);
    }

    @Override
    public void onBindViewHolder(UserViewHolder holder, int position) {
        // Both lists are read at the same position, so friendsKey must be at least as long as
        // mUser.
        holder.bindUser(mUser.get(position), friendsKey.get(position));
    }

    @Override
    public int getItemCount() {
        return mUser.size();
    }

    public class UserViewHolder extends RecyclerView.ViewHolder {
        public TextView usernameTv;
        public TextView statusTv;
        CircleImageView userImage;
        ImageView onlineIv;
        private Context mContext;
        private ImageButton tagBtn;
        /**
         * Whether this row's person is tagged, so each row adds on its first tap and removes on
         * the next.
         */
        private boolean tag = false;
        public UserViewHolder(View itemView) {
            super(itemView);
            usernameTv = itemView.findViewById(R.id.usernameTv);
            statusTv = itemView.findViewById(R.id.statusTv);
            // The instanceof checks in the tag button listener test this context, taken from the
            // inflated item view.
            mContext = itemView.getContext();
            userImage = itemView.findViewById(R.id.userIv);
            onlineIv = itemView.findViewById(R.id.onlineIv);
            tagBtn = itemView.findViewById(R.id.addTagBtn);
        }

        public void bindUser(final Info user, final String key){
            usernameTv.setText(user.getName());
            statusTv.setText(user.getStatus());

            tagBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d("Tag People Adapter ","Tag button is clicked");
                    // tag and the icon change only inside the instanceof branch, so the state
                    // flips only when the host activity actually received the add or remove call.
                    if(!tag) {
                        if (mContext instanceof CreateTopicActivity) {
                            ((CreateTopicActivity) mContext).addTagInTopic(key);
                            tag = true;
                            tagBtn.setImageResource(R.drawable.remove_tag);
                        }
                    }
                    else {
                        if (mContext instanceof CreateTopicActivity) {
                            ((CreateTopicActivity) mContext).removeTagInTopic(key);
                            tag = false;
                            tagBtn.setImageResource(R.drawable.ic_add_topic);
                        }

                    }
                }
            });

            // The listener keeps the Info passed in at this bind.
            itemView.setOnClickListener(new MyOnClickListener(user));
        }

        private class MyOnClickListener implements View.OnClickListener {
            Info user;

            public MyOnClickListener(Info info){
                this.user = info;
            }

            @Override
            public void onClick(View v) {
            }
        }

    }
}
