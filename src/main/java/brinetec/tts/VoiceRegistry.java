/*
 * Collects the voices loaded during an install, keeping for each one its BCP 47 tag, a
 * three-letter ISO form and a tab-separated settings string; save writes them all to the default
 * shared preferences. groupByLanguage works the other way, splitting the stored space-separated
 * tag list into lists of voices keyed by language and by language-country prefix.
 */
package brinetec.tts;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class VoiceRegistry
{
    public VoiceRegistry()
    {
        iso3Voices = new ArrayList();
        bcp47Tags = new ArrayList();
        settingsByTag = new HashMap();
    }

    /**
     * Each voice lands in two lists: "en-US-x-lvariant-abc" goes under both "en" and "en-US". The
     * substring calls need every tag to be at least five characters long.
     */
    static HashMap groupByLanguage(String voices)
    {
        Log.e("ITTS_Voices", String.format("getMapBCP47('%s')", voices));
        HashMap mapLanguages = new HashMap();
        for (String voice : voices.split(" "))
        {
            Log.v("ITTS_Voices", String.format("==> voice %s", voice));
            addToList(mapLanguages, voice.substring(0, 2), voice);
            addToList(mapLanguages, voice.substring(0, 5), voice);
        }
        return mapLanguages;
    }

    /**
     * Creates the list the first time a tag is seen and appends to it afterwards, so duplicate
     * voices in the input give duplicate entries.
     */
    private static void addToList(HashMap mapLanguages, String tag, String voice)
    {
        Object voicesListObject = mapLanguages.get(tag);
        ArrayList voicesList = null;
        if (voicesListObject == null)
        {
            voicesList = new ArrayList();
            mapLanguages.put(tag, voicesList);
        }
        else
        {
            voicesList = (ArrayList) voicesListObject ;
        }
        voicesList.add(voice);
    }

    void save(Context context)
    {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor settings = sharedPreferences.edit();
        settings.putString("BCP47", TextUtils.join(" ", bcp47Tags));
        settings.putString("ISO3", TextUtils.join(" ", iso3Voices));
        // Holds the sorted, de-duplicated three- and seven-character prefixes, so "eng-USA-abc"
        // yields "eng" and "eng-USA".
        Set ISO3partial = new TreeSet();
        for (Object voice : iso3Voices)
        {
            ISO3partial.add(((String)voice).substring(0, 3));
            ISO3partial.add(((String)voice).substring(0, 7));
        }
        settings.putString("ISO3partial", TextUtils.join(" ", ISO3partial));
        for (Map.Entry<String, String> entry : ((HashMap<String, String>)settingsByTag).entrySet())
        {
            settings.putString(entry.getKey(), entry.getValue());
        }
        // commit writes synchronously before returning.
        settings.commit();
    }

    /**
     * voiceDetails is read as a name, a language-country pair and a third field, separated by
     * tabs, as in "abc\teng-USA\txyz". A voice is registered only when the second field splits
     * into exactly two parts. A name longer than eight characters is cut to its first seven to
     * form the variant. The settings value joins the output folder, the data folder and the third
     * field with tabs, which is the three-field format the settings screen checks for.
     */
    void addVoice(String voiceDirectoryFullPath, String dataDirectoryFullPath, String voiceDetails)
    {
        String [] details = voiceDetails.split("\t");
        String name = details[0];
        String[] suffixes = details[1].split("-");
        if (suffixes.length == 2)
        {
            String prefix = suffixes[0];
            String postfix = suffixes[1];
            String variant = name;
            if (variant.length() > 8)
            {
                variant = variant.substring(0, 7);

                Log.e("ITTS_Voices", String.format("variant(8) = '%s'", variant));
            }
            Locale locale = LocaleConverter.makeLocale(prefix, postfix, variant);
            String languageTag = locale.toLanguageTag();

            Log.e("ITTS_Voices", String.format("LanguageTag('%s', '%s', '%s') = '%s'", prefix, postfix, variant, languageTag));

            bcp47Tags.add(languageTag);
            settingsByTag.put(languageTag, voiceDirectoryFullPath + "\t" + dataDirectoryFullPath + "\t" + details[2]);
            iso3Voices.add(String.format("%s-%s-%s", locale.getISO3Language(), locale.getISO3Country(), locale.getVariant()));
        }
    }

    private List iso3Voices;
    private List bcp47Tags;
    private Map settingsByTag;
}
