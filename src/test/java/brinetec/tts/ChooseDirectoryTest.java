/*
 * Robolectric tests of ChooseDirectory's folder browser and of the voice install it starts.
 * Helpers build a source tree and store the chosen path in the default preferences before the
 * activity opens. Others read the browser out of the latest alert dialog, and drive OK, the
 * LogWindow run and its Close button back to the chooser's result. install is static so
 * TtsServiceTest reuses it. The BCP47, ISO3, ISO3partial and per-voice preferences it leaves
 * behind are what the other tests read.
 */
package brinetec.tts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ChooseDirectoryTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static void write(File file, String text) throws IOException
	{
		// Parent folders are made first so callers can pass nested paths; an existing file is
		// overwritten.
		file.getParentFile().mkdirs();
		try (FileWriter w = new FileWriter(file))
		{
			w.write(text);
		}
	}

	// Two English voices and a folder that is no voice
	static File makeVoices(TemporaryFolder tmp) throws IOException
	{
		File source = tmp.newFolder("source");
		// The voice description is one tab-separated line: name, ISO3 language-country, gender.
		// The stored keys checked later are derived from it.
		write(new File(source, "Joey/libttsivonavoice.so"), "Joey\teng-USA\tmale\n");
		write(new File(source, "Joey/libvoice_joey.so"), "joey data");
		write(new File(source, "Sally/libttsivonavoice.so"), "Sally\teng-USA\tfemale\n");
		write(new File(source, "Sally/libvoice_sally.so"), "sally data");
		// Lacking libttsivonavoice.so, this folder must be reported in the log and left out of the
		// installed files.
		write(new File(source, "broken/readme.txt"), "no voice here");
		return source;
	}

	static Activity openChooser(String path)
	{
		Application app = RuntimeEnvironment.getApplication();
		// commit writes synchronously, so the path is in place when ChooseDirectory reads it
		// during setup.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString(app.getString(R.string.path_key), path).commit();
		return Robolectric.buildActivity(ChooseDirectory.class).setup().get();
	}

	static LinearLayout browserView()
	{
		// The dialog's custom frame holds the browser layout: child 0 is the location text, child
		// 1 the folder list.
		return (LinearLayout) ((android.view.ViewGroup) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.custom)).getChildAt(0);
	}

	static List<String> entries(ListView list)
	{
		List<String> result = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); ++i)
			result.add((String) list.getItemAtPosition(i));
		return result;
	}

	// ChooseDirectory, OK, then the log window's install until its Close button is on
	static LogWindow install(File source)
	{
		Activity chooser = openChooser(source.getPath());
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs the work the OK click posted, so the LogWindow start is recorded before it
		// is read.
		shadowOf(Looper.getMainLooper()).idle();
		// The chooser starts LogWindow for a result, and the same intent builds it here, as a real
		// launch would.
		Intent intent = shadowOf(chooser).getNextStartedActivityForResult().intent;
		LogWindow window = Robolectric.buildActivity(LogWindow.class, intent).setup().get();
		// The install finishes asynchronously, so the main looper advances in 10 ms steps until
		// Close is enabled. After 20 seconds the loop stops waiting and Close is clicked anyway.
		long end = System.currentTimeMillis() + 20000;
		while (!window.findViewById(R.id.Close).isEnabled() && System.currentTimeMillis() < end)
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));

		window.findViewById(R.id.Close).performClick();
		// Results aren't passed between activities built this way, so LogWindow's code and intent
		// are handed to the chooser by hand; the chooser must then finish.
		shadowOf(chooser).receiveResult(intent, shadowOf(window).getResultCode(), shadowOf(window).getResultIntent());
		assertTrue(chooser.isFinishing());
		// Runs what handling the result posted before callers check files and preferences.
		shadowOf(Looper.getMainLooper()).idle();
		return window;
	}

	static String log(LogWindow window)
	{
		return ((TextView) window.findViewById(R.id.textView)).getText().toString();
	}

	@Test
	public void browsesFoldersInCaseInsensitiveOrder() throws IOException
	{
		File root = tmp.newFolder("root");
		// Mixed case shows the order ignores case: A sorts before b, though plain string order
		// would differ only by chance.
		for (String name : new String[] {"b", "A", "c", "b/inner"})
			new File(root, name).mkdirs();
		write(new File(root, "file.txt"), "not a folder");

		// A missing saved folder opens at its nearest existing parent
		openChooser(new File(root, "missing/deeper").getPath());
		TextView location = (TextView) browserView().getChildAt(0);
		ListView list = (ListView) browserView().getChildAt(1);
		assertEquals("Location: " + root.getPath(), location.getText().toString());
		// ".." always heads the list, and the plain file is left out.
		assertEquals(Arrays.asList("..", "A", "b", "c"), entries(list));

		// Position 2 is "b" in the listing above; the view argument isn't needed, so null is
		// passed.
		list.performItemClick(null, 2, 2);
		assertEquals("Location: " + root.getPath() + "/b", location.getText().toString());
		assertEquals(Arrays.asList("..", "inner"), entries(list));

		// Up again, with the folder just left selected
		list.performItemClick(null, 0, 0);
		assertEquals("Location: " + root.getPath(), location.getText().toString());
		// Index 2 is "b" in the root listing again.
		assertEquals(2, list.getSelectedItemPosition());
	}

	@Test
	public void cancelFinishes() throws IOException
	{
		Activity chooser = openChooser(tmp.getRoot().getPath());
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(chooser.isFinishing());
		// Cancel must not start the install activity.
		assertEquals(null, shadowOf(chooser).getNextStartedActivity());
	}

	@Test
	public void installsVoicesAndMirrorsTheSource() throws IOException
	{
		File source = makeVoices(tmp);
		LogWindow window = install(source);
		String log = log(window);
		File files = window.getFilesDir();

		assertTrue(log, log.contains("File " + files + "/Joey/libvoice_joey.so is copied\n"));
		// The error names the missing file under the source folder.
		assertTrue(log, log.contains("Error: " + source + "/broken/libttsivonavoice.so doesn't exist"));
		assertTrue(log, log.endsWith("Completed successfully\n"));
		// Nothing from the rejected folder reaches the installed copy.
		assertFalse(new File(files, "broken").exists());

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(window);
		// Sally has five letters, which BCP 47 accepts as a variant subtag. Joey has only four, so
		// it is expected after x-lvariant, as Java's Locale.toLanguageTag writes such variants.
		assertEquals(Arrays.asList("en-US-Sally", "en-US-x-lvariant-Joey"), sorted(prefs.getString("BCP47", "")));
		// ISO3partial holds each language and language-country once, so two eng-USA voices still
		// give just "eng eng-USA".
		assertEquals(Arrays.asList("eng-USA-Joey", "eng-USA-Sally"), sorted(prefs.getString("ISO3", "")));
		assertEquals("eng eng-USA", prefs.getString("ISO3partial", ""));
		// A voice's entry is its installed folder, source folder and gender, tab-separated.
		assertEquals(files + "/Sally\t" + source + "/Sally\tfemale", prefs.getString("en-US-Sally", ""));
		// RUN is the action RunReceiver answers, so a running TtsService rereads the voices.
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream().anyMatch(i -> "android.intent.action.RUN".equals(i.getAction())));

		// Again: unchanged files are skipped, a voice gone from the source is removed
		deleteTree(new File(source, "Sally"));
		// The second install runs against the same files folder and preferences.
		log = log(install(source));
		assertTrue(log, log.contains("File " + files + "/Joey/libvoice_joey.so is copied already"));
		assertTrue(log, log.contains("Removing folder " + files + "/Sally..."));
		assertFalse(new File(files, "Sally").exists());
		// Sally is dropped from BCP47 too, leaving a single tag with no separator.
		assertEquals("en-US-x-lvariant-Joey", prefs.getString("BCP47", ""));
	}

	static List<String> sorted(String list)
	{
		// Splits on single spaces; an empty string gives one empty element, not an empty list.
		List<String> result = new ArrayList<String>(Arrays.asList(list.split(" ")));
		result.sort(null);
		return result;
	}

	static void deleteTree(File f)
	{
		File[] children = f.listFiles();
		if (children != null)
			for (File c : children)
				deleteTree(c);
		f.delete();
	}
}
