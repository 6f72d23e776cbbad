/*
 * Mirrors voice folders from a source directory into the app's files directory, then records the
 * voices that can be loaded. It checks both directories and copies each voice folder's shared
 * libraries with permissions opened to all users. It then tries to load each voice and records the
 * ones that load in a VoiceRegistry, and removes target folders that have no valid source
 * counterpart. The registry is saved to shared preferences only when the whole sync returns true.
 * Every message goes through the owning VoiceInstallTask, so progress shows up in its log window.
 */
package brinetec.tts;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedList;
import java.util.List;

class VoiceInstaller
{
    VoiceInstaller(VoiceInstallTask task)
    {
        this.task = task;
    }

    void install(final String path, final String fileDir, final Context context)
    {
        final VoiceRegistry voices = new VoiceRegistry();
        final File source = new File(path);
        final File target = new File(fileDir);
        // A failed sync leaves the stored voice lists untouched; on success, the stored tag lists
        // are overwritten with the voices registered in this run.
        if (syncVoiceDirectories(source, target, voices))
        {
            voices.save(context);
        }
    }

    private boolean syncVoiceDirectories(final File from, final File to, final VoiceRegistry voices)
    {
        // A missing or non-directory endpoint aborts before anything is copied, returning false
        // through fail.
        if (!from.exists()) return failMissingDirectory(from);
        if (!from.isDirectory()) return failNotDirectory(from);
        log(String.format("Found directory %s", from.getAbsolutePath()));
        if (!to.exists()) return failMissingDirectory(to);
        if (!to.isDirectory()) return failNotDirectory(to);
        log(String.format("Found directory %s", to.getAbsolutePath()));
        final File folders[] = from.listFiles();
        if (folders == null)
        {
            log(String.format("Error: Empty directory %s", from.getAbsolutePath()));
            return false;
        }
        // Names of the source folders that were processed; target folders whose names are not in
        // this list are deleted afterwards.
        final List voiceDirectories = new LinkedList();
        for (File voice : folders)
        {
            // A subfolder counts as a voice only if it holds the required voice library. Otherwise
            // it is skipped, and its target copy, if any, is removed below.
            if (!voice.isDirectory()) continue;
            final File so = new File(voice, "libttsivonavoice.so");
            if (!so.exists())
            {
                log(String.format("Error: %s doesn't exist", so.getAbsolutePath()));
                continue;
            }
            final File voiceDirectory = new File(to, voice.getName());
            if (!voiceDirectory.exists())
            {
                if (!voiceDirectory.mkdir())
                {
                    log(String.format("Error: Cannot create directory %s...", voiceDirectory.getAbsolutePath()));
                    continue;
                }
            }
            log(String.format("Processing directory %s", voice.getName()));
            voiceDirectories.add(voice.getName());
            // The target folder is made readable and traversable for all users, because File's
            // ownerOnly flag is false here.
            makeExecutable(voiceDirectory);
            makeReadable(voiceDirectory);
            final File filesOfVoice[] = voice.listFiles();
            for (File voiceFile : filesOfVoice)
            {
                final String name = voiceFile.getName();
                if (!voiceFile.isFile()) continue;
                // Only the main voice library and files named libvoice_*.so are copied; all other
                // files stay behind.
                if ("libttsivonavoice.so".equalsIgnoreCase(name)
                    || (name.startsWith("libvoice_") && name.endsWith(".so")))
                {
                    installFile(voiceFile, new File(voiceDirectory, name));
                }
            }
            registerVoice(voice, voiceDirectory, voices);
        }
        // remove installed voices that no longer exist in the source
        final File foldersTo[] = to.listFiles();
        // In this second pass, target folders that match no processed source folder are deleted
        // along with their contents.
        for (File voice : foldersTo)
        {
            if (!voice.isDirectory() || voiceDirectories.contains(voice.getName())) continue;
            log(String.format("Removing folder %s...", voice.getAbsolutePath()));
            deleteRecursively(voice);
        }
        log("Completed successfully");
        return true;
    }

    /**
     * After the copy, the target is read-only for everyone and readable. From API level 9, where
     * canExecute exists, it is also made executable. It then gets the source's modification time.
     */
    private void installFile(final File from, final File to)
    {
        copyFile(from, to);
        if (to.exists())
        {
            if (!to.canRead())
            {
                makeReadable(to);
            }
            if (to.canWrite())
            {
                makeReadOnly(to);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
            {
                if (!to.canExecute())
                {
                    makeExecutable(to);
                }
            }
            if (to.lastModified() != from.lastModified())
            {
                setLastModified(to, from.lastModified());
            }
        }
    }

    /**
     * An existing target with the same MD5 digest is kept, and a differing one is deleted and
     * rewritten. If either digest can't be computed, compareBytes returns 1, so the file is copied
     * again. Any exception is logged and swallowed, so one failed file doesn't stop the sync.
     */
    private void copyFile(final File source, final File target)
    {
        try
        {
            if (target.exists())
            {
                if (compareBytes(computeMd5(source), computeMd5(target)) == 0)
                {
                    log(String.format("File %s is copied already", target.getAbsolutePath()));
                    return;
                }
                if (!target.delete())
                {
                    log(String.format("Error: Cannot delete %s...", target.getAbsolutePath()));
                    return;
                }
            }
            FileInputStream fis = null;
            FileOutputStream fos = null;
            FileChannel fcFrom = null;
            FileChannel fcTo = null;
            try
            {
                fis = new FileInputStream(source);
                fcFrom = fis.getChannel();
                fos = new FileOutputStream(target);
                fcTo = fos.getChannel();
                // transferFrom writes the whole source, sized by its channel, starting at offset 0
                // of the new target.
                fcTo.transferFrom(fcFrom, 0, fcFrom.size());
            }
            finally
            {
                if (fis != null) { fis.close(); }
                if (fos != null) { fos.close(); }
            }
            log(String.format("File %s is copied", target.getAbsolutePath()));
        }
        catch (Exception e)
        {
            e.printStackTrace();
            log(String.format("Error: Cannot copy %s...", target.getAbsolutePath()));
        }
    }

    private void setLastModified(final File file, final long lastModified)
    {
        if (!file.setLastModified(lastModified))
        {
            log(String.format("Error: Cannot set LastModified date on %s...", file.getAbsolutePath()));
            return;
        }
    }

    private void log(final String message)
    {
        task.reportProgress(message);
    }

    /**
     * The voice is loaded from the installed copy, with the source folder as its data directory,
     * and is added to the registry only when loadVoice returns 0. Catching Throwable keeps any
     * error from aborting the remaining voices.
     */
    private void registerVoice(final File voiceDirIn, final File voiceDirOut, final VoiceRegistry voices)
    {
        try
        {
            String voiceDirectoryFullPath = voiceDirOut.getAbsolutePath();
            String dataDirectoryFullPath = voiceDirIn.getAbsolutePath();
            SynthesisProxy synthesisProxy = new SynthesisProxy();
            if (synthesisProxy.loadVoice(voiceDirectoryFullPath, dataDirectoryFullPath) == 0)
            {
                voices.addVoice(voiceDirectoryFullPath, dataDirectoryFullPath, synthesisProxy.getVoiceDetails());
            }
            synthesisProxy.destroy();
        }
        catch (Throwable e)
        {
            Log.e("ITTS_VoiceInstaller", e.toString());
        }
    }

    /**
     * Orders two arrays by length, then by their first differing byte. It returns 0 only when the
     * arrays are equal, returns 1 when either is null, and for {1,2} against {1,5} returns -3.
     */
    private int compareBytes(final byte[] a, final byte[] b)
    {
        if (a == null || b == null) return 1;
        int l = a.length - b.length;
        for (int i = 0; l == 0 && i < a.length; ++i)
        {
            l = a[i] - b[i];
        }
        return l;
    }

    /**
     * Reads the file in 8 KiB chunks into an MD5 digest. Any failure is logged and yields null,
     * which copyFile treats as a mismatch.
     */
    private byte[] computeMd5(final File input)
    {
        MessageDigest md;

        try
        {
            md = MessageDigest.getInstance("MD5");
        }
        catch (NoSuchAlgorithmException e1)
        {
            fail(String.format("Error: Cannot get digest (%s)", e1));
            return null;
        }
        FileInputStream is = null;
        try
        {
            is = new FileInputStream(input);
        }
        catch (FileNotFoundException e1)
        {
            fail(String.format("Error: Cannot get FileInputStream (%s)", e1));
            return null;
        }
        int read = 0;
        byte[] buffer = new byte[8192];
        try
        {
            while ((read = is.read(buffer)) > 0)
            {
                md.update(buffer, 0, read);
            }
            return md.digest();
        }
        catch (IOException e1)
        {
            fail(String.format("Error: Unable to get MD5 for %s", e1));
            return null;
        }
        finally
        {
            try
            {
                is.close();
            }
            catch (IOException e2)
            {
                fail(String.format("Error: Exception closing input stream %s", e2));
            }
        }
    }

    /**
     * Children are removed first because File.delete only removes empty directories; failures are
     * logged and don't stop the walk.
     */
    private void deleteRecursively(final File file)
    {
        if (file.isDirectory())
        {
            for (File child : file.listFiles())
            {
                deleteRecursively(child);
            }
        }
        if (!file.delete())
        {
            log(String.format("Error: Failed to delete file %s...", file.getAbsolutePath()));
            return;
        }
    }

    private boolean failNotDirectory(final File from)
    {
        return this.fail(String.format("Error: %s is not a directory...", from.getAbsolutePath()));
    }

    private boolean failMissingDirectory(final File from)
    {
        return this.fail(String.format("Error: Directory %s doesn't exist...", from.getAbsolutePath()));
    }

    /**
     * Logs the message and returns false, so the checks can be written as return fail(...).
     */
    private boolean fail(final String message)
    {
        log(message);
        return false;
    }

    /**
     * Passing false as ownerOnly applies the change to all users, not just the owner; makeReadable
     * and makeReadOnly do the same.
     */
    private void makeExecutable(final File file)
    {
        if (!file.setExecutable(true, false))
        {
            this.log(String.format("Error: Cannot set %s permission on %s...", "Executable", file.getAbsolutePath()));
            return;
        }
    }

    private void makeReadable(final File file)
    {
        if (!file.setReadable(true, false))
        {
            this.log(String.format("Error: Cannot set %s permission on %s...", "Readable", file.getAbsolutePath()));
            return;
        }
    }

    private void makeReadOnly(final File file)
    {
        if (!file.setWritable(false, false))
        {
            this.log(String.format("Error: Cannot set %s permission on %s...", "Writable", file.getAbsolutePath()));
            return;
        }
    }

    /**
     * Receives every log line through reportProgress.
     */
    VoiceInstallTask task;
}
