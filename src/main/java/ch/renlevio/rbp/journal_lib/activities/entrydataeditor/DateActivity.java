/*
 * Edits a date property with a DatePicker: the first stored string is parsed as day.month.year and
 * shown, and saving writes the picked day back in the same pattern as a one-element JSON array.
 * The menu saves the picked date, saves today's date, or clears the stored value when one exists.
 */
package ch.renlevio.rbp.journal_lib.activities.entrydataeditor;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.DatePicker;

import ch.renlevio.rbp.journal_lib.Context;
import ch.renlevio.rbp.journal_lib.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

public class DateActivity extends Base {

  
  private DatePicker datePicker;
  /**
   * The same pattern parses on open and formats on save, so a saved value can be read back when
   * the screen opens again.
   */
  private SimpleDateFormat dateFormatter = new SimpleDateFormat("dd.MM.yyyy", Locale.ENGLISH);
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.entry_data_date);
    
    datePicker = (DatePicker) findViewById(R.id.data_date);

    if (getData() != null && getData().length() > 0) {
      try {
        // A stored value that does not match the pattern is ignored and the picker keeps its
        // default date.
        Date initDate = dateFormatter.parse(getData().getString(0).trim());
        setDate(initDate);
      } catch (Exception x) {}
    }

    DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
    // Width in density-independent pixels is pixels divided by density; a 720-pixel-wide screen at
    // density 2.0 gives 360, so the calendar view is hidden there.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && (displayMetrics.widthPixels / displayMetrics.density) <= 360) {
      showCalendar(false);
    }
  }

  private void setDate(Date initDate) {

    Calendar cal = Calendar.getInstance();
    cal.setTime(initDate);
    // Calendar.MONTH and the picker both count months from zero, so the month passes through
    // unchanged; no change listener is attached.
    datePicker.init(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), null);
  }

  private void saveAndClose() {

    JSONArray newData = new JSONArray();
    // The calendar starts at the current time, but only day, month and year reach the formatter,
    // so the time of day is dropped.
    Calendar cal = Calendar.getInstance();
    cal.set(Calendar.YEAR, datePicker.getYear());
    cal.set(Calendar.MONTH, datePicker.getMonth());
    cal.set(Calendar.DAY_OF_MONTH, datePicker.getDayOfMonth());
    
    try {
      newData.put(0, dateFormatter.format(cal.getTime()));
    } catch (JSONException e) {}

    Intent resultIntent = getIntent();
    resultIntent.putExtra("data", newData.toString());
    setResult(Context.INTENT_RESULT_OK, resultIntent);
    finish();
  }

  @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
  private void showCalendar(boolean show) {
    datePicker.setCalendarViewShown(show);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.actions, menu);
    return true;
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    if (isAModification()) {
      MenuItem reset_date = menu.findItem(R.id.reset_date);
      reset_date.setVisible(true);
    }
    MenuItem today = menu.findItem(R.id.today);
    today.setVisible(true);
    return true;
  }  

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int itemId = item.getItemId();
    if (itemId == R.id.save) {
      saveAndClose();
      
    } else if (itemId == R.id.today) {
      // Today moves the picker first and then saves, so one tap stores the current date.
      setDate(new Date());
      saveAndClose();

    } else if (itemId == R.id.reset_date) {
      resetAndClose();
    }
    return super.onOptionsItemSelected(item);
  }
}
