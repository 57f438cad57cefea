/*
 * Builds the Topics destination. A ViewPager is fed by TopicsPagerAdapter, a TabLayout bound to it
 * shows the adapter's custom tab views, and a button opens CreateTopicActivity.
 */
package app.web.techxee.talkmour;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import app.web.techxee.talkmour.Adapters.TopicsPagerAdapter;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;

/**
 * The topic lists (All, My Feed, Nearby) in a pager with custom tabs, and the button that opens
 * CreateTopicActivity. The lists hide and show that button while scrolling.
 */
public class TopicsFragment extends Fragment {

    /**
     * Static so the topic lists can reach the button. It holds the view from the latest
     * onCreateView and stays null until this fragment has built its view.
     */
    public static FloatingActionButton createTopicFab;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_topics, container, false);

        ViewPager viewPager = view.findViewById(R.id.topicsPager);
        TopicsPagerAdapter pagerAdapter = new TopicsPagerAdapter(getContext(), getChildFragmentManager());
        viewPager.setAdapter(pagerAdapter);

        TabLayout tabLayout = view.findViewById(R.id.topicsTabs);
        tabLayout.setupWithViewPager(viewPager);
        // setupWithViewPager makes one tab for each page, so the custom views are set afterwards,
        // one for each index below getCount.
        for (int i = 0; i < pagerAdapter.getCount(); i++) {
            tabLayout.getTabAt(i).setCustomView(pagerAdapter.getTabView(i));
        }

        createTopicFab = view.findViewById(R.id.createTopicFab);
        createTopicFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), CreateTopicActivity.class));
            }
        });
        return view;
    }
}
