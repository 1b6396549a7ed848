/*
 * Shows the filterable single-choice editor with its filter field hidden, so choices are picked
 * from the unfiltered list.
 */
package ch.renlevio.rbp.journal_lib.activities.entrydataeditor;

import android.os.Bundle;
import android.view.View;

import ch.renlevio.rbp.journal_lib.R;

public class SingleChoiceActivity extends SingleChoiceFilterActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    findViewById(R.id.filterText).setVisibility(View.GONE);
  }

}
