/*
 * Names a paper section and the first and last pages it covers.
 */
package com.velrotor.reader.model.content;

public interface PaperPart {

    public String getName();

    public int getFirstPage();

    public int getLastPage();

}
