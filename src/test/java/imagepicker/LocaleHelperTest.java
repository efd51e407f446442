/*
 * Checks how LocaleHelper turns a stored language code into the first locale of a wrapped context,
 * and that the JVM default locale changes with it. The default is saved when the test object is
 * built and put back after each test, because both the helper and the tests change it.
 */
package imagepicker;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocaleHelperTest {

    private final Locale saved = Locale.getDefault();

    @After
    public void restoreDefault() {
        Locale.setDefault(saved);
    }

    /**
     * Sets the language and then wraps the application, so the result is the locale the helper
     * chose for that code.
     */
    private Locale wrappedLocale(String language) {
        LocaleHelper.instance.setLanguage(language);
        Context context = LocaleHelper.instance.wrapContext(RuntimeEnvironment.getApplication());
        return context.getResources().getConfiguration().getLocales().get(0);
    }

    @Test
    public void languageAndCountryFormGetsAnUpperCaseCountry() {
        assertEquals(new Locale("pt", "BR"), wrappedLocale("pt_br"));
        assertEquals(new Locale("pt", "BR"), Locale.getDefault());
    }

    @Test
    public void chineseFollowsTheDeviceCountry() {
        // For zh the country comes from the default locale: en_TW gives zh_TW and en_US gives
        // zh_CN. A plain code such as fr gets no country.
        Locale.setDefault(new Locale("en", "TW"));
        assertEquals(new Locale("zh", "TW"), wrappedLocale("zh"));
        // The first test shows that wrapping also sets the default to the chosen locale, so the
        // default is set again here before the next case.
        Locale.setDefault(Locale.US);
        assertEquals(new Locale("zh", "CN"), wrappedLocale("zh"));
        assertEquals(new Locale("fr"), wrappedLocale("fr"));
    }
}
