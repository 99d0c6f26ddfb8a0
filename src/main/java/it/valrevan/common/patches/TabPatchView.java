/*
 * A plain View that, once attached, finds the tab host in its root view and unregisters it from
 * touch-mode change notifications, so the host stops reacting to touch-mode switches.
 */
package it.valrevan.common.patches;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TabHost;

public class TabPatchView extends View {
  public TabPatchView(Context context) {
    super(context);
  }

  public TabPatchView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public TabPatchView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();

    // Remove the TabHost's touch mode listener
    TabHost host = (TabHost) getRootView().findViewById(android.R.id.tabhost);
    // Passing host works because TabHost is itself the touch-mode listener registered on this
    // observer.
    host.getViewTreeObserver().removeOnTouchModeChangeListener(host);
  }
}
