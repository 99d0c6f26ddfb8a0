/*
 * Shows a list of apps that can receive an ACTION_SEND share for a given MIME type, headed by a
 * built-in "save to SD card" entry, and records which one the user picked. A click stores the
 * chosen package and activity name, then calls notifyResult and dismisses the dialog, so the
 * callback given to newInstance can read the choice through the getters. isSendToSdCard tells the
 * caller whether the built-in entry was chosen.
 */
package it.valrevan.common.dialog;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import it.valrevan.common.R;
import it.valrevan.common.saveto.SendToSdCardActivity;

import java.util.List;

public class SendToDialog extends CommonDialog<SendToDialog> {
    private ListView listView;
    private String mimeType;
    /**
     * Both targets stay null until a row is clicked, so they are still null after cancel.
     */
    private String targetPackage;
    private String targetActivity;

    public static SendToDialog newInstance(String title, String mimeType, Callback<SendToDialog> callback) {
        SendToDialog dialog = new SendToDialog();
        dialog.setTitle(title);
        dialog.setCallback(callback);
        dialog.setMimeType(mimeType);
        return dialog;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    /**
     * Returns "" rather than null when nothing was chosen, so callers can compare or launch
     * without a null check.
     */
    public String getTargetPackage() {
        return targetPackage != null ? targetPackage : "";
    }

    public String getTargetActivity() {
        return targetActivity != null ? targetActivity : "";
    }

    /**
     * True only for the first list entry, since only that click sets this app's own package
     * together with SendToSdCardActivity. Below API 19 it is false even when that entry was
     * picked.
     */
    public boolean isSendToSdCard() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && getActivity().getPackageName().equals(targetPackage)
                && SendToSdCardActivity.class.getName().equals(targetActivity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.send_to_dialog, container, false);
        listView = (ListView) view.findViewById(R.id.list);
        // The share targets are queried once, here, with the current mimeType, so setMimeType must
        // be called before the view is created to affect the list.
        listView.setAdapter(new ShareTargetAdapter(getActivity(), mimeType));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Row 0 has no ResolveInfo, so it is handled without the adapter. Other rows are
                // shifted by one, e.g. position 3 maps to resolveInfos index 2.
                if (position == 0) {
                    targetPackage = getActivity().getPackageName();
                    targetActivity = SendToSdCardActivity.class.getName();
                } else {
                    ResolveInfo ri = (ResolveInfo) listView.getAdapter().getItem(position);
                    targetPackage = ri.activityInfo.applicationInfo.packageName;
                    targetActivity = ri.activityInfo.name;
                }
                // The targets are set before notifyResult so the callback sees the new choice.
                notifyResult();
                dismiss();
            }
        });
        // Cancel leaves both targets unset, so the getters return "".
        setNegativeButton(R.string.cancel, null);
        return view;
    }

    private static class ShareTargetAdapter extends BaseAdapter {
        Context context;
        List<ResolveInfo> resolveInfos;

        ShareTargetAdapter(Context context, String mimeType) {
            this.context = context;
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType(TextUtils.isEmpty(mimeType) ? "*/*" : mimeType);
            resolveInfos = context.getPackageManager().queryIntentActivities(shareIntent, 0);
        }

        @Override
        public int getCount() {
            // first entry is the built-in "save to SD card" target
            return resolveInfos.size() + 1;
        }

        @Override
        public Object getItem(int position) {
            return resolveInfos.get(position - 1);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder vh;
            if (convertView == null) {
                // Only newly inflated rows look up their child views. Recycled rows reuse the
                // holder kept in the view tag.
                convertView = LayoutInflater.from(context).inflate(R.layout.send_to_list_item, parent, false);
                vh = new ViewHolder();
                vh.icon = (ImageView) convertView.findViewById(R.id.image);
                vh.label = (TextView) convertView.findViewById(R.id.text);
                convertView.setTag(vh);
            } else {
                vh = (ViewHolder) convertView.getTag();
            }
            // Row 0 takes its icon and label from this library's resources, and other rows take
            // them from the resolved activity.
            if (position == 0) {
                vh.icon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_sdcard));
                vh.label.setText(context.getString(R.string.save_to_sd_card));
            } else {
                ResolveInfo ri = resolveInfos.get(position - 1);
                vh.icon.setImageDrawable(ri.loadIcon(context.getPackageManager()));
                vh.label.setText(ri.loadLabel(context.getPackageManager()));
            }
            return convertView;
        }

        static class ViewHolder {
            public ImageView icon;
            public TextView label;
        }
    }
}
