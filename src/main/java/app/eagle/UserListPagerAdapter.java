/*
 * Supplies the pages of the user list activity: position 0 is an ActiveChatsFragment and every
 * other position is a UserListFragment. The page count comes from activity.tabPages.
 * instantiateItem records each page in tabPages, so the activity reaches the fragment the
 * FragmentManager actually holds.
 */
package app.eagle;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

class UserListPagerAdapter extends FragmentPagerAdapter {
    final UserListActivity activity;

    UserListPagerAdapter(UserListActivity activity, FragmentManager fragmentManager) {
        super(fragmentManager);
        this.activity = activity;
    }

    @Override
    public int getCount() {
        return activity.tabPages.length;
    }

    @Override
    public Fragment getItem(int position) {
        // FragmentPagerAdapter calls getItem only when the FragmentManager has no fragment for
        // that position yet, so restored fragments arrive through instantiateItem instead.
        return (position == 0) ? new ActiveChatsFragment() : new UserListFragment();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Object result = super.instantiateItem(container, position);
        // Keeps tabPages pointing at the instance actually in use. The cast requires every page to
        // be a UserListPageFragment.
        activity.tabPages[position] = (UserListPageFragment) result;
        return result;
    }

    @Override
    public CharSequence getPageTitle(int tabIndex) {
        // Titles follow the same split as getItem: chats for tab 0 and contacts for every other
        // tab.
        return (tabIndex == 0) ? activity.getResources().getText(R.string.label_tab_chats)
                : activity.getResources().getText(R.string.label_tab_contacts);
    }
}
