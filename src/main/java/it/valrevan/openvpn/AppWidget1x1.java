/*
 * Renders every placed widget of a provider class along one path: update asks AppWidgetManager for
 * that class's ids and builds one RemoteViews per id from getProfile and the VpnClientService
 * state. A widget's profile comes from the widgets preferences, keyed by the widget id as text,
 * and falls back to the running profile and then to the first saved one. A tap comes back as an
 * ACTION_CLICK broadcast that carries the widget id, and onReceive hands it to onClick. Connecting
 * pins the profile to that widget, and onDeleted drops the entries of removed widgets.
 */
package it.valrevan.openvpn;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import java.util.List;

/**
 * Home-screen widget (1x1) showing one profile and its state. A click disconnects the running
 * profile, or connects the widget's profile when none runs. Each widget remembers its profile in
 * the widgets preferences under its id; a new widget takes the running profile, else the first of
 * the list.
 */
public class AppWidget1x1 extends AppWidgetProvider
{
	/**
	 * Private action of the click broadcast built in buildViews; onReceive compares against it, so
	 * the two must stay equal.
	 */
	static final String ACTION_CLICK = "it.valrevan.openvpn.widget.CLICK";

	public static void update(Context context)
	{
		update(context, AppWidget1x1.class, R.layout.widget_1x1);
	}

	/**
	 * Takes the provider class and the layout, so a subclass refreshes only its own widgets, with
	 * its own layout. Without a manager there is nothing to draw.
	 */
	static void update(Context context, Class<? extends AppWidgetProvider> provider, int layout)
	{
		AppWidgetManager manager = AppWidgetManager.getInstance(context);
		if (manager == null)
			return;
		int[] ids = manager.getAppWidgetIds(new ComponentName(context, provider));
		for (int id : ids)
			manager.updateAppWidget(id, buildViews(context, provider, layout, id));
	}

	/**
	 * Stored choice first; when that no longer finds a profile, the running one, then the first of
	 * the list. The result is null only when all three lookups find nothing.
	 */
	static VpnProfile getProfile(Context context, int widgetId)
	{
		VpnProfile profile = VpnProfile.findById(context, AppPrefs.getWidgetsPrefs(context).getString(Integer.toString(widgetId), ""));
		if (profile == null && VpnClientService.isRunning())
			profile = VpnProfile.findById(context, VpnClientService.getProfileId());
		if (profile == null)
		{
			List<VpnProfile> all = VpnProfile.loadAll(context);
			profile = all.isEmpty() ? null : all.get(0);
		}
		return profile;
	}

	static void setProfile(Context context, int widgetId, VpnProfile profile)
	{
		Preferences prefs = AppPrefs.getWidgetsPrefs(context);
		if (profile != null)
			prefs.putString(Integer.toString(widgetId), profile.getId());
		else
			prefs.remove(Integer.toString(widgetId));
		// Without this save the change is not written.
		prefs.save();
	}

	private static RemoteViews buildViews(Context context, Class<?> provider, int layout, int widgetId)
	{
		RemoteViews views = new RemoteViews(context.getPackageName(), layout);
		VpnProfile profile = getProfile(context, widgetId);
		// A widget that shows a profile other than the active one reads as disconnected, even
		// while a session runs.
		VpnConnection.ConnectionState state = VpnClientService.isActiveProfile(profile)
				? VpnClientService.getConnectionState() : VpnConnection.ConnectionState.DISCONNECTED;
		views.setTextViewText(R.id.name, profile == null ? context.getString(R.string.widget_no_profile) : profile.getName());
		views.setTextViewText(R.id.state, VpnConnection.getStateText(context, state));
		// Any state other than connected or disconnected, such as connecting, takes the
		// in-progress icon.
		views.setImageViewResource(R.id.icon, state == VpnConnection.ConnectionState.CONNECTED ? R.drawable.widget_connected
				: state == VpnConnection.ConnectionState.DISCONNECTED ? R.drawable.widget_disconnected
				: R.drawable.widget_connecting);
		Intent click = new Intent(context, provider).setAction(ACTION_CLICK)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		// The widget id as request code keeps one PendingIntent per widget. Intents that differ
		// only in extras would otherwise match, and FLAG_UPDATE_CURRENT would write one widget's
		// id into another widget's click.
		views.setOnClickPendingIntent(R.id.widget, PendingIntent.getBroadcast(context, widgetId, click,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		return views;
	}

	static void onClick(Context context, int widgetId)
	{
		VpnProfile profile = getProfile(context, widgetId);
		// While a session runs, a tap on any widget disconnects it, whatever profile that widget
		// shows.
		if (VpnClientService.isRunning())
		{
			VpnProfile running = VpnProfile.findById(context, VpnClientService.getProfileId());
			if (running != null)
				running.startDisconnect(context, "Disconnecting request by user (widget)");
		}
		else if (profile != null)
		{
			// Saving before connecting pins the profile even when it came from a fallback.
			setProfile(context, widgetId, profile);
			profile.startConnect(context, "Connecting request by user (widget)", true);
		}
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		// A broadcast without the id gives widget id 0.
		if (ACTION_CLICK.equals(intent.getAction()))
			onClick(context, intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
		else
			super.onReceive(context, intent);
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager manager, int[] ids)
	{
		// The ids passed in are ignored, and every widget of this class is rebuilt.
		update(context);
	}

	@Override
	public void onDeleted(Context context, int[] ids)
	{
		// Removes the saved choice of each deleted widget.
		for (int id : ids)
			setProfile(context, id, null);
	}
}
