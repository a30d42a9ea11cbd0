package app.consent;

/**
 * Holds the consent given in this session.
 */
public class ConsentBase {

	protected static boolean accepted = false;

}
