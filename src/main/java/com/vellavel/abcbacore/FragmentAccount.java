/*
 * Hosts one view built elsewhere: newInstance keeps it in a static field and onCreateView returns
 * it after detaching it from any earlier parent, so the same view can be shown again.
 */
package com.vellavel.abcbacore;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

public class FragmentAccount extends Fragment {

    /**
     * Static, so every instance shares it and the last newInstance call decides which view all of
     * them return.
     */
    private static View _view;

    public static final FragmentAccount newInstance(ViewAccount view) {
        FragmentAccount fragment = new FragmentAccount();

        _view = view;

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        if(_view != null) {
            // A view can have only one parent, so the view is removed from its old container
            // before the fragment manager attaches it again.
            ViewParent parent = _view.getParent();
            if (parent != null) {
                ((ViewGroup)parent).removeView(_view);
            }
        }

        return _view;
    }
}
