/*
 * Wraps libphonenumber with a default region used for parsing and formatting. isPhoneNumber is a
 * static pattern check, while the formatting methods return null when parsing fails.
 */
package de.velvitra.android.util;

import android.text.TextUtils;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.Locale;
import java.util.regex.Pattern;

public class PhoneNumberFormatter {

	private PhoneNumberUtil util;
	private String defaultCountryIso;

	/**
	 * "+49.30-123" matches this pattern. A string without a leading plus, or one containing
	 * spaces, does not.
	 */
	private static final Pattern PHONE_NUMBER_PATTERN = Pattern.compile("^\\+[0-9.-]+$");

	public PhoneNumberFormatter() {
		// Falls back to the country of the device locale.
		this(Locale.getDefault().getCountry());
	}

	public PhoneNumberFormatter(String countryIso) {
		util = PhoneNumberUtil.getInstance();
		defaultCountryIso = countryIso;
	}

	public static boolean isPhoneNumber(String number) {
		if (TextUtils.isEmpty(number)) {
			return false;
		}
		return PHONE_NUMBER_PATTERN.matcher(number).matches();
	}

	public String formatNumber(String number) {
		try {
			Phonenumber.PhoneNumber pn = util.parseAndKeepRawInput(number, defaultCountryIso);
			String formatted = util.formatOutOfCountryCallingNumber(pn, defaultCountryIso);
			// When the region's international prefix is "00", it is replaced with "+". For
			// example, "00 1 650 ..." becomes "+1 650 ...".
			if (formatted.startsWith("00 ")) {
				formatted = formatted.substring(3);
				formatted = "+" + formatted;
			}
			return formatted;
		} catch (NumberParseException e) {
			return null;
		}
	}

	public String formatNumberE164(String number) {
		Phonenumber.PhoneNumber pn;
		try {
			pn = util.parseAndKeepRawInput(number, defaultCountryIso);
			return util.format(pn, PhoneNumberUtil.PhoneNumberFormat.E164);
		} catch (NumberParseException e) {
			return null;
		}
	}
}
