/*
 * One no-argument void method, so a parameterless lambda implements it.
 */
package app.core;

public interface Callback {

	public void run();

}
