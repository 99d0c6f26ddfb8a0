/*
 * Extends RadioGroup's one-choice behaviour to radio buttons nested inside row layouts. When a
 * ViewGroup is added as a direct child, every RadioButton inside it is found recursively, given an
 * id if it lacks one, and gets a listener that routes its checking through check(), so the group
 * unchecks the previous choice.
 */
package it.valrevan.common.radiogroupmultirows;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.util.ArrayList;

/**
 * A RadioGroup subclass that supports radio buttons placed in multiple rows.
 */
public class RadioGroupMultiRows extends RadioGroup {
  /**
   * True only while super.check runs; any check call made during that time is dropped.
   */
  private boolean checking = false;

  public RadioGroupMultiRows(Context context) {
    super(context);
    initHierarchyListener();
  }

  public RadioGroupMultiRows(Context context, AttributeSet attrs) {
    super(context, attrs);
    initHierarchyListener();
  }

  @Override
  public void check(int id) {
    // super.check sets the new button checked, which fires that button's listener, which calls
    // check again; the flag turns that nested call into a no-op.
    if (!checking) {
      checking = true;
      super.check(id);
      checking = false;
    }
  }

  /**
   * The hierarchy listener only sees direct children, so each added row is scanned once when it is
   * attached.
   */
  private void initHierarchyListener() {
    setOnHierarchyChangeListener(new OnHierarchyChangeListener() {
      @Override
      public void onChildViewAdded(View parent, View child) {
        if (parent == RadioGroupMultiRows.this && child instanceof ViewGroup) {
          for (RadioButton radioButton : findRadioButtons((ViewGroup) child)) {
            int radioButtonId = radioButton.getId();
            // The group tracks the selection by id, so a button without one gets a generated id,
            // or its hashCode on older platforms.
            if (radioButtonId == View.NO_ID) {
              if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                radioButtonId = View.generateViewId();
              } else {
                radioButtonId = radioButton.hashCode();
              }
              radioButton.setId(radioButtonId);
            }
            // A button already checked in the added row becomes the group's selection; if several
            // are checked, the last one found wins.
            if (radioButton.isChecked()) {
              check(radioButtonId);
            }
            radioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
              @Override
              public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Uncheck events are ignored; unchecking the previous button is done by check
                // itself.
                if (isChecked) {
                  // The listener is detached during check so the state change check makes on this
                  // same button does not call back in.
                  radioButton.setOnCheckedChangeListener(null);
                  check(buttonView.getId());
                  radioButton.setOnCheckedChangeListener(this);
                }
              }
            });
          }
        }
      }

      @Override
      public void onChildViewRemoved(View parent, View child) {
        // Clearing listeners stops buttons in a removed row from changing this group's selection.
        if (parent == RadioGroupMultiRows.this && child instanceof ViewGroup) {
          for (RadioButton radioButton : findRadioButtons((ViewGroup) child)) {
            radioButton.setOnCheckedChangeListener(null);
          }
        }
      }
    });
  }

  /**
   * Returns buttons in depth-first layout order; a null parent gives an empty list.
   */
  private ArrayList<RadioButton> findRadioButtons(ViewGroup parent) {
    ArrayList<RadioButton> radioButtonList = new ArrayList<RadioButton>();
    if (parent != null) {
      collectRadioButtons(parent, radioButtonList);
    }
    return radioButtonList;
  }

  private void collectRadioButtons(ViewGroup parent, ArrayList<RadioButton> radioButtonList) {
    int childCount = parent.getChildCount();
    for (int i = 0; i < childCount; ++i) {
      View view = parent.getChildAt(i);
      if (view instanceof RadioButton) {
        radioButtonList.add((RadioButton) view);
      } else if (view instanceof ViewGroup) {
        collectRadioButtons((ViewGroup) view, radioButtonList);
      }
    }
  }
}
