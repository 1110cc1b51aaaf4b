/*
 * Shows a form for editing one Recurrence object. It keeps the form and the object in step in both
 * directions. The constructor inflates the layout, looks up every widget, sets the weekday labels,
 * and registers itself as the listener for each group, checkbox and button. It then draws the form
 * from the model. After that, any widget change calls updateDataFromView, which copies the whole
 * form into the Recurrence and redraws it through updateViewFromData. The _updatingView flag stops
 * the setChecked calls made while redrawing from writing back into the model halfway through. The
 * day-of-month picker dialog skips the form and writes its result straight into the model before a
 * redraw.
 */
package com.vellavel.abcbacore;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.vellavel.abcbacore.business.AbcbaData;
import com.vellavel.abcbacore.business.DayOfWeek;
import com.vellavel.abcbacore.business.DaysOfMonth;
import com.vellavel.abcbacore.business.DaysOfWeek;
import com.vellavel.abcbacore.business.Recurrence;
import com.vellavel.lib.gui.ImageTextButton;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * All four listener interfaces point back to this same instance, so every kind of user input ends
 * in the same full form-to-model sync.
 */
public class ViewEditRecurrence extends LinearLayout implements RadioGroup.OnCheckedChangeListener, CompoundButton.OnCheckedChangeListener, View.OnClickListener, DlgDayOfMonthPicker.OnDayOfMonthSelectListener {
  // IHM
  private RadioGroup _groupType;
  private RadioButton _radioNever;
  private RadioButton _radioMonthly;
  private RadioButton _radioWeekly;
  private RadioButton _radioDaily;

  private TextView _textWhen;
  private LinearLayout _layoutMonthly;
  private RadioGroup _groupEachFirstLast;
  private RadioButton _radioEachDayOfMonth;
  private RadioButton _radioFirstDayOfWeek;
  private RadioButton _radioLastDayOfWeek;
  private LinearLayout _layoutDaysOfMonth;
  /**
   * Index i holds the checkbox for day i + 1 (index 0 is day 1, index 30 is day 31), because
   * retrieveDaysOfMonthCheckBoxes adds them in that order; the loops that read and write this list
   * depend on that order.
   */
  private List<CheckBox> _checkBoxesDaysOfMonth;
  private LinearLayout _layoutDayOfWeek;
  private RadioGroup _groupDayOfWeek;
  private RadioButton _radioMonday;
  private RadioButton _radioTuesday;
  private RadioButton _radioWednesday;
  private RadioButton _radioThursday;
  private RadioButton _radioFriday;
  private RadioButton _radioSaturday;
  private RadioButton _radioSunday;
  private RadioGroup _groupOfMonthFromUntil;
  private RadioButton _radioOfTheMonth;
  private RadioButton _radioFromUntil;
  private ImageTextButton _buttonDayOfMonth;

  private LinearLayout _layoutWeekly;
  private CheckBox _checkMonday;
  private CheckBox _checkTuesday;
  private CheckBox _checkWednesday;
  private CheckBox _checkThursday;
  private CheckBox _checkFriday;
  private CheckBox _checkSaturday;
  private CheckBox _checkSunday;

  private TextView _textResult;
  private TextView _textNextOccurrence;
  private TextView _textComment;

  // Members
  private Activity _parentActivity;
  /**
   * The object passed in by the caller is edited directly; every change the user makes is written
   * into it at once.
   */
  private Recurrence _recurrence;
  /**
   * Set only while updateViewFromData pushes model values into widgets; updateDataFromView returns
   * at once while it is true, so the change callbacks fired by setChecked do not read a
   * half-updated form back into the model.
   */
  private boolean _updatingView = false;
  /**
   * Only decides whether _textComment is shown.
   */
  private boolean _isCreation;

  /**
   * retrieveViews must run first because every later step uses the widget fields.
   */
  public ViewEditRecurrence(Activity parent, AbcbaData data, Recurrence recurrence, boolean isCreation) {
    super(parent);
    _checkBoxesDaysOfMonth = new ArrayList<>();

    // Inflating with this as the root adds the layout's children to this LinearLayout, so the
    // findViewById calls below search inside it.
    LayoutInflater inflater = (LayoutInflater) parent.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    inflater.inflate(R.layout.view_edit_recurrence, this);

    _parentActivity = parent;
    _recurrence = recurrence;
    _isCreation = isCreation;

    retrieveViews();
    initViews();
    addListeners();
    // Both checkbox sets are filled here whatever the current type, because updateViewFromData
    // refreshes only the set that belongs to the active type; this way the hidden set already
    // shows the stored days if the user switches type.
    updateDayOfMonthCheckBoxes();
    updateDayOfWeekCheckBoxes();
    updateViewFromData();
  }

  private void retrieveViews() {
    _textNextOccurrence = (TextView)findViewById(R.id.textNextOccurrence);
    _textComment = (TextView)findViewById(R.id.textComment);

    _groupType = (RadioGroup)findViewById(R.id.radioGroupType);
    _radioNever = (RadioButton)findViewById(R.id.radioNever);
    _radioMonthly = (RadioButton)findViewById(R.id.radioMonthly);
    _radioWeekly = (RadioButton)findViewById(R.id.radioWeekly);
    _radioDaily = (RadioButton)findViewById(R.id.radioDaily);

    _textWhen = (TextView)findViewById(R.id.textWhen);
    _layoutMonthly = (LinearLayout)findViewById(R.id.layoutMonthly);
    _groupEachFirstLast = (RadioGroup)findViewById(R.id.radioGroupEachFirstLast);
      _radioEachDayOfMonth = (RadioButton)findViewById(R.id.radioEach);
      _radioFirstDayOfWeek = (RadioButton)findViewById(R.id.radioFirst);
      _radioLastDayOfWeek = (RadioButton)findViewById(R.id.radioLast);
    _layoutDaysOfMonth = (LinearLayout)findViewById(R.id.layoutDaysOfMonth);
      retrieveDaysOfMonthCheckBoxes();
    _layoutDayOfWeek = (LinearLayout)findViewById(R.id.layoutDayOfWeek);
      _groupDayOfWeek = (RadioGroup)findViewById(R.id.radioGroupDayOfWeek);
        _radioMonday = (RadioButton)findViewById(R.id.radioMonday);
        _radioTuesday = (RadioButton)findViewById(R.id.radioTuesday);
        _radioWednesday = (RadioButton)findViewById(R.id.radioWednesday);
        _radioThursday = (RadioButton)findViewById(R.id.radioThursday);
        _radioFriday = (RadioButton)findViewById(R.id.radioFriday);
        _radioSaturday = (RadioButton)findViewById(R.id.radioSaturday);
        _radioSunday = (RadioButton)findViewById(R.id.radioSunday);
    _groupOfMonthFromUntil = (RadioGroup)findViewById(R.id.radioGroupOfTheMonthFromUntil);
      _radioOfTheMonth = (RadioButton)findViewById(R.id.radioOfTheMonth);
      _radioFromUntil = (RadioButton)findViewById(R.id.radioFromUntil);
      _buttonDayOfMonth = (ImageTextButton)findViewById(R.id.buttonDayOfMonth);

    _layoutWeekly = (LinearLayout)findViewById(R.id.layoutWeekly);
      _checkMonday = (CheckBox)findViewById(R.id.checkMonday);
      _checkTuesday = (CheckBox)findViewById(R.id.checkTuesday);
      _checkWednesday = (CheckBox)findViewById(R.id.checkWednesday);
      _checkThursday = (CheckBox)findViewById(R.id.checkThursday);
      _checkFriday = (CheckBox)findViewById(R.id.checkFriday);
      _checkSaturday = (CheckBox)findViewById(R.id.checkSaturday);
      _checkSunday = (CheckBox)findViewById(R.id.checkSunday);

    _textResult = (TextView)findViewById(R.id.textResult);
  }

  /**
   * Clearing first means a second call rebuilds the list instead of adding 31 more entries; the
   * order of the adds sets the index-to-day mapping.
   */
  private void retrieveDaysOfMonthCheckBoxes() {
    _checkBoxesDaysOfMonth.clear();
    _checkBoxesDaysOfMonth.add((CheckBox)findViewById(R.id.check1));
    _checkBoxesDaysOfMonth.add((CheckBox)findViewById(R.id.check2));
    _checkBoxesDaysOfMonth.add((CheckBox)findViewById(R.id.check3));
    _checkBoxesDaysOfMonth.add((CheckBox)findViewById(R.id.check4));
    _checkBoxesDaysOfMonth.add((CheckBox)findViewById(R.id.check5));
    _checkBoxesDaysOfMonth.add((CheckBox)findViewById(R.id.check6));
    _checkBoxesDaysOfMonth.add((CheckBox)findViewById(R.id.check7));
    _checkBoxesDaysOfMonth.add((CheckBox)findViewById(R.id.check8));
    _checkBoxesDaysOfMonth.add((CheckBox)findViewById(R.id.check9));
    _checkBoxesDaysOfMonth.add((CheckBox)findViewById(R.id.check10));
    _checkBoxesDaysOfMonth.add((CheckBox)findViewById(R.id.check11));
    _checkBoxesDaysOfMonth.add((CheckBox)findViewById(R.id.check12));
    _checkBoxesDaysOfMonth.add((CheckBox)findViewById(R.id.check13));
    _checkBoxesDaysOfMonth.add((CheckBox)findViewById(R.id.check14));
    _checkBoxesDaysOfMonth.add((CheckBox)findViewById(R.id.check15));
    _checkBoxesDaysOfMonth.add((CheckBox)findViewById(R.id.check16));
    _checkBoxesDaysOfMonth.add((CheckBox)findViewById(R.id.check17));
    _checkBoxesDaysOfMonth.add((CheckBox)findViewById(R.id.check18));
    _checkBoxesDaysOfMonth.add((CheckBox)findViewById(R.id.check19));
    _checkBoxesDaysOfMonth.add((CheckBox)findViewById(R.id.check20));
    _checkBoxesDaysOfMonth.add((CheckBox)findViewById(R.id.check21));
    _checkBoxesDaysOfMonth.add((CheckBox)findViewById(R.id.check22));
    _checkBoxesDaysOfMonth.add((CheckBox)findViewById(R.id.check23));
    _checkBoxesDaysOfMonth.add((CheckBox)findViewById(R.id.check24));
    _checkBoxesDaysOfMonth.add((CheckBox)findViewById(R.id.check25));
    _checkBoxesDaysOfMonth.add((CheckBox)findViewById(R.id.check26));
    _checkBoxesDaysOfMonth.add((CheckBox)findViewById(R.id.check27));
    _checkBoxesDaysOfMonth.add((CheckBox)findViewById(R.id.check28));
    _checkBoxesDaysOfMonth.add((CheckBox)findViewById(R.id.check29));
    _checkBoxesDaysOfMonth.add((CheckBox)findViewById(R.id.check30));
    _checkBoxesDaysOfMonth.add((CheckBox)findViewById(R.id.check31));
  }

  /**
   * The weekly checkboxes show the plain day names, and the monthly weekday radios wrap them in
   * "..." on each side. The comment text is hidden while creating and shown while editing.
   */
  private void initViews() {
    _checkMonday.setText(DayOfWeek.MONDAY.getDisplayName());
    _checkTuesday.setText(DayOfWeek.TUESDAY.getDisplayName());
    _checkWednesday.setText(DayOfWeek.WEDNESDAY.getDisplayName());
    _checkThursday.setText(DayOfWeek.THURSDAY.getDisplayName());
    _checkFriday.setText(DayOfWeek.FRIDAY.getDisplayName());
    _checkSaturday.setText(DayOfWeek.SATURDAY.getDisplayName());
    _checkSunday.setText(DayOfWeek.SUNDAY.getDisplayName());

    _radioMonday.setText("..." + DayOfWeek.MONDAY.getDisplayName() + "...");
    _radioTuesday.setText("..." + DayOfWeek.TUESDAY.getDisplayName() + "...");
    _radioWednesday.setText("..." + DayOfWeek.WEDNESDAY.getDisplayName() + "...");
    _radioThursday.setText("..." + DayOfWeek.THURSDAY.getDisplayName() + "...");
    _radioFriday.setText("..." + DayOfWeek.FRIDAY.getDisplayName() + "...");
    _radioSaturday.setText("..." + DayOfWeek.SATURDAY.getDisplayName() + "...");
    _radioSunday.setText("..." + DayOfWeek.SUNDAY.getDisplayName() + "...");

    if (_isCreation) {
      _textComment.setVisibility(View.GONE);
    } else {
      _textComment.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Every input widget is routed to this object, so any change, even a single checkbox, triggers a
   * full rebuild of the model from the form.
   */
  private void addListeners() {
    _groupType.setOnCheckedChangeListener(this);
    _groupEachFirstLast.setOnCheckedChangeListener(this);

      addDaysOfMonthCheckBoxesListeners();

    _groupDayOfWeek.setOnCheckedChangeListener(this);
    _groupOfMonthFromUntil.setOnCheckedChangeListener(this);
    _buttonDayOfMonth.setOnClickListener(this);

    _checkMonday.setOnCheckedChangeListener(this);
    _checkTuesday.setOnCheckedChangeListener(this);
    _checkWednesday.setOnCheckedChangeListener(this);
    _checkThursday.setOnCheckedChangeListener(this);
    _checkFriday.setOnCheckedChangeListener(this);
    _checkSaturday.setOnCheckedChangeListener(this);
    _checkSunday.setOnCheckedChangeListener(this);
  }

  private void addDaysOfMonthCheckBoxesListeners() {
    for (CheckBox box : _checkBoxesDaysOfMonth) {
      box.setOnCheckedChangeListener(this);
    }
  }

  /**
   * Only the panel for the current type is refreshed. A type that matches no case still gets the
   * summary update.
   */
  void updateViewFromData() {
    _updatingView = true;
    switch (_recurrence.getType()) {
      case NEVER:
        updateViewForNever();
        break;
      case MONTHLY:
        updateViewForMonthly();
        break;
      case WEEKLY:
        updateViewForWeekly();
        break;
      case DAILY:
        updateViewForDaily();
        break;
    }

    updateSummary();

    _updatingView = false;
  }

  /**
   * getNextOccurrence is called with null, and a null result is shown as the "never" text.
   * Otherwise the date is formatted in full style on a UTC calendar, so the UTC calendar day is
   * shown whatever the device zone. For example, an instant at 23:30 UTC is shown as that day even
   * on a device at UTC+2, where the local time is already the next day.
   */
  private void updateSummary() {
    _textResult.setText(_recurrence.getText(getContext()));

    Date next = _recurrence.getNextOccurrence(null);

    String nextStr;

    if (next == null) {
      nextStr = getContext().getString(R.string.textRecurringOperationTextNever);
    } else {
      Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
      cal.setTime(next);
      DateFormat format = DateFormat.getDateInstance(DateFormat.FULL);
      format.setCalendar(cal);
      nextStr = format.format(next);
    }

    _textNextOccurrence.setText(nextStr);
  }

  private void updateViewForNever() {
    _layoutMonthly.setVisibility(View.GONE);
    _layoutWeekly.setVisibility(View.GONE);
    _textWhen.setVisibility(View.GONE);
    _radioNever.setChecked(true);
  }

  /**
   * NONE shows the grid of day-of-month checkboxes. FIRST_OF_MONTH and FIRST_FROM share the "first
   * weekday" panel, and LAST_OF_MONTH and LAST_UNTIL share the "last weekday" panel.
   */
  private void updateViewForMonthly() {
    _layoutMonthly.setVisibility(View.VISIBLE);
    _textWhen.setVisibility(View.VISIBLE);
    _layoutWeekly.setVisibility(View.GONE);
    _radioMonthly.setChecked(true);

    switch (_recurrence.getMonthlyData().dayOfWeekOccurrence) {
      case NONE:
        updateViewForDaysOfMonth();
        break;
      case FIRST_OF_MONTH:
      case FIRST_FROM:
        updateViewForFirstDayOfWeek();
        break;
      case LAST_OF_MONTH:
      case LAST_UNTIL:
        updateViewForLastDayOfWeek();
        break;
    }
  }

  private void updateViewForDaysOfMonth() {
    _layoutDaysOfMonth.setVisibility(View.VISIBLE);
    _layoutDayOfWeek.setVisibility(View.GONE);
    _radioEachDayOfMonth.setChecked(true);
    updateDayOfMonthCheckBoxes();
  }

  /**
   * Day i is read into box i - 1, mirroring the 0-based list against the 1-based days.
   */
  private void updateDayOfMonthCheckBoxes() {
    for (int i = 1; i <= 31; ++i) {
      _checkBoxesDaysOfMonth.get(i - 1).setChecked(_recurrence.getMonthlyData().daysOfMonth.isDaySet(i));
    }
  }

  /**
   * The first and last panels are the same widgets; only the label of the from/until radio
   * changes, here to the "from" text.
   */
  private void updateViewForFirstDayOfWeek() {
    _layoutDayOfWeek.setVisibility(View.VISIBLE);
    _layoutDaysOfMonth.setVisibility(View.GONE);
    _radioFirstDayOfWeek.setChecked(true);
    updateViewDayOfWeek();
    _radioFromUntil.setText(R.string.textRecurringOperationFrom);
    updateViewDayOfMonth();
  }

  /**
   * Same panel as updateViewForFirstDayOfWeek; the from/until radio is relabelled with the "until"
   * text.
   */
  private void updateViewForLastDayOfWeek() {
    _layoutDayOfWeek.setVisibility(View.VISIBLE);
    _layoutDaysOfMonth.setVisibility(View.GONE);
    _radioLastDayOfWeek.setChecked(true);
    updateViewDayOfWeek();
    _radioFromUntil.setText(R.string.textRecurringOperationUntil);
    updateViewDayOfMonth();
  }

  /**
   * The *_OF_MONTH cases hide the day button. FROM and UNTIL show it with the stored dayOfMonth as
   * its text, and updateDataFromView later parses that text back into the model.
   */
  private void updateViewDayOfMonth() {
    switch (_recurrence.getMonthlyData().dayOfWeekOccurrence) {
      case FIRST_OF_MONTH:
      case LAST_OF_MONTH:
        _radioOfTheMonth.setChecked(true);
        _buttonDayOfMonth.setVisibility(View.GONE);
        break;
      case FIRST_FROM:
      case LAST_UNTIL:
        _radioFromUntil.setChecked(true);
        _buttonDayOfMonth.setVisibility(View.VISIBLE);
        String day = String.valueOf(_recurrence.getMonthlyData().dayOfMonth);
        // The text is replaced only when it differs from the number already shown.
        if (!day.equals(_buttonDayOfMonth.getText())) {
          _buttonDayOfMonth.setText(day);
        }
        break;
    }
  }

  private void updateViewDayOfWeek() {
    switch (_recurrence.getMonthlyData().dayOfWeek) {
      case MONDAY:
        _radioMonday.setChecked(true);
        break;
      case TUESDAY:
        _radioTuesday.setChecked(true);
        break;
      case WEDNESDAY:
        _radioWednesday.setChecked(true);
        break;
      case THURSDAY:
        _radioThursday.setChecked(true);
        break;
      case FRIDAY:
        _radioFriday.setChecked(true);
        break;
      case SATURDAY:
        _radioSaturday.setChecked(true);
        break;
      case SUNDAY:
        _radioSunday.setChecked(true);
        break;
    }
  }

  private void updateViewForWeekly() {
    _layoutWeekly.setVisibility(View.VISIBLE);
    _textWhen.setVisibility(View.VISIBLE);
    _layoutMonthly.setVisibility(View.GONE);
    _radioWeekly.setChecked(true);
    updateDayOfWeekCheckBoxes();
  }

  private void updateDayOfWeekCheckBoxes() {
    _checkMonday.setChecked(_recurrence.getDaysOfWeek().isDaySet(DayOfWeek.MONDAY));
    _checkTuesday.setChecked(_recurrence.getDaysOfWeek().isDaySet(DayOfWeek.TUESDAY));
    _checkWednesday.setChecked(_recurrence.getDaysOfWeek().isDaySet(DayOfWeek.WEDNESDAY));
    _checkThursday.setChecked(_recurrence.getDaysOfWeek().isDaySet(DayOfWeek.THURSDAY));
    _checkFriday.setChecked(_recurrence.getDaysOfWeek().isDaySet(DayOfWeek.FRIDAY));
    _checkSaturday.setChecked(_recurrence.getDaysOfWeek().isDaySet(DayOfWeek.SATURDAY));
    _checkSunday.setChecked(_recurrence.getDaysOfWeek().isDaySet(DayOfWeek.SUNDAY));
  }

  private void updateViewForDaily() {
    _layoutWeekly.setVisibility(View.GONE);
    _layoutMonthly.setVisibility(View.GONE);
    _textWhen.setVisibility(View.GONE);
    _radioDaily.setChecked(true);
  }

  /**
   * Which type radio is checked decides which part of the model is written; if none is checked,
   * the type is left as it was. It finishes by redrawing, so panel visibility follows the type
   * that was just set.
   */
  void updateDataFromView() {
    if (_updatingView) {
      return;
    }

    if (_radioNever.isChecked()) {
      _recurrence.setType(Recurrence.Type.NEVER);
    } else if (_radioMonthly.isChecked()) {
      _recurrence.setType(Recurrence.Type.MONTHLY);
      Recurrence.Monthly data = _recurrence.getMonthlyData();

      if (_radioEachDayOfMonth.isChecked()) {
        data.dayOfWeekOccurrence = Recurrence.DayOfWeekOccurrence.NONE;

        // Box i sets day i + 1, so all 31 days are overwritten, including days a short month
        // lacks.
        for (int i = 0; i < 31; ++i) {
          data.daysOfMonth.set(i + 1, _checkBoxesDaysOfMonth.get(i).isChecked());
        }
      } else {
        // The occurrence comes from two radio pairs: first with "of the month" gives
        // FIRST_OF_MONTH and first with from/until gives FIRST_FROM, and likewise for last. If
        // neither first nor last is checked, the previous occurrence value is kept.
        if (_radioFirstDayOfWeek.isChecked()) {
          if (_radioOfTheMonth.isChecked()) {
            data.dayOfWeekOccurrence = Recurrence.DayOfWeekOccurrence.FIRST_OF_MONTH;
          } else {
            data.dayOfWeekOccurrence = Recurrence.DayOfWeekOccurrence.FIRST_FROM;
          }
        } else if (_radioLastDayOfWeek.isChecked()) {
          if (_radioOfTheMonth.isChecked()) {
            data.dayOfWeekOccurrence = Recurrence.DayOfWeekOccurrence.LAST_OF_MONTH;
          } else {
            data.dayOfWeekOccurrence = Recurrence.DayOfWeekOccurrence.LAST_UNTIL;
          }
        }

        // The day is read from the button only in from/until mode. Text that does not parse as an
        // int leaves the previous dayOfMonth in place.
        if (!_radioOfTheMonth.isChecked()) {
          try {
            data.dayOfMonth = Integer.parseInt(_buttonDayOfMonth.getText());
          } catch (NumberFormatException ignored) {
          }
        }

        // If no weekday radio is checked, dayOfWeek keeps its previous value.
        if (_radioMonday.isChecked()) {
          data.dayOfWeek = DayOfWeek.MONDAY;
        } else if (_radioTuesday.isChecked()) {
          data.dayOfWeek = DayOfWeek.TUESDAY;
        } else if (_radioWednesday.isChecked()) {
          data.dayOfWeek = DayOfWeek.WEDNESDAY;
        } else if (_radioThursday.isChecked()) {
          data.dayOfWeek = DayOfWeek.THURSDAY;
        } else if (_radioFriday.isChecked()) {
          data.dayOfWeek = DayOfWeek.FRIDAY;
        } else if (_radioSaturday.isChecked()) {
          data.dayOfWeek = DayOfWeek.SATURDAY;
        } else if (_radioSunday.isChecked()) {
          data.dayOfWeek = DayOfWeek.SUNDAY;
        }
      }
    } else if (_radioWeekly.isChecked()) {
      _recurrence.setType(Recurrence.Type.WEEKLY);
      DaysOfWeek data = _recurrence.getDaysOfWeek();
      data.set(DayOfWeek.MONDAY, _checkMonday.isChecked());
      data.set(DayOfWeek.TUESDAY, _checkTuesday.isChecked());
      data.set(DayOfWeek.WEDNESDAY, _checkWednesday.isChecked());
      data.set(DayOfWeek.THURSDAY, _checkThursday.isChecked());
      data.set(DayOfWeek.FRIDAY, _checkFriday.isChecked());
      data.set(DayOfWeek.SATURDAY, _checkSaturday.isChecked());
      data.set(DayOfWeek.SUNDAY, _checkSunday.isChecked());
    } else if (_radioDaily.isChecked()) {
      _recurrence.setType(Recurrence.Type.DAILY);
    }

    updateViewFromData();
  }

  /**
   * Does not copy the widgets into the model. When save is true it asks the recurrence to check
   * its validity, and it returns true on every path shown here.
   */
  boolean updateDataFromView(boolean save) {
    if (save) {
      _recurrence.checkValidity();
    }

    return true;
  }

  /**
   * The id of the checked item is ignored; the whole form is read again instead.
   */
  @Override
  public void onCheckedChanged(RadioGroup group, int checkedId) {
    updateDataFromView();
  }

  /**
   * Fired by both the day-of-month and weekly checkboxes; which box changed is not used.
   */
  @Override
  public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    updateDataFromView();
  }

  /**
   * The picker opens at the model's current dayOfMonth, and its choice comes back through
   * onDayOfMonthSelected.
   */
  @Override
  public void onClick(View v) {
    if (v == _buttonDayOfMonth) {
      DlgDayOfMonthPicker picker = new DlgDayOfMonthPicker(getContext(), _recurrence.getMonthlyData().dayOfMonth);
      picker.setOnDayOfMonthSelectListener(this);
      picker.show();
    }
  }

  /**
   * Writes straight into the model instead of going through the form. The redraw then puts the new
   * number on the day button through updateViewDayOfMonth, so a later updateDataFromView reads the
   * same value back.
   */
  @Override
  public void onDayOfMonthSelected(int day) {
    _recurrence.getMonthlyData().dayOfMonth = day;
    updateViewFromData();
  }
}
