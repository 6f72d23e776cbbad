/*
 * Callback that receives the entry a file browser user picked when that entry is not a folder.
 */
package android.filebrowser;

import java.io.File;

public interface FileSelectedListener
{
	void onFileSelected(File selected);
}
