/*
 * Downloads an image over HTTP on a background thread, scaled down to about the size of the device
 * display, and hands the bitmap to an ImageCallback when done. doInBackground sends a GET, adding
 * the session cookie when the application has an authorized session. It first decodes only the
 * image bounds, derives a sample size from them with calculateInSampleSize, then sends the same
 * request again to decode the scaled bitmap. Any failure is logged and yields a null bitmap, which
 * is still delivered through onSuccess.
 */
package com.weldenor.aladdinmobile.events;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.weldenor.aladdinmobile.application.AladdinApplication;
import com.weldenor.commoninterface.models.MyAsyncTask;
import com.weldenor.commoninterface.utils.CrashlyticsLog;

import java.io.BufferedInputStream;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class ImageAsyncTask extends MyAsyncTask<String,Integer,Bitmap>{

    private DefaultHttpClient httpClient;
    private ImageCallback callback;
    private AladdinApplication app;
    private ImageDownloadResultListener listener;
    private final static String TAG = "GetImageAsyncTask";

    public ImageAsyncTask(ImageCallback callback, DefaultHttpClient httpClient,
                           AladdinApplication app, ImageDownloadResultListener listener){
        this.callback = callback;
        this.httpClient = httpClient;
        this.app = app;
        this.listener = listener;
    }

    /**
     * Returns the larger of the rounded height and width ratios between the decoded bounds and the
     * requested size, or 1 if the image already fits. Example: a 4000x3000 image for a 1080x1920
     * display gives width round(3.70)=4 and height round(1.56)=2, so 4.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {

        final int height = options.outHeight;

        final int width = options.outWidth;

        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            if (height > reqHeight) {

                inSampleSize = Math.round((float) height / (float) reqHeight);

            }

            // The width ratio is taken even when only the height exceeded its target; it can then
            // round to 0 or 1, and the comparison below keeps the larger ratio.
            final int tmpInSampleSize = Math.round((float) width / (float) reqWidth);

            if (tmpInSampleSize > inSampleSize) {

                inSampleSize = tmpInSampleSize;

            }

        }

        return inSampleSize;

    }

    @Override
    protected Bitmap doInBackground(String... params) {
        Bitmap bmp = null;
        try{
            // Only the first parameter is used as the image URL; an empty params array throws, is
            // caught below, and the task returns null.
            HttpGet getMethod  = new HttpGet(params[0]);
            // The header is added only when an authorized session exists; its value is read
            // separately through getSessionId.
            if(app.getAuthorizedSession() != null) {
                getMethod.addHeader("Cookie", "JSESSIONID=" + app.getSessionId());
            }
            HttpResponse response = httpClient.execute(getMethod);
            int statusCode = response.getStatusLine().getStatusCode();
            // Any status other than 200 is only logged, which leaves the bitmap null.
            if(statusCode == 200){
                // The current activity's display size is the target for down-sampling.
                int display_w = app.getCurrentContext().getWindowManager().getDefaultDisplay().getWidth();
                int display_h = app.getCurrentContext().getWindowManager().getDefaultDisplay().getHeight();
                HttpEntity entity = response.getEntity();
                InputStream is = entity.getContent();
                // An empty body skips decoding, and a null bitmap is returned.
                if(entity.getContentLength()!=0){
                    BufferedInputStream bis = new BufferedInputStream(is, 8192);
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // With inJustDecodeBounds set, decodeStream fills outWidth and outHeight
                    // without allocating pixels, so bmp is null after this call.
                    options.inJustDecodeBounds = true;
                    bmp = BitmapFactory.decodeStream(bis, null, options);
                    options.inSampleSize = calculateInSampleSize(options, display_w, display_h);
                    bis.close();
                    // The bounds pass consumed the stream, so the image is fetched again to decode it
                    response = httpClient.execute(getMethod);
                    entity = response.getEntity();
                    is = entity.getContent();
                    bis = new BufferedInputStream(is, 8192);
                    options.inJustDecodeBounds = false;
                    bmp = BitmapFactory.decodeStream(bis, null, options);
                    bis.close();
                    is.close();
                }
                is.close();
            } else {
                Log.w(TAG, statusCode + "");
            }
            // Reached only when no exception occurred.
            httpClient.getConnectionManager().shutdown();
        }catch(Throwable e){
        	// Any Throwable, including an OutOfMemoryError raised while decoding, is logged with
        	// its message, and bmp is returned as last assigned, usually null.
        	CrashlyticsLog.w(TAG, "Exception: "+e.getMessage());
        }
        return bmp;
    }

    @Override
	protected void onPostExecute(Bitmap result) {
    	// The bitmap goes to onSuccess even when it is null after a failure; this task never calls
    	// onFailure.
    	callback.onSuccess(result);
	}
}
