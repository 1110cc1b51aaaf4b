/*
 * A clickable tile that shows one refund candidate, with icon, short name and signed balance,
 * chosen by index from a list. setCandidates supplies the list and drops any cached menu;
 * setCandidateIndex picks the shown entry and redraws. When the tile is not read-only and the list
 * holds more than one entry, a click builds the contextual menu once, with one button per
 * candidate, and shows it. The pressed button's id, equal to the candidate's list position, goes
 * to the registered OnCandidateSelectedListener.
 */
package com.vellavel.abcbacore;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellavel.abcbacore.business.Account;
import com.vellavel.abcbacore.business.Refund;
import com.vellavel.lib.gui.DlgContextual;

import java.util.List;

public class ViewRefundCandidateItem extends LinearLayout implements View.OnClickListener, DlgContextual.OnContextualClickListener {

    public interface OnCandidateSelectedListener {
        /**
         * index is the candidate's position in the list given to setCandidates.
         */
        void OnCandidateSelected(ViewRefundCandidateItem spinner, int index);
    }

    private List<Refund.Candidate> _candidates = null;
    private Activity _activity = null;
    private DlgContextualAbcba _contextualMenu = null;
    private boolean _readonly = false;
    private OnCandidateSelectedListener _listener = null;
    /**
     * Starts at 0; updateView draws nothing new while it is not below the list size.
     */
    private int _candidateIndex;
    private ImageView _image;
    private TextView _title;
    private TextView _balance;


    public ViewRefundCandidateItem(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_refund_candidate_item, this);
        _image = (ImageView) findViewById(R.id.image);
        _title = (TextView) findViewById(R.id.title);
        _balance = (TextView) findViewById(R.id.balance);

        setOnClickListener(this);
    }

    public ImageView getImage() {
        return _image;
    }

    /**
     * Replaces only the reference that updateView draws into; the inflated child stays in the
     * layout.
     */
    public void setImage(ImageView image) {
        _image = image;
    }

    public TextView getTitle() {
        return _title;
    }

    public void setTitle(TextView title) {
        _title = title;
    }


    public void setCandidateIndex(int index) {
        _candidateIndex = index;
        updateView();
    }

    /**
     * Built lazily and cached; stays null for read-only tiles, a missing list or a single
     * candidate. Button ids run 0 to n-1 in list order, so the id returned to onContextualClick is
     * directly a candidate index.
     */
    public DlgContextual getContextualMenu() {
        if(_contextualMenu == null && !_readonly && _candidates != null && _candidates.size() > 1) {
            _contextualMenu = new DlgContextualAbcba(_activity, 0, null);
            _contextualMenu.setOnClickListener(this);
            int i = 0;
            for (Refund.Candidate candidate: _candidates) {
                _contextualMenu.addButton(i++, candidate);
            }
        }
        return _contextualMenu;
    }

    /**
     * Clearing the cached menu makes getContextualMenu rebuild it from the new list.
     */
    public void setCandidates(Activity activity, List<Refund.Candidate> candidates) {
        _activity = activity;
        _candidates = candidates;
        _contextualMenu = null;
    }

    /**
     * Read-only tiles get the disabled background and no elevation; editable ones get the ripple
     * background and 4dp of elevation, e.g. density 2.0 gives 8 pixels. Elevation is set only on
     * API 21 and up, where View.setElevation exists.
     */
    public void setReadOnly(Activity activity, boolean readonly) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // 4dp converted to pixels
        int elevation = (int) (metrics.density * 4.0f);
        if(readonly) {
            setBackgroundResource(R.drawable.button_light_background_disabled);
            if(Build.VERSION.SDK_INT >= 21)
                setElevation(0);
        }
        else
        {
            setBackgroundResource(R.drawable.button_light_ripple);
            if(Build.VERSION.SDK_INT >= 21)
                setElevation(elevation);
        }
        _readonly = readonly;
    }

    public void setOnCandidateSelectedListener(ViewRefundCandidateItem.OnCandidateSelectedListener listener) {
        _listener = listener;
    }

    /**
     * Balances of zero or more print with "+" in the positive colour; negative ones are negated
     * before formatting and get a "-" prefix, so -12.5 shows as "-" followed by the formatted
     * 12.5.
     */
    public void updateView() {
        if(_candidates != null && _candidateIndex < _candidates.size()) {
            Refund.Candidate candidate = _candidates.get(_candidateIndex);
            candidate._friendOrGroup.getIcon(_image, true);
            _title.setText(candidate._friendOrGroup.getShortName());
            Account account = candidate._friendOrGroup.getAccount();
            if(candidate._balance >= 0) {
                _balance.setText("+" + account.getDefaultCurrency().formatPrice(candidate._balance));
                _balance.setTextColor(ContextCompat.getColor(getContext(), R.color.positiveValue));
            } else {
                _balance.setText("-" + account.getDefaultCurrency().formatPrice(-candidate._balance));
                _balance.setTextColor(ContextCompat.getColor(getContext(), R.color.negativeValue));
            }
        }
    }

    @Override
    public void onClick(View v) {
        DlgContextual contextualMenu = getContextualMenu();
        if(!_readonly && contextualMenu != null)
            _contextualMenu.show();
    }

    @Override
    public void onContextualClick(int id, Object data) {
        // The button id is passed on unchanged as the candidate index.
        if(_listener != null)
            _listener.OnCandidateSelected(this, id);
    }

}
