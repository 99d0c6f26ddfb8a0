/*
 * Supplies the file picker's list. For a given directory it lists entries, keeping folders and
 * only those files whose lowercased names end with one of the given extensions. It sorts folders
 * before files and prepends a ".." entry, except at "/" or in the storage-volume list shown for a
 * null directory. Each load replaces the adapter's items, and the view holder reads the current
 * directory to label volumes.
 */
package it.valrevan.common.filepicker;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import it.valrevan.common.ResourceIds;
import it.valrevan.common.storage.StorageVolumes;
import it.valrevan.common.swipe.SelectableAdapter;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;

public class FileAdapter extends SelectableAdapter<File> {

  /**
   * Directory last passed to loadDirectory; null means the list shows storage volumes rather than
   * the contents of a folder.
   */
  private File currentDir;
  private Context context;
  private String[] extensions;

  public FileAdapter(Context context, File dir, String[] extensions) {
    this.context = context;
    this.extensions = extensions;

    loadDirectory(dir);
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    return createItemViewHolder(parent, viewType);
  }

  /**
   * listFiles returns null when the path can't be listed, which is turned into an empty array
   * below so the list still shows the ".." entry.
   */
  public void loadDirectory(File dir) {
    currentDir = dir;

    File[] files;
    boolean noParentDir;

    if (currentDir == null) {
      files = StorageVolumes.getStorageDirs(context);
      noParentDir = true;
    }
    else {
      noParentDir = "/".equals(currentDir.getAbsolutePath());

      files = currentDir.listFiles(new FileFilter() {
        @Override
        public boolean accept(File file) {
          // A null or empty extension array turns filtering off. Directories always pass, so
          // navigation keeps working. Only the file name is lowercased, so extensions must be
          // given in lower case to match.
          if (extensions != null && extensions.length != 0) {
            if (!file.isDirectory()) {
              String fileName = file.getName().toLowerCase(Locale.ROOT);
              for (String extension : extensions) {
                if (fileName.endsWith(extension)) {
                  return true;
                }
              }

              return false;
            }
          }

          return true;
        }
      });

      if (files == null) {
        files = new File[0];
      }

      // Sort files (folders first)

      Arrays.sort(files, new Comparator() {
        @Override
        public int compare(Object o1, Object o2) {
          return compareFiles((File)o1, (File)o2);
        }

        // Folders sort before files, and File.compareTo orders entries of the same kind by path.
        // For example, folder "b" comes before file "a.txt", and "a.txt" comes before "b.txt".
        public int compareFiles(File file1, File file2) {
          if (file1.isDirectory() && !file2.isDirectory()) {
            return -1;
          }
          if (file1.isDirectory() && file2.isDirectory() ||
                  !file1.isDirectory() && !file2.isDirectory()) {
            return file1.compareTo(file2);
          }

          return 1;
        }
      });
    }

    ArrayList<File> items = new ArrayList<>();
    // The ".." entry is a relative File whose name the activity's click handler checks in order to
    // go up a level.
    if (!noParentDir) {
      items.add(new File(".."));
    }
    items.addAll(Arrays.asList(files));

    setItems(items);
  }

  @Override
  public SelectableViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
    View view = LayoutInflater.from(parent.getContext())
            .inflate(ResourceIds.LayoutIds.file_picker_item, parent, false);

    return new FileViewHolder(view);
  }

  class FileViewHolder extends SelectableViewHolder {

    private ImageView iconView;
    private TextView nameView;

    FileViewHolder(View view) {
      super(view);
      iconView = (ImageView) view.findViewById(ResourceIds.ViewIds.image);
      nameView = (TextView) view.findViewById(ResourceIds.ViewIds.text);
    }

    @Override
    public void onBindItem() {
      File file = getItem();
      if (file.isDirectory()) {
        iconView.setImageDrawable(context.getResources().getDrawable(ResourceIds.DrawableIds.ic_folder));
      }
      else {
        iconView.setImageDrawable(context.getResources().getDrawable(ResourceIds.DrawableIds.ic_file));
      }

      // In the volume list, an entry named "0" is shown with the sdcard string instead of its raw
      // name.
      if (currentDir == null && file.getName().equals("0")) {
        nameView.setText(ResourceIds.StringIds.sdcard);
      }
      else {
        nameView.setText(file.getName());
      }
    }
  }
}
