/*
 * Drives the dialogs and the chart that act on one Friend from an Activity. Changing the default
 * coefficient asks whether matching operations should follow. Deleting a friend either confirms
 * and removes it or, when it still has allotments, offers to open the merge screen. The category
 * pie is filled from the friend's category participations. Results reach the caller only through
 * the two listener interfaces, called from dialog button handlers, so when a dialog is shown, code
 * after these calls runs before the user answers. As the pie's LabelWritter, it also formats the
 * grouped other slice.
 */
package com.vellavel.abcbacore.business;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.vellavel.abcbacore.ActMergeFriend;
import com.vellavel.abcbacore.AppAbcba;
import com.vellavel.abcbacore.R;
import com.vellavel.chart.ViewChartPie;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FriendUi implements ViewChartPie.LabelWritter
{
  public interface OnFriendDeletedListener
  {
    public void onFriendDeleted();
  }
  public interface OnFriendDefaultCoefficientChangedListener
  {
    /**
     * Receives true only when the user agreed and the operation coefficients were updated.
     */
    public void onDefaultCoefficientChanged(boolean coefModified);
  }

  private Activity _activity;
  /**
   * The dialog callbacks read this field when a button is pressed, so calling setFriend while a
   * dialog is open changes which friend they act on.
   */
  private Friend   _friend;

  public FriendUi(Activity activity, Friend friend)
  {
    _activity = activity;
    _friend = friend;
  }

  public void setFriend(Friend friend)
  {
    _friend = friend;
  }

  public void updateFriendDefaultCoefficient(final double currentDefaultCoefficient,
                                             final OnFriendDefaultCoefficientChangedListener listener)
  {
    // The previous default is passed in because the friend already holds the new one; count is how
    // many operations still use the old value. With none, the listener is told false at once and
    // no dialog is shown.
    int count = _friend.getOperationCountWithCoefficient(currentDefaultCoefficient);
    if (count > 0)
    {
      double newDefault = _friend.getDefaultCoefficient();
      String title = _activity.getString(R.string.dialogUpdateCoefTitle);

      // Format arguments in order are the operation count, the old coefficient, the short name and
      // the new coefficient, for example 3, "1.0", the short name, "2.0".
      String msg = String.format(
              _activity.getString(R.string.dialogUpdateCoefTextFormat),
              count,
              String.valueOf(currentDefaultCoefficient),
              _friend.getShortName(),
              String.valueOf(newDefault));

      new AlertDialog.Builder(_activity)
              .setTitle(title)
              .setMessage(msg)
              .setIconAttribute(android.R.attr.alertDialogIcon)
              .setPositiveButton(
                      _activity.getString(R.string.buttonYes),
                      new DialogInterface.OnClickListener()
                      {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                          // Operations still carrying the old coefficient move to the new default
                          // before the listener hears true.
                          _friend.updateOperationCoefficients(currentDefaultCoefficient);
                          listener.onDefaultCoefficientChanged(true);
                        }
                      })
              .setNegativeButton(
                      _activity.getString(R.string.buttonNo),
                      new DialogInterface.OnClickListener()
                      {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                          listener.onDefaultCoefficientChanged(false);
                        }
                      })
              .setCancelable(false).show();
    }
    else
    {
      listener.onDefaultCoefficientChanged(false);
    }
  }

  public void deleteFriend(final OnFriendDeletedListener listener)
  {
    // Only a friend without allotments can be deleted outright; otherwise the dialog offers
    // merging instead.
    if (_friend.getAllotments().isEmpty())
    {
      String title = _activity.getString(R.string.dialogDeleteFriendTitle);
      String text = String.format(_activity.getString(R.string.formatDeleteFriend), _friend.getName());

      new AlertDialog.Builder(_activity)
              .setTitle(title)
              .setMessage(text)
              .setIconAttribute(android.R.attr.alertDialogIcon)
              .setPositiveButton(
                      _activity.getString(R.string.buttonYes),
                      new DialogInterface.OnClickListener()
                      {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                          // The friend is invalidated first so totals drop its share. Data and
                          // operations are then marked updated and the record is removed, after
                          // which the account data is saved and recalculated before the listener
                          // is told.
                          _friend.invalidate();
                          _friend.setDataUpdated();
                          _friend.setOperationDataUpdated();
                          _friend.removeFromDb();
                          Account account = _friend.getAccount();
                          account.getData().saveToDb();
                          account.calculate();
                          listener.onFriendDeleted();
                        }
                      })
              .setNegativeButton(
                      _activity.getString(R.string.buttonNo),
                      null)
              .setCancelable(false)
              .show();
    }
    else
    {
      String title = _activity.getString(R.string.dialogDeleteFriendTitle);
      String text = String.format(_activity.getString(R.string.formatCannotDeleteFriend), _friend.getName(), _friend.getAllotments().size());
      new AlertDialog.Builder(_activity)
              .setTitle(title)
              .setMessage(text)
              .setIconAttribute(android.R.attr.alertDialogIcon)
              .setPositiveButton(
                      _activity.getString(R.string.buttonMergeTo),
                      new DialogInterface.OnClickListener()
                      {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                          Intent intent = new Intent(_activity, ActMergeFriend.class);
                          // The merge activity receives the friend's UUID as text under the "id"
                          // extra.
                          intent.putExtra("id", _friend.getId().toString());
                          _activity.startActivity(intent);
                          // The listener is told of the deletion as soon as the merge screen
                          // starts, not when the merge completes.
                          listener.onFriendDeleted();
                        }
                      })
              .setNegativeButton(
                      _activity.getString(R.string.buttonCancel),
                      null).setCancelable(false).show();
    }
  }

  /**
   * Reuses the chart's existing Value objects in place, creates new ones only when more categories
   * qualify, then trims the surplus from the end. Categories whose participation is 0.005 or less
   * get no slice.
   */
  public boolean calculateCategoryParticipationValues(ViewChartPie chartCategories)
  {
    List<ViewChartPie.Value> chartValues = chartCategories.getValues();
    // With no existing values, a fresh list is used and every slice is created new.
    if (chartValues == null)
      chartValues = new ArrayList<>();

    int count = chartValues.size();
    Map<Category, Friend.DoubleValue> catValues = _friend.getCategoryParticipations();
    int catCount = 0;
    for (Map.Entry<Category, Friend.DoubleValue> entry : catValues.entrySet())
    {
      Friend.DoubleValue part = entry.getValue();
      if (part._value > 0.005)
      {
        Category cat = entry.getKey();
        ViewChartPie.Value v;
        // catCount indexes the next slot to fill; once it reaches the old size, new values are
        // appended.
        if (catCount >= count)
        {
          v = chartCategories.getNewValue();
          chartValues.add(v);
        }
        else
        {
          v = chartValues.get(catCount);
        }
        v.setLabel(cat.getName(), ": " + cat.getAccount().getDefaultCurrency().formatPrice(part._value));
        v._value = (float) part._value;
        catCount++;
      }
    }
    // For example, an old chart with 4 values and 2 qualifying categories keeps values 0 and 1,
    // relabelled, and removes 3, then 2.
    while (chartValues.size() > catCount)
    {
      chartValues.remove(chartValues.size() - 1);
    }

    // Returns whatever setValues reports; this object is passed as the writer that labels the
    // other slice.
    return chartCategories.setValues(chartValues, ((AppAbcba) _activity.getApplication()), this);
  }

  @Override
  public String getOtherLabel(float value)
  {
    // The label for the slice that groups the remaining values, priced in the account's default
    // currency.
    return _activity.getString(R.string.textOther) + ": " + _friend.getAccount().getDefaultCurrency().formatPrice(value);
  }
}
