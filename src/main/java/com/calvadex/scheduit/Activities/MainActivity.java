package com.calvadex.scheduit.Activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.localytics.android.Localytics;
import com.mikepenz.actionitembadge.library.ActionItemBadge;
import com.calvadex.scheduit.Fragments.AnnouncementsFragment;
import com.calvadex.scheduit.Fragments.NewsFragment;
import com.calvadex.scheduit.Fragments.ScheduleFragment;
import com.calvadex.scheduit.Fragments.SuggestionsFragment;
import com.calvadex.scheduit.LoggedOutActivities.MainLoggedOut;
import com.calvadex.scheduit.Objects.Interfaces.IActivity;
import com.calvadex.scheduit.Onboarding.YourIndustryActivity;
import com.calvadex.scheduit.R;
import com.calvadex.scheduit.ScheduitApplication;
import com.calvadex.scheduit.Utils.ScheduitData;

/**
 * The app's start and, once signed in, its home: the tabs of the four fragments and the menu that
 * leads to the rest, with the unread messages and notifications as badges. Nobody signed in goes
 * to MainLoggedOut, a user whose profile is not complete to the onboarding.
 */
public class MainActivity extends AppCompatActivity implements IActivity,
        AnnouncementsFragment.OnFragmentInteractionListener, ScheduleFragment.OnFragmentInteractionListener,
        SuggestionsFragment.OnFragmentInteractionListener, NewsFragment.OnFragmentInteractionListener {

    private final String[] TAB_TITLES = {"Announcements", "Schedule", "People", "News"};

    private Activity act;
    private TabLayout tabLayout;
    private ViewPager viewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        act = this;

        if (!ScheduitData.getInstance(act).isLoggedIn()) {
            startActivity(new Intent(act, MainLoggedOut.class));
            finish();
            return;
        }
        // a profile that the onboarding never finished goes back to it
        if (!ScheduitData.getInstance(act).getCurrentUser().isProfileComplete()) {
            startActivity(new Intent(act, YourIndustryActivity.class));
            finish();
            return;
        }

        setContentView(R.layout.activity_main);
        getElementsReferences();
        setElementsDisplays();
        setElementsListeners();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Localytics.tagScreen("Main View");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // the badge items belong to this menu
        ScheduitApplication.messagesMenuItem = null;
        ScheduitApplication.notificationMenuItem = null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        ScheduitApplication.messagesMenuItem = menu.findItem(R.id.messages);
        ScheduitApplication.notificationMenuItem = menu.findItem(R.id.notifications);
        // Integer.MIN_VALUE hides a badge until the counts arrive.
        ActionItemBadge.update(act, ScheduitApplication.messagesMenuItem, ContextCompat.getDrawable(act, R.drawable.ic_messages),
                ActionItemBadge.BadgeStyles.RED, Integer.MIN_VALUE);
        ActionItemBadge.update(act, ScheduitApplication.notificationMenuItem, ContextCompat.getDrawable(act, R.drawable.ic_notifications),
                ActionItemBadge.BadgeStyles.RED, Integer.MIN_VALUE);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.messages:
                startActivity(new Intent(act, MessageSummaryActivity.class));
                return true;
            case R.id.notifications:
                startActivity(new Intent(act, NotificationsActivity.class));
                return true;
            case R.id.profile:
                startActivity(new Intent(act, ProfileActivity.class));
                return true;
            case R.id.subscribe_event:
                startActivity(new Intent(act, EventSubscribeActivity.class));
                return true;
            case R.id.new_members:
                startActivity(new Intent(act, NewMembersActivity.class));
                return true;
            case R.id.invite_friends:
                startActivity(new Intent(act, InviteFriendsActivity.class));
                return true;
            case R.id.logout:
                ScheduitData.getInstance(act).logout();
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    // AnnouncementsFragment may ask for the location through this activity; the answer goes back
    // to it.
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof AnnouncementsFragment) {
                fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    @Override
    public void onFragmentInteraction(String id) {
    }

    @Override
    public void getElementsReferences() {
        tabLayout = (TabLayout) findViewById(R.id.tabLayout);
        viewPager = (ViewPager) findViewById(R.id.viewPager);
    }

    @Override
    public void setElementsDisplays() {
        viewPager.setOffscreenPageLimit(TAB_TITLES.length);
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                switch (position) {
                    case 0:
                        return new AnnouncementsFragment();
                    case 1:
                        return new ScheduleFragment();
                    case 2:
                        return new SuggestionsFragment();
                    default:
                        return new NewsFragment();
                }
            }

            @Override
            public int getCount() {
                return TAB_TITLES.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return TAB_TITLES[position];
            }
        });
        tabLayout.setupWithViewPager(viewPager);
    }

    @Override
    public void setElementsListeners() {
    }
}
