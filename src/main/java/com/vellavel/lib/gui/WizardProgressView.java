/*
 * Keeps wizard steps as a chain linked both ways. From the second step on, each addStep creates a
 * Link that joins the previous last step to the new one. The constructor inflates the layout and
 * reads primaryColor from XML; setColor replaces it later.
 */
package com.vellavel.lib.gui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class WizardProgressView extends LinearLayout {
    /**
     * Steps in the order added; the last element is the one the next step links from.
     */
    private List<Step> _steps = new ArrayList<>();
    private int _color = 0;

	public WizardProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.wizard_progress_view, this);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.WizardProgressView);
        // Passing the current 0 as the default keeps 0 when the attribute is absent.
        _color = a.getColor(R.styleable.WizardProgressView_primaryColor, _color);

        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setColor(int color) {
        _color = color;
    }

    public void addStep(String title) {
        Step step = new Step();
        step._title = title;
        // The first step gets no Link, so its _fromLink stays null, as does the last step's
        // _toLink; three steps give two Links.
        if (!_steps.isEmpty()) {
            Link link = new Link();
            link._fromStep = _steps.get(_steps.size() - 1);
            link._toStep = step;
            // Sets both sides so the chain can be walked forward and backward.
            link._fromStep._toLink = link;
            step._fromLink = link;
        }
        _steps.add(step);
    }

    public void build() {

    }

    private class Link {
        Step _fromStep;
        Step _toStep;
        View _link;
        View _highlightedLink;
    }

    private class Step {
        Link _fromLink;
        Link _toLink;
        View _point;
        TextView _titleView;
        String _title;
    }
}
