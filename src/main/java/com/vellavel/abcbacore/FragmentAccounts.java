/*
 * Lists the app's accounts in a RecyclerView with one or more columns. The column count comes in
 * through the arguments, and onCreate reads it and fetches the shared data from the application.
 * onCreateView builds the adapter from that data. The host activity must implement the account
 * click listener, which is handed to the adapter. updateView and onUpdateEvent rebuild or update
 * the adapter's items and refresh the whole list.
 */
package com.vellavel.abcbacore;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.vellavel.abcbacore.business.AbcbaData;
import com.vellavel.abcbacore.business.Account;
import com.vellavel.abcbacore.helper.UpdateManager;

public class FragmentAccounts extends Fragment implements UpdateManager.Listener
{

    /**
     * Key of the column count in the fragment arguments, so the count survives when the fragment
     * manager recreates the fragment.
     */
    private static final String ARG_COLUMN_COUNT = "column-count";
    private int _columnCount = 1;
    private ViewAccountItem.OnAccountClickListener _listener;

    private AppAbcba _app = null;
    private AbcbaData _data = null;

    private AdaAccountItemRecyclerView _adapter = null;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public FragmentAccounts() {
    }

    //called when the fragment is resumed
    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Rebuilds the adapter's items from the current account list and then redraws every row; it
     * needs onCreateView to have created the adapter first.
     */
    public void updateView() {
        _adapter.buildItemList(_data.getAccounts());
        _adapter.notifyDataSetChanged();
    }

    /**
     * Only the column count goes into the arguments; the data comes from the application in
     * onCreate.
     */
    @SuppressWarnings("unused")
    public static FragmentAccounts newInstance(AbcbaData data, int columnCount)
    {
        FragmentAccounts fragment = new FragmentAccounts();
        Bundle args = new Bundle();
        args.putInt(ARG_COLUMN_COUNT, columnCount);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the column count stays 1 and the app and data fields stay null.
        if (getArguments() != null) {
            _columnCount = getArguments().getInt(ARG_COLUMN_COUNT);

            _app = (AppAbcba) getActivity().getApplication();
            _data = _app.getData(getActivity());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_accountitem_list, container, false);

        // Set the adapter
        if (view instanceof RecyclerView) {
            Context context = view.getContext();
            RecyclerView recyclerView = (RecyclerView) view;
            // Example: a count of 0 or 1 gives a vertical list; a count of 3 gives a grid with
            // three columns.
            if (_columnCount <= 1) {
                recyclerView.setLayoutManager(new LinearLayoutManager(context));
            } else {
                recyclerView.setLayoutManager(new GridLayoutManager(context, _columnCount));
            }

            _adapter = new AdaAccountItemRecyclerView(getActivity(), _data.getAccounts(),
                    false, _listener);
            recyclerView.setAdapter(_adapter);
        }
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity itself must be the click listener; any other host throws when the
        // fragment is attached.
        if (context instanceof ViewAccountItem.OnAccountClickListener) {
            _listener = (ViewAccountItem.OnAccountClickListener)context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach so the fragment no longer refers to the activity.
        _listener = null;
    }

    @Override
    public void onUpdateEvent(Account account, UpdateManager.UpdateStatus status) {
        _adapter.onUpdateEvent(account, status);
        _adapter.notifyDataSetChanged();
    }
}
