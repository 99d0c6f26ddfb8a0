package it.valrevan.openvpn;

import android.appwidget.AppWidgetManager;
import android.content.Context;

/**
 * Home-screen widget (small, two cells) showing one profile's name and state; it acts as
 * AppWidget1x1 does.
 */
public class AppWidgetSmall extends AppWidget1x1
{
	public static void update(Context context)
	{
		update(context, AppWidgetSmall.class, R.layout.widget_small);
	}

	/**
	 * Needed so these widgets get the small layout; the inherited onUpdate refreshes only
	 * AppWidget1x1 widgets.
	 */
	@Override
	public void onUpdate(Context context, AppWidgetManager manager, int[] ids)
	{
		update(context);
	}
}
