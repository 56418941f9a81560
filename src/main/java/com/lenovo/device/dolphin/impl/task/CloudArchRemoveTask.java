/*
 * Sends an image file to a cloud service and returns the processed image as a Bitmap. The file is
 * uploaded first, then a page dewarp URL is built from the returned image id and fetched with the
 * auth header, and the response bytes are decoded. execute returns that bitmap, and enqueue hands
 * the task to the executor given at construction. Cancellation reaches the base task, the uploader
 * and the in-flight HTTP call; the call is guarded by the task's own lock.
 */
package com.lenovo.device.dolphin.impl.task;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.lenovo.device.dolphin.impl.card.ApiConstants;
import com.lenovo.device.dolphin.impl.card.TokenManager;
import com.lenovo.device.dolphin.impl.logging.LoggerImpl;
import com.lenovo.device.dolphin.impl.upload.ImageUploader;
import com.lenovo.device.dolphin.sdk.DolphinException;
import com.lenovo.device.dolphin.sdk.callback.DolphinCallback;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.concurrent.ExecutorService;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class CloudArchRemoveTask extends BaseDolphinTask {

  private File imageFile;
  private OkHttpClient client;

  private ExecutorService executor;
  private ImageUploader uploader;
  /**
   * Set under the lock on this, so that cancel, possibly running on another thread, sees the call
   * it must cancel. It stays null until the upload has finished.
   */
  private Call activeCall = null;

  public CloudArchRemoveTask(File imageFile, OkHttpClient client,
      ExecutorService executor) {
    this.imageFile = imageFile;
    this.client = client;
    this.executor = executor;
    this.uploader = new ImageUploader(client);
  }

  @Override
  protected Object compute() throws DolphinException {
    return runBitmapTask();
  }

  public Bitmap executeBitmap() throws DolphinException {
    return (Bitmap) super.execute();
  }

  @Override
  public Object execute() throws DolphinException {
    return executeBitmap();
  }

  /**
   * Cancels in layers: a cancel during the upload stops the uploader, and one during the download
   * cancels the stored call.
   */
  @Override
  public void cancel() {
    super.cancel();
    uploader.cancel();
    synchronized (this) {
      if (activeCall != null) {
        activeCall.cancel();
      }
    }
  }

  protected Bitmap runBitmapTask()
      throws DolphinException {
    return (Bitmap) super.runWithAuthRetry(client);
  }

  @Override
  public void enqueue(DolphinCallback callback, Object aTag) throws DolphinException {
    super.enqueue(callback, aTag);
    // The base enqueue runs first and then the task itself is submitted, so the work runs on the
    // executor's thread.
    executor.submit(this);
  }

  private Bitmap uploadAndFetch() throws DolphinException {
    String imageId = uploader.uploadFile(imageFile);
    LoggerImpl.getInstance().info("CloudArchRemoveTask", "Image upload success, imageId is " + imageId);
    // The image id becomes a path segment between the images path and the dewarp suffix. A string
    // that HttpUrl cannot parse is rejected below as ILLEGAL_URL before any request is sent.
    String deWarpURL = TokenManager.rootUrl + ApiConstants.apiImagesPath + imageId + ApiConstants.pageDewarpSuffix;
    HttpUrl url = HttpUrl.parse(deWarpURL);

    if (url == null) {
      throw new DolphinException(DolphinException.ErrorCode.ILLEGAL_URL);
    }

    Request request = new Request.Builder().url(deWarpURL)
        .header(ApiConstants.authorizationHeader, TokenManager.getAuthHeaderValue()).get().build();

    synchronized (this) {
      activeCall = client.newCall(request);
    }

    // 上传完成后，可能已经调用了cancel
    if (isCanceled()) {
      throw new DolphinException(DolphinException.ErrorCode.TASK_IS_CANCELED);
    }
    byte[] deWarpData;
    try {
      // In OkHttp, a call canceled before or during execute throws IOException, which surfaces
      // here as IO_EXCEPTION.
      Response resp = activeCall.execute();
      LoggerImpl.getInstance().info("CloudArchRemoveTask", "get Image arch remove response");
      deWarpData = resp.body().bytes();
      resp.body().close();
      LoggerImpl.getInstance().info("CloudArchRemoveTask", "CloudArchRemoveTask, response code is " + resp.code());
      // 401 is checked before isSuccessful, so an expired token is reported as TOKEN_EXPIRED and
      // not as the general HTTP_ERROR. The body is read and closed before either check.
      if (resp.code() == HttpURLConnection.HTTP_UNAUTHORIZED) {
        throw new DolphinException(DolphinException.ErrorCode.TOKEN_EXPIRED);
      } else if (!resp.isSuccessful()) {
        throw new DolphinException(DolphinException.ErrorCode.HTTP_ERROR);
      }
    } catch (IOException e) {
      e.printStackTrace();
      throw new DolphinException(DolphinException.ErrorCode.IO_EXCEPTION);
    }

    // Bytes that cannot be decoded as an image are a failed answer.
    Bitmap bitmap = BitmapFactory.decodeByteArray(deWarpData, 0, deWarpData.length);
    if (bitmap == null) {
      throw new DolphinException(DolphinException.ErrorCode.HTTP_ERROR);
    }
    return bitmap;
  }

  protected Bitmap doRemoval()
      throws DolphinException {
    return uploadAndFetch();
  }

  @Override
  protected Object performRequest() throws DolphinException {
    return doRemoval();
  }
}
