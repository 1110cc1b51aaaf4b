package com.vellavel.abcbacore.helper;

import android.widget.EditText;

/**
 * Number parsing of edited texts. A comma is read as the decimal point, and text that is not a
 * number gives the default.
 */
public class Tools
{
    public static double getDouble(String iText, double iDefault)
    {
        try
        {
            return Double.parseDouble(iText.trim().replace(',', '.'));
        }
        catch (NumberFormatException e)
        {
            return iDefault;
        }
    }

    public static double getDouble(EditText iEdit, double iDefault)
    {
        return getDouble(iEdit.getText().toString(), iDefault);
    }

    public static int getInt(EditText iEdit, int iDefault)
    {
        try
        {
            return Integer.parseInt(iEdit.getText().toString().trim());
        }
        catch (NumberFormatException e)
        {
            return iDefault;
        }
    }
}
