/*
 * Feeds a RecyclerView that lists accounts under section headers, and animates each row's refresh
 * icon while that account is being updated. buildItemList flattens the accounts into section and
 * account items. getItemViewType returns a layout resource id for each item, and
 * onCreateViewHolder inflates that id directly. Each ViewHolder hands its widgets to a
 * ViewAccountItemBinder, and binding an account records the holder in _viewHolders. As an
 * UpdateManager listener, onUpdateEvent uses that map to start or stop the animation on the right
 * row.
 */
package com.vellavel.abcbacore;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.vellavel.abcbacore.business.Account;
import com.vellavel.abcbacore.business.Accounts;
import com.vellavel.abcbacore.helper.UpdateManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Adapter associé à la RecyclerView de la liste des comptes
 */
public class AdaAccountItemRecyclerView extends RecyclerView.Adapter<AdaAccountItemRecyclerView.ViewHolder>
        implements UpdateManager.Listener {

    private final Activity _activity;
    /**
     * Rows in display order: a Section before each run of accounts that share a section, then one
     * AccountItem per account.
     */
    private final List<ItemData> _items = new ArrayList<>();
    /**
     * Last holder bound for each account, filled in bindAccount, so update events can reach that
     * row's refresh icon. A holder's previous entry is removed when it is bound to another account.
     */
    private final Map<Account, ViewHolder> _viewHolders = new HashMap<>();
    private final ViewAccountItem.OnAccountClickListener _listener;
    /**
     * Copied into every AccountItem built by buildItemList and passed on to the binder.
     */
    private boolean _light;

    /**
     * Construit la liste des clés/items
     */
    public AdaAccountItemRecyclerView(Activity activity, Accounts accounts, boolean light,
                                      ViewAccountItem.OnAccountClickListener listener) {
        _activity = activity;
        _light = light;
        _listener = listener;
        buildItemList(accounts);
    }

    /**
     * Accounts with an empty name are skipped. A header is added only when the section differs
     * from that of the previous kept account, so grouping relies on the list already being ordered
     * by section. Example: sections A, A, B, A give A, acc, acc, B, acc, A, acc. This method does
     * not notify the adapter itself.
     */
    public void buildItemList(Accounts accounts) {
        _items.clear();
        // Starting from an empty string makes the first kept account get a header, unless its
        // section is itself empty.
        String lastSection = "";
        for (Account account : accounts.getList()) {
            if (!account.getName().isEmpty()) {
                // On regroupe par section : un en-tête à chaque changement de section.
                String section = account.getSection(_activity);
                if (!section.equals(lastSection)) {
                    _items.add(new Section(section));
                }
                _items.add(new AccountItem(account, _light));
                lastSection = section;
            }
        }
    }

    /**
     * Crée une clé/item
     */
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is a layout resource id from getItemViewType, so it is inflated as is.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(viewType, parent, false);
        return new ViewHolder(view);
    }

    /**
     * Associe les données à une clé/item
     * @param position Indice dans la liste des clés/items
     */
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        ItemData item = _items.get(position);
        holder.bind(item, _listener);
    }


    /**
     * Inflates the account layout from the parent's context and binds it through a fresh
     * ViewHolder. Binding registers that holder in _viewHolders, so this standalone row also
     * receives update animations.
     */
    public View createItem(Context context, ViewGroup parent, Account account, boolean light,
                           ViewAccountItem.OnAccountClickListener listener) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(getType(ViewType.TYPE_ACCOUNT), parent, false);
        new ViewHolder(view).bind(new AccountItem(account, light), listener);
        return view;
    }

    /**
     * Retourne le nombre d'éléments de la liste des clés/items
     */
    @Override
    public int getItemCount() {
        return _items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // On utilise cette méthode pour retourner le layout.
        ItemData item = _items.get(position);
        return getType(item._type);
    }

    // Layouts ////////////////////////////////////////////////////////////////////////////////////

    private int getType(ViewType viewType) {
        // Returns 0 for any type not listed in the switch; both enum values are handled.
        int resId = 0;
        switch (viewType) {
            case TYPE_SECTION:
                resId = R.layout.view_account_item_section;
                break;
            case TYPE_ACCOUNT:
                resId = R.layout.view_account_item;
                break;
        }
        return resId;
    }

    // Update /////////////////////////////////////////////////////////////////////////////////////

    /**
     * Lance ou arrête l'animation de l'icône de mise à jour du compte selon le statut reçu.
     */
    @Override
    public void onUpdateEvent(Account account, UpdateManager.UpdateStatus status) {

        // Only accounts whose row has been bound have a holder, and events for other accounts are
        // ignored. Statuses other than started and finished do nothing.
        ViewHolder viewHolder = _viewHolders.get(account);
        if (viewHolder != null) {
            switch (status) {
                case UPD_STARTED:
                    viewHolder.startUpdate();
                    break;
                case UPD_FINISHED:
                    viewHolder.stopUpdate();
                    break;
            }
        }
    }


    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Classes PRIVEES
    ///////////////////////////////////////////////////////////////////////////////////////////////

    private enum ViewType
    {
        TYPE_SECTION,
        TYPE_ACCOUNT
    }

    /**
     * Champs de données d'un item (parent)
     */
    private class ItemData {
        /**
         * Set by each subclass constructor; it drives both the layout choice and the bind branch.
         */
        public ViewType _type;
    }

    /**
     * Champs de données d'un item "section"
     */
    private class Section extends ItemData {
        public String _title;
        public Section(String title) {
            _type = ViewType.TYPE_SECTION;
            _title = title;
        }
    }

    /**
     * Champs de données d'un item "compte"
     */
    private class AccountItem extends ItemData {
        public Account _account;
        public boolean _light;
        public AccountItem(Account account, boolean light) {
            _type = ViewType.TYPE_ACCOUNT;
            _account = account;
            _light = light;
        }
    }

    /**
     * Item de la liste des comptes : section (titre) ou compte
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        private final View _view;
        private ItemData _item;
        // Layout + binder (dans view_account_item*.xml)
        private ViewAccountItemBinder _accountItemBinder;

        public ViewHolder(View view) {
            super(view);
            _view = view;
            // The same binder type serves both layouts; section rows use only its _textTitle.
            _accountItemBinder = new ViewAccountItemBinder(_activity, view);
        }

        void bind(ItemData item, ViewAccountItem.OnAccountClickListener listener) {
            _item = item;
            switch (_item._type) {
                case TYPE_SECTION:
                    bindSection();
                    break;
                case TYPE_ACCOUNT:
                    bindAccount(listener);
                    break;
            }
        }

        void bindSection() {
            Section section = (Section) _item;
            _accountItemBinder._textTitle.setText(section._title);
        }

        void bindAccount(ViewAccountItem.OnAccountClickListener listener) {
            Account account = ((AccountItem)_item)._account;
            boolean light = ((AccountItem)_item)._light;
            // Removing this holder from the map values first drops the entry for the account it
            // showed before, so a recycled holder animates for one account only. Example: a holder
            // moved from account X to account Y leaves only Y mapped to it.
            _viewHolders.values().remove(this);
            _viewHolders.put(account, this);
            _accountItemBinder.bind(account, light, listener);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + _accountItemBinder._textTitle.getText() + "'";
        }

        // Update (en cours - icône) //////////////////////////////////////////////////////////////

        public void startUpdate() {
            // _imageRefresh may be absent from the layout, in which case nothing is animated.
            if (_accountItemBinder._imageRefresh != null) {
                _accountItemBinder._imageRefresh.setImageResource(R.drawable.ic_action_refresh_green);
                // The rotation is loaded fresh on each start; stopUpdate clears it and restores
                // the white icon.
                Animation a = AnimationUtils.loadAnimation(_view.getContext(), R.anim.anim_rotate_refresh);
                _accountItemBinder._imageRefresh.startAnimation(a);
            }
        }

        public void stopUpdate() {
            // Any exception while resetting the icon is swallowed, so a finished event never fails
            // in the caller.
            try {
                if (_accountItemBinder._imageRefresh != null) {
                    _accountItemBinder._imageRefresh.setImageResource(R.drawable.ic_action_refresh_white);
                    _accountItemBinder._imageRefresh.clearAnimation();
                }
            }
            catch (Exception e) {}
        }
    }

    public class SeparatorItemDecoration extends RecyclerView.ItemDecoration {
    }
}
