/*
 * Shows a searchable list of the device's installed apps and lets the user pick one, leaving out
 * the packages handed to create(). The dialog keeps the excluded apps only as package names. Each
 * time the list is filtered, the dialog builds a fresh AppListAdapter over the matching apps and
 * puts it on the ListView. A tap stores the chosen app, tells the callback and closes the dialog,
 * so the callback can read getSelectedApp() at that point.
 */
package it.valrevan.openvpn;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import it.valrevan.common.dialog.Callback;
import it.valrevan.common.dialog.CommonDialog;

import java.util.ArrayList;
import java.util.List;

public class AppListDialog extends CommonDialog<AppListDialog> {

    private ListView listView;
    private ApplicationInfo selectedApp;
    /**
     * Fetched from the package manager on the first filter call and then reused by every later
     * search, so the installed apps are queried at most once per dialog instance.
     */
    private List<ApplicationInfo> installedApps;
    // Empty until create() sets it; a dialog the system restores keeps it empty.
    private List<String> excludedPackages = new ArrayList<>();

    /**
     * Holds one fixed list; a search swaps in a new adapter instead of changing this one's list.
     */
    private static class AppListAdapter extends BaseAdapter {

        Context context;
        List<ApplicationInfo> apps;

        public AppListAdapter(Context context, List<ApplicationInfo> apps) {
            this.context = context;
            this.apps = apps;
        }

        @Override
        public int getCount() {
            return apps.size();
        }

        @Override
        public Object getItem(int position) {
            return apps.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position serves as the id, so an id refers to a different app once the list is
            // filtered again.
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            AppViewHolder holder;
            // A recycled row already carries its holder in its tag, so only a newly inflated row
            // looks up its child views.
            if (view == null) {
                view = LayoutInflater.from(context).inflate(R.layout.app_list_item, parent, false);
                holder = new AppViewHolder();
                holder.icon = (ImageView) view.findViewById(R.id.image);
                holder.label = (TextView) view.findViewById(R.id.label);
                holder.packageName = (TextView) view.findViewById(R.id.package_name);
                view.setTag(holder);
            } else {
                holder = (AppViewHolder) view.getTag();
            }
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo entry = apps.get(position);
            // The icon and label are loaded through the package manager on every bind and are not
            // cached.
            holder.icon.setImageDrawable(entry.loadIcon(packageManager));
            holder.label.setText(entry.loadLabel(packageManager));
            holder.packageName.setText(entry.packageName);
            return view;
        }

        static class AppViewHolder {
            public ImageView icon;
            public TextView label;
            public TextView packageName;
        }

    }

    public static AppListDialog create(List<ApplicationInfo> excludedApps, Callback<AppListDialog> callback) {
        AppListDialog dialog = new AppListDialog();
        dialog.setExcludedApps(excludedApps);
        dialog.setCallback(callback);
        return dialog;
    }

    /**
     * An app is kept when its package name is not excluded and the keyword is empty or is a
     * case-insensitive substring of its package name or its label. For example, keyword "Map"
     * becomes "map" and matches a package "com.example.maps" or a label "Maps".
     */
    private AppListAdapter filterApps(String keyword) {
        PackageManager packageManager = getActivity().getPackageManager();
        if (installedApps == null)
            installedApps = packageManager.getInstalledApplications(0);
        String keywordLower = keyword.toLowerCase();
        List<ApplicationInfo> filteredApps = new ArrayList<>();
        for (ApplicationInfo app : installedApps)
            if (
                !excludedPackages.contains(app.packageName) && (
                    keywordLower.isEmpty() ||
                    app.packageName.toLowerCase().contains(keywordLower) ||
                    app.loadLabel(packageManager).toString().toLowerCase().contains(keywordLower)
                )
            )
                filteredApps.add(app);
        return new AppListAdapter(getActivity(), filteredApps);
    }

    /**
     * Replaces any earlier exclusions, and keeps only package names; a null list excludes nothing.
     */
    public void setExcludedApps(List<ApplicationInfo> excludedApps) {
        excludedPackages = new ArrayList<>();
        if (excludedApps != null)
            for (ApplicationInfo app : excludedApps)
                excludedPackages.add(app.packageName);
    }

    /**
     * Null until the user taps a row.
     */
    public ApplicationInfo getSelectedApp() {
        return selectedApp;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setTitle(getString(R.string.installed_apps));
        View view = inflater.inflate(R.layout.app_list_dialog, container);
        listView = (ListView) view.findViewById(R.id.list);
        listView.setOnItemClickListener((parent, view1, position, id) -> {
            // Reads the row from the adapter now on the list, so the position refers to the
            // filtered apps, not to installedApps.
            selectedApp = (ApplicationInfo) listView.getAdapter().getItem(position);
            // The callback runs before dismiss(), while selectedApp is already set.
            notifyResult();
            dismiss();
        });
        SearchView searchView = (SearchView) view.findViewById(R.id.search_view);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                listView.setAdapter(filterApps(query));
                // Returning false lets the SearchView also carry out its default action for the
                // submitted query.
                return false;
            }
            @Override
            public boolean onQueryTextChange(String newText) {
                // Typing alone does not filter; the list changes only on submit or close.
                return false;
            }
        });
        searchView.setOnCloseListener(() -> {
            // Closing the search brings back every app that is not excluded.
            listView.setAdapter(filterApps(""));
            return false;
        });
        listView.setAdapter(filterApps(""));
        setNegativeButton(R.string.cancel, null);
        return view;
    }

}
