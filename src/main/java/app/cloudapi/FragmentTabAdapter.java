/*
 * Feeds a ViewPager from a list of fragments, with parallel title and icon lists kept at the same
 * index by addFragment and cleared together by clearFragments. Each change calls
 * notifyDataSetChanged. getItemPosition then reports POSITION_NONE for fragments no longer in the
 * list, so the pager drops them instead of keeping stale pages.
 */
package app.cloudapi;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.ArrayList;
import java.util.List;

//
// An adapter to keep track of the fragments/tabs it displays.
//

public class FragmentTabAdapter extends FragmentStatePagerAdapter {
	private final List<Fragment> fragments = new ArrayList<Fragment>();
	private final List<String> titles = new ArrayList<String>();
	private final List<Integer> tabIcons = new ArrayList<Integer>();

	public FragmentTabAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public int getCount() {
		return fragments.size();
	}

	@Override
	public int getItemPosition(Object object) {
		//
		// Fragments no longer in the list report POSITION_NONE so the pager drops them.
		//
		
		int index = 0;
		for (Fragment fragment : fragments) {
			// Matches by equals in list order, so if the same fragment was added twice its first
			// index is reported.
			if (object.equals(fragment)) {
				return index;
			}
			index++;
		}
		
		return POSITION_NONE;
	}

	@Override
	public Fragment getItem(int position) {
		return fragments.get(position);
	}

	public void addFragment(Fragment fragment, String title, int tabIcon) {
		fragments.add(fragment);
		titles.add(title);
		tabIcons.add(tabIcon);
		// Without this call the pager would not re-query getCount and getItem after the lists
		// change.
		notifyDataSetChanged();
	}

	public void clearFragments() {
		fragments.clear();
		titles.clear();
		tabIcons.clear();
		notifyDataSetChanged();
	}

}
