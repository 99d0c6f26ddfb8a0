/*
 * Shows a profile's log file in a RecyclerView without holding its text: the line list stores only
 * each line's byte offset and length, and each row reads its text from the open RandomAccessFile
 * when bound. prependLines walks backwards from the first known line, or from the end of the file,
 * and appendLines reads forwards from the last known line; each adds up to a given number of
 * lines. They are run by setProfile, onResume, scrolling near either end and a FileObserver on the
 * logs directory. readLine, appendLines, prependLines and closeLogFile hold lock, and the last
 * three pause the observer while they run. closeLogFile drops the file and every line, so the next
 * read starts over; it runs on a profile change, on open or create events and in onStop.
 */
package it.valrevan.openvpn;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.FileObserver;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import it.valrevan.common.swipe.SelectableAdapter;
import it.valrevan.common.dialog.MessageDialog;
import it.valrevan.common.dialog.SendToDialog;
import it.valrevan.common.saveto.SendToSdCardActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;

public class VpnLogFragment extends Fragment implements VpnDetailsTabsFragment.ProfileAware {

    /**
     * Finds one line in the file by the offset of its first byte and its length in bytes, not
     * counting the newline; the long offset is narrowed to int.
     */
    private class LogLine {

        LogLine(long offset, short length) {
            this.offset = (int) offset;
            this.length = length;
        }

        public int offset;
        public int length;
    }

    /**
     * Rows carry no text of their own; each bind reads its line from logFile through readLine.
     */
    private class LogAdapter extends SelectableAdapter<LogLine> {

        class LogViewHolder extends SelectableAdapter<LogLine>.SelectableViewHolder {

            LogViewHolder(View view) {
                super(view);
                messageView = (TextView) view.findViewById(R.id.message);
            }

            @Override
            public void onBindItem() {
                String message = readLine(getItem());
                // A line of 19 characters or more starting with four digits and a dash is taken to
                // open with a 19-character timestamp plus a space. With date only,
                // "2020-01-02 10:11:12 msg" becomes "2020-01-02 msg". With time only, the first 11
                // characters are dropped. With neither, the first 20 are dropped.
                if (message.length() >= 19 && message.matches("^\\d{4}-.*") && (!showDateBox.isChecked() || !showTimeBox.isChecked())) {
                    if (showTimeBox.isChecked())
                        messageView.setText(message.substring(11));
                    else if (showDateBox.isChecked()) {
                        String date = message.substring(0, 10);
                        messageView.setText(date + message.substring(19));
                    } else if (message.length() > 20)
                        messageView.setText(message.substring(20));
                    else
                        messageView.setText("");
                } else
                    messageView.setText(message);
            }

            private TextView messageView;
        }

        /**
         * Both creation paths build the same holder, so rows look alike whichever one the base
         * adapter uses.
         */
        @Override
        public SelectableViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
            return createLogHolder(parent, viewType);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createLogHolder(parent, viewType);
        }

        public LogViewHolder createLogHolder(ViewGroup parent, int viewType) {
            final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            final View logView = inflater.inflate(R.layout.log_list_item, parent, false);
            return new LogViewHolder(logView);
        }
    }

    private CheckBox showDateBox;
    private CheckBox showTimeBox;
    private CheckBox autoScrollBox;
    private RecyclerView recyclerView;
    /**
     * Kept in file order and passed to logAdapter through setItems; changes appear after
     * notifyDataSetChanged.
     */
    private ArrayList<LogLine> lines;
    /**
     * Opened read-only on the first append or prepend after a close, and null after closeLogFile.
     */
    private RandomAccessFile logFile;
    /**
     * Created in onStart and set to null in onStop, so every use checks for null.
     */
    private FileObserver fileObserver;
    private VpnProfile vpnProfile;
    private LogAdapter logAdapter;
    private final Object lock = new Object();

    /**
     * Seeks to the line's offset and decodes length bytes with the platform default charset; any
     * failure returns an empty string.
     */
    private String readLine(LogLine line) {
        synchronized (lock) {
            String message = "";
            try {
                logFile.seek(line.offset);
                byte[] buf = new byte[line.length];
                logFile.read(buf);
                message = new String(buf);
            } catch (Exception e) {
                // Do nothing
            }
            return message;
        }
    }

    /**
     * Reads forwards from the byte after the last known line's newline, at offset + length + 1,
     * and records each line that ends in a newline, stopping after count lines. Example: a last
     * line at offset 100 with length 20 has its newline at 120, so reading starts at 121. A
     * trailing piece with no newline is not recorded; a later call reads it again once it is
     * complete.
     */
    private void appendLines(int count) {
        synchronized (lock) {
            // The observer watches OPEN events, so it is paused while this method may open the log
            // file itself.
            if (fileObserver != null)
                fileObserver.stopWatching();
            int added = 0;
            try {
                // With no profile, logFile stays null, the seek below throws, and the catch leaves
                // the list unchanged.
                if (logFile == null && vpnProfile != null)
                    logFile = new RandomAccessFile(vpnProfile.getLogFile(getActivity()), "r");
                if (lines.isEmpty())
                    logFile.seek(0);
                else {
                    LogLine lastLine = lines.get(lines.size() - 1);
                    logFile.seek(lastLine.offset + lastLine.length + 1);
                }
                short length = 0;
                long offset = logFile.getFilePointer();
                int i;
                // Reads one byte at a time, so length counts bytes, not characters.
                while ((i = logFile.read()) != -1) {
                    if ((char) i == '\n') {
                        lines.add(new LogLine(offset, length));
                        offset = logFile.getFilePointer();
                        length = 0;
                        added += 1;
                        if (added >= count)
                            break;
                    } else {
                        length += 1;
                    }
                }
            } catch (Exception e) {
                // Do nothing
            }
            // The adapter refresh is posted so it runs on the UI thread.
            if (added > 0) {
                recyclerView.post(() -> {
                    logAdapter.notifyDataSetChanged();
                    if (autoScrollBox.isChecked())
                        scrollToEnd();
                });
            }
            if (fileObserver != null)
                fileObserver.startWatching();
        }
    }

    /**
     * Copies the whole log file in 1 KB chunks to the document Uri chosen in the system picker;
     * try-with-resources closes both streams, even on error.
     */
    private void copyLogTo(Uri uri) throws IOException {
        try (FileInputStream inputStream = new FileInputStream(vpnProfile.getLogFile(getActivity()))) {
            try (OutputStream outputStream = getActivity().getContentResolver().openOutputStream(uri)) {
                byte[] buffer = new byte[1024];
                int count;
                while ((count = inputStream.read(buffer)) > 0)
                    outputStream.write(buffer, 0, count);
            }
        }
    }

    private void copyFileTo(final String outputFilePath) {
        AppPrefs.copyFile(vpnProfile.getLogFile(getActivity()), new File(outputFilePath));
    }

    /**
     * Walks backwards one byte at a time and inserts each line found at the front of the list, up
     * to count lines; what remains at the start of the file becomes a line at offset 0. Example:
     * for "ab\ncd\n" (6 bytes) the scan starts at 5, reads d and c, finds the newline at 2 and
     * adds offset 3, length 2, then reads b and a and adds offset 0, length 2.
     */
    private void prependLines(int count) {
        synchronized (lock) {
            if (fileObserver != null)
                fileObserver.stopWatching();
            int added = 0;
            try {
                if (logFile == null && vpnProfile != null)
                    logFile = new RandomAccessFile(vpnProfile.getLogFile(getActivity()), "r");
                int i;
                short length = 0;
                if (lines.isEmpty())
                    logFile.seek(logFile.length() - 1);
                else {
                    LogLine firstLine = lines.get(0);
                    // Starts at the newline before the first known line, which the loop skips
                    // because it reads the byte before the pointer. If that line already begins at
                    // offset 0, seeking to -1 throws and the catch adds nothing.
                    logFile.seek(firstLine.offset - 1);
                }
                while (logFile.getFilePointer() > 0) {
                    // Each step moves back one byte, reads it, then moves back again so the
                    // pointer sits on the byte just read.
                    logFile.seek(logFile.getFilePointer() - 1);
                    i = logFile.read();
                    logFile.seek(logFile.getFilePointer() - 1);
                    if ((char) i == '\n') {
                        lines.add(0, new LogLine(logFile.getFilePointer() + 1, length));
                        length = 0;
                        added += 1;
                        if (added >= count)
                            break;
                    } else
                        length += 1;
                }
                // Only reached with a nonzero length when the loop ran out at offset 0, because a
                // break resets length to 0 first.
                if (length > 0) {
                    lines.add(0, new LogLine(0, length));
                    added += 1;
                }
            } catch (Exception e) {
                // Do nothing
            }
            if (added > 0) {
                recyclerView.post(() -> {
                    logAdapter.notifyDataSetChanged();
                    if (autoScrollBox.isChecked())
                        scrollToEnd();
                });
            }
            if (fileObserver != null)
                fileObserver.startWatching();
        }
    }

    private void scrollToEnd() {
        if (!lines.isEmpty())
            recyclerView.scrollToPosition(lines.size() - 1);
    }

    /**
     * Forgets the file and every line so the next append or prepend reopens the file and starts
     * over; when no file is open, the list is left as it is.
     */
    private void closeLogFile() {
        synchronized (lock) {
            if (fileObserver != null)
                fileObserver.stopWatching();
            if (logFile != null) {
                try {
                    logFile.close();
                } catch (Exception e) {
                    // Do nothing
                }
                logFile = null;
                lines.clear();
                recyclerView.post(() -> logAdapter.notifyDataSetChanged());
            }
            if (fileObserver != null)
                fileObserver.startWatching();
        }
    }

    /**
     * Asks for a target in SendToDialog. For the SD card with the system file browser preference
     * on, it opens the document picker and onActivityResult with request code 1 writes the file.
     * If starting the picker throws, or for any other target, the log is copied into the cache
     * logs folder and shared as a content Uri with read permission.
     */
    private void exportLog() {
        SendToDialog.newInstance(getString(R.string.send_to), "text/plain", result -> {
            if (!result.isCancelled()) {
                String fileName = vpnProfile.getName() + ".log";
                if (result.isSendToSdCard()) {
                    if (AppPrefs.isUseAndroidFileBrowser(getActivity())) {
                        try {
                            Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                            intent.putExtra(Intent.EXTRA_TITLE, fileName);
                            intent.addCategory(Intent.CATEGORY_OPENABLE);
                            intent.setType("application/octet-stream");
                            startActivityForResult(intent, 1);
                            return;
                        } catch (Exception e) {
                            // Do nothing
                        }
                    }
                }
                try {
                    File logsDir = new File(getActivity().getCacheDir(), "logs");
                    logsDir.mkdirs();
                    AppPrefs.clearDirectory(logsDir);
                    File logFile = new File(logsDir, fileName);
                    // The authority is the package name plus .fileprovider, and the path
                    // logs/fileName matches the cache file created above.
                    Uri uri = new Uri.Builder()
                            .scheme("content")
                            .authority(getActivity().getPackageName() + ".fileprovider")
                            .appendPath("logs")
                            .appendPath(fileName)
                            .build();
                    copyFileTo(logFile.getAbsolutePath());
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setClassName(result.getTargetPackage(), result.getTargetActivity());
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_STREAM, uri);
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // The theme resource id is added only when the target is SendToSdCardActivity.
                    if (SendToSdCardActivity.class.getName().equals(result.getTargetActivity()))
                        intent.putExtra("P02", AppPrefs.getThemeResId(getActivity()));
                    startActivity(intent);
                } catch (Exception e) {
                    Toast.makeText(getActivity(), R.string.error_cannot_start_activity,
                            Toast.LENGTH_SHORT).show();
                }
            }
        }).show(getFragmentManager(), "SDF");
    }

    /**
     * Null only pauses the observer. A profile other than the current one, compared by reference,
     * resets the list and loads its last 300 lines scrolled to the end; the same profile only
     * appends up to 300 new lines.
     */
    @Override
    public void setProfile(VpnProfile vpnProfile) {
        if (vpnProfile == null) {
            if (fileObserver != null)
                fileObserver.stopWatching();
            return;
        }
        if (this.vpnProfile != vpnProfile) {
            this.vpnProfile = vpnProfile;
            closeLogFile();
            prependLines(300);
            scrollToEnd();
        } else
            appendLines(300);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 comes only from the document picker in exportLog; a failed copy is shown
        // in a MessageDialog.
        if (resultCode == Activity.RESULT_OK && requestCode == 1) {
            try {
                copyLogTo(data.getData());
            } catch (Exception e) {
                MessageDialog.newInstance(getString(R.string.error),
                        e.toString()).show(getFragmentManager(), "MDF");
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The export menu appears only once a profile has been set.
        if (this.vpnProfile != null)
            inflater.inflate(R.menu.vpn_log, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        setHasOptionsMenu(true);
        View view = inflater.inflate(R.layout.vpn_log, container, false);
        showDateBox = (CheckBox) view.findViewById(R.id.show_date);
        showTimeBox = (CheckBox) view.findViewById(R.id.show_time);
        autoScrollBox = (CheckBox) view.findViewById(R.id.auto_scroll);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        lines = new ArrayList<>();
        logAdapter = new LogAdapter();
        logAdapter.setItems(lines);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(logAdapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Scrolling up within 5 rows of the top loads up to 300 earlier lines and turns
                // auto-scroll off; otherwise, being within 5 rows of the end loads up to 300 later
                // lines.
                if (dy < 0) {
                    if (layoutManager.findFirstVisibleItemPosition() <= 5)
                        prependLines(300);
                    autoScrollBox.setChecked(false);
                } else if (layoutManager.findLastVisibleItemPosition() >= lines.size() - 5)
                    appendLines(300);
            }
        });
        // Date and time choices are saved in preferences, and rows are rebound so onBindItem
        // applies the new format.
        showDateBox.setChecked(AppPrefs.isShowLogDate(getActivity()));
        showDateBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            AppPrefs.setShowLogDate(getActivity(), isChecked);
            logAdapter.notifyDataSetChanged();
        });
        showTimeBox.setChecked(AppPrefs.isShowLogTime(getActivity()));
        showTimeBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            AppPrefs.setShowLogTime(getActivity(), isChecked);
            logAdapter.notifyDataSetChanged();
        });
        autoScrollBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked && logAdapter.getItemCount() > 0)
                scrollToEnd();
        });
        // Auto-scroll is switched on after its listener is set, so it scrolls to the end if rows
        // already exist.
        autoScrollBox.setChecked(true);
        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;
        switch (item.getItemId()) {
            case R.id.export_log:
                exportLog();
                processed = true;
                break;
        }
        return processed;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (fileObserver != null)
            fileObserver.stopWatching();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The log is reloaded from its end only while auto-scroll is on; with it off, the loaded
        // lines and the scroll position are kept.
        if (autoScrollBox.isChecked()) {
            closeLogFile();
            if (vpnProfile != null) {
                prependLines(300);
                scrollToEnd();
            }
        }
        if (fileObserver != null)
            fileObserver.startWatching();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Watches the whole logs directory; events carry a path relative to it, which is compared
        // with the profile's log file name.
        fileObserver = new FileObserver(AppPrefs.getLogsDir(getActivity()).getAbsolutePath(),
                FileObserver.MODIFY | FileObserver.OPEN | FileObserver.CREATE) {

            @Override
            public void onEvent(int event, String path) {
                if (vpnProfile != null) {
                    if (vpnProfile.getLogFile(getActivity()).getName().equals(path)) {
                        // The lines are changed on the UI thread only, where the rows are bound.
                        switch (event) {
                            // MODIFY only appends new lines. OPEN and CREATE first post a close,
                            // and because both posts run in order on the UI thread, the append
                            // then reads the file from the start. Other events are ignored.
                            case FileObserver.MODIFY:
                                break;
                            case FileObserver.OPEN:
                            case FileObserver.CREATE:
                                recyclerView.post(() -> closeLogFile());
                                break;
                            default:
                                return;
                        }
                        recyclerView.post(() -> appendLines(300));
                    }
                }
            }
        };
        fileObserver.startWatching();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The observer is dropped here, and onStart builds a new one.
        if (fileObserver != null) {
            fileObserver.stopWatching();
            fileObserver = null;
        }
        // Closing here also clears the lines, so a later start rebuilds the list from the file.
        closeLogFile();
    }
}
