package android.filebrowser;

import android.content.Context;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Folder picker view. Only folders and ".." are listed, so the listener is reached only when the
 * clicked entry is no longer a directory.
 */
public class FileBrowser implements AdapterView.OnItemClickListener
{
	private static final Comparator comparator = new CaseInsensitiveComparator();
	
	private TextView pathView;
	private ListView listView;
	private String selectedName;

	private FileSelectedListener listener;

	private Context context;
	private String path;

	// Opens folder browser
	public FileBrowser(Context context, String aPath)
	{
		this.context = context;
		path = aPath;
	}
	
	// Reads a list of directories
	private void listDirectory(String s)
	{
		// A missing path, or one that is not a folder, falls back to external storage when it is
		// mounted, otherwise to the system root directory.
		File f = new File(s);

		// fallback to a default directory
		if (f.exists() == false || f.isDirectory() == false)
		{
			// Try external storage first
			String state = Environment.getExternalStorageState();

			if (Environment.MEDIA_MOUNTED.equals(state) == true)
				f = Environment.getExternalStorageDirectory();

			// Then the root directory
			else
			{
				Toast.makeText(context, String.format("External storage state is '%s'", state), Toast.LENGTH_LONG).show();
				f = Environment.getRootDirectory();
			}

			// Getting folder path
			s = f.getAbsolutePath();
		}

		// Building a friendly string
		path = s;
		pathView.setText("Location: " + path);
		
		List<String> dirs = new ArrayList<String>();
		
		// The filesystem root gets no ".." entry.
		if (!path.equals("/"))
		{
			dirs.add("..");
		}
		
		// null when the folder cannot be listed: only ".." is offered then.
		File[] fs = f.listFiles();
		for (File child : fs == null ? new File[0] : fs)
		{
			// Go deeper only
			if (child.isDirectory() == true)
				dirs.add(child.getName());
		}
		
		// Case-insensitive order. "." sorts below digits and letters, so ".." usually comes first.
		Collections.sort(dirs, comparator);
		showEntries(dirs);
	}

	private void showEntries(List<String> dirs)
	{
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, dirs);
		listView.setAdapter(adapter);
		
		// selectedName is the folder just left when going up. indexOf gives -1 when it is null or
		// not listed.
		listView.setSelection(dirs.indexOf(selectedName));
		listView.setOnItemClickListener(this);
	}

	// Returns folder path
	public String getPath()
	{
		return path;
	}
	
	public void openEntry(ListView list, View v, int position, long id)
	{
		String dir = (String) list.getItemAtPosition(position);
		// Joining at the root avoids a double slash: "/" plus "etc" gives "/etc".
		String name = (path.equals("/") == true ? "" : path) + "/" + dir;
		
		try
		{
			URI uri = new URI(null, null, name, null);
			// Resolves "..": "/a/b/.." becomes "/a", and the check below then compares "/a/b" with
			// "/a" and selects "b". The name is quoted as a path, so "#", "?", "%" and spaces stay
			// part of it.
			name = uri.normalize().getPath();
		}
		catch (URISyntaxException e)
		{
			e.printStackTrace();
		}
		
		// Check path
		if (name.length() > 1 && name.charAt(name.length() - 1) == '/')
			name = name.substring(0, name.length() - 1);
		
		// When going up, remember the folder we came from
		// At the root the folder left starts right after "/"
		if (name.equals("/") && path.length() > 1)
			selectedName = path.substring(1);
		else if (path.length() - name.length() > 1)
			selectedName = path.substring(name.length() + 1);
		else
			selectedName = null;

		File f = new File(name);

		// Go deeper only
		if (f.isDirectory() == true)
		{
			if (f.canRead())
				listDirectory(name);
			
			// Unable to read
			else
				Toast.makeText(context, String.format("Cannot read %s folder", name), Toast.LENGTH_SHORT).show();
		}
		
		// or just select it
		else if (listener != null) 
		{
			listener.onFileSelected(f);
		}
	}
	
	// Request GUI
	public View buildView()
	{
		LinearLayout l = new LinearLayout(context);
		l.setOrientation(LinearLayout.VERTICAL);
		l.setPadding(3, 3, 3, 3);

		LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

		l.addView(pathView = new TextView(context));
		
		l.addView(listView = new ListView(context), ll);

		// Must follow both addView calls, because listDirectory writes to pathView and listView.
		listDirectory(path);
		
		return l;
	}

	@Override
	public void onItemClick(AdapterView sender, View v, int position, long id)
	{
		openEntry((ListView) sender, sender, position, id);
	}
}
