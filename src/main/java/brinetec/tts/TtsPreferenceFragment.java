/*
 * Builds the settings screen from the XML resource, then adds one list preference for each
 * language tag that has two or more installed voices, so the user can pick which voice serves that
 * tag. The voice data comes from the default shared preferences: the space-separated "BCP47" tag
 * list, plus a tab-separated settings string for each voice tag written by the install step. Once
 * the lists are added, every ListPreference on the screen gets this fragment as its change
 * listener, so its summary shows the chosen entry.
 */
package brinetec.tts;

import android.content.Context;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

public class TtsPreferenceFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener
{
    /**
     * Rebuilds the language category from scratch. removeAll runs first so repeated calls don't
     * stack duplicate entries, and any missing prerequisite leaves the category empty after
     * logging.
     */
    private void addLanguagePreferences()
    {
        final PreferenceCategory preferenceCategory = (PreferenceCategory) this.findPreference(this.getString(R.string.pref_language_key));
        if (preferenceCategory == null)
        {
            Log.e("ITTS_TtsPreferenceFragment", "addLanguagePreferences() error: preferenceCategory == null");
            return;
        }
        preferenceCategory.removeAll();

        final Context context = preferenceCategory.getContext();
        if (context == null)
        {
            Log.e("ITTS_TtsPreferenceFragment", "addLanguagePreferences() error: context == null");
            return;
        }

        final String availableLanguages = PreferenceManager.getDefaultSharedPreferences(context).getString("BCP47", null);
        if (TextUtils.isEmpty(availableLanguages))
        {
            Log.e("ITTS_TtsPreferenceFragment", "availableLanguages is empty");
            return;
        }
        // Keys are both two-character and five-character prefixes, such as "en" and "en-US". The
        // TreeSet below walks them in sorted order, so the screen lists them alphabetically.
        HashMap mapVoices = VoiceRegistry.groupByLanguage(availableLanguages);

        Set<String> languageTags = new TreeSet<>(mapVoices.keySet());
        for (String languageTag : languageTags)
        {
            List voices = (List)mapVoices.get(languageTag);
            // A tag with only one voice offers no choice, so no list is made for it.
            if (voices == null || voices.size() < 2)
            {
                continue;
            }
            Log.e("ITTS_TtsPreferenceFragment", String.format("voices.size('%s')=%d", languageTag, voices.size()));
            for (Object s : voices)
            {
                Log.e("ITTS_TtsPreferenceFragment", String.format("==> voice='%s'", s));
            }
            String languageNameDisplayable = Locale.forLanguageTag(languageTag).getDisplayName();
            List voiceNamesDisplayable = new ArrayList();
            List voiceNames = new ArrayList();
            for (Object s : voices)
            {
                String voiceName = (String)s;
                Log.e("ITTS_TtsPreferenceFragment", String.format("voice='%s'", voiceName));
                // Drops the first six characters, which are the language-country prefix and its
                // dash, then the private-use marker: "en-US-x-lvariant-abc" becomes
                // "x-lvariant-abc" and then "abc".
                String voiceNameDisplayable = voiceName.substring(6);
                if (voiceNameDisplayable.startsWith("x-lvariant"))
                {
                    voiceNameDisplayable = voiceNameDisplayable.substring(11);
                }
                String settings = PreferenceManager.getDefaultSharedPreferences(context).getString(voiceName, "");
                if (TextUtils.isEmpty(settings))
                {
                    Log.e("ITTS_TtsPreferenceFragment", String.format("Missing settings for VoiceName %s", voiceName));
                    continue;
                }
                // A usable settings string holds exactly three tab-separated fields. The third is
                // shown in brackets after the voice name, as in "abc (xyz)".
                String[] details = settings.split("\t");
                if (details.length != 3)
                {
                    Log.e("ITTS_TtsPreferenceFragment", String.format("Wrong settings for VoiceName %s", voiceName));
                    continue;
                }
                String name = String.format(" (%s)", details[2]);
                voiceNamesDisplayable.add(voiceNameDisplayable + name);
                voiceNames.add(voiceName);
            }
            String[] voiceNamesDisplayableList = (String[])voiceNamesDisplayable.toArray(new String[0]);
            String[] voiceNamesList = (String[])voiceNames.toArray(new String[0]);
            // No voice of this tag has valid settings, so there is nothing to choose from.
            if (voiceNamesList.length == 0)
            {
                continue;
            }

            // The language tag is the key, so the chosen voice tag is persisted under it. The
            // first valid voice is the default, and the "%s" summary shows the current entry.
            ListPreference languageSpecificPreference = new ListPreference(context);
            languageSpecificPreference.setDialogTitle(this.getString(R.string.pref_language_this));
            languageSpecificPreference.setDefaultValue(voiceNamesList[0]);
            languageSpecificPreference.setEntries(voiceNamesDisplayableList);
            languageSpecificPreference.setEntryValues(voiceNamesList);
            languageSpecificPreference.setKey(languageTag);
            languageSpecificPreference.setPersistent(true);
            languageSpecificPreference.setSummary("%s");
            languageSpecificPreference.setTitle(languageNameDisplayable);
            preferenceCategory.addPreference(languageSpecificPreference);
        }
    }

    /**
     * Walks nested categories recursively; only ListPreference items receive the listener, and
     * other preference kinds keep their own behaviour.
     */
    private void attachChangeListeners(PreferenceGroup group)
    {
        if (group != null)
        {
            for (int i = 0, n = group.getPreferenceCount(); i < n; ++i)
            {
                Preference preference = group.getPreference(i);
                if (preference instanceof PreferenceCategory)
                {
                    attachChangeListeners((PreferenceGroup) preference);
                }
                else if (preference instanceof ListPreference)
                {
                    preference.setOnPreferenceChangeListener(this);
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Order matters here. The XML must load before the language category can be found, and
        // listeners are attached last so the generated lists get them too.
        addPreferencesFromResource(R.xml.preferences);
        addLanguagePreferences();
        attachChangeListeners(getPreferenceScreen());
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue)
    {
        if (preference instanceof ListPreference && newValue instanceof String)
        {
            ListPreference list = (ListPreference)preference;
            int newIndex = list.findIndexOfValue((String) newValue);
            CharSequence[] entries = list.getEntries();
            // The summary becomes the entry text that matches the new value, or an empty string if
            // the value isn't among the entry values. Each "%" is doubled, so "50%" becomes
            // "50%%", because a ListPreference uses its summary as a format string.
            String summary = (newIndex >= 0 && entries.length > newIndex) ?
                entries[newIndex].toString().replaceAll("%", "%%") : "";
            preference.setSummary(summary);
        }
        // Always returning true accepts the new value, so it is persisted.
        return true;
    }
}
