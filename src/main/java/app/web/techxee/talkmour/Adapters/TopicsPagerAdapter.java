/*
 * Supplies the three pages of the topics pager: all topics, the user's feed, and nearby topics. It
 * also builds a custom tab view for each. tabTitles and imageResId are paired by index, and
 * getCount fixes the pages at three, so positions run from 0 to 2.
 */
package app.web.techxee.talkmour.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import app.web.techxee.talkmour.AllTopicsFragment;
import app.web.techxee.talkmour.FeedTopicsFragment;
import app.web.techxee.talkmour.NearTopicsFragment;
import app.web.techxee.talkmour.R;

public class TopicsPagerAdapter extends FragmentPagerAdapter {
    private String[] tabTitles = new String[]{ "Topics", "My Feed", "Nearby"};
    private int[] imageResId = new int[]{
            R.drawable.ic_topics,
            R.drawable.ic_favorite,
            R.drawable.ic_nearby
    };
    private Context mContext;

    public TopicsPagerAdapter(Context context, FragmentManager fm) {
        super(fm);
        mContext = context;
    }

    @Override
    public Fragment getItem(int position) {
        // Returns a new fragment for positions 0 to 2 and null for any other. FragmentPagerAdapter
        // calls getItem only when it holds no fragment yet for that position.
        if(position==0)
            return new AllTopicsFragment();
        else if (position==1)
            return new FeedTopicsFragment();
        else if (position==2)
            return new NearTopicsFragment();
        else
            return null;
    }


        public View getTabView(int position) {
            // Custom tab view with the tab's title and icon
            View v = LayoutInflater.from(mContext).inflate(R.layout.topic_tab_layout, null);
            TextView tv = v.findViewById(R.id.tabTv);
            tv.setText(tabTitles[position]);
            ImageView img = v.findViewById(R.id.tabIv);
            img.setImageResource(imageResId[position]);
            return v;
    }

    @Override
    public int getCount() {
        // Must match the length of both arrays, or getTabView throws
        // ArrayIndexOutOfBoundsException for a position past the end.
        return 3;
    }

}
