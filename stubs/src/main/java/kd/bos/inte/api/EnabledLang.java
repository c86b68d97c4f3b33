// Stand-in for the host platform (kd.bos): a language enabled in the environment: its number (zh_CN,
// en_US, ... the keys of a multi-language text) and its name.
package kd.bos.inte.api;

public class EnabledLang {

    private final String number;
    private final String name;

    public EnabledLang(String number, String name) {
        this.number = number;
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }
}
