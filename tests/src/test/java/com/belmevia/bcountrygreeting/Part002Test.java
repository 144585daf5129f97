package com.belmevia.bcountrygreeting;

/** The jobs of 002_bcountrygreeting. */
class Part002Test extends PluginScenario {

	/**
	 * Relative to the tests module; the part's jar must be built first.
	 */
	String jar() {
		return "../002_bcountrygreeting/target/BCountryGreeting-002.jar";
	}
}
