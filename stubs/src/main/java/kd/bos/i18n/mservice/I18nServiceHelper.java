// Stand-in for the platform's I18nServiceHelper: checks numbers written "+86-13812345678" with libphonenumber.
package kd.bos.i18n.mservice;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import kd.bos.i18n.api.model.TelephoneVerifyResult;

public class I18nServiceHelper {
    private static final Pattern FORMAT = Pattern.compile("\\+(\\d{1,3})-(\\d+)");

    public static List<TelephoneVerifyResult> batchVerifyTelephoneNumber(List<String> phones) {
        return phones.stream().map(I18nServiceHelper::verify).collect(Collectors.toList());
    }

    private static TelephoneVerifyResult verify(String phone) {
        Matcher matcher = FORMAT.matcher(phone);
        if (!matcher.matches()) {
            return new TelephoneVerifyResult(false, Map.of("message", phone + " is not written +<country code>-<number>"));
        }
        try {
            PhoneNumberUtil util = PhoneNumberUtil.getInstance();
            boolean valid = util.isValidNumber(util.parse("+" + matcher.group(1) + matcher.group(2), null));
            return new TelephoneVerifyResult(valid, Map.of("message", valid ? "" : phone + " is no valid number"));
        } catch (NumberParseException e) {
            return new TelephoneVerifyResult(false, Map.of("message", e.getMessage()));
        }
    }
}
