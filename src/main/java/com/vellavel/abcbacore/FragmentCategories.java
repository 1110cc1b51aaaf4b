/*
 * Hosts one prebuilt categories view: newInstance keeps it in a static field, and onCreateView
 * detaches it from any earlier parent and returns it for reuse.
 */
package com.vellavel.abcbacore;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

public class FragmentCategories extends Fragment {

    /**
     * Static, so every instance returns the view from the latest newInstance call.
     */
    private static View _view;

    public static final FragmentCategories newInstance(ViewCategories view) {
        FragmentCategories fragment = new FragmentCategories();

        _view = view;

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        if(_view != null) {
            // Removed from its old parent first, because a view attached elsewhere cannot be added
            // to a new container.
            ViewParent parent = _view.getParent();
            if (parent != null) {
                ((ViewGroup)parent).removeView(_view);
            }
        }

        return _view;
    }
}
