/*
 * Shows the ViewRefunds given to newInstance as this fragment's UI.
 */
package com.vellavel.abcbacore;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class FragmentRefunds extends Fragment {

    private static View _view;

    public static final FragmentRefunds newInstance(ViewRefunds view) {
        FragmentRefunds f = new FragmentRefunds();
        // The view goes into a static field, so the latest newInstance call decides what every
        // instance shows.
        _view = view;
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A View can have only one parent, so it is first removed from any earlier container.
        if (_view != null) {
            ViewGroup parent = (ViewGroup) _view.getParent();
            if (parent != null) {
                parent.removeView(_view);
            }
        }

        return _view;
    }

}
