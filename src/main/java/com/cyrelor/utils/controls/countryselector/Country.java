package com.cyrelor.utils.controls.countryselector;

import android.content.Context;
import android.text.TextUtils;

import com.cyrelor.utils.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Description of the country object.
 */
public class Country {

	/** Maximum length for phone when edit on phone edit control occurs. */
	public final static int MAX_PHONE_NUMBER_DIGITS = 15;
	
	/** Phone country code. */
	public String code;
	
	/** Name of the country.*/
	public String name;
	
	/** Two letter name of the country. */
	public String twoLetterName;
	
	public Country() {}

	/**
	 * Create an instance of this country option.
	 * 
	 * @param code Phone country code.
	 * @param name Name of the country.
	 * @param twoLetterName 2 letter name of the country.
	 */
	public Country(String code, String name, String twoLetterName) {
		super();
		this.code = code;
		this.name = name;
		this.twoLetterName = twoLetterName;
	}
	
	/**
	 * Formats the phone number as "+" followed by the country code and the number.
	 */
	public static String formatTestPhoneNumber(final String countryCode, final String phone) {
		StringBuilder phoneNumber = new StringBuilder();
		// No separator is added, so getCountryCode cannot split this form back. Example: "44" and
		// "7700" give "+447700".
		phoneNumber.append("+").append(countryCode).append(phone);
		return phoneNumber.toString();
	}
	
	/**
	 * Formats the phone number as "+code-number".
	 */
	public static String formatPhoneNumber(final String countryCode, final String phone) {
		StringBuilder phoneNumber = new StringBuilder();
		// Example: "1" and "5551234" give "+1-5551234", the form parsed by getCountryCode and
		// getPhoneNumber.
		phoneNumber.append("+").append(countryCode).append("-").append(phone);
		return phoneNumber.toString();
	}
	
	/**
	 * Returns the country code of a phone number in "+code-number" form.
	 */
	public static String getCountryCode(final String phoneWithCountryCode) {
		String countryCode = "";
		if (!TextUtils.isEmpty(phoneWithCountryCode)) {
			// Drops the first character, expected to be "+". "+1-5551234" gives "1"; input without
			// "-" gives "".
			String[] r = phoneWithCountryCode.substring(1, phoneWithCountryCode.length()).split("-");
			if (r.length > 1) {
				countryCode = r[0];
			}
		}
		return countryCode;
	}
	
	/**
	 * Returns the number part of a phone number in "+code-number" form.
	 */
	public static String getPhoneNumber(final String phoneWithCountryCode) {
		String phoneNumber = "";
		if (!TextUtils.isEmpty(phoneWithCountryCode)) {
			// Input without "-" is returned whole, including any "+". With several dashes, only
			// the second part is returned: "+1-555-1234" gives "555".
			String[] r = phoneWithCountryCode.split("-");
			if (r.length == 1) {
				phoneNumber = r[0];
			} else {
				phoneNumber = r[1];
			}
		}
		return phoneNumber;
	}

	/**
	 * Method return the index of the country with two letters name 'US'.
	 * 
	 * @param sourceCountries The list of countries.
	 * @return The the index of the country with two letters name 'US'.
	 */
	public static int getUSAIndex(List<Country> sourceCountries) {
		int ixReturn = -1;
		// Scans from the end, so the last "US" entry wins. Returns -1 when there is none; a null
		// twoLetterName throws.
		for(int i = sourceCountries.size() - 1; i >= 0 ; i--) {
			if (sourceCountries.get(i).twoLetterName.equalsIgnoreCase("US")) {
				ixReturn = i;
				break;
			}
		}
		return ixReturn;
	}
	
	/**
	 * Method generate list of available countries.
	 * 
	 * @param context The context to use.
	 * @return Generated list of countries.
	 */
	public static List<Country> getCountries(Context context) {
		String[] strCountries = context.getResources().getStringArray(R.array.arr_countries_and_codes);
		List<Country> countries = new ArrayList<Country>(strCountries.length);
		
		for(String s : strCountries) {
			// Each entry must be "code,name,twoLetterName"; fewer fields throw, and a comma inside
			// a name shifts the fields. Values are not trimmed.
			String[] countryInfo = s.split(",");
			countries.add(new Country(countryInfo[0], countryInfo[1], countryInfo[2]));
		}
		
		return countries;
	}

	/**
	 * Returns null when nothing matches; a null code throws.
	 */
	public static Country geCountryByCode(List<Country> countries, String code)
	{
		Country result = null;

		// Code "1" is resolved to the US
		if (code.equalsIgnoreCase("1"))
		{
			for (Country country : countries)
				if (country.twoLetterName.equalsIgnoreCase("US"))
				{
					result = country;
					break;
				}
		}
		else
		{
			for (Country country : countries)
			{
				if (country.code.equalsIgnoreCase(code))
				{
					result = country;
					break;
				}
			}
		}
		return result;
	}
}
