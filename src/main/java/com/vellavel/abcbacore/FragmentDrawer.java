/*
 * Builds the navigation drawer list from the navdrawerLabels string array and turns taps on its
 * rows into DrawerItem callbacks. onCreate loads the labels and the title-to-DrawerItem map, and
 * onCreateView reads both through getData, so it must come after. A tap on a row looks up the
 * shown item, resolves its title to a DrawerItem, notifies the Listener and closes the drawer.
 * setUp stores the drawer layout and container that the tap handler closes, and links a toggle
 * that fades the toolbar while the drawer slides.
 */
package com.vellavel.abcbacore;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// Fragment managing the behaviors, interactions and presentation of the navigation drawer.
public class FragmentDrawer extends Fragment {

    /**
     * Implemented by the host to receive the DrawerItem chosen by a tap; it is called before the
     * drawer closes.
     */
    public interface Listener {
        void onDrawerItemSelected(View view, DrawerItem draweritem);
    }

    /**
     * Turns raw touches on the list into click and long-click callbacks by running them through a
     * GestureDetector and finding the child view under the touch point.
     */
    static class RecyclerTouchListener implements
            RecyclerView.OnItemTouchListener {

        private GestureDetector _gestureDetector;
        private ClickListener _clickListener;

        public RecyclerTouchListener(Context context, final RecyclerView iRecyclerView, final ClickListener clickListener) {
            _clickListener = clickListener;
            _gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    return true;
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    // The detector calls this once a press is held long enough; the position comes
                    // from the child under the press point.
                    View child = iRecyclerView.findChildViewUnder(e.getX(), e.getY());
                    if (child != null && _clickListener != null) {
                        _clickListener.onLongClick(child, iRecyclerView.getChildPosition(child));
                    }
                }

            });
        }

        @Override
        public boolean onInterceptTouchEvent(RecyclerView view, MotionEvent e) {
            View child = view.findChildViewUnder(e.getX(), e.getY());
            // Because of the short-circuit, the detector only sees events that land on a child,
            // and it returns true only for a single tap-up, so each tap gives one click.
            if (child != null && _clickListener != null && _gestureDetector.onTouchEvent(e)) {
                _clickListener.onClick(child, view.getChildPosition(child));
            }
            // Never claims the gesture, so the RecyclerView still scrolls and its rows still get
            // their own touches.
            return false;
        }

        @Override
        public void onTouchEvent(RecyclerView rv, MotionEvent e) {
        }


        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

        }
    }

    public interface ClickListener {
        void onClick(View view, int position);

        void onLongClick(View view, int position);
    }

    private static final String TAG = FragmentDrawer.class.getSimpleName();

    /**
     * Icons match labels by index: entry i belongs to the i-th string of navdrawerLabels.
     */
    private static int[] _icons = {
        R.drawable.ic_action_event_purple,
        R.drawable.ic_action_file_upload_purple,
        R.drawable.ic_action_file_download_purple,
        R.drawable.iconpro,
        R.drawable.ic_action_new_green,
        R.drawable.ic_action_settings_purple,
        R.drawable.ic_action_new_green,
        R.drawable.ic_action_web_site_purple};

    /**
     * Static, so all instances share it; each onCreate reloads it from resources, and getData
     * needs it loaded first.
     */
    private static String[] _titles;

    private RecyclerView _recyclerView;
    private ActionBarDrawerToggle _drawerToggle;
    private DrawerLayout _drawerLayout;
    private AdaNavDrawer _adapter;
    private View _containerView;
    private Listener _drawerListener;
    private TextView _textVersion;
    /**
     * The rows actually shown, in order; tap positions index this list, not _titles, because the
     * migrate row can be left out.
     */
    private List<NavDrawerItem> _navItems;
    /**
     * Maps each localized title to its DrawerItem; taps resolve rows by title text, so a title
     * with no entry here cannot be selected.
     */
    private Map<String, DrawerItem> _titleToId = new HashMap<String, DrawerItem>();

    public enum DrawerItem {
        DRAWER_ACCOUNTS,
        DRAWER_EXPORT,
        DRAWER_IMPORT,
        DRAWER_MIGRATE,
        DRAWER_SETTINGS,
        DRAWER_PRIVACY_POLICY
    }

    public FragmentDrawer() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        _titles = getActivity().getResources().getStringArray(R.array.navdrawerLabels);

        // Cleared first so keys from an earlier onCreate do not stay behind.
        _titleToId.clear();
        _titleToId.put(getString(R.string.navitemMyEvents), DrawerItem.DRAWER_ACCOUNTS);
        _titleToId.put(getString(R.string.navitemExport), DrawerItem.DRAWER_EXPORT);
        _titleToId.put(getString(R.string.navitemImport), DrawerItem.DRAWER_IMPORT);
        _titleToId.put(getString(R.string.navitemMigrate), DrawerItem.DRAWER_MIGRATE);
        _titleToId.put(getString(R.string.navitemSettings), DrawerItem.DRAWER_SETTINGS);
        _titleToId.put(getString(R.string.navitemPrivacyPolicy), DrawerItem.DRAWER_PRIVACY_POLICY);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_navigation_drawer, viewGroup, false);

        _textVersion = (TextView) layout.findViewById(R.id.textVersion);
        _recyclerView = (RecyclerView) layout.findViewById(R.id.drawerList);

        // getData both builds the list and stores it in _navItems, which the click handler below
        // reads.
        _adapter = new AdaNavDrawer(getActivity(), getData());
        _recyclerView.setAdapter(_adapter);
        _recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        _recyclerView.addOnItemTouchListener(new FragmentDrawer.RecyclerTouchListener(
            getActivity(),
            _recyclerView,
            new FragmentDrawer.ClickListener() {
                @Override
                public void onClick(View view, int position) {
                    // The position refers to the same list that was handed to the adapter, so it
                    // lines up with _navItems.
                    NavDrawerItem item = _navItems.get(position);
                    if (item != null) {
                        DrawerItem drawerItem = getDrawerItem(item.getTitle());
                        // A title with no mapping gives null, so the tap is ignored and the drawer
                        // stays open.
                        if (drawerItem != null) {
                            // Needs setDrawerListener and setUp to have run, since only they set
                            // the listener, drawer layout and container view.
                            _drawerListener.onDrawerItemSelected(view, drawerItem);
                            _drawerLayout.closeDrawer(_containerView);
                        }
                    }
                }

                @Override
                public void onLongClick(View view, int position) {
                }
            }
        ));

        return layout;
    }

    /**
     * Returns the DrawerItem mapped to the given title, or null when the text is not one of the
     * mapped strings.
     */
    public DrawerItem getDrawerItem(String text) {
        if (_titleToId.containsKey(text)) {
            return _titleToId.get(text);
        }

        return null;
    }

    /**
     * Only valid after onCreateView has set _textVersion.
     */
    public void setVersion(String text) {
        _textVersion.setText(text);
    }

    public void setDrawerListener(Listener listener) {
        _drawerListener = listener;
    }

    /**
     * Example: with labels A, Migrate, B and migration unavailable, the list is A, B; B still gets
     * _icons[2], because icons follow the label index, not the list position.
     */
    public List<NavDrawerItem> getData() {
        AppAbcba app = (AppAbcba) getActivity().getApplication();
        _navItems = new ArrayList<NavDrawerItem>();

        for (int i = 0; i < _titles.length; i++) {
            NavDrawerItem item = new NavDrawerItem();
            String title = _titles[i];

            item.setTitle(title);
            if (!title.isEmpty()) {
                item.setIcon(_icons[i]);
            }

            if (title.equals(getString(R.string.navitemMigrate))) {
                if (app.isMigrateToProAvailable(getActivity())) {
                    _navItems.add(item);
                }
            }
            else {
                _navItems.add(item);
            }
        }

        return _navItems;
    }

    /**
     * The fragment must be attached to an activity; fragmentId names the drawer container that a
     * tap later closes.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout, final Toolbar iToolbar) {
        _containerView = getActivity().findViewById(fragmentId);
        _drawerLayout = drawerLayout;
        _drawerToggle = new ActionBarDrawerToggle(getActivity(), drawerLayout, iToolbar, R.string.navDrawerOpen, R.string.navDrawerClose) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                // Lets the activity rebuild its options menu for the open or closed drawer.
                getActivity().invalidateOptionsMenu();
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                getActivity().invalidateOptionsMenu();
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, slideOffset);
                // Offset runs from 0 (closed) to 1 (open), so alpha goes from 1 down to 0.5;
                // halfway open gives 0.75.
                iToolbar.setAlpha(1 - slideOffset / 2);
            }
        };

        _drawerLayout.setDrawerListener(_drawerToggle);
        // Posted so syncState runs later on the UI thread, after setUp returns.
        _drawerLayout.post(new Runnable() {
            @Override
            public void run() {
                _drawerToggle.syncState();
            }
        });
    }

}
