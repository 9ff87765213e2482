/*
 * Relative hash-route paths for the registration and password-reset pages.
 */
package com.selreren.ws.utils;

public class SelreRenUrl {
	
	public static final String REGISTER = "/#/user/reg";
	public static final String FORGET_PWD = "/#/user/forget";

}
