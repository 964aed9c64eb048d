/*
 * Contract for fragments that report an item id.
 */
package com.velrotor.reader.fragments;

public interface SpreadFragment {
	int getItemId();
}
