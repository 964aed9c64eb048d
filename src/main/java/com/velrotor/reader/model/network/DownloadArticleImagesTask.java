/*
 * Prefetches every image size for a batch of articles on a background thread and skips files
 * already stored locally. Each list passed in is copied and sorted with
 * Article.PageAndPriorityComparator, so downloads follow that order while the caller's list keeps
 * its own. Each image is then requested in its small, medium and large variants through
 * downloadUrl.
 */
package com.velrotor.reader.model.network;

import android.os.AsyncTask;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.model.content.Article;
import com.velrotor.reader.model.content.Image;
import com.velrotor.reader.utilities.L;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DownloadArticleImagesTask extends AsyncTask<List<Article>, Void, Void>{
  private static final String TAG = DownloadArticleImagesTask.class.getSimpleName();
  @Override
  protected Void doInBackground(List<Article>... params) {
    try {
      
      if(params != null && params.length > 0) {
        for(List<Article> articles : params) {
          List<Article> sortedArticles = new ArrayList<Article>(articles);
          Collections.sort(sortedArticles, new Article.PageAndPriorityComparator());
          
          for (Article curArticle : sortedArticles) {
            List<Image> imageList = curArticle.getImages();
            for(Image curImage : imageList) {
              downloadUrl(curImage, curImage.getSmall());
              downloadUrl(curImage, curImage.getMedium());
              downloadUrl(curImage, curImage.getLarge());
            }
          }
        }
        L.v(TAG, "Done downloading images for articles");
      }
    } catch (IOException e) {
      L.e(TAG, e.getMessage(), e);
    }
    
    return null;
  }

  private void downloadUrl(Image image, String urlName) throws IOException {
    if(urlName != null && urlName.length() > 0) {
      if(!image.doesFileExists(urlName)) {
        // A failed single download is caught and logged here, so the remaining sizes and images
        // still proceed.
        try {
          long writtenBytes = image.downloadLocalFile(urlName);
          L.v(TAG, Application.getAppContext().getString(R.string.log_debug_written_bytes_to_stream, writtenBytes));
        } catch (IOException e) {
          L.e(TAG, e.getMessage(), e);
        }
      }
    }
  }
}
