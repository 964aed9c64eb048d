/*
 * Holds an article author's name and optional e-mail as a fixed, serializable pair; both values
 * are kept exactly as passed, null included, and never change afterwards.
 */
package com.velrotor.reader.model.content;

import java.io.Serializable;

/**
 * An author of an article, with an optional e-mail address.
 */
public class Byline implements Serializable {

    private static final long serialVersionUID = -2793547720153471960L;

    private final String author;
    private final String email;

    public Byline(String author, String email) {
        this.author = author;
        this.email = email;
    }

    public String getAuthor() {
        return author;
    }

    public String getEmail() {
        return email;
    }
}
