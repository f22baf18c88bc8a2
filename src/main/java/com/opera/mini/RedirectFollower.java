/*
 * Requests a URL in the background, closes the response body without reading it, and follows 301,
 * 302, 303 and 307 responses to their Location.
 */
package com.opera.mini;

import java.io.InputStream;

public final class RedirectFollower implements Runnable {
   private String url;

   RedirectFollower(String url) {
      this.url = url;
   }

   @Override
   public final void run() {
      try {
         DataStore request = Application.platform.openInBackground(this.url, "GET");
         if (PageConnection.testTraffic) {
            request.setRequestHeader("Test-Header", "debug");
         }

         InputStream input = (InputStream)request.openInput();
         AppUtils.closeQuietly(input);
         int status = request.readInt();
         if (status >= 301 && status <= 303 || status == 307) {
            this.url = request.getHeader("Location");
            // Each hop recurses with the new URL before this request is closed.
            this.run();
         }

         request.close();
      } catch (Throwable e) {
         // Any failure ends the chain without being reported.
         ;
      }

   }
}
