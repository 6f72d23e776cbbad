/*
 * Converts three-letter ISO 639 language codes and ISO 3166 country codes into the two-letter
 * forms that Locale expects, then builds a Locale or a BCP 47 tag from them. Two lookup tables are
 * filled once in the static initializer and then shared read-only by every call. A code with no
 * entry, such as one that is already two letters, passes through unchanged.
 */
package brinetec.tts;

import android.text.TextUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;

public class LocaleConverter
{
    private static final Map languageMap;
    private static final Map countryMap;

    /**
     * Each map is keyed by the three-letter code the JVM reports for a two-letter code, so "eng"
     * maps to "en" and "USA" maps to "US". Codes whose three-letter form throws
     * MissingResourceException are left out.
     */
    static
    {
        {
            Map map = new HashMap();
            final String[] all = Locale.getISOLanguages();
            for (String javaLang : all)
            {
                try
                {
                    map.put(new Locale(javaLang).getISO3Language(), javaLang);
                }
                catch (MissingResourceException e)
                {
                    // ignore missing ones
                }
            }
            languageMap = Collections.unmodifiableMap(map);
        } {
            Map map = new HashMap();
            final String[] all = Locale.getISOCountries();
            for (String javaCountry : all)
            {
                try
                {
                    map.put((new Locale("", javaCountry)).getISO3Country(), javaCountry);
                }
                catch (MissingResourceException e)
                {
                    // ignore missing ones
                }
            }
            countryMap = Collections.unmodifiableMap(map);
        }
    }

    static String toLanguage(final String lang)
    {
        return lookup(languageMap, lang);
    }

    /**
     * Returns the mapped value only when the code is non-empty and the map holds a non-empty value
     * for it; otherwise it returns the input as is, even when that input is null or empty.
     */
    private static String lookup(final Map map, final String code)
    {
        if (!TextUtils.isEmpty(code))
        {
            final String converted = (String)map.get(code);

            if (!TextUtils.isEmpty(converted))
            {
                return converted;
            }
        }
        return code;
    }

    static Locale makeLocale(final String language, final String country, final String variant)
    {
        return new Locale(toLanguage(language), toCountry(country), variant);
    }

    static String toCountry(final String country)
    {
        return lookup(countryMap, country);
    }

    static String toLanguageTag(final String language, final String country, final String variant)
    {
        return makeLocale(language, country, variant).toLanguageTag();
    }
}
