package com.belmevia.bcountrygreeting;

/** The jobs of 001_bcountrygreeting. */
class Part001Test extends PluginScenario {

	/**
	 * Relative to the tests module; the part's jar must be built first.
	 */
	String jar() {
		return "../001_bcountrygreeting/target/BCountryGreeting-001.jar";
	}
}
