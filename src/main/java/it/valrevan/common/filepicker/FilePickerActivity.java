/*
 * Hosts the file picker screen, configured by intent extras. It either returns a clicked file,
 * lets the user type a name to save into the current folder, or returns the folder itself.
 * onCreate resolves the starting folder, builds the FileAdapter and wires item clicks. Navigation
 * updates currentDir, reloads the adapter, refreshes the path label and re-evaluates the menu.
 * With history enabled, each folder left through a click is pushed onto a stack that the back key
 * pops. The chosen path goes back to the caller through returnResult, which finishes the activity.
 */
package it.valrevan.common.filepicker;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import it.valrevan.common.ResourceIds;
import it.valrevan.common.dialog.Callback;
import it.valrevan.common.dialog.InputDialog;
import it.valrevan.common.dialog.MessageDialog;
import it.valrevan.common.swipe.SelectableAdapter;

import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;

public class FilePickerActivity extends AppCompatActivity {

  private TextView pathText;
  private EditText fileNameEdit;
  private View saveModeGroup;
  private RecyclerView recyclerView;
  private FileAdapter adapter;
  /**
   * Never null after onCreate. An empty list turns off both the adapter filter and the extension
   * appended in confirmSelection.
   */
  private ArrayList<String> extensions;
  /**
   * Folder shown now, or null for the storage-volume list. Most actions read it, so it must change
   * together with the adapter and the path label.
   */
  private File currentDir;
  /**
   * Created only when historyEnabled and only touched under that flag. add and pollLast both work
   * on the tail, which makes it a stack of folders to return to.
   */
  private ArrayDeque<File> history;
  /** Back history is enabled and "up" button is shown. */
  private boolean historyEnabled;
  /** Allow to enter a new file name. */
  private boolean saveMode;
  /** Clicked files are not returned; the current directory is returned on confirm. */
  private boolean browseOnly;
  private String title;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    requestStoragePermission();

    try {
      // The theme is applied before setContentView so the inflated views pick it up. A zero value
      // keeps the default theme.
      int theme = getIntent().getIntExtra("P09", 0);
      if (theme != 0) {
        setTheme(theme);
      }
    }
    catch (Exception ex) {
      // ignore
    }

    setContentView(ResourceIds.LayoutIds.file_picker);

    pathText = (TextView) findViewById(ResourceIds.ViewIds.current_path);
    fileNameEdit = (EditText) findViewById(ResourceIds.ViewIds.file_name);
    saveModeGroup = findViewById(ResourceIds.ViewIds.save_mode_grp);
    recyclerView = (RecyclerView) findViewById(ResourceIds.ViewIds.recycler_view);

    Intent intent = getIntent();
    historyEnabled = intent.getBooleanExtra("P05", false);
    saveMode = intent.getBooleanExtra("P06", false);
    browseOnly = intent.getBooleanExtra("P07", false);
    extensions = intent.getStringArrayListExtra("P04");
    title = intent.getStringExtra("P01");
    if (extensions == null) {
      extensions = new ArrayList<>();
    }

    String path;
    // After recreation, the path saved under S01 replaces the intent's starting path, so the user
    // stays in the folder they had reached.
    if (savedInstanceState == null) {
      path = intent.getStringExtra("P02");
    } else {
      path = savedInstanceState.getString("S01");
    }
    if (path != null) {
      currentDir = new File(path);
    }

    if (saveMode) {
      // Check if the saved path is a file; if it is, its name is printed in
      // the file name field and then we use its directory as initial path.

      if (currentDir != null && !currentDir.isDirectory()) {
        // For example, "/sdcard/notes.txt" fills the field with "notes.txt" and starts in
        // "/sdcard". A file whose parent isn't a folder is left to the checks below.
        File parent = currentDir.getParentFile();
        if (parent != null && parent.isDirectory()) {
          fileNameEdit.setText(currentDir.getName());
          currentDir = currentDir.getParentFile();
        }
      }

      saveModeGroup.setVisibility(View.VISIBLE);
    }
    else {
      saveModeGroup.setVisibility(View.GONE);
    }

    // If currentDir is not a directory, use its parent directory instead.
    if (currentDir != null && !currentDir.isDirectory()) {
      currentDir = currentDir.getParentFile();
    }

    // If the selected directory is invalid (not a directory or not readable),
    // we fall back to the list of storage directories.
    if (currentDir != null && (!currentDir.isDirectory() || !currentDir.canRead())) {
      currentDir = null;
    }

    if (title != null) {
      setTitle(title);
    }

    if (currentDir != null) {
      pathText.setText(currentDir.getAbsolutePath());
    } else {
      pathText.setText("");
    }

    // The adapter is built only after currentDir is settled, because its constructor loads that
    // folder at once.
    adapter = new FileAdapter(this, currentDir, extensions.toArray(new String[0]));
    setupFileList();

    if (historyEnabled) {
      ActionBar actionBar = getSupportActionBar();
      if (actionBar != null) {
        actionBar.setDisplayHomeAsUpEnabled(true);
      }

      history = new ArrayDeque<>();
    }

    // Keeps the keyboard hidden at start even when save mode shows the file name field.
    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(ResourceIds.MenuIds.file_picker, menu);

    // Confirm and new folder buttons are shown only in save or directory mode,
    // and only when the current directory is writable.

    boolean showConfirm = saveMode || browseOnly;
    if (showConfirm) {
      showConfirm = currentDir != null && currentDir.canWrite();
    }
    menu.findItem(ResourceIds.ViewIds.confirm).setVisible(showConfirm);
    menu.findItem(ResourceIds.ViewIds.new_folder).setVisible(showConfirm);

    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int itemId = item.getItemId();

    // With history enabled, the action bar's up arrow closes the picker. Without it, the event is
    // still consumed and nothing happens.
    if (itemId == android.R.id.home) {
      if (historyEnabled) {
        finish();
      }
      return true;
    }
    else if (itemId == ResourceIds.ViewIds.home) {
      // Jumps to the volume list without pushing the current folder onto history.
      currentDir = null;
      adapter.loadDirectory(currentDir);
      pathText.setText("");
      invalidateOptionsMenu();
      return true;
    }
    else if (itemId == ResourceIds.ViewIds.confirm) {
      confirmSelection();
      return true;
    }
    else if (itemId == ResourceIds.ViewIds.new_folder) {
      InputDialog.newInstance(getString(ResourceIds.StringIds.new_folder),
              getString(ResourceIds.StringIds.folder_name),
              new Callback<InputDialog>() {
                @Override
                public void onResult(InputDialog dialog) {
                  if (dialog.isConfirmed()) {
                    // mkdir creates a single level and fails if an entry with that name already
                    // exists. On success the picker moves into the new folder.
                    File newDir = new File(currentDir, dialog.getInputText());
                    if (newDir.mkdir()) {
                      currentDir = newDir;
                      pathText.setText(currentDir.getAbsolutePath());
                      adapter.loadDirectory(currentDir);
                    } else {
                      MessageDialog.newInstance(getString(ResourceIds.StringIds.error),
                              getString(ResourceIds.StringIds.error_cant_create_folder))
                              .show(getFragmentManager(), "MDF");
                    }
                  }
                }
              }
      ).show(getFragmentManager(), "IDF");

      return true;
    }

    return false;
  }

  @Override
  public void onBackPressed() {
    // Back steps to the previous folder while history has entries, and closes the picker normally
    // when history is empty or disabled.
    if (!historyEnabled) {
      super.onBackPressed();
    }
    else if (!history.isEmpty()) {
      currentDir = history.pollLast();
      adapter.loadDirectory(currentDir);
      if (currentDir != null) {
        pathText.setText(currentDir.getAbsolutePath());
      } else {
        pathText.setText("");
      }
      invalidateOptionsMenu();
    }
    else {
      super.onBackPressed();
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Code 1 matches the request in requestStoragePermission. An empty result (request cancelled)
    // or a denial closes the picker.
    if (requestCode == 1) {
      if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
        finish();
      }
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Nothing is saved while the volume list is shown, so recreation then reopens the volume list.
    if (currentDir != null) {
      outState.putString("S01", currentDir.getAbsolutePath());
    }
  }

  private void requestStoragePermission() {
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED) {
      ActivityCompat.requestPermissions(this,
              new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                      Manifest.permission.READ_EXTERNAL_STORAGE},
              1);
    }
  }

  /**
   * Hands back the path both as the P03 extra and as a file URI, and copies the P08 extra from the
   * starting intent into the result unchanged.
   */
  private void returnResult(String path) {
    Intent data = new Intent();
    data.putExtra("P03", path);
    data.putExtra("P08", getIntent().getSerializableExtra("P08"));
    data.setData(Uri.fromFile(new File(path)));
    setResult(RESULT_OK, data);
    finish();
  }

  /**
   * Runs from the confirm item, which is shown only in save or browse-only mode when the folder is
   * writable. Outside save mode it therefore returns the current folder.
   */
  private void confirmSelection() {
    if (saveMode) {
      String fileName = fileNameEdit.getText().toString().trim();
      if (fileName.isEmpty()) {
        fileNameEdit.setError(getString(ResourceIds.StringIds.error_mandatory_field));
      }
      else if (!currentDir.canWrite()) {
        MessageDialog.newInstance(getString(ResourceIds.StringIds.error),
                getString(ResourceIds.StringIds.error_readonly_directory))
                .show(getFragmentManager(), "MDF");
      }
      else {
        // When filter is active and the entered file name has none of the filter
        // extensions we add the first filter extension at the end.

        if (!extensions.isEmpty()) {
          // For example, with extensions [".txt", ".md"], "notes" becomes "notes.txt" while
          // "notes.md" is kept. This check is case-sensitive, unlike the adapter's filter.
          String requiredExtension = extensions.get(0);
          boolean matching = false;
          for (String extension : extensions)
            matching |= fileName.endsWith(extension);
          if (!matching) {
            fileName += requiredExtension;
            fileNameEdit.setText(fileName);
          }
        }

        // An existing target needs write access and an explicit overwrite confirmation.
        // returnResult runs from the dialog callback only when the user confirms.
        final File targetFile = new File(currentDir.getAbsolutePath() + "/" + fileName);
        if (targetFile.exists()) {
          if (!targetFile.canWrite()) {
            MessageDialog.newInstance(getString(ResourceIds.StringIds.error),
                    getString(ResourceIds.StringIds.error_readonly_file))
                    .show(getFragmentManager(), "MDF");
          }
          else {
            MessageDialog.newConfirmInstance(getString(ResourceIds.StringIds.confirm),
                    getString(ResourceIds.StringIds.confirm_file_overwrite, fileName),
                    new Callback<MessageDialog>() {
                      @Override
                      public void onResult(MessageDialog dialog) {
                        if (dialog.isConfirmed()) {
                          returnResult(targetFile.getAbsolutePath());
                        }
                      }
                    }
            ).show(getFragmentManager(), "MDF");
          }
        }
        else {
          returnResult(targetFile.getAbsolutePath());
        }
      }
    }
    else {
      returnResult(currentDir.getAbsolutePath());
    }
  }

  private void setupFileList() {

    LinearLayoutManager layoutManager;

    // Large layouts get a four-column grid; GridLayoutManager extends LinearLayoutManager, so both
    // fit the declared type. Dividers are added only to the single-column list.
    if (getResources().getBoolean(ResourceIds.BoolIds.large_layout)) {
      layoutManager = new GridLayoutManager(this, 4);
    }
    else {
      layoutManager = new LinearLayoutManager(this);

      DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(
              recyclerView.getContext(),
              DividerItemDecoration.VERTICAL);
      recyclerView.addItemDecoration(dividerItemDecoration);
    }

    recyclerView.setLayoutManager(layoutManager);
    recyclerView.setAdapter(adapter);
    adapter.setOnItemClickListener(new SelectableAdapter.OnItemClickListener<File>() {
      @Override
      public void onItemClick(File file, int position) {
        // Clicks on a folder or on ".." navigate. Clicks on other entries fill the save name,
        // return the file, or do nothing in browse-only mode.
        if (file.getName().equals("..") || file.isDirectory()) {
          if (file.getName().equals("..")) {
            if (historyEnabled && currentDir != null) {
              // The folder being left is pushed before currentDir changes, so back can return to
              // it.
              history.add(currentDir);
            }
            if (currentDir != null) {
              currentDir = new File(currentDir.getParent());
            }
          }
          else if (file.canExecute() && file.canRead()) {
            if (historyEnabled && currentDir != null) {
              history.add(currentDir);
            }
            currentDir = file;
          }
          else {
            Toast.makeText(FilePickerActivity.this,
                    ResourceIds.StringIds.error_access_denied,
                    Toast.LENGTH_SHORT).show();
            return;
          }

          adapter.loadDirectory(currentDir);

          if (currentDir != null) {
            pathText.setText(currentDir.getAbsolutePath());
          } else {
            pathText.setText("");
          }
        }
        else {
          if (saveMode) {
            fileNameEdit.setText(file.getName());
          }
          else if (!browseOnly) {
            returnResult(file.getAbsolutePath());
          }
        }

        // Refreshes the visibility of the confirm and new-folder items, which depends on whether
        // the folder now shown is writable.
        invalidateOptionsMenu();
      }
    });
  }
}
