package imagepicker;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

/**
 * This object is used to return context with specific change property.
 * @field language used to change language
 */
public final class LocaleHelper {

    public static final LocaleHelper instance = new LocaleHelper();

    /**
     * Takes effect on the next wrapContext call; contexts already wrapped keep their locale.
     */
    public void setLanguage(String language) {
        LocaleHelper.language = language;
    }

    private static String language;

    static {
        // Starts as the device language when the class loads.
        language = Locale.getDefault().getLanguage();
    }

    public final Context wrapContext(Context context) {
        Locale locale = this.normalizeLocale(new Locale(LocaleHelper.language));
        // This changes the process-wide default locale, so all later formatting uses it too.
        Locale.setDefault(locale);

        // Works on a copy so the passed context's configuration stays unchanged.
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.setLocale(locale);
        return context.createConfigurationContext(config);
    }

    private LocaleHelper() {}

    private Locale normalizeLocale(Locale locale) {
        String languageString = locale.toString();
        Locale normalized;

        // "ll_CC" form: split into language and upper-cased country
        if (languageString.length() == 5) {
            // For example "pt_br" gives language "pt" and country "BR".
            String languageSubstring = languageString.substring(0, 2);
            String countrySubstring = languageString.substring(3, 5);
            normalized = new Locale(languageSubstring, countrySubstring.toUpperCase(Locale.getDefault()));
        } else if (languageString.equals("zh")) {
            // Chinese without a country: TW when the device is in Taiwan, otherwise CN
            if ("TW".equals(Locale.getDefault().getCountry())) {
                normalized = new Locale("zh", "TW");
            } else {
                normalized = new Locale("zh", "CN");
            }
        } else {
            normalized = locale;
        }
        return normalized;
    }
}
