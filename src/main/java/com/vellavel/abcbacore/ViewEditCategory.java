/*
 * Edits a single Category. The constructor inflates the form and fills it from the category,
 * updateData copies the typed name back, and checkCategory turns the category's own check result
 * into a toast and a pass or fail flag. The icon button opens a DlgIconPicker over the app's
 * category icons, and the chosen icon is written to the category immediately.
 */
package com.vellavel.abcbacore;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.vellavel.abcbacore.business.Category;
import com.vellavel.lib.gui.ImageTextButton;

public class ViewEditCategory extends LinearLayout implements
        View.OnClickListener,
        DlgIconPicker.OnIconSelectedListener {

    private AppAbcba _app;
    private Category _category;

    private EditText _editName;
    private ImageTextButton _buttonIcon;

    public ViewEditCategory(Context context, AppAbcba app, Category category) {
        super(context);

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_edit_category, this);

        _app = app;
        _category = category;

        // GUI
        _editName = (EditText)findViewById(R.id.editName);
        _buttonIcon = (ImageTextButton)findViewById(R.id.buttonIcon);
        _buttonIcon.setOnClickListener(this);

        updateView();
    }

    public void updateView() {
        _editName.setText(_category.getName());
        int nResIcon = _category.getIconRes(getContext(), "white");
        _buttonIcon.setImage(nResIcon);
    }

    /**
     * Only the name is copied here, because onIconSelected already set the icon. Call this before
     * checkCategory, since that check reads the category itself.
     */
    public void updateData() {
        _category.setName(_editName.getText().toString());
    }

    public boolean checkCategory() {
        boolean bOk = true;

        // Only SUCCESS passes. A missing name shows a prompt, and any other result fails without a
        // message.
        switch (_category.check()) {
            case SUCCESS: {
                bOk = true;
                break;
            }
            case ERR_MissingCategoryName: {
                Toast.makeText(getContext(), getContext().getString(R.string.dialogPleaseEnterAName), Toast.LENGTH_LONG).show();
                bOk = false;
                break;
            }
            default: {
                bOk = false;
                break;
            }
        }

        return bOk;
    }

    public void onClick(View src) {
        if (src == _buttonIcon) {
            DlgIconPicker dlgIconPicker = new DlgIconPicker(getContext(), _app.getCategoryIcons());
            dlgIconPicker.setOnIconSelectedListener(this);
            dlgIconPicker.show();
        }
    }

    @Override
    public void onIconSelected(int nIndex, String sName) {
        _category.setIcon(sName);
        int nResIcon = _category.getIconRes(getContext(), "white");
        _buttonIcon.setImage(nResIcon);
    }
}
