/*
 * Display languages; DE switches channel labels to German text.
 */
package de.brabefen.netpio;

enum languages {
	UK,
	DE
}
