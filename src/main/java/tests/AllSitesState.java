/*
 * Gives one SiteState by string, every SiteState, and a random domain.
 */
package tests;

import java.util.Collection;

import tp1.SiteState;

public interface AllSitesState {
	SiteState getState(String s);
	Collection<SiteState> getStates();
	String randomDomain();
}
