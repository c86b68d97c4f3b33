// Stand-in for the host platform (kd.bos): the environment's language settings. The enabled languages are
// those of the system property hrcc.langs (numbers, comma separated, e.g. "zh_CN,en_US"); zh_CN when it is
// not set. Each is named in its own language.
package kd.bos.servicehelper.inte;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kd.bos.inte.api.EnabledLang;

public class InteServiceHelper {

    private static final String LANGS_PROPERTY = "hrcc.langs";

    public static List<EnabledLang> getEnabledLang() {
        List<EnabledLang> langs = new ArrayList<>();
        for (String number : System.getProperty(LANGS_PROPERTY, "zh_CN").split(",")) {
            String n = number.trim();
            if (!n.isEmpty() && langs.stream().noneMatch(l -> l.getNumber().equals(n))) {
                Locale locale = Locale.forLanguageTag(n.replace('_', '-'));
                String name = locale.getDisplayName(locale);
                langs.add(new EnabledLang(n, name.isEmpty() ? n : name));
            }
        }
        return langs;
    }
}
