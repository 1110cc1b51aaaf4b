/*
 * Keeps the account screen's pages in a list that add fills and hands them to the pager. A page's
 * position is the index at which it was added, and getCount is the size of that list.
 */
package com.vellavel.abcbacore;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages of ActAccount, in the order they are added: operations, categories, friends, refunds and
 * account.
 */
public class PageAdapterAccount extends FragmentPagerAdapter
{
    private List<Fragment> _fragments = new ArrayList<>();

    public PageAdapterAccount(FragmentManager iManager)
    {
        super(iManager);
    }

    public void add(Fragment iFragment)
    {
        _fragments.add(iFragment);
    }

    @Override
    public Fragment getItem(int iPosition)
    {
        return _fragments.get(iPosition);
    }

    @Override
    public int getCount()
    {
        return _fragments.size();
    }
}
