// Stand-in for the platform's EnabledLang: a language enabled in the data centre.
package kd.bos.inte.api;

public class EnabledLang {
    private final String id;
    private final String number;
    private final String name;
    private final String langCode;

    public EnabledLang(String id, String number, String name, String langCode) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.langCode = langCode;
    }

    public String getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public String getLangCode() {
        return langCode;
    }
}
