/*
 * Network and file helpers: form POST and GET requests over Apache HttpClient that return either
 * the body text or a JSON-mapped object, a download cache for videos in an app folder, JPEG
 * downsampling and quality compression, and multipart upload of images or video. The upload paths
 * meet in uploadFile(String, byte[], String): a Bitmap is encoded, a file path is read into
 * memory, and getimage feeds compressImage, whose bytes a caller can pass there.
 * getVideoFromServer gets its folder from getAppDir. Failures are printed and reported as a null
 * result rather than thrown.
 */
package com.norretro.wuliu.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.norretro.wuliu.Constant;
import com.norretro.wuliu.MyApp;
import com.norretro.wuliu.setting.ImageSettingsActivity;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public class NetUtils {
    /****
     * 文件类型 0头像 1图片 2视频
     */
    public static final String FILE_TYPE_AVATAR = "0";
    /**
     * Besides being sent as FileSign, the type picks the upload's file name: FILE_TYPE_VIDEO gives
     * temp.mp4 and any other value temp.jpg. FILE_TYPE_AVATAR also requires MyApp.phone.
     */
    public static final String FILE_TYPE_IMAGE = "1";
    public static final String FILE_TYPE_VIDEO = "2";

    /**
     * Sends the map as a UTF-8 form-encoded POST body and returns the response text only on HTTP
     * 200. Any other status, or any exception, yields null. Entries with a null or empty value are
     * left out, so {a=1, b=""} posts just a=1.
     */
    public static String doHttpRequest(String url, Map<String, String> request) {
        HttpUriRequest httpRequest;
        try {
            List<NameValuePair> values = new ArrayList<>();
            if (request != null && !request.isEmpty()) {
                for (Map.Entry<String, String> entry : request.entrySet()) {
                    if (!TextUtils.isEmpty(entry.getValue())) {
                        values.add(new BasicNameValuePair(entry.getKey(), entry
                                .getValue()));
                    }
                }
            }
            if (Constant.DEBUG) {
                Log.d("ddd", request + "");
            }
            // With an empty list the POST still goes out, just with an empty body.
            HttpEntity httpEntity = new UrlEncodedFormEntity(values, "utf-8");
            HttpPost httpPost = new HttpPost(url);
            httpPost.setEntity(httpEntity);
            httpRequest = httpPost;
            DefaultHttpClient httpClient = new DefaultHttpClient();
            // Both the connect and the read timeout are in milliseconds, so a server silent for
            // over 5 seconds ends in an exception and a null return.
            httpClient.getParams().setParameter("http.connection.timeout", 5000);
            httpClient.getParams().setParameter("http.socket.timeout", 5000);
            HttpResponse response = httpClient.execute(httpRequest);
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                return EntityUtils.toString(response.getEntity());

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Works like the form POST above but allows GET and returns a typed result. A 200 body is
     * parsed as JSON into valueType, with UpperCasePropertyNamingStrategy mapping property names.
     * A non-200 status, a network error or a parse failure all return null.
     */
    public static <T> T doHttpRequest(String url,
                                      Map<String, String> request,
                                      boolean isPost, Class<T> valueType) {
        Log.d("ddd", "doHttpRequest: "+url);
        Log.d("ddd", " "+request);
        HttpUriRequest httpRequest;
        try {
            if (isPost) {
                List<NameValuePair> values = new ArrayList<>();
                if (request != null && !request.isEmpty()) {
                    for (Map.Entry<String, String> entry : request.entrySet()) {
                        if (!TextUtils.isEmpty(entry.getValue())) {
                            values.add(new BasicNameValuePair(entry.getKey(),
                                    entry.getValue()));
                        }
                    }
                }
                if (Constant.DEBUG) {
                    Log.d("ddd", request + "");
                }
                HttpEntity httpEntity = new UrlEncodedFormEntity(values, "utf-8");
                HttpPost httpPost = new HttpPost(url);
                httpPost.setEntity(httpEntity);
                httpRequest = httpPost;
            } else {
                // Empty values are skipped here too, so {a=1, b=""} yields "url?a=1&", and a map
                // of only empty values leaves "url?". A null or empty map requests the bare url.
                if (request != null && request.size() > 0) {
                    // Values are URL-encoded as UTF-8, and the query keeps a trailing "&".
                    // For example, {a=1 2} becomes "url?a=1+2&".
                    StringBuffer stringBuffer = new StringBuffer(url + "?");
                    for (Map.Entry<String, String> entry : request.entrySet()) {
                        if (!TextUtils.isEmpty(entry.getValue())) {
                            stringBuffer.append(entry.getKey()).append("=")
                                    .append(URLEncoder.encode(entry.getValue(), "utf-8")).append("&");
                        }
                    }
                    httpRequest = new HttpGet(stringBuffer.toString());
                } else {
                    httpRequest = new HttpGet(url);
                }
            }
            DefaultHttpClient httpClient = new DefaultHttpClient();
            // Timeouts here are 10 seconds, twice those of the untyped request.
            httpClient.getParams().setParameter("http.connection.timeout", 10000);
            httpClient.getParams().setParameter("http.socket.timeout", 10000);
            HttpResponse response = httpClient.execute(httpRequest);
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                ObjectMapper objectMapper = new ObjectMapper();
                objectMapper
                        .setPropertyNamingStrategy(new UpperCasePropertyNamingStrategy());
                String jsonString = EntityUtils.toString(response.getEntity());
                Log.d("ddd", ""+jsonString);
                return objectMapper.readValue(jsonString, valueType);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Uses external storage when its state is MEDIA_MOUNTED and the app's private files directory
     * otherwise, creating a "wuliu" folder under it if absent.
     */
    public static File getAppDir(Context context) {
        File dir;
        if (TextUtils.equals(Environment.getExternalStorageState(),
                Environment.MEDIA_MOUNTED)) {
            dir = Environment.getExternalStorageDirectory();
        } else {
            dir = context.getFilesDir();
        }
        File file = new File(dir, "wuliu");
        if (!file.exists()) {
            file.mkdirs();
        }
        return file;
    }

    /**
     * Returns a local path for netUrl and downloads the file once into the app folder as a cache.
     * Only values starting with "http" are handled. Any other value, an empty URL, a failed file
     * creation or a download error gives null. The cache name comes from the URL's hashCode, so
     * the same URL maps to the same file; a hash of -42 gives "video-42.mp4".
     */
    public static String getVideoFromServer(Context context, String netUrl) {
        String url = null;
        if (!TextUtils.isEmpty(netUrl) && netUrl.startsWith("http")) {
            File containerDir = getAppDir(context);
            if (containerDir == null) {
                return null;
            }
            File videoFile = new File(containerDir,
                    "video" + netUrl.hashCode() + ".mp4");
            // A file already present is returned as is, without checking it against the server.
            if (videoFile.exists()) {
                url = videoFile.getAbsolutePath();
            } else {
                boolean isOpenOutput = false;
                boolean isOpenInput = false;
                OutputStream outputStream = null;
                InputStream inputStream = null;
                try {
                    // createNewFile returns false if the file appeared since the exists check. In
                    // that case null is returned rather than writing into that file.
                    boolean newFile = videoFile.createNewFile();
                    if (!newFile) {
                        return null;
                    }
                    outputStream = new FileOutputStream(videoFile);
                    // The flags let the finally block close only the streams that were actually
                    // opened.
                    isOpenOutput = true;
                    URL durl = new URL(netUrl);
                    HttpURLConnection httpURLConnection = (HttpURLConnection) durl
                            .openConnection();
                    byte[] buffer = new byte[8 * 1024];
                    inputStream = httpURLConnection.getInputStream();
                    isOpenInput = true;
                    int length;
                    while ((length = inputStream.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, length);
                    }
                    outputStream.flush();
                    // Pruning runs only after a download completes, and it counts every file whose
                    // name starts with "video", the new one included.
                    File[] listFiles = containerDir
                            .listFiles(new FileFilter() {
                                @Override
                                public boolean accept(File file) {
                                    return file.getName().startsWith("video");
                                }
                            });
                    // keep only the 5 most recent cached videos
                    if (listFiles.length > 5) {
                        // Sorts newest first by lastModified: rhs minus lhs is positive when rhs
                        // is newer, which places rhs earlier. With 7 files, indexes 5 and 6, the
                        // two oldest, are deleted.
                        Arrays.sort(listFiles, new Comparator<File>() {
                            @Override
                            public int compare(File lhs, File rhs) {
                                long value = rhs.lastModified()
                                        - lhs.lastModified();
                                return value > 0 ? 1 : (value == 0 ? 0 : -1);
                            }

                            @Override
                            public boolean equals(Object object) {
                                return true;
                            }
                        });
                        for (int i = 5; i < listFiles.length; i++) {
                            listFiles[i].delete();
                        }
                    }
                    url = videoFile.getAbsolutePath();
                } catch (Exception e) {
                    e.printStackTrace();
                    // a failed download leaves no partial file that a later call would take for the video
                    videoFile.delete();
                } finally {
                    try {
                        if (isOpenOutput) {
                            outputStream.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    try {
                        if (isOpenInput) {
                            inputStream.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return url;
    }

    /**
     * Maps a location result code to a message. Codes 162 to 167 give the server-failure text, and
     * any other unlisted code gives "其它错误".
     */
    public static String getBaiduErrorString(int error) {
        if (error == 61) {
            return "GPS定位结果";
        } else if (error == 62) {
            return "扫描整合定位依据失败。此时定位结果无效。";
        } else if (error == 63) {
            return "网络异常，没有成功向服务器发起请求。此时定位结果无效。";
        } else if (error == 65) {
            return "定位缓存的结果。";
        } else if (error == 66) {
            return "离线定位结果。通过requestOfflineLocaiton调用时对应的返回结果";
        } else if (error == 67) {
            return "离线定位失败。通过requestOfflineLocaiton调用时对应的返回结果";
        } else if (error == 68) {
            return "网络连接失败时，查找本地离线定位时对应的返回结果";
        } else if (error == 161) {
            return "表示网络定位结果";
        } else if (error < 162 || error > 167) {
            return "其它错误";
        }
        return "服务端定位失败。";
    }

    /**
     * Encodes the bitmap as JPEG at quality 100 with no size limit before uploading. Pass it
     * through compressImage first when the size must fit getMaxImageSize.
     */
    public static String uploadFile(String server, Bitmap bitmap, String type) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        return uploadFile(server, baos.toByteArray(), type);
    }

    @SuppressWarnings("deprecation")
    public static byte[] getimage(String srcPath, Context context) {
        BitmapFactory.Options newOpts = new BitmapFactory.Options();
        // 开始读入图片，此时把options.inJustDecodeBounds 设回true了
        newOpts.inJustDecodeBounds = true;
        Bitmap bitmap = BitmapFactory.decodeFile(srcPath, newOpts);
        newOpts.inJustDecodeBounds = false;
        int w = newOpts.outWidth;
        int h = newOpts.outHeight;
        // 宽或高超过2000时缩小一半
        float ww = 2000f;
        // 缩放比
        int scale = 1;
        if (w > ww || h > ww) {
            scale = 2;
        }
        // An inSampleSize of 1 keeps full size, and 2 skips every other pixel in each direction.
        newOpts.inSampleSize = scale;
        bitmap = BitmapFactory.decodeFile(srcPath, newOpts);
        // 压缩好比例大小后再进行质量压缩
        return compressImage(bitmap, context);
    }

    /**
     * The first encode is at quality 100. While the result exceeds getMaxImageSize, the image is
     * re-encoded at 90, then 80, and so on, lowering the quality by 10 each pass. For example,
     * with a 1 MB limit and 3 MB at 100, the loop tries 90, then 80, and stops at the first size
     * that fits. An image that does not fit even at quality 0 is returned as encoded at 0.
     */
    @SuppressWarnings("deprecation")
    public static byte[] compressImage(Bitmap image, Context context) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        int options = 90;
        while (baos.toByteArray().length > ImageSettingsActivity.getMaxImageSize(context) && options >= 0) {
            // reset empties the buffer, so each pass measures only the new encoding.
            baos.reset();
            image.compress(Bitmap.CompressFormat.JPEG, options, baos);
            options -= 10;
        }
        byte[] bytes = baos.toByteArray();
        try {
            baos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bytes;
    }

    /**
     * Posts the bytes as a multipart form and returns the first line of the response body, with a
     * reply of "0" turned into null. Exceptions also give null.
     */
    public static String uploadFile(String server, byte[] bytes, String type) {
        String result = null;
        HttpClient httpClient = new DefaultHttpClient();
        HttpContext localContext = new BasicHttpContext();
        HttpPost httpPost = new HttpPost(server);
        HttpResponse response;
        MultipartEntity entity = new MultipartEntity(
                HttpMultipartMode.BROWSER_COMPATIBLE);
        try {
            // A null or empty type sends no FileSign part, and the file is named temp.jpg.
            if (!TextUtils.isEmpty(type)) {
                entity.addPart("FileSign", new StringBody(type));
            }
            if (TextUtils.equals(type, FILE_TYPE_AVATAR)) {
                // An avatar upload without a phone number stops here and returns null before any
                // request is made.
                if (TextUtils.isEmpty(MyApp.phone)) {
                    return null;
                }
                entity.addPart("stPhone", new StringBody(MyApp.phone));
            }
            entity.addPart(
                    "FileStream",
                    new ByteArrayBody(bytes, "temp"
                            + (TextUtils.equals(type, FILE_TYPE_VIDEO) ?
                            ".mp4" : ".jpg")
                    )
            );

            httpPost.setEntity(entity);
            response = httpClient.execute(httpPost, localContext);
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    response.getEntity().getContent(), "UTF-8"));
            // Only the first line is read and the rest of the body is ignored. An empty body gives
            // null.
            result = reader.readLine();
            if (TextUtils.equals(result, "0")) {
                result = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Reads the whole file at path into memory and uploads it through the byte-array overload. A
     * missing or unreadable path returns null without any request. Once the stream is opened, it
     * is closed in every case.
     */
    public static String uploadFile(String server, String path, String type) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        FileInputStream fileInputStream = null;
        try {
            fileInputStream = new FileInputStream(path);
            byte[] buffer = new byte[8 * 1024];
            int length;
            while ((length = fileInputStream.read(buffer)) != -1) {
                out.write(buffer, 0, length);
            }
        } catch (Exception e) {
            return null;
        } finally {
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return uploadFile(server, out.toByteArray(), type);
    }
}
