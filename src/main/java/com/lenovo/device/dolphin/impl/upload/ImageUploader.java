package com.lenovo.device.dolphin.impl.upload;

import android.graphics.Bitmap;
import android.util.Log;

import com.lenovo.device.dolphin.impl.card.ApiConstants;
import com.lenovo.device.dolphin.impl.card.TokenManager;
import com.lenovo.device.dolphin.impl.digest.DigestUtils;
import com.lenovo.device.dolphin.impl.digest.Encoder;
import com.lenovo.device.dolphin.impl.logging.LoggerImpl;
import com.lenovo.device.dolphin.impl.log.LogCollecter;
import com.lenovo.device.dolphin.sdk.DolphinException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.UUID;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class ImageUploader {

    private Call mActiveCall;

    MediaType jpegMediaType = MediaType.parse("image/jpeg;charset=utf-8");

    private volatile boolean isCanceled = false;

    private OkHttpClient mClient;

    LoggerImpl logger;

    public ImageUploader(OkHttpClient client) {
        this.mClient = client;
        logger = LoggerImpl.getInstance();
    }

    /**
     * Upload the target file to server.
     *
     * @param targetFile the file to upload
     * @return an ID indicate the file
     * @throws DolphinException
     */
    public String uploadFile(File targetFile) throws DolphinException {
        // The cache key is the MD5 of the file bytes, so the same content under another path
        // reuses the earlier image ID.
        String md5 = fileDigest(targetFile);
        String imageId = UploadCache.getInstance().get(md5);
        logger.info("ImageUpload", "file md5 value is " + md5);
        // A miss or an entry older than an hour uploads again; two callers missing at once both
        // upload and the later put wins.
        if (imageId == null) {
            imageId = buildFileBody(targetFile);
            UploadCache.getInstance().put(md5,imageId);
        }
        return imageId;
    }

    /**
     * Upload the target bitmap to server.
     *
     * @param bitmap the bitmap to upload
     * @return an ID indicate the bitmap
     * @throws DolphinException
     */
    public String uploadBitmap(Bitmap bitmap) throws DolphinException {
        // The digest is taken over a fresh JPEG encoding, so the bitmap is compressed here and
        // again when it is uploaded.
        String md5 = bitmapDigest(bitmap);
        String imageId = UploadCache.getInstance().get(md5);
        logger.info("ImageUpload", "bitmap md5 value is " + md5);
        if (imageId == null) {
            imageId = buildBitmapBody(bitmap);
            UploadCache.getInstance().put(md5,imageId);
        }
        return imageId;
    }

    /**
     * Build file body and try to upload image to server.
     *
     * @param file target file
     * @return an ID indicate the file
     * @throws DolphinException
     */
    private String buildFileBody(File file) throws DolphinException{
        RequestBody body = RequestBody.create(jpegMediaType, file);
        LogCollecter.imageUploadEntry(file.length());
        return postImage(body);
    }

    /**
     * Build bitmap body and try to upload image to server.
     *
     * @param bitmap bitmap object
     * @return an ID indicate the file
     * @throws DolphinException
     */
    private String buildBitmapBody(Bitmap bitmap) throws DolphinException{
        // The digest in bitmapDigest comes from this same quality-100 encoding, so a cached ID
        // only matches bytes encoded the same way.
        byte[] bytes = compressToJpeg(bitmap);
        LogCollecter.imageUploadEntry(bytes.length);
        RequestBody body = RequestBody.create(jpegMediaType, bytes);
        return postImage(body);
    }

    /**
     * Try to upload image to server.
     *
     * @param body request body
     * @return an ID indicate the file
     * @throws DolphinException
     */
    private String postImage(RequestBody body) throws DolphinException {
        // A random UUID serves as the part's file name, so two uploads never share a name.
        String fileName = UUID.randomUUID().toString();
        MultipartBody.Builder bodyBuilder = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("imageType", "jpg")
                .addFormDataPart("imageFile", fileName, body);

        // Only report whether a token is present, never its value.
        Log.i("ImageUpload","token is " + (TokenManager.getAuthHeaderValue().trim().isEmpty() ? "empty" : "set"));
        HttpUrl imageUrl = HttpUrl.parse(TokenManager.rootUrl + ApiConstants.apiImagesPath);
        // HttpUrl.parse returns null when rootUrl is still empty, which is the state before
        // initToken succeeds.
        if(imageUrl == null) {
            //url is null ,so occur exception
            throw new DolphinException(DolphinException.ErrorCode.ILLEGAL_URL);
        }
        MultipartBody multipartBody = bodyBuilder.build();
        Request request
                = new Request.Builder()
                .url(imageUrl)
                .addHeader("Content-Type","multipart/form-data")
                .header(ApiConstants.authorizationHeader, TokenManager.getAuthHeaderValue())
                .post(multipartBody)
                .build();
        // The call is published under the lock so cancel() sees it and can abort it while
        // execute() is blocking.
        synchronized (this) {
            mActiveCall = mClient.newCall(request);
        }
        // This check comes after publishing the call: a cancel arriving before this point is
        // caught here, and one arriving after reaches the call itself.
        if(isCanceled) {
            throw new DolphinException(DolphinException.ErrorCode.TASK_IS_CANCELED);
        }
        try {
            Response response = mActiveCall.execute();
            // The body is read in full before close(); reading after close would fail.
            String result = response.body().string();
            logger.debug("ImageUpload", result);
            response.close();
            logger.info("ImageUpload", "ImageUpload, " + "response code is " + response.code());
            // 401 is told apart from other failures so the caller can refresh the token and retry.
            if (response.code() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                //the token has expired
                throw new DolphinException(DolphinException.ErrorCode.TOKEN_EXPIRED);
            } else if (!response.isSuccessful()) {
                // Request was not successful.
                throw new DolphinException(DolphinException.ErrorCode.HTTP_ERROR);
            } else {
                // Return the image's ID.
                JSONObject imageIdObject = new JSONObject(result);
                // A response without "imageId" raises JSONException and is reported as
                // JSON_FORMAT_INVALID.
                LogCollecter.imageUploadExit(imageIdObject.getString("imageId"));
                return imageIdObject.getString("imageId");
            }
        } catch (IOException e) {
            e.printStackTrace();
            // Catch network IO exceptions.
            throw new DolphinException(DolphinException.ErrorCode.IO_EXCEPTION);
        } catch (JSONException e) {
            e.printStackTrace();
            // Response format is invalid.
            throw new DolphinException(DolphinException.ErrorCode.JSON_FORMAT_INVALID);
        }
    }

    /**
     * Cancel the active upload request.
     */
    public void cancel() {
        // isCanceled is never reset, so once cancelled this uploader refuses every later upload.
        if(isCanceled) {
            logger.info("ImageUpload","ImageUpload has canceled!");
        } else {
            isCanceled = true;
            synchronized (this) {
                if (mActiveCall != null) {
                    mActiveCall.cancel();
                }
            }
        }
    }


    /**
     * Calculate the md5 value of a given file.
     *
     * @throws DolphinException
     */
    private String fileDigest(File file) throws DolphinException {
        // A file that is missing or unreadable surfaces as IO_EXCEPTION before any upload is
        // tried.
        try {
            return new String(Encoder.encode(
                    DigestUtils.md5OfStream(new FileInputStream(file))));
        } catch (IOException e) {
            throw new DolphinException(DolphinException.ErrorCode.IO_EXCEPTION);
        }
    }

    /**
     * Calculate the md5 value of a given bitmap.
     *
     */
    private String bitmapDigest(Bitmap bitmap) {
        return new String(Encoder.encode(DigestUtils.md5OfBytes(compressToJpeg(bitmap))));
    }

    private static byte[] compressToJpeg(Bitmap bitmap) {
        ByteArrayOutputStream bao = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bao);
        return bao.toByteArray();
    }
}
