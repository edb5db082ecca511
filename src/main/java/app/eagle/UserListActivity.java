/*
 * Main list screen with two tab pages in a ViewPager linked to a TabLayout, plus a sign-in area.
 * onAuthenticated registers UserListRefreshReceiver at priority 1 for the sign-in, sign-out and
 * layout-adjust broadcasts. It also cancels notification 0 and updates the sign-in views, and
 * onLeave unregisters the receiver. refreshPages refreshes both tabs while signed in, and
 * otherwise calls onReady, which starts NotSignedUpActivity.
 */
package app.eagle;

import android.app.NotificationManager;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import al.bts.eagle.dialog.ContactDialogFragment;

/**
 * Activity for user list
 */
public class UserListActivity extends GuardedActivity {
    /**
     * refreshPages calls refresh on both slots, so each must hold a page by then.
     */
    final UserListPageFragment[] tabPages = new UserListPageFragment[2];

    private void updateSignInViews() {
        // When fully signed in, the sign-in area is hidden. Otherwise the status reads "not signed
        // in" when signed out, or "sign-up/sign-in sent" for any state in between.
        if (session.isSignedInFully()) {
            findViewById(R.id.linear_layout_sign_in).setVisibility(View.GONE);
        } else {
            findViewById(R.id.linear_layout_sign_in).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.label_sign_in_status)).setText(session.isSignedOut() ? R.string.label_not_signed_in : R.string.label_sign_up_in_sent);
        }

        // The enable-notifications button is shown only while notifications are disabled.
        findViewById(R.id.button_enable_notification).setVisibility(session.notificationsEnabled ? View.GONE : View.VISIBLE);
    }

    final synchronized void refreshPages() {
        if (session.isSignedIn()) {
            tabPages[0].refresh();
            tabPages[1].refresh();
            updateSignInViews();
        } else {
            onReady();
        }
    }

    @Override
    protected void onReady() {
        startActivity(new Intent(this, NotSignedUpActivity.class));
    }

    @Override
    protected void onLeave() {
        unregisterReceiver(receiver);
    }

    @Override
    protected void onAuthenticated() {
        final IntentFilter filter = new IntentFilter("al.bts.eagle.sign_in");

        filter.addAction("al.bts.eagle.sign_out");
        filter.addAction("al.bts.eagle.adjust_layout");
        // When the broadcast is ordered, priority 1 lets this receiver run before receivers at the
        // default priority.
        filter.setPriority(1);
        registerReceiver(receiver, filter);
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(0);
        updateSignInViews();
    }

    /**
     * Clicked enable notification button
     *
     * @param view Clicked
     */
    public void onClickEnableNotifications(final View view) {
        new ContactDialogFragment().runAction(R.id.action_enable_notifications, new Bundle(), this);
    }

    /**
     * Clicked sign in button
     *
     * @param view Clicked
     */
    public void onClickSignIn(final View view) {
        checkPlayServices();
        new SignInTask(this, view).execute();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_list);
        setTitle("");

        final ViewPager viewPager = (ViewPager) findViewById(R.id.pager);

        viewPager.setAdapter(new UserListPagerAdapter(this, getSupportFragmentManager()));

        final TabLayout tabLayout = (TabLayout) findViewById(R.id.tab_layout);

        tabLayout.setupWithViewPager(viewPager);
        receiver = new UserListRefreshReceiver(this);
    }
}
