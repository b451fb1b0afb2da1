/*
 * Builds a display title for an API object, with optional features switched on by the chained use*
 * calls before formatting. format takes the title from getTitle and, when that title looks like an
 * international number, passes it through formatNumber. formatNumber tries a contact lookup first,
 * then the number formatter, then gives back the raw number.
 */
package de.velvitra.android.util;

import android.content.Context;
import android.text.TextUtils;

import de.velvitra.android.R;
import de.velvitra.android.api.model.BaseObject;
import de.velvitra.android.api.model.GenericObject;

import java.util.HashMap;
import java.util.Map;

public class ObjectTitleFormatter {
	/**
	 * Maps an object type to a string resource id. It is only consulted after useUnnamedStrings
	 * has been called.
	 */
	static final Map<String, Integer> UNNAMED_STRINGS_MAP = new HashMap<>();
	static {
		UNNAMED_STRINGS_MAP.put("fax", R.string.unnamed_fax);
	}

	private ContactsFacade contacts;
	private PhoneNumberFormatter numberFormatter;
	private Context context;

	private boolean unnamedStringsEnabled = false;
	private boolean contactsLookupEnabled = false;
	private boolean numberFormatterEnabled = false;

	/**
	 * The context is kept so getTitle can resolve the resource ids in UNNAMED_STRINGS_MAP.
	 */
	public ObjectTitleFormatter useUnnamedStrings(Context context) {
		unnamedStringsEnabled = true;
		this.context = context;
		return this;
	}

	public ObjectTitleFormatter useContactsLookup(Context context) {
		contactsLookupEnabled = true;
		contacts = new ContactsFacade(context);
		return this;
	}

	public ObjectTitleFormatter useNumberFormatter(String countryIso) {
		numberFormatterEnabled = true;
		numberFormatter = new PhoneNumberFormatter(countryIso);
		return this;
	}

	public String format(BaseObject object) {
		return format(GenericObject.fromObject(object));
	}

	public String format(GenericObject object) {
		final String title = getTitle(object);
		// isPhoneNumber rejects null and empty strings, so a null title from getTitle is returned
		// as null.
		if (PhoneNumberFormatter.isPhoneNumber(title)) {
			return formatNumber(title);
		} else {
			return title;
		}
	}

	/**
	 * Each stage falls through when it gives null, so with no features enabled the input comes
	 * back unchanged.
	 */
	public String formatNumber(String number) {
		if (contactsLookupEnabled) {
			ContactsFacade.Contact contact = contacts.lookupNumber(number);
			if (contact != null) {
				return contact.name;
			}
		}
		if (numberFormatterEnabled) {
			String formatted = numberFormatter.formatNumber(number);
			if (formatted != null) {
				return formatted;
			}
		}
		return number;
	}

	/**
	 * Precedence: description, then contact name, then recording sender, then the type's unnamed
	 * string. May return null when unnamed strings are off or the type has none.
	 */
	private String getTitle(GenericObject object) {
		if (!TextUtils.isEmpty(object.description)) {
			return object.description;
		} else if ("contact".equals(object.type)) {
			return formatContact(object);
		} else if ("recording".equals(object.type) && (!TextUtils.isEmpty(object.from))) {
			return object.from;
		} else if (unnamedStringsEnabled && UNNAMED_STRINGS_MAP.containsKey(object.type)) {
			// For example, a "fax" object without a description gets the unnamed_fax string.
			return context.getString(UNNAMED_STRINGS_MAP.get(object.type));
		} else {
			return null;
		}
	}

	public String formatContact(GenericObject object) {
		// Joins first and last name with one space, without checking either value.
		return object.firstname + " " + object.lastname;
	}

}
