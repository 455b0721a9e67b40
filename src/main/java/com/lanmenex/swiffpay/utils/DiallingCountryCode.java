/*
 * Pairs a country name with its dialling code; both public fields default to empty strings.
 */
package com.lanmenex.swiffpay.utils;

public class DiallingCountryCode {
	
	public String country = "";
	public String code = "";
	
	public DiallingCountryCode() {
	}
	
	public DiallingCountryCode(String country, String code) {
		this.country = country;
		this.code = code;
	}
	 

}
