/*
 * Describes one store item: its catalogue fields, its local file count and list position, and the
 * state of its download. startDownload builds the pack URL from the file manager's configured
 * download path, shop folder and this item's filename, then runs an inner AsyncTask on the thread
 * pool. That task saves the response as a zip named after the item id, reporting percentages
 * through EventBus; on success it unpacks the zip with UnzipHelper, records the pack in the items
 * table through StoreDBMgr and deletes the zip. The start, progress and finish events all carry
 * item_id so listeners can tell items apart.
 */
package air.mobi.xy3d.comics.store;

import air.mobi.xy3d.comics.CommicApplication;
import air.mobi.xy3d.comics.data.square.MediaAuthor;
import air.mobi.xy3d.comics.event.EventID;
import air.mobi.xy3d.comics.event.UIEventMsg;
import air.mobi.xy3d.comics.file.WeFileManager;
import air.mobi.xy3d.comics.helper.FileHelper;

import android.content.Context;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.util.Log;
import android.widget.Toast;

import com.maa.android.agent.instrumentation.Instrumented;
import com.mato.sdk.instrumentation.HttpInstrumentation;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class StoreInventoryData {

    /**
     * Folder name given to FileHelper.getRealPath; the zip for item 7 is saved in it as 7.zip.
     */
    private static final String DOWNLOADPATH = "DownloadCache";

    private String          type;                         // 类型，music、paster等

    private MediaAuthor     author;                       // 作者信息

    private String          title;                        // 标题

    private String          subtitle;                     // 子标题

    private String          description;                  // 页面描述

    private int             item_id;                      // 资源ID

    private String          icon;                         // 小图标url。

    private String          thumbnail;                    // 图标url

    private String          create_time;                  // 创建时间

    private String          update_time;                  // 更新时间

    private int             version;                      // 资源版本号

    private String          filename;                     // 文件名

    private int             top;                          // 是否热门推荐

    // 本地数据
    private int             count;                        // 资源个数
    private int             cellPosition;                 // cell所在的position

    private int             purchased;                    // 购买数量

    private String          on_sale;                      // 是否打折

    /**
     * Passed through to UnzipHelper.unpackZip once the zip has been fetched.
     */
    private boolean         isUpdate;                     // 是否是update

    /**
     * Written by the task's progress callback and read through the synchronized getter; volatile
     * makes the last value visible to other threads.
     */
    private volatile int    downloadPercentage;

    /**
     * Set true in onPreExecute and false in onPostExecute; startDownload checks it so a second
     * task is not started for the same item.
     */
    private volatile boolean isDownloading;

    public synchronized boolean isDownloading() {
        return isDownloading;
    }

    public synchronized void setDownloading(boolean isDownloading) {
        this.isDownloading = isDownloading;
    }

    public synchronized int getDownloadPercentage() {
        return downloadPercentage;
    }

    public synchronized void setDownloadPercentage(int downloadPercentage) {
        this.downloadPercentage = downloadPercentage;
    }

    public int getItem_id() {
        return item_id;
    }

    public void setItem_id(int item_id) {
        this.item_id = item_id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getDescription() {
        return description;
    }

    public String getIcon() {
        return icon;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public int getVersion() {
        return version;
    }

    public MediaAuthor getAuthor() {
        return author;
    }

    public int getTop() {
        return top;
    }

    public String getType() {
        return type;
    }

    public String getCreate_time() {
        return create_time;
    }

    public String getUpdate_time() {
        return update_time;
    }

    public int getPurchased() {
        return purchased;
    }

    public void setPurchased(int purchased) {
        this.purchased = purchased;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getOn_sale() {
        return on_sale;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setCellPosition(int cellPosition) {
        this.cellPosition = cellPosition;
    }

    public int getCellPosition() {
        return cellPosition;
    }

    public boolean isUpdate() {
        return isUpdate;
    }

    public void setUpdate(boolean isUpdate) {
        this.isUpdate = isUpdate;
    }

    public void startDownload() {
        // The list and the detail screen both start it on the same event; one download is enough.
        if (isDownloading) {
            return;
        }
        // onPreExecute runs inside executeOnExecutor on the calling thread, so isDownloading is
        // already true when this method returns and a repeated call stops at the check above.
        DownloadTask downloadTask = new DownloadTask(CommicApplication.getContext());
        String fileUrl;
        fileUrl = WeFileManager.getInstance().getconfig().getdownPath();
        fileUrl += WeFileManager.getInstance().getconfig().getShopFolder();
        // filename must be set before this call, since it is appended as-is to form the URL.
        fileUrl += filename;

        // doInBackground reads the URL from the first parameter and the item id, used as the zip
        // name, from the second.
        String[] params = new String[] { fileUrl, String.valueOf(item_id) };
        downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }

    @Instrumented
    private class DownloadTask extends AsyncTask<String, Integer, String> {

        private Context       context;
        private PowerManager.WakeLock mWakeLock;

        public DownloadTask(Context context) {
            this.context = context;
        }

        @Override
        protected String doInBackground(String... sUrl) {
            InputStream input = null;
            OutputStream output = null;
            HttpURLConnection connection = null;
            try {
                URL url = new URL(sUrl[0]);
                // url is always a URL here, so the connection is always opened through
                // HttpInstrumentation.openConnection.
                connection = (HttpURLConnection) ((!(url instanceof URL)) ? url.openConnection() : HttpInstrumentation.openConnection((URL) url));
                connection.connect();
                // expect HTTP 200 OK, so we don't mistakenly save error report
                // instead of the file
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return "Server returned HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage();
                }

                // getContentLength returns -1 when the server sends no length, and no progress is
                // reported in that case.
                int fileLength = connection.getContentLength();

                // download the file
                input = connection.getInputStream();
                // An earlier zip for the same item id is overwritten, since FileOutputStream
                // truncates an existing file.
                output = new FileOutputStream(FileHelper.getInstance().getRealPath(DOWNLOADPATH) + "/" + sUrl[1] + ".zip");

                byte data[] = new byte[4096];
                // total is a long so that total * 100 does not overflow on large files: 2048 of
                // 8192 bytes gives 204800 / 8192 = 25 percent.
                long total = 0;
                int count;
                while ((count = input.read(data)) != -1) {
                    // stop if the task was cancelled
                    if (isCancelled()) {
                        input.close();
                        return null;
                    }
                    total += count;
                    // publishing the progress....
                    if (fileLength > 0) {
                        // only if total length is known
                        publishProgress((int) (total * 100 / fileLength));
                    }
                    output.write(data, 0, count);
                }
            } catch (Exception e) {
                // Any failure, such as a bad URL or an I/O error, becomes the result string that
                // onPostExecute shows in a toast; null means success.
                return e.toString();
            } finally {
                // A failure while closing a stream is ignored so the connection is still
                // disconnected below.
                try {
                    if (output != null) {
                        output.close();
                    }
                    if (input != null) {
                        input.close();
                    }
                } catch (IOException ignored) {
                }

                if (connection != null) {
                    connection.disconnect();
                }
            }
            return null;
        }
        
        @Override
        protected void onPreExecute() {
        	super.onPreExecute();
			PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			// A partial wake lock keeps the CPU running while the screen is off during the
			// download; onPostExecute releases it.
			mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, this.getClass().getName());
			mWakeLock.acquire();
			isDownloading = true;
			EventBus.getDefault().post(new UIEventMsg(EventID.DOWNLOAD_ITEM_START, "item download start", item_id));
		}

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            // Stored so getDownloadPercentage returns the last reported value, in addition to the
            // event posted for listeners.
            downloadPercentage = progress[0];
            EventBus.getDefault().post(new UIEventMsg(EventID.DOWNLOAD_ITEM_PROGRESS_UPDATE, "item download progress update", item_id, progress[0]));
        }

        @Override
        protected void onPostExecute(String result) {
        	// The finish event is posted for both failure and success, after the items table is
        	// written, so listeners tell the outcome from that table.
        	mWakeLock.release();
        	isDownloading = false;
            if (result != null) {
                Toast.makeText(context, "Download error: " + result, Toast.LENGTH_LONG).show();
            } else {
                // 解压下载的zip包，成功后写入数据库并删除zip文件
                count = UnzipHelper.unpackZip(FileHelper.getInstance().getRealPath(DOWNLOADPATH) + "/",
                        String.valueOf(item_id), isUpdate);
                // Any result other than -1 counts as success; that value replaces count and is
                // written as the items row's file count.
                if (count != -1) {
                    Log.d("unpackZip-debugLog ", "unpack success");
                    StoreDBMgr.getInstance().writeToItemsTable(item_id, icon, title, version, count);
                    File file = new File(FileHelper.getInstance().getRealPath(DOWNLOADPATH) + "/" + item_id + ".zip");
                    // The zip is deleted only after the items row is written, and it stays on disk
                    // when unpacking fails.
                    FileHelper.deleteFile(file);
                } else {
                    Log.d("unpackZip-debugLog ", "unpack failed");
                }
            }
        	EventBus.getDefault().post(new UIEventMsg(EventID.DOWNLOAD_ITEM_FINISHI, "item download finish", item_id));
        }
    }
}
