// Stand-in for the platform's LanguageService: the data centre's languages are the enabled ones stored.
package kd.bos.login.user;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dc.api.model.Account;
import kd.bos.login.model.Language;
import kd.bos.servicehelper.inte.InteServiceHelper;

public class LanguageService {
    public static List<Language> getAllLanguage(Account account) {
        return InteServiceHelper.getEnabledLang().stream().map(lang -> new Language(lang.getNumber())).collect(Collectors.toList());
    }
}
