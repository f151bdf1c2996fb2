/*
 * Downloads a URL into the app's private files directory, under a file name derived from the URL.
 * It then reports the local file, or the failed URL, through an Event. The transfer itself is done
 * by MyServer.download, whose run or error callback is forwarded to the caller when an event is
 * given.
 */
package ag.bot.aris.tools;

import android.content.Context;

import java.io.File;

public class MyDownload {
  public interface Event {
    void onOK(File file);
    default void onFail(String message) {}
  }

  public static void downloadFile(final Context context, final String url, final Event event) {
    log("downloadFile: " + url);
    final File file = getLocalFile(context, url);
    // Any earlier copy at this path is removed before the new download starts.
    if (file.exists()) {
      file.delete();
    }
    MyServer.download(url, file, new MyServer.DownloadHandler() {
      @Override
      public void run() {
        log("downloadComplete: " + file.getPath() + " " + file.length());
        if (event != null) {
          event.onOK(file);
        }
      }

      @Override
      public void error() {
        log("downloadError: " + url);
        if (event != null) {
          event.onFail(url);
        }
      }
    });
  }

  public static File getLocalFile(final Context context, final String url) {
    return new File(context.getFilesDir(), fileName(url));
  }

  private static String fileName(final String url) {
    if (url == null) {
      return null;
    }
    return url.replaceAll("http://", "").replaceAll("https://", "").replaceAll("/", "_").replaceAll("\\?", "_").replaceAll("=", "_");
  }

  private static void log(final String message) {
    Alog.w("MyDownload", message);
  }
}
