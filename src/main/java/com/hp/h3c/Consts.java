/*
 * Holds mutable static strings shared across the app, and the name of the file the description is
 * written to.
 */
package com.hp.h3c;

public class Consts {
	public static String Title = new String();
	public static String Description = new String();
	public static String userID = new String();
	public static String channelID =  new String();
	public static String file_name = "message.txt";
	
}
