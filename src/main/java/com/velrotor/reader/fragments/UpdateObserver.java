package com.velrotor.reader.fragments;

/**
 * Marks a fragment that shows content which is updated from outside.
 */
public interface UpdateObserver {
}
