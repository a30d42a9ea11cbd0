/*
 * One static flag shared by all callers, false until assigned.
 */
package app.core;

public class AppFlags {

	public static boolean inMenu = false;

}
