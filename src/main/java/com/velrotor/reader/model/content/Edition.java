/*
 * Models one node of a customer's edition tree. Its customer, folder, name and image fields are
 * fixed, while child editions are appended afterwards to build the tree. Serialization carries the
 * whole subtree with it.
 */
package com.velrotor.reader.model.content;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A node of the customer structure: an edition (region) with its own child editions. The root
 * holds the top-level editions.
 */
public class Edition implements Serializable {

    private static final long serialVersionUID = 2218564418794563131L;

    private final String customer;
    private final String folderId;
    private final String name;
    private final String image;
    private final boolean imageFrontPageImage;
    private final List<Edition> editions = new ArrayList<>();

    public Edition(String customer, String folderId, String name, String image, boolean imageFrontPageImage) {
        this.customer = customer;
        this.folderId = folderId;
        this.name = name;
        this.image = image;
        this.imageFrontPageImage = imageFrontPageImage;
    }

    /**
     * Appends in call order with no duplicate check, so the same edition added twice appears
     * twice.
     */
    public void addEdition(Edition edition) {
        editions.add(edition);
    }

    /** The child editions; never null. */
    public List<Edition> getEditions() {
        return editions;
    }

    public String getCustomer() {
        return customer;
    }

    public String getFolderId() {
        return folderId;
    }

    public String getName() {
        return name;
    }

    public String getImage() {
        return image;
    }

    public boolean isImageFrontPageImage() {
        return imageFrontPageImage;
    }

    @Override
    public String toString() {
        // A null field prints as "null"; a root built with empty folder and name prints as "
        // (customer/)".
        return name + " (" + customer + "/" + folderId + ")";
    }
}
