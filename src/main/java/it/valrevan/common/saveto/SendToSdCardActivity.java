/*
 * Saves shared content to a folder that the user browses. The incoming intent supplies one URI
 * (ACTION_SEND) or a list, an optional start path and theme; a RecyclerView backed by FileAdapter
 * lists folders. currentDir is the shared state read and changed by the item click handler, the
 * options menu, the new-folder dialog and the save button, with null meaning the top-level
 * listing. Save copies each URI's bytes into currentDir and returns the folder path or an error
 * message as the result.
 */
package it.valrevan.common.saveto;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import it.valrevan.common.ResourceIds;
import it.valrevan.common.dialog.Callback;
import it.valrevan.common.dialog.InputDialog;
import it.valrevan.common.filepicker.FileAdapter;
import it.valrevan.common.swipe.SelectableAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class SendToSdCardActivity extends AppCompatActivity {
  private View saveAsGroup;
  private TextView saveAsNameView;
  private RecyclerView recyclerView;
  private Button saveButton;
  private Button cancelButton;
  private TextView pathView;
  /**
   * Null when the intent carries no stream; a one-element list for ACTION_SEND.
   */
  private ArrayList<Uri> sharedUris;
  private FileAdapter fileAdapter;
  /**
   * Null means the top-level listing: the path text is empty and saving is disabled.
   */
  private File currentDir;

  /**
   * Both paths are canonicalized, so ".." segments and symlinks are resolved first. The added
   * separator stops prefix matches: for dir /sdcard/a the base is "/sdcard/a/", so /sdcard/ab/x is
   * rejected, as is the directory itself.
   */
  private static boolean isInsideDirectory(File dir, File file) throws IOException {
    String base = dir.getCanonicalPath();
    if (!base.endsWith(File.separator)) {
      base = base + File.separator;
    }
    return file.getCanonicalPath().startsWith(base);
  }

  private void requestStoragePermission() {
    // Request code 1 is the one checked in onRequestPermissionsResult; nothing is requested if
    // write access is already granted.
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      ActivityCompat.requestPermissions(this, new String[]{
              Manifest.permission.WRITE_EXTERNAL_STORAGE,
              Manifest.permission.READ_EXTERNAL_STORAGE}, 1
      );
    }
  }

  private void setupRecyclerView() {
    RecyclerView.LayoutManager layoutManager;
    // Large layouts show a four-column grid; others show a list with dividers.
    if (getResources().getBoolean(ResourceIds.BoolIds.large_layout)) {
      layoutManager = new GridLayoutManager(this, 4);
    } else {
      layoutManager = new LinearLayoutManager(this);
      recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(), DividerItemDecoration.VERTICAL));
    }
    recyclerView.setLayoutManager(layoutManager);
    recyclerView.setAdapter(fileAdapter);

    fileAdapter.setOnItemClickListener(new SelectableAdapter.OnItemClickListener<File>() {
      @Override
      public void onItemClick(File item, int position) {
        if (item.getName().equals("..") || item.isDirectory()) {
          // The ".." entry moves up one level.
          if (item.getName().equals("..")) {
            currentDir = new File(currentDir.getParent());
          } else {
            // A directory is entered only if it is both searchable and readable; otherwise a toast
            // is shown and the current folder stays.
            if (item.canExecute() && item.canRead()) {
              currentDir = item;
            } else {
              Toast.makeText(SendToSdCardActivity.this, ResourceIds.StringIds.error_access_denied, Toast.LENGTH_SHORT).show();
              return;
            }
          }
          fileAdapter.loadDirectory(currentDir);
          if (currentDir != null) {
            pathView.setText(currentDir.getPath());
          } else {
            pathView.setText("");
          }
        } else if (saveAsGroup.getVisibility() == View.VISIBLE) {
          saveAsNameView.setText(item.getName());
        }
        // Rebuilds the menu so onCreateOptionsMenu re-checks whether the new folder is writable.
        invalidateOptionsMenu();
      }
    });
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    requestStoragePermission();

    try {
      // A theme resource id from extra P02; 0 means no theme was given and the default stays.
      int theme = getIntent().getIntExtra("P02", 0);
      if (theme != 0) {
        setTheme(theme);
      }
    } catch (Exception e) {
      // theme not set, use default
    }

    setContentView(ResourceIds.LayoutIds.send_to_sdcard);

    pathView = (TextView) findViewById(ResourceIds.ViewIds.current_path);
    saveAsGroup = findViewById(ResourceIds.ViewIds.save_as_grp);
    saveAsNameView = (TextView) findViewById(ResourceIds.ViewIds.save_as);
    recyclerView = (RecyclerView) findViewById(ResourceIds.ViewIds.recycler_view);
    saveButton = (Button) findViewById(ResourceIds.ViewIds.save);
    cancelButton = (Button) findViewById(ResourceIds.ViewIds.cancel);

    saveButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (sharedUris != null) {
          // One 1 KB buffer is reused for every copy.
          byte[] buffer = new byte[1024];
          for (Uri uri : sharedUris) {
            try {
              String fileName;
              // A single file takes the typed name, and an empty name shows an error and returns
              // without finishing; several files keep each URI's last path segment.
              if (sharedUris.size() == 1) {
                // single shared file to be saved under new name
                fileName = saveAsNameView.getText().toString();
                if (fileName.isEmpty()) {
                  saveAsNameView.setError(getString(ResourceIds.StringIds.error_mandatory_field));
                  return;
                }
              } else {
                // multiple shared files to be saved with their own names
                fileName = uri.getLastPathSegment();
              }
              File f = new File(currentDir, fileName);
              // A name such as "../x" resolves outside currentDir; the exception lands in the
              // catch below, which reports its message.
              if (!isInsideDirectory(currentDir, f)) {
                throw new IOException("Invalid file name: " + fileName);
              }
              InputStream is = getContentResolver().openInputStream(uri);
              FileOutputStream ost = new FileOutputStream(f);
              int size;
              while ((size = is.read(buffer)) != -1) {
                ost.write(buffer, 0, size);
              }
              is.close();
              ost.close();
              // setResult runs once per file and each call replaces the last, so the result
              // reflects the last file processed: P01 with the folder on success, or P03 with the
              // message on failure, both as RESULT_OK. A failed file does not stop the loop.
              Intent data = new Intent();
              data.putExtra("P01", currentDir.getAbsolutePath());
              setResult(RESULT_OK, data);
            } catch (Exception e) {
              Intent data = new Intent();
              data.putExtra("P03", e.getMessage());
              setResult(RESULT_OK, data);
            }
          }
        }
        // Reached with no shared URIs too, closing without setting a result.
        finish();
      }
    });

    cancelButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        finish();
      }
    });

    setTitle(ResourceIds.StringIds.save_to_sd_card);

    Intent intent = getIntent();
    // ACTION_SEND carries one URI in EXTRA_STREAM; any other action is read as a list.
    if (Intent.ACTION_SEND.equals(intent.getAction())) {
      Uri sharedUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
      if (sharedUri != null) {
        sharedUris = new ArrayList<Uri>();
        sharedUris.add(sharedUri);
      }
    } else {
      sharedUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
    }
    // The save-as field appears only for exactly one URI, prefilled with its last path segment.
    if (sharedUris != null && sharedUris.size() == 1) {
      saveAsGroup.setVisibility(View.VISIBLE);
      saveAsNameView.setText(sharedUris.get(0).getLastPathSegment());
    } else {
      saveAsGroup.setVisibility(View.GONE);
      saveAsNameView.setText("");
    }
    String currentPath;
    // A fresh start takes the path from extra P01; a recreated activity takes S01 from
    // onSaveInstanceState, and if S01 is absent currentDir stays null.
    if (savedInstanceState == null) {
      currentDir = null;
      currentPath = intent.getStringExtra("P01");
    } else {
      currentPath = savedInstanceState.getString("S01");
    }
    if (currentPath != null) {
      currentDir = new File(currentPath);
    }

    // For example, P01 "/sdcard/Download/a.txt" starts browsing in "/sdcard/Download".
    if (currentDir != null && !currentDir.isDirectory()) {
      // the specified path is not a directory, use its parent
      currentDir = currentDir.getParentFile();
    }
    if (currentDir != null && (!currentDir.isDirectory() || !currentDir.canRead())) {
      // not a readable directory, start from the root
      currentDir = null;
    }
    if (currentDir != null) {
      saveButton.setEnabled(currentDir.canWrite());
      pathView.setText(currentDir.getPath());
    } else {
      saveButton.setEnabled(false);
      pathView.setText(""); // root
    }

    // Built only after currentDir is settled, and before setupRecyclerView, which attaches this
    // adapter and its click listener.
    fileAdapter = new FileAdapter(this, currentDir, null);

    setupRecyclerView();

    // Keeps the keyboard closed at start although the save-as field may be shown.
    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(ResourceIds.MenuIds.save_to, menu);
    // Runs again after each invalidateOptionsMenu, so save and new-folder both follow the current
    // folder's write access.
    boolean writable = currentDir != null && currentDir.canWrite();
    saveButton.setEnabled(writable);
    menu.findItem(ResourceIds.ViewIds.new_folder).setVisible(writable);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    // Home returns to the top-level listing, where saving is disabled.
    if (id == ResourceIds.ViewIds.home) {
      currentDir = null;
      fileAdapter.loadDirectory(currentDir);
      pathView.setText("");
      invalidateOptionsMenu();
      return true;
    } else if (id == ResourceIds.ViewIds.new_folder) {
      InputDialog.newInstance(
              getString(ResourceIds.StringIds.new_folder), getString(ResourceIds.StringIds.folder_name),
              new Callback<InputDialog>() {
                @Override
                public void onResult(InputDialog dialog) {
                  // Only a confirmed, non-empty name is used; mkdir creates a single level inside
                  // currentDir, the view then moves into it, and on failure nothing changes.
                  if (dialog.isConfirmed() && !dialog.getInputText().isEmpty()) {
                    File f = new File(currentDir, dialog.getInputText());
                    if (f.mkdir()) {
                      currentDir = f;
                      pathView.setText(currentDir.getPath());
                      fileAdapter.loadDirectory(currentDir);
                    }
                  }
                }
              }).show(getFragmentManager(), "IDF");
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
    if (requestCode == 1) {
      // finish activity if the storage permission is not granted
      if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
        finish();
      }
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Saved only when set, so a recreated activity restored from the top-level listing starts
    // there again.
    if (currentDir != null) {
      outState.putString("S01", currentDir.getAbsolutePath());
    }
  }
}
