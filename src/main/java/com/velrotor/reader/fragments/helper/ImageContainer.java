package com.velrotor.reader.fragments.helper;

import com.velrotor.reader.model.FileType;

/**
 * An interface for retrieving image location paths from containing object. This
 * is used in order to ask for images from different levels in the content model.
 *
 *
 */
public interface ImageContainer {
        /**
         * Get location of the file identifier given the library type of image container.
         * @param fileType Image type to retrieve.
         * @return URL to image.
         */
        public String getOnlineLocation(FileType fileType);

        /**
         * Get location of the file identifier given the library type of image container.
         * @param fileType Image type to retrieve.
         * @return Path relative to local storage root.
         */
        public String getLocalLocation(FileType fileType);

        /**
         * Title of the containing object.
         */
        public String getTitle();
   }
