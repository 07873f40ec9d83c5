/*
 * Lists the four ticket kinds that a price lookup selects by switching over them.
 */
package com.cydato.vasttrafik.sightseeing;

public enum PriceType {
	SINGLE_YOUTH, SINGLE_ADULT, ONE_DAY_TICKET, THREE_DAY_TICKET
}
